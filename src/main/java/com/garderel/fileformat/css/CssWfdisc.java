/*
 * Parses a wfdisc table, where each text line describes one waveform segment: station, channel,
 * start time, sample count, rate, sample type, and the file and offset that hold the samples.
 * readAll feeds each line to read, which checks a minimum length and parses the line in readSeed's
 * column order. Lines that fail are dropped. readGA parses another column order that starts with
 * the date.
 */
package com.garderel.fileformat.css;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class CssWfdisc
{
    //---------------------------------------------------------  
    protected double time;
    /**
     * Samples per second. CssFormat turns it into microseconds per sample.
     */
    protected float smprat;
    protected float calib;
    protected float calper;
    protected long date;
    /**
     * Sample count, which CssW uses as the number of samples to read.
     */
    protected long nsamp;
    protected long chid;
    protected long wfid;
    /**
     * Byte offset of the first sample in the sample file, skipped by CssW.
     */
    protected long foff;
    protected long adate;
    protected String sta = null;
    protected String chan = null;
    protected String instyp = null;
    protected String segtyp = null;
    /**
     * Sample type code, matched against CssW.SAMPLEFORMAT.
     */
    protected String dattyp = null;
    protected String clip = null;
    /**
     * dir and file are joined under a base directory to locate the sample file.
     */
    protected String dir = null;
    protected String file = null;
    protected String remark = null;

    //---------------------------------------------------------  
    boolean read(String str)
    {
        // Lines shorter than 7 characters are rejected before tokenizing.
        if (str.length() < 7)
            return false;
        return readSeed(str);
    }

    boolean readGA(String str)
    {
        // Column order here: date, time, sta, chan, nsamp, smprat, calib, calper, then the text
        // codes, ids, dir, file, foff, adate and remark.
        StringTokenizer toker = new StringTokenizer(str, " \t,\n\r");
        try
        {
            date = Long.parseLong(toker.nextToken());
            time = Double.parseDouble(toker.nextToken());
            sta = toker.nextToken();
            chan = toker.nextToken();
            nsamp = Long.parseLong(toker.nextToken());
            smprat = Float.parseFloat(toker.nextToken());
            calib = Float.parseFloat(toker.nextToken());
            calper = Float.parseFloat(toker.nextToken());
            instyp = toker.nextToken();
            segtyp = toker.nextToken();
            dattyp = toker.nextToken();
            clip = toker.nextToken();
            chid = Long.parseLong(toker.nextToken());
            wfid = Long.parseLong(toker.nextToken());
            dir = toker.nextToken();
            file = toker.nextToken();
            foff = Long.parseLong(toker.nextToken());
            adate = Long.parseLong(toker.nextToken());
            remark = toker.nextToken("\n\r");
            return true;
        }
        catch (NoSuchElementException | NumberFormatException nsee)
        {
            return false;
        }
    }

    boolean readSeed(String str)
    {
        StringTokenizer toker = new StringTokenizer(str, " \t,\n\r");
        try
        {
            sta = toker.nextToken();
            chan = toker.nextToken();
            // A station over 6 characters or a channel over 3 rejects the line, as do the negative
            // time and count checks below.
            if (sta.length() > 6 || chan.length() > 3)
                return false;
            time = Double.parseDouble(toker.nextToken());
            if (time < 0)
                return false;
            chid = Long.parseLong(toker.nextToken());
            wfid = Long.parseLong(toker.nextToken());
            date = Long.parseLong(toker.nextToken());
            // endtime must parse as a number, but it is not stored.
            double endtime = Double.parseDouble(toker.nextToken());
            nsamp = Long.parseLong(toker.nextToken());
            if (nsamp < 0)
                return false;
            smprat = Float.parseFloat(toker.nextToken());
            calib = Float.parseFloat(toker.nextToken());
            calper = Float.parseFloat(toker.nextToken());
            instyp = toker.nextToken();
            segtyp = toker.nextToken();
            dattyp = toker.nextToken();
            clip = toker.nextToken();
            dir = toker.nextToken();
            file = toker.nextToken();
            foff = Long.parseLong(toker.nextToken());
            adate = Long.parseLong(toker.nextToken());
            // The rest of the line becomes the remark, leading space included. A line that ends
            // right after adate has no remark and is rejected.
            remark = toker.nextToken("\n\r");
            return true;
        }
        catch (NoSuchElementException | NumberFormatException nsee)
        {
            return false;
        }
    }

    //---------------------------------------------------------  
    public static LinkedList<CssWfdisc> readAll(InputStream is) throws IOException
    {
        BufferedReader d
                = new BufferedReader(new InputStreamReader(is));
        LinkedList<CssWfdisc> lines = new LinkedList<CssWfdisc>();
        String str;
        do
        {
            // Lines that read rejects are skipped, and the stream is not closed.
            str = d.readLine();
            if (str != null)
            {
                CssWfdisc wf = new CssWfdisc();
                if (wf.read(str))
                    lines.add(wf);
            }
        }
        while (str != null);
        return lines;
    }
}
