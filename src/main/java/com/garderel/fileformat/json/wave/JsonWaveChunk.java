/*
 * Packs a span of waveform samples into a compact text string and unpacks it again. insert copies
 * one chunk of samples into an int array, finds the peak, and picks the narrowest encoding that
 * holds it: a sample count for a flat chunk, one printable character per sample for small values,
 * or fixed-width two's-complement hex otherwise. append writes the second number, the characters
 * per sample and the string, and read turns such an object back into floats.
 */
package com.garderel.fileformat.json.wave;

import com.garderel.fileformat.json.Json;
import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Waveform;

import java.util.Formatter;

import org.json.JSONObject;
import org.json.JSONStringer;

/** Represents one chunk of a waveform in JSON format.
*/
public class JsonWaveChunk extends Json
{
    public int _second = 0;        //e,g 2
    public int _millisec = 0;      // e.g. start 456 ms into second "_second"
    public int _charsPerSample = 0; // 0, 1, 2, 4, 6 or 8
    public String _samples = "";

//---------------------------------------------------------------------------
/** Inserts this chunk of wave samples into the stringer in a string.
 * @param w the waveform.
 * @param startTime where to start from the waveform.
 * @param secNum the second number of this waveform chunk, normally 0, 1, 2 ...
 * @param lengthInSecs how many seconds to put in JSON stringer.
 * @param fixStart iff true then pad start part of samples with zeros if start of peak is near beginning.
 * @return true iff all samples have the same value ie FLATLINE.
 */
    public boolean insert(final Waveform w, final SeisCalendar startTime, final int secNum, final int lengthInSecs, final boolean fixStart, final boolean zeroCorrect)
    {
        _second = secNum;

        // a is the waveform index of the first sample; positions before 0 or past z are written as
        // zeros, so a window that runs past the waveform keeps its full length n.
        int a = w.getSampleNumAtCalendar(startTime);
        final int z = w.getNumSamples();
        // n follows the integer sample rate, so 100 samples per second over 2 seconds gives 200
        // samples.
        final int n = w.getIntSamplesPerSecond() * lengthInSecs;
        int[] samples = new int[n];
        int peak = Integer.MIN_VALUE;
        int peakMax = Integer.MIN_VALUE;
        int peakMin = Integer.MAX_VALUE;
        int peakIndex = 0;

        int start = 0;
        boolean isFlatline = false;
        boolean tryAgain;
        boolean rescanned = false;

        try
        {
            do
            {
                tryAgain = false;

                for(int i=0; i<n; i++)
                {
                    if (a >= 0 && a < z && i >= start)
                    {
                        samples[i] = (int)w.getSamples()[a];
                        if (zeroCorrect)
                        {
                            samples[i] = (int)(samples[i] - w.getZeroOffset());
                        }
                        int abs = Math.abs(samples[i]);
                        // Because the test uses >=, the last of several equal absolute peaks sets
                        // peakIndex.
                        if (abs >= peak)
                        {
                            peak = abs;
                            peakIndex = i;
                        }
                    }
                    else
                    {
                        samples[i] = 0;
                    }

                    if (samples[i] > peakMax) peakMax = samples[i];
                    if (samples[i] < peakMin) peakMin = samples[i];

                    a++;
                }

                // A chunk whose values are all equal counts as flat and is encoded with zero
                // characters per sample.
                isFlatline = (peakMax == peakMin);
                if (isFlatline) peak = 0;

                // When the peak falls in the first five samples of a chunk longer than 50, the
                // scan runs once more over the same window. a is rewound by n and every sample
                // before the old peak index is set to zero, so the peak is taken from the rest.
                if (fixStart && peakIndex < 5 && n > 50 && !rescanned)
                {
                    start = peakIndex;
                    peak = 0;
                    peakIndex = 0;
                    a -= n;
                    rescanned = true;
                    tryAgain = true;
                }
            }
            while (tryAgain);

            StringBuilder sb = null;

            Formatter fmt = null;
            String formatStr = null;

            int mask;

            // The width follows the largest absolute value: up to 45 fits one character, 127 a
            // signed byte in two hex digits, 32767 a signed 16-bit value in four, 8388607 a signed
            // 24-bit value in six, and anything larger takes all eight.
            if (peak == 0)
            {
                _charsPerSample = 0;
                mask = 0;
            }
            else if (peak <= 45)
            {
                _charsPerSample = 1;
                mask = 0xF;
                sb = new StringBuilder();
            }
            else
            {
                fmt = new Formatter();
                if (peak <= 127)
                {
                    _charsPerSample = 2;
                    mask = 0xFF;
                }
                else if (peak <= 32767)
                {
                    _charsPerSample = 4;
                    mask = 0xFFFF;
                }
                else if (peak <= 8388607)
                {
                    _charsPerSample = 6;
                    mask = 0xFFFFFF;
                }
                else
                {
                    _charsPerSample = 8;
                    mask = 0xFFFFFFFF;
                }
                formatStr = "%0" + _charsPerSample + "x";
            }

            // assemble json
            for(int i=0; i<n; i++)
            {
                if (_charsPerSample > 1)
                {
                    // Masking keeps the low bits of the two's-complement value, so with two
                    // characters -3 & 0xFF is 0xfd and is written as "fd".
                    fmt.format(formatStr, samples[i] & mask);
                }
                else
                {
                    // With one character per sample the values lie within -45 to 45, so the offset
                    // of 81 yields character codes 36 to 126; a flat chunk appends nothing here.
                    if (isFlatline)
                    {
                        samples[i] = 0;
                    }
                    else
                    {
                        // offset small values into printable ASCII characters
                        char ascii = (char)(samples[i] +81);
                        sb.append(ascii);
                    }
                }
            }

            if (_charsPerSample == 0)
            {
                // A flat chunk stores only its sample count, for example "200", and read returns
                // that many zeros.
                _samples = "" + n;
            }
            else if (_charsPerSample == 1)
            {
                _samples = sb.toString();
            }
            else
            {
                _samples = fmt.toString();
            }

        }
        catch(Exception e)
        {
            // Any exception is printed and swallowed, and the flatline flag found so far is still
            // returned.
            System.out.println("JsonWaveChunk.insert(): " + e.getMessage());
        }

        return isFlatline;
    }



//---------------------------------------------------------------------------
/**Appends json representation of this object to stringer.
*/
    public void append(final JSONStringer stringer)
    {
        stringer.object();
            stringer.key("sec");
            stringer.value(_second);
            stringer.key("cps");
            stringer.value(_charsPerSample);
            stringer.key("samp");
            stringer.value(_samples);
        stringer.endObject();
    }

//------------------------------------------------------------------
/** Returns the wave samples represented in 'json'.
*/
    public static float[] read(final JSONObject json) throws Exception
    {
        // sec is required, but its value is not used; a cps of 0 means the samp string holds only
        // a sample count.
        json.getInt("sec");
        final int cps = json.getInt("cps");
        if (cps == 0)
        {
            return new float[Integer.parseInt(json.getString("samp"))];
        }
        final char[] waveChars = json.getString("samp").toCharArray();

        // Trailing characters that fall short of a full sample are ignored.
        final int n = waveChars.length / cps;

        final float[] samples = Prof.newFloat(n);
        char[] hexChars = new char[8]; // cps = chars per sample

        for(int i=0; i<n; i++)
        {
            int sampInt;
            if (cps > 1)
            {
                for(int j=0; j<cps; j++)
                {
                    // Digits are right-aligned in the eight-character buffer; the filler test then
                    // works because 'a' to 'f' compare above '8', so a top digit from 8 to f marks
                    // a negative value.
                    hexChars[8-cps + j] = waveChars[i*cps + j];
                }

                // sign-extend the hex digits to 8 characters
                char filler = (hexChars[8-cps] >= '8') ? 'f' : '0';
                for(int k=0; k<8-cps; k++)
                {
                    hexChars[k] = filler;
                }

                String hexText = new String(hexChars);

                try
                {
                    // Parsing as a long and casting keeps the sign: "fffffffd" is 4294967293,
                    // which casts to -3, the value encoded above.
                    sampInt = (int)Long.parseLong(hexText, 16);
                }
                catch(NumberFormatException e)
                {
                    // An unparsable group reads as 0, so the rest of the chunk is still decoded.
                    sampInt = 0;
                }
            }
            else
            {
                // Subtracting the same 81 used when writing restores values in -45 to 45.
                sampInt = (waveChars[i] -81); // undo the printable ASCII offset
            }

            samples[i] = sampInt;
        }

        return samples;
    }

//---------------------------------------------------------------------------
    public static void main(String[] args)
    {
        // Runs read on sample objects with two, one and four characters per sample, printing any
        // exception message.
        int n = 3;
        String[] s = new String[n];
        s[0] = "{\"sec\":0,\"cps\":2,\"samp\":\"e30405eeeffefc29342a310004d3d1c8c1fd0728\"}";
        s[1] = "{\"sec\":7,\"cps\":1,\"samp\":\"@(;3JS8?u^x~NKAA,-V`\"}";
        s[2] = "{\"sec\":65,\"cps\":4,\"samp\":\"ffcfffdcff93ffc3000f001f006600500008ffd9001f0028fffb0003ff9effb9ff7fffaf003800a1\"}";
        JSONObject[] j = new JSONObject[n];
        for(int i=0; i<n; i++) j[i] = new JSONObject(s[i]);

        for(int i=0; i<n; i++)
        {
            try
            {
                JsonWaveChunk.read(j[i]);
            }
            catch(Exception e)
            {
                System.out.println(e.getMessage());
            }
        }
    }
}
