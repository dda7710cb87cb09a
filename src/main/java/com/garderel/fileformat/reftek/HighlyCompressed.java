/*
 * Decodes a compressed data record bit by bit. read() decodes 15 frames in turn. Each frame is
 * sixteen 32-bit slots: slot 0 holds sixteen 2-bit codes saying how each later slot packs samples,
 * and in the first frame slots 1 and 2 hold the first and last sample values. Samples are rebuilt
 * by adding each difference to a running value carried from frame to frame, then copied out at the
 * exact count decoded.
 */
package com.garderel.fileformat.reftek;

import com.garderel.util.Prof;

/**
 * Decoder for Reftek highly compressed data frames.
 */

public class HighlyCompressed extends BitBuffer {

    /**
     * Static, so the value set by read() is shared by every instance.
     */
    protected static int _previousLastSample = 0;
    protected static boolean _previousLastSampleSet = false;
    protected int _lastSample = 0;

    /**
     * creates an empty HighlyCompressed
     */
    public HighlyCompressed() {
        super();
    }
    
    public HighlyCompressed(byte[] buf) {
        super(buf);
    }
    private static final int NUMSEQS = 16;
    private final int[] _primcodes = new int[NUMSEQS];

    public void setPreviousLastSample(int samp) {
        _previousLastSample = samp;
        _previousLastSampleSet = true;
    }

    /**
     * Returns the position after the last sample written. lastSamp seeds the running value for
     * every frame except the first.
     */
    public int readFrame(float[] samples, int pos, int lastSamp) {

        int posstart = pos;
        int samp = 0;
        for (int i = 0; i < NUMSEQS; i++) {
            _primcodes[i] = getBits(2);
        }

        // Slot 0 is the code word itself, so decoding starts at slot 1.
        int startSeq = 1;
        if (pos == 0) {
            // first sample of the record
            int val = getBitsPad(32);
            samp = val;
            // last sample of the record
            _lastSample = getBitsPad(32);
            System.out.println("First=" + samp + "  Last=" + _lastSample);
            // Slots 1 and 2 were used by the first and last sample values.
            startSeq = 3;
        } else {
            samp = lastSamp;
        }
        for (int i = startSeq; i < NUMSEQS; i++) {
            switch (_primcodes[i]) {
                case 0:
                    int rubbish = getBits(32);
                    break;
                case 1:  // 4 eight bit samples
                    samp = readSequence(samples, samp, pos, 4, 8);
                     
                    pos += 4;
                    break;
                // A 2-bit count n is followed by n samples of 30/n bits, so n = 3 gives three
                // 10-bit differences. n = 0 skips the rest of the slot.
                case 2:  // n pad 30/n bit samples
                    int nsamp = getBits(2);
                    if (nsamp > 0) {
                        int nbits = 30 / nsamp;

                        samp = readSequence(samples, samp, pos, nsamp, nbits);
                        
                        pos += nsamp;
                    } else {
                        rubbish = getBits(30);
                        System.out.println("rubbish1=" + rubbish);
                    }
                    break;
                // Secondary codes 0, 1 and 2 mean 5, 6 or 7 samples of 6, 5 or 4 bits. Since 7 * 4
                // = 28, readSequence drops 2 leading bits in that case.
                case 3:
                    int seccode = getBits(2);
                    if (seccode < 3) {
                        nsamp = seccode + 5;
                        int nbits = 30 / nsamp;

                        samp = readSequence(samples, samp, pos, nsamp, nbits);
                        pos += nsamp;
                    } else {
                        rubbish = getBits(30);
                        System.out.println("rubbish2=" + rubbish);
                    }
            }
        }

        
        return pos;
    }

    /**
     * At position 0 the stored sample is the running value, the record's first sample, and the
     * difference read there is not added. After that each difference adds to the previous value.
     * The final value is returned to seed the next slot.
     */
    private int readSequence(float[] samps, int samp, int pos, int num, int bitsize) {
        int val = samp;
        if (bitsize == 4) {
            // read two leading ignored bits
            getBits(2);
        }
        for (int i = 0; i < num; i++) {
            int diff = getBitsPad(bitsize);
            if (pos==0){
                System.out.println("ZERO val=" + val + "  diff=" + diff + "  lastsample=" + _lastSample + "  prevLastSample=" + _previousLastSample);
                 samps[pos++] = val;
            }else{
                val += diff;

                samps[pos++] = val;
            }
        }
        return val;
    }
    
    public float[] read(){
        // Working buffer sized for 15 frames; the result is copied to the exact decoded length.
        float[] samps = new float[(NUMSEQS -1)*104 +1];
        int pos=0,lastSamp=0;
        for (int i=0;i<NUMSEQS -1;i++){
            pos = readFrame(samps,pos,lastSamp);
            // The last decoded sample seeds the running value of the next frame.
            lastSamp = (int)samps[pos-1];
        }
        float[] samples = Prof.newFloat(pos);
        System.arraycopy(samps, 0, samples, 0, pos);
        setPreviousLastSample(lastSamp);
        return samples;
    }
    
    public static float[] read(byte[] b){
        HighlyCompressed hc = new HighlyCompressed(b); 
        return hc.read();
    } 
}
