package com.garderel.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  Read various number formats (built-in Java numeric types, actually) as bits. 
 *  Composed of static methods.
 */
 
final public class WebsterNum {

    /**
     * Method to read a real num (float) from four data bytes of Web.
     */
    public static float real4WebToFloat(InputStream is) throws IOException {
        // Byte order as in the stream: the layout is read by the byte[] overload.
        byte[] theBytes = new byte[4];
        new DataInputStream(is).readFully(theBytes);
        return real4WebToFloat(theBytes);
    }
    
    /**
     * Method to read a real num (float) from four data bytes of Web. This takes the float
     * representation of the Web bits given in 4 bytes
     */
    public static float real4WebToFloat(float webFloat) {
        byte[] theBytes = new byte[4];
        int bits = Float.floatToRawIntBits(webFloat);
        theBytes[0] = (byte) ((bits & 0xff000000) >>> 24);
        theBytes[1] = (byte) ((bits & 0x00ff0000) >>> 16);
        theBytes[2] = (byte) ((bits & 0x0000ff00) >>> 8);
        theBytes[3] = (byte) ((bits & 0x000000ff));
        return real4WebToFloat(theBytes);
    }
    
    /**
     * Method to read a real num (float) from four data bytes of Web.
     */
    public static float real4WebToFloat(byte[] theBytes) {
        
        
        // This is called with a previous Number Bytes array,
        // and converts these into a java float.
        // Java reads a byte as -128 - 127, not 0-255, so here
        // we convert any negatives to pos values.
        short[] theShorts = new short[theBytes.length];
        // Widened to 0..255 so masks and shifts see unsigned values; -1 becomes 255.
        for (int i = 0; i < theShorts.length; i++) {
            theShorts[i] = byteToUnsignedShort(theBytes[i]);
        }
        float realVal;
        // The exponent is bit 7 of byte 0 plus byte 1's low 7 bits, shifted up one, minus 128. For
        // {0x00,0x41,..}, 0 + 130 − 128 = 2.
        long exponent = ((theShorts[0] & 0x80) >> 7) +
                ((theShorts[1] & 0x7f) << 1) - 128;

        // All exponent bits zero means the value is zero.
        if (exponent == -128) {
            realVal = 0;
        } else {
            long m1 = theShorts[2];
            long m2 = theShorts[3] << 8;
            long m3 = (theShorts[0] & 0x7f) << 16;
            long m123 = m1 + m2 + m3;
            long mantissa = theShorts[2] + (theShorts[3] << 8) +  
                    ((theShorts[0] & 0x7f) << 16);
            // The 23-bit mantissa (byte 2 low, byte 3 middle, byte 0's low 7 bits high) gives a
            // fraction in [0.5, 1). Mantissa 0 gives about 0.5, and with exponent 2 that is 2.0.
            realVal = (float) (0.5 + (mantissa + 0.5) / 16777216);
            if (exponent > 0)
                realVal *= Math.pow(2, exponent);
            else if (exponent < 0)
                realVal /= Math.pow(2, -exponent);
        }
        // Last is accounted of the sign
        if ((theBytes[1] & 0x80) != 0) {
            // The sign is bit 7 of byte 1, so a zero value can still come out as −0.0.
            realVal *= -1;
        }
        return realVal;
    }
    
    /**
     * Method to flip the significances of the two bytes of a short word for short ints. Since 
     * Java natively reads shorts in the opposite order, this reverses the order in which the bytes 
     * are read.
     */
    public static short int2WebToShort(short webShort) {
        // Swaps the two bytes: 0x1234 becomes 0x3412.
        return (short) ((webShort & 0x00ff) << 8 | (webShort & 0xff00) >> 8);
    }
    
    /**
     * Reverse byte order of a 4 byte word; see int2Web... note.
     */
    public static int int4WebToInt(int webInt) {
        // Reverses all four bytes: 0x11223344 becomes 0x44332211.
        int javaInt = 0;
        javaInt = (webInt << 24) & 0xff000000
                | (webInt << 8) & 0x00ff0000
                | (webInt >> 8) & 0x0000ff00
                | (webInt >> 24) & 0x000000ff;
        return javaInt;
    }
    
    /**
     * Maps −128..−1 to 128..255; non-negative bytes are unchanged.
     */
    public static short byteToUnsignedShort(byte b) {
        short s = (short) b;
        if (s < 0) {
            s += 256;
        }
        return s;
        }

}
