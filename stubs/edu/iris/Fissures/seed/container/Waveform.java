// Stand-in for the IRIS java-seed container class edu.iris.Fissures.seed.container.Waveform, which no
// registry serves: the data part of one miniSEED record. The Steim and integer codecs are handed on to
// edu.sc.seis:seedCodec.
package edu.iris.Fissures.seed.container;

import edu.iris.dmc.seedcodec.Codec;
import edu.iris.dmc.seedcodec.Steim1;
import edu.iris.dmc.seedcodec.Steim2;
import edu.iris.dmc.seedcodec.SteimFrameBlock;

import com.garderel.fileformat.seed.SeedConstants;

import java.util.Arrays;

/** Encoded samples of one record, with their encoding name ("Steim1", "32bit"...). */
public class Waveform {
    private final String encoding;
    private final byte[] encoded;
    private final int numSamples;
    private final boolean swapBytes;

    /** Encodes as many samples as fit in maxByteLen bytes (whole 64-byte frames). */
    public Waveform(int[] data, int maxByteLen, String encoding) throws Exception {
        this.encoding = encoding;
        swapBytes = false;
        int frames = maxByteLen / 64;
        SteimFrameBlock block;
        if (encoding.equalsIgnoreCase("Steim1")) {
            block = Steim1.encode(data, frames, 0);
        } else if (encoding.equalsIgnoreCase("Steim2")) {
            block = Steim2.encode(data, frames, 0);
        } else {
            throw new Exception("Cannot encode " + encoding);
        }
        encoded = block.getEncodedData();
        numSamples = block.getNumSamples();
    }

    /** Encodes the samples from offset on, rounded to integers, as many as fit in maxByteLen. */
    public Waveform(float[] data, int maxByteLen, String encoding, int offset) throws Exception {
        this(round(data, offset, maxByteLen / 64 * 15 * 7), maxByteLen, encoding);
    }

    public Waveform(byte[] record, int dataOffset, int numSamples, String encoding, boolean swapBytes) {
        this.encoding = encoding;
        this.encoded = Arrays.copyOfRange(record, dataOffset, record.length);
        this.numSamples = numSamples;
        this.swapBytes = swapBytes;
    }

    /** At most max samples from offset on: no more than the frames can hold. */
    private static int[] round(float[] data, int offset, int max) {
        int[] ints = new int[Math.max(0, Math.min(max, data.length - offset))];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = Math.round(data[offset + i]);
        }
        return ints;
    }

    public String getEncoding() {
        return encoding;
    }

    public byte[] getEncodedBytes() {
        return encoded;
    }

    public int getNumSamples() {
        return numSamples;
    }

    public boolean getSwapBytes() {
        return swapBytes;
    }

    /** Decodes the samples; bias is the sample before the record, which Steim differences start from. */
    public float[] getDecodedFloats(float bias) throws Exception {
        int[] ints = null;
        if (encoding.equalsIgnoreCase("Steim1")) {
            ints = Steim1.decode(encoded, numSamples, swapBytes, (int) bias);
        } else if (encoding.equalsIgnoreCase("Steim2")) {
            ints = Steim2.decode(encoded, numSamples, swapBytes, (int) bias);
        }
        if (ints != null) {
            float[] floats = new float[ints.length];
            for (int i = 0; i < ints.length; i++) {
                floats[i] = ints[i];
            }
            return floats;
        }
        // the blockette 1000 code; only 16bit to double and CDSN 16 bit are handed to Codec
        int code = Arrays.asList(SeedConstants.ENCODING).indexOf(encoding);
        if (code < SeedConstants.BIT16 || code > SeedConstants.DOUBLE && code != SeedConstants.CDSN) {
            throw new Exception("Unknown encoding " + encoding);
        }
        return new Codec().decompress(code, encoded, numSamples, swapBytes).getAsFloat();
    }
}
