/*
 * Builds a plain-text Fourier spectrum report for one channel over a time window, and caches it as
 * the bytes this format serves. makeText clips the channel's waveform to the window and writes a
 * header block. It transforms the samples, converting units when both sides name units, and adds
 * one line per complex value with frequency, real and imaginary columns. putData calls makeText
 * and stores the result in fCache, or "No data" when makeText returns null.
 */
package com.garderel.fileformat.fourier;

import com.garderel.fileformat.FileFormat;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;
import com.garderel.wave.Channel;
import com.garderel.wave.SeisItem;
import com.garderel.wave.Waveform;
import com.garderel.wave.fourier.WaveformFourier;

import java.io.IOException;
import java.io.InputStream;

public class FourierTextFormat extends FileFormat
{
    /**
     * Written as the report's second header line.
     */
    public static final String VERSION = "2";
    
   public FourierTextFormat()
   {
      super();
      fFormatName = "Fourier Text";
      fExtension = "fourier.txt";
   }
   
   @Override
    protected String constructFilename(InputStream is) throws IOException
    {
        // The stream is never read, so the name is always "file.fourier.txt".
        return "file." + fExtension;
    }

    /**
     * Fifteen-wide fields, matching the fifteen-character column headings, so numbers line up
     * under Freq, Real and Imaginary.
     */
    public static final SeisFormat F154 = new SeisFormat("%15.4f");
    
    public static StringBuffer makeText(Channel chan, SeisCalendar start, SeisCalendar stop, int units) 
    {
        if (chan == null || start == null || stop == null) return null;
        Waveform wave = chan.getWaveform();
        if (wave == null) return null;
        // An empty clip is treated like missing input: null, not a header-only report.
        wave = wave.clone(start, stop);
        if (wave == null || wave.getNumSamples() == 0) return null;
        StringBuffer buff = new StringBuffer();
        buff.append("Fourier").append(fn);
        buff.append("Version ").append(VERSION).append(fn);
        buff.append(SeisItem.UNITSNAME[units]).append(fn);
        buff.append(chan.getSiteCode()).append(" ").append(chan.getName()).append(fn);
        buff.append(start.getDateTimeText("-", true, 2)).append(" to ");
            buff.append(stop.getDateTimeText("-", true, 2)).append(fn);
        buff.append(String.format("%.2f", wave.getDoubleSamplesPerSecond()));
            buff.append(" samples per second").append(fn);	
        buff.append("----------").append(fn).append(fn);
        buff.append("           Freq           Real      Imaginary").append(fn);
        int delta = 0;
        // A conversion step is applied only when both the channel's units and the requested units
        // are nonzero, e.g. requested 3 on a channel in 1 gives delta 2.
        if (chan.getUnits() != 0 && units != 0) delta = units - chan.getUnits();
        WaveformFourier fourier = new WaveformFourier();
        double[] alts = fourier.transformToAlternatesWithUnits(wave, delta); 
        if (alts != null) {
            int half = alts.length/2;
            // Nyquist frequency
            double maxHz = wave.getDoubleSamplesPerSecond()/2.0;
            double dhalf = (double) half;
            // Values come in real/imaginary pairs, so pair i/2 sits at i*maxHz/half: with 8 values
            // at 100 sps, half is 4 and i=0,2 give 0 and 25 Hz.
            for (int i = 0; i < half; i+=2) {
                double freq = (maxHz * (double)i)/dhalf;
                buff.append(F154.form(freq));
                buff.append(F154.form(alts[i]));
                buff.append(F154.form(alts[i+1]));
                buff.append(fn);
            }
            // The upper half is mirrored: in the same example i=4,6 give (8-4)*50/4=50 and
            // (8-6)*50/4=25 Hz.
            for (int i = half; i < alts.length; i+=2) {
                double freq = (maxHz * (double)(alts.length-i))/dhalf;
                buff.append(F154.form(freq));
                buff.append(F154.form(alts[i]));
                buff.append(F154.form(alts[i+1]));
                buff.append(fn);
            }
        }   
        buff.append("End.");
        return buff;
    }
    
    public void putData(Channel chan, SeisCalendar start, SeisCalendar stop, int units)
    {
        StringBuffer buff = makeText(chan, start, stop, units);
        String text = "No data";
        if (buff != null) text = buff.toString();
        // Bytes use the platform default charset.
        fCache = text.getBytes(); 
    }
   
    
}
