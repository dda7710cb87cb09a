/*
 * Holds a type-200 event-detection blockette of 52 bytes: signal amplitude, period and background
 * estimate as floats, an event flags byte, an onset time in BTime form and a 24-byte detector
 * name. read decodes the 48-byte body from one buffer, and write lays out the same offsets after
 * the header, so the two methods must keep the same layout.
 */
package com.garderel.fileformat.seed;

import com.garderel.fileformat.ByteSwap;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;

import java.io.IOException;
import java.io.InputStream;

public class Blockette200 extends Blockette {

    float fSignalAmp=0;
    float fSignalPeriod=0;
    float fBackground=0;
    byte fEventFlags=0;
    BTime fOnsetTime=null;
    String fEventDetector=new String();


    public Blockette200() {
        setBlocketteType(200);
        setBlocketteSize(52);
    }

    /**
     * Body offsets: floats at 0, 4 and 8, flags at 12, byte 13 unused, onset time at 14-23,
     * detector name at 24-47.
     */
    public int read(InputStream is, boolean swapBytes) throws IOException {
        byte[] b = new byte[48];
        is.read(b);
        fSignalAmp = ByteSwap.getBytesToFloat(b[0], b[1], b[2], b[3], swapBytes);
        fSignalPeriod = ByteSwap.getBytesToFloat(b[4], b[5], b[6], b[7], swapBytes);
        fBackground = ByteSwap.getBytesToFloat(b[8], b[9], b[10], b[11], swapBytes);
        fEventFlags = b[12];
        byte[] timeBytes = new byte[10];
        System.arraycopy(b,14,timeBytes,0,10);
        // BTime works out its own byte order from the year and does not use swapBytes.
        fOnsetTime = new BTime(timeBytes);
        byte[] detector = new byte[24];
        System.arraycopy(b,24,detector,0,24);
        // All 24 bytes are kept in the name, including any trailing padding, and are decoded with
        // the platform default charset.
        fEventDetector = new String(detector);
        return 48;
    }

    public int write(byte[] b, int pos, boolean last, int headerPos) {
        int superBytes = super.write(b, pos, last, headerPos);
        int off = pos + superBytes;

        byte[] v = ByteSwap.getFloatBytes(fSignalAmp);
        System.arraycopy(v, 0, b, off, 4);

        v = ByteSwap.getFloatBytes(fSignalPeriod);
        System.arraycopy(v, 0, b, off+4, 4);

        v = ByteSwap.getFloatBytes(fBackground);
        System.arraycopy(v, 0, b, off+8, 4);

        b[off+12] = fEventFlags;
        b[off+13] = 0;

        // fOnsetTime has to be set, by read or setOnsetTime, before write is called.
        System.arraycopy(fOnsetTime.get(), 0, b, off+14, 10);

        v = new byte[24];
        int length;
        byte[] detector = fEventDetector.getBytes();
        // A name longer than 24 bytes is cut to 24; a shorter one leaves zero bytes after it in v.
        if (detector.length<=24) {
            length = detector.length;
        } else {
            length = 24;
        }
        System.arraycopy(detector, 0, v, 0, length);
        System.arraycopy(v, 0, b, off + 24, 24);

        return 52;
    }

    public String toString() {
        String str = "###Blockette 200" + SeisFormat.fn;
        str = str + "Signal Amp=" + fSignalAmp + SeisFormat.fn;
        str = str + "Signal Period=" + fSignalPeriod + SeisFormat.fn;
        str = str + "Background=" + fBackground + SeisFormat.fn;
        str = str + "Event Flags=" + fEventFlags + SeisFormat.fn;
        str = str + "Onset Time=" + fOnsetTime + SeisFormat.fn;
        return str;
    }

    public void setSignalAmp(float amp) { fSignalAmp = amp; }
    public void setSignalPeriod(float period) { fSignalPeriod = period; }
    /**
     * A frequency of 2 stores a period of 0.5, and a frequency of zero stores a period of 0
     * instead of dividing.
     */
    public void setSignalFrequency(float freq) {
        fSignalPeriod = 0;
        if (freq != 0) fSignalPeriod = 1/freq;
    }
    public void setBackground(float back) { fBackground = back; }
    public void setOnsetTime(SeisCalendar cal) { fOnsetTime = new BTime(cal); }
    public void setEventFlags(byte flag) { fEventFlags = flag; }

    public float getSignalAmp() { return fSignalAmp; }
    public float getSignalPeriod() { return fSignalPeriod; }
    /**
     * A zero period returns a frequency of 0 instead of dividing.
     */
    public float getSignalFrequency() {
        float freq = 0;
        if (fSignalPeriod != 0) freq = 1/fSignalPeriod; return freq;
    }
    public float getBackground() { return fBackground; }
    public byte getEventFlags() { return fEventFlags; }
    public BTime getOnsetTime() { return fOnsetTime; }
    /**
     * Returns the same object as getOnsetTime, typed as its SeisCalendar superclass.
     */
    public SeisCalendar getOnsetCal() { return fOnsetTime; }
}
