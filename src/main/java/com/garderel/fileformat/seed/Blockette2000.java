/*
 * Treats a type-2000 blockette as opaque data. read takes the blockette's total length from the
 * first body field and consumes the remaining bytes without keeping them, and write emits nothing.
 */
package com.garderel.fileformat.seed;

import com.garderel.fileformat.ByteSwap;
import com.garderel.util.SeisFormat;

import java.io.IOException;
import java.io.InputStream;

public class Blockette2000 extends Blockette {

    public Blockette2000() {
        setBlocketteType(2000);

    }

    public int read(InputStream is, boolean swapBytes) throws IOException {
        // read the blockette size and skip past the block
        byte[] b = new byte[2];
        is.read(b);
        fBlocketteSize = ByteSwap.getBytesToShort(b[0], b[1], swapBytes);
        int remainder = fBlocketteSize - 6; // 4 header bytes and 2 size bytes are already read
        if (remainder > 0) {
            b = new byte[remainder];
            is.read(b);
        }
        // Returns the body bytes consumed, which is the total minus the 4-byte header; a size of
        // 20 reads 2 plus 14 bytes and returns 16.
        return fBlocketteSize-4;
    }


    public int write(byte[] b, int pos, boolean last, int headerPos) {
        return 0;
    }

    public String toString() {
        String str = "###Blockette 2000" + SeisFormat.fn;
        str = str + "Variable Length Opaque Data Blockette.  Unknown Contents" + SeisFormat.fn;
        return str;
    }
}
