/*
 * Holds a type-100 blockette, 12 bytes with its header, whose body carries a sample rate as a
 * four-byte float and one flags byte.
 */
package com.garderel.fileformat.seed;

import com.garderel.fileformat.ByteSwap;
import com.garderel.util.SeisFormat;

import java.io.IOException;
import java.io.InputStream;

public class Blockette100 extends Blockette {

    float _sampleRate;
    byte _flags;

    public Blockette100() {
        super();
        setBlocketteType(100);
        setBlocketteSize(12);
    }

    public int read(InputStream is, boolean swapBytes) throws IOException {
        byte[] b = new byte[8];
        is.read(b);
        // When swapping, the four float bytes are passed in reverse order; otherwise they go in
        // the order read.
        if (swapBytes) {
            _sampleRate = ByteSwap.getBytesToFloat(b[3], b[2], b[1], b[0]);
        } else {
            _sampleRate = ByteSwap.getBytesToFloat(b[0], b[1], b[2], b[3]);
        }
        _flags = b[4];
        //unused bytes b[5], b[6], b[7]
        return 8;
    }

    public String toString() {
        String str = "###Blockette 100" + SeisFormat.fn;
        str = str + "Sample Rate=" + _sampleRate + SeisFormat.fn;
        str = str + "Flags=" + _flags + SeisFormat.fn;
        return str;
    }
}
