/*
 * Holds a type-1000 blockette of 8 bytes whose body is an encoding format, a word order and a
 * record length given as a power of two, one byte each, followed by a zero pad byte. read fills
 * the three fields from single stream bytes, write appends them after the shared header, and the
 * logical-record-length methods convert between a byte count and its exponent.
 */
package com.garderel.fileformat.seed;

import com.garderel.util.SeisFormat;

import java.io.IOException;
import java.io.InputStream;

public class Blockette1000 extends Blockette {

    byte fEncodingFormat = 0;
    byte fWordOrder = 0;
    int fDataRecordLength = 0;

    public Blockette1000() {
        setBlocketteType(1000);
        setBlocketteSize(8);
    }

    public int read(InputStream is, boolean swapBytes) throws IOException {
        fEncodingFormat = (byte)is.read();
        fWordOrder = (byte)is.read();
        fDataRecordLength = (byte)is.read();
        byte dummy = (byte)is.read();

        // internal check, an out-of-range word order becomes 1
        if (fWordOrder < 0 || fWordOrder > 1) {
            fWordOrder = SeedConstants.BIGENDIAN;
        }

        // Only the 4 body bytes are counted here; the 4 header bytes were consumed before this
        // method is called.
        return 4;
    }

    public int write(byte[] b, int pos, boolean last, int headerPos) {
        int superBytes = super.write(b, pos, last, headerPos);
        int off = pos + superBytes;
        b[off] = (byte)getEncoding();
        // The word order is written back as the single byte held in fWordOrder.
        b[off+1] = (byte)getWordOrder();
        b[off+2] = (byte)getDataRecordLength();
        b[off+3] = 0;
        return superBytes + 4;
    }

    public int getEncoding() {
        return fEncodingFormat;
    }
    public void setEncoding(int enc) { fEncodingFormat = (byte)enc; }

    /**
     * @return word order flag (0 or 1)
     */
    public int getWordOrder() {
        return fWordOrder;
    }
    public void setWordOrder(int order) { fWordOrder = (byte)order; }

    /**
     * @return data record length expressed as a power of 2
     */
    public int getDataRecordLength() {
        return fDataRecordLength;
    }
    public void setDataRecordLength(int len) { fDataRecordLength = (byte)len; }

    /**
     * An exponent of 12 gives 4096 bytes.
     */
    public int getLogicalRecordLength() {
        return (int)Math.pow(2, getDataRecordLength());
    }

    public void setLogicalRecordLength(int len) {
        setDataRecordLength(getPower(len));
    }

    /**
     * Returns the smallest p for which 2^p is at least len, so 4096 gives 12 and a non-power such
     * as 1000 rounds up to 10, that is 1024.
     */
    public byte getPower(int len) {
        assert len > 0;
        double p = 0, dlen = len;
        while (Math.pow(2, p) < dlen) {
            p++;
        }
        return (byte)p;
    }


    public String toString() {
        String str = "###Blockette 1000" + SeisFormat.fn;
        // The encoding name is shown only when the code indexes SeedConstants.ENCODING; any other
        // value is printed as a raw number.
        if (fEncodingFormat >= 0 && fEncodingFormat < SeedConstants.ENCODING.length) {
            str = str + "Encoding Format=" + SeedConstants.ENCODING[fEncodingFormat] + SeisFormat.fn;
        } else {
            str = str + "Encoding Format=" + fEncodingFormat + SeisFormat.fn;
        }
        if (fWordOrder >= 0 && fWordOrder < SeedConstants.ENDIAN.length) {
            str = str + "Word Order=" + SeedConstants.ENDIAN[fWordOrder] + SeisFormat.fn;
        } else {
            str = str + "Word Order=" + fWordOrder + SeisFormat.fn;
        }
        str = str + "RecordLength=2^"+ fDataRecordLength + " = " + getLogicalRecordLength() + SeisFormat.fn;
        return str;
    }
}
