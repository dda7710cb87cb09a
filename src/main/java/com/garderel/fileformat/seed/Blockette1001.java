/*
 * Holds a type-1001 blockette of 8 bytes whose four body bytes are a timing quality, a microsecond
 * value, a reserved byte and a frame count. read and write handle them one byte each, in the same
 * order, after the header.
 */
package com.garderel.fileformat.seed;

import com.garderel.util.SeisFormat;

import java.io.IOException;
import java.io.InputStream;

public class Blockette1001 extends Blockette {

    byte _timingQuality=0;
    byte _usec = 0;
    byte _reserved = 0;
    byte _frameCount= 0;

    public Blockette1001() {
        setBlocketteType(1001);
        setBlocketteSize(8);
    }

    public int read(InputStream is, boolean swapBytes) throws IOException {
        _timingQuality = (byte)is.read();
        _usec = (byte)is.read();
        _reserved = (byte)is.read();
        _frameCount = (byte)is.read();
        return 4;
    }

    /**
     * Writes the 4-byte header through the base class, then the four stored bytes, and returns 8
     * in total.
     */
    public int write(byte[] b, int pos, boolean last, int headerPos) {
        int superBytes = super.write(b, pos, last, headerPos);
        int off = pos + superBytes;
        b[off] = _timingQuality;
        b[off+1] = _usec;
        b[off+2] =_reserved;
        b[off+3] =_frameCount;
        return superBytes+4;
    }

    public long getUsec() { return _usec; }
    /**
     * Only the low 8 bits of usec are kept.
     */
    public void setUsec(int usec) { _usec = (byte)usec; }

    public String toString() {
        String str = "###Blockette 1001" + SeisFormat.fn;
        str = str + "TimingQuality=" + _timingQuality + SeisFormat.fn;
        str = str + "Usec=" + _usec + SeisFormat.fn;
        str = str + "Reserved=" + _reserved + SeisFormat.fn;
        str = str + "FrameCount=" + _frameCount + SeisFormat.fn;
        return str;
    }
}
