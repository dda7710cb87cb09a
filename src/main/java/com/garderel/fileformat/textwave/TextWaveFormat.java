/*
 * Reads and writes seismic data as tab-separated text: an ARRIVALS block with one row per arrival
 * attribute and one column per arrival, a TIME SERIES block with one row per channel attribute and
 * one column per channel, and a column table of samples below a row of dashes. Parsing works on
 * the cached bytes in fCache. getArrivals, getTimeSeriesHeader and getTimeSeriesWaveform each
 * rescan from the start, and getSiteDataSet combines their results, reading samples only after the
 * header has built the TimeSeries objects. newTokenLine replaces the shared fTokenizer and
 * nextToken consumes it, so rows are read strictly in the fixed order of the layout. The end of
 * the data appears as a NullPointerException from readLine, which each parser catches. write emits
 * the same layout and ends each row with a label token starting with '#', which nextToken skips
 * when reading.
 */
package com.garderel.fileformat.textwave;

import com.garderel.fileformat.WaveFormat;
import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Arrival;
import com.garderel.seismology.MotionUnits;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;
import com.garderel.wave.Channel;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SortedChannels;
import com.garderel.wave.TimeSeries;
import com.garderel.wave.WaveArrival;
import com.garderel.wave.Waveform;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * An ascii textual description of the wave seismogram. The first part of the
 * file is an ascii description of the arrivals and the second part is the table
 * of the time series.
 * 
 * @see SiteDataSet
 */
public class TextWaveFormat extends WaveFormat {

    /** The tokens being read. */
    StringTokenizer fTokenizer = null;

    /** 02d format. */
    static final SeisFormat f02d = new SeisFormat("%02d");

    /** 03d format. */
    static final SeisFormat f03d = new SeisFormat("%03d");

    /** String format. */
    static final SeisFormat f3f = new SeisFormat("%.3f");

    /** String format. */
    static final SeisFormat f10f = new SeisFormat("%.10f");

    /**
     * Construct new TextWaveFormat object.
     */
    public TextWaveFormat() {
        // fExtension supplies the suffix that constructFilename appends to the generated name.
        fFormatName = "Text Table";
        fExtension = "txt";
    }

    /**
     * Get the DataReceiver content in a SiteDataSet.
     * 
     * @return The SiteDataSet with copies of all components read into it.
     */
    @Override
    public SiteDataSet getSiteDataSet() {
        getArrivals();
        // Passing true makes the sample table be parsed as well as both header blocks.
        return getSiteDataSet(true);
    }

    /**
     * Parse out and build a collection of Arrivals.
     * 
     * @return A collection of Arrivals.
     */
    public LinkedList<WaveArrival> getArrivals() {
        // Each parser opens its own reader over the whole fCache array, so it finds its block by
        // scanning for a marker line instead of sharing a read position with the other parsers.
        ByteArrayInputStream bis = new ByteArrayInputStream(fCache);
        BufferedReader br = new BufferedReader(new InputStreamReader(bis));
        try {
            /* uninteresting header */
            String str;
            // Lines are skipped until one equals ARRIVALS, ignoring case; readLine already drops
            // blank lines and lines that start with '#'. If the marker is never found, the end of
            // data throws NullPointerException, which is caught below and returns null.
            do {
                str = readLine(br);
            }
            while (!str.equalsIgnoreCase("ARRIVALS"));

            LinkedList<WaveArrival> arrs = new LinkedList<WaveArrival>();
            newTokenLine(br);

            /* build the arrays of arrivals at each site */
            int max = 0;
            // The first row gives one site code per column and so fixes max, the column count.
            // This loop also stops on a TIME SERIES token. Every later row is read by position:
            // token i goes to the arrival at index i.
            while ((str = nextToken()) != null && (!str.equals("TIME SERIES"))) {
                WaveArrival arr = new WaveArrival();
                arr.setSiteCode(str);
                arrs.addLast(arr);
                max++;
            }
            
            newTokenLine(br);

            /* onsets */
            int counter = 0;
            // Tokens beyond max are ignored, and a shorter row leaves the remaining arrivals
            // unchanged. Only the first character of the onset token is kept.
            while ((str = nextToken()) != null && (counter < max)) {
                WaveArrival arr = arrs.get(counter++);
                if (str != null && str.length() > 0) {
                    arr.setOnset(str.charAt(0));
                }
            }

            newTokenLine(br);

            /* first motion */
            counter = 0;
            while ((str = nextToken()) != null && (counter < max)) {
                WaveArrival arr = arrs.get(counter++);
                if (str != null && str.length() > 0) {
                    arr.setFirstMotion(str.charAt(0));
                }
            }

            newTokenLine(br);

            /* phase name */
            counter = 0;
            while ((str = nextToken()) != null && (counter < max)) {
                WaveArrival arr = arrs.get(counter++);
                if (str != null && str.length() > 0) {
                    arr.phase = str;
                }
            }

            newTokenLine(br);

            /* year, month, day */
            counter = 0;
            while ((str = nextToken()) != null && (counter < max)) {
                WaveArrival arr = arrs.get(counter++);
                // One token holds year, month and day, in the form write produces (the year
                // followed by a two-digit month and a two-digit day). The time of day is zeroed so
                // that the next two rows can fill it in.
                SeisCalendar cal = new SeisCalendar(str);  // year, month, day
                cal.setHour(0);
                cal.setMinute(0);
                cal.setSecond(0.0);
                arr.setTime(cal);
            }

            newTokenLine(br);

            /* hour, minute */
            counter = 0;
            while ((str = nextToken()) != null && (counter < max)) {
                WaveArrival arr = arrs.get(counter++);
                // Hour and minute share one hhmm token: "1425" gives hour 1425/100 = 14 and minute
                // 1425 - 1400 = 25. A non-numeric token throws NumberFormatException, which ends
                // the whole arrivals parse with null.
                int hourmin = Integer.parseInt(str);
                int hour = hourmin / 100;
                int min = hourmin - hour * 100;
                // The calendar is changed in place; no setTime call follows.
                SeisCalendar cal = arr.getTimeNoOffset();
                cal.setHour(hour);
                cal.setMinute(min);
            }

            newTokenLine(br);

            /* second */
            counter = 0;
            while ((str = nextToken()) != null && (counter < max)) {
                WaveArrival arr = arrs.get(counter++);
                // Seconds may carry a fraction: "07.250000", as written by write, parses to 7.25.
                double sec = Double.parseDouble(str);
                SeisCalendar cal = arr.getTimeNoOffset();
                cal.setSecond(sec);
            }

            newTokenLine(br);

            /* uncertainty */
            counter = 0;
            while ((str = nextToken()) != null && (counter < max)) {
                WaveArrival arr = arrs.get(counter++);
                try {
                    // If the token does not parse, the uncertainty falls back to 0.1 seconds
                    // instead of ending the parse.
                    float uncert = Float.parseFloat(str);
                    arr.setTimeUnc(uncert);
                }
                catch (NumberFormatException e) {
                    arr.setTimeUnc(0.1f);
                }
            }

            newTokenLine(br);

            /* amplitude */
            counter = 0;
            while ((str = nextToken()) != null && (counter < max)) {
                WaveArrival arr = arrs.get(counter++);
                // The amplitude stays -1 when the token does not parse, for example the "-----"
                // placeholder that write emits for phases other than max and aml.
                float amp = -1;
                try {
                    amp = Float.parseFloat(str);
                } catch (NumberFormatException e) { }
                arr.amplitude = amp;
            }
            
            newTokenLine(br);
            
            /* frequency */
            counter = 0;
            while ((str = nextToken()) != null && (counter < max)) {
                WaveArrival arr = arrs.get(counter++);
                // The frequency has the same -1 default; write fills this row only for max phases.
                float freq = -1;
                try {
                    freq = Float.parseFloat(str);
                } catch (NumberFormatException e) { }
               arr.frequency = freq; 
            }
            
            str = readLine(br);
            return arrs;
        }
        catch (NullPointerException npe) {
            System.out.println("Arrivals in Text Wave file too short");
            return null;
        }
        catch (NumberFormatException nfe) {
            System.out.println("Arrival Number Format Problem "
                    + nfe.getMessage());
            return null;
        }
    }

    /**
     * Get the DataReceiver content in a SiteDataSet.
     * 
     * @param readWaveform
     *            Read the waveform data for the TimeSeries objects.
     *            
     * @return The SiteDataSet with copies of all components read into it.
     */
    public SiteDataSet getSiteDataSet(boolean readWaveform) {

        SiteDataSet sds = new SiteDataSet("Text");

        // A failed header returns null for the whole set, while failed arrivals only leave the set
        // without arrivals.
        LinkedList<WaveArrival> arrs = getArrivals();

        LinkedList<TimeSeries> series = getTimeSeriesHeader();
        if (series == null) {
            return null;
        }

        if (readWaveform) {
            // Samples are read after the header because getTimeSeriesWaveform fills arrays in the
            // TimeSeries objects made there and sizes them from fNumSamples.
            getTimeSeriesWaveform(series);
        }

        for (int i = 0; i < series.size(); i++) {
            TimeSeries ts = series.get(i);
            sds.insertTimeseries(ts);
            // Each series adds its geo position as well, which comes from the latitude and
            // longitude rows when they are present.
            sds.insertGeoPosition(ts);
        }
        /* a file may have no arrivals section */
        if (arrs != null) {
            for (int i = 0; i < arrs.size(); i++) {
                WaveArrival arr = arrs.get(i);
                // Arrivals are attached to the set by their own site code, not by their column
                // position.
                sds.addArrival(arr, arr.getSiteCode());
            }
        }

        return sds;
    }

    /**
     * Parse out and build a collection of TimeSeries.
     * 
     * @return A collection of TimeSeries.
     */
    public LinkedList<TimeSeries> getTimeSeriesHeader() {
        ByteArrayInputStream bis = new ByteArrayInputStream(fCache);
        BufferedReader br = new BufferedReader(new InputStreamReader(bis));
        try {
            /* uninteresting header */
            String str;
            do {
                // This is the same marker scan as for arrivals, but for TIME SERIES, so the header
                // parses even when the file has no ARRIVALS block.
                str = readLine(br);
            }
            while (!str.equalsIgnoreCase("TIME SERIES"));

            LinkedList<TimeSeries> series = new LinkedList<TimeSeries>();
            newTokenLine(br);

            /* build the time series for each site */
            int max = 0;
            // The site name row defines max. Unlike the arrivals row, it has no stop token and
            // runs to the end of the row.
            while ((str = nextToken()) != null) {
                TimeSeries ts = new TimeSeries();
                ts.fSiteName = str;
                series.addLast(ts);
                max++;
            }
            newTokenLine(br);

            /* component */
            int counter = 0;
            while ((str = nextToken()) != null && (counter < max)) {
                TimeSeries ts = series.get(counter++);
                // A component is a channel name, optionally followed by a space and a channel set
                // name, as write emits it. "BHZ main" has its space at 3, giving name "BHZ" and
                // set "main". A token without a space (indexOf -1) becomes the name alone.
                // nextToken has already trimmed the token, so the space cannot sit at index 0.
                int space = str.indexOf(' ');
                if (space <= 0) {
                    ts.fChannelName = str;
                } else {
                    str = str.trim();
                    ts.fChannelName = str.substring(0, space);
                    ts.fChannelSetName = str.substring(space + 1);
                }
            }
            newTokenLine(br);

            /* authority */
            counter = 0;
            while ((str = nextToken()) != null && (counter < max)) {
                TimeSeries ts = series.get(counter++);
                // write puts sds.getName() in every column of this row; here it becomes each
                // series' data set name.
                ts.fSiteDataSetName = str;
            }
            newTokenLine(br);

            /* year, month, day */
            counter = 0;
            while ((str = nextToken()) != null && (counter < max)) {
                TimeSeries ts = series.get(counter++);
                SeisCalendar cal = new SeisCalendar(str);  // year, month, day
                cal.setHour(0);
                cal.setMinute(0);
                cal.setSecond(0.0);
                ts.fStartTime = cal;
            }
            newTokenLine(br);

            /* hour, minute */
            counter = 0;
            while ((str = nextToken()) != null && (counter < max)) {
                TimeSeries ts = series.get(counter++);
                // Same hhmm layout as the arrivals: "0905" parses to 905, giving hour 9 and minute
                // 5.
                int hourmin = Integer.parseInt(str);
                int hour = hourmin / 100;
                int min = hourmin - hour * 100;
                SeisCalendar cal = ts.fStartTime;
                // The date row may have been shorter than max, leaving no calendar to update.
                if (cal != null) {
                    cal.setHour(hour);
                    cal.setMinute(min);
                }
            }
            newTokenLine(br);

            /* second */
            counter = 0;
            while ((str = nextToken()) != null && (counter < max)) {
                TimeSeries ts = series.get(counter++);
                double sec = Double.parseDouble(str);
                SeisCalendar cal = ts.fStartTime;
                if (cal != null) {
                    cal.setSecond(sec);
                }
            }
            newTokenLine(br);

            /* samples per second */
            counter = 0;
            while ((str = nextToken()) != null && (counter < max)) {
                TimeSeries ts = series.get(counter++);
                double dsps = Double.parseDouble(str);
                // The rate becomes whole microseconds per sample, truncated: 100 gives 10000, and
                // 3 gives 333333 (from 333333.33). A rate of zero gives infinity, which the cast
                // turns into Integer.MAX_VALUE.
                ts.fMicrosecsPerSample = (int) (1.0e6 / dsps);
            }
            newTokenLine(br);

            /* number samples */
            counter = 0;
            while ((str = nextToken()) != null && (counter < max)) {
                TimeSeries ts = series.get(counter++);
                int numSamples = Integer.parseInt(str);
                // The stated count only sizes the first sample array; the sample table decides the
                // final length.
                ts.fNumSamples = numSamples;
            }
            newTokenLine(br);

            /* sync */
            counter = 0;
            while ((str = nextToken()) != null && (counter < max)) {
                TimeSeries ts = series.get(counter++);
                double sync = Double.parseDouble(str);
                ts.fSync = sync;
            }
            /* read one line and check for #units */
            String line = readLine(br);
            // After sync the layout branches. A row whose text contains "#units" marks the newer
            // layout with units and three converter rows; otherwise the row is the older sync
            // source row. This tokenizer uses default delimiters, but nextToken passes a tab on
            // each call, so splitting is still on tabs.
            fTokenizer = new StringTokenizer(line);
            if (line != null && line.contains("#units")) {

                /* units suffix */
                counter = 0;
                while ((str = nextToken()) != null && (counter < max)) {
                    TimeSeries ts = series.get(counter++);
                    ts.fUnits = MotionUnits.getUnits(str);
                }
                newTokenLine(br);

                /* measured counts/volt */
                counter = 0;
                while ((str = nextToken()) != null && (counter < max)) {
                    TimeSeries ts = series.get(counter++);
                    float cpv = Float.parseFloat(str);
                    // Counts per volt is set first, with the other two values at 1. The next row
                    // reads it back through getCountsPerVolt, so the order of these rows matters.
                    ts.cc.setValues(cpv, 1, 1, ts.fUnits);
                }
                newTokenLine(br);

                /* comp volts/unit */
                counter = 0;
                while ((str = nextToken()) != null && (counter < max)) {
                    TimeSeries ts = series.get(counter++);
                    float vpu = Float.parseFloat(str);
                    // The counts-per-volt value from the previous row is carried over while volts
                    // per unit is set.
                    ts.cc.setValues(ts.cc.getCountsPerVolt(), vpu, 1, ts.fUnits);
                }
                newTokenLine(br);

                /* total gain */
                counter = 0;
                while ((str = nextToken()) != null && (counter < max)) {
                    TimeSeries ts = series.get(counter++);
                    float gain = Float.parseFloat(str);
                    // Flat gain is set on its own, after both setValues calls.
                    ts.cc.setFlatGain(gain);
                }

            } else {

                // older layout: the units are taken from the sync source row

                /* sync source */
                counter = 0;
                while ((str = nextToken()) != null && (counter < max)) {
                    TimeSeries ts = series.get(counter++);
                    // In the older layout the sync source text also serves as the units name, and
                    // the converter is reset to 1, 1, 1.
                    ts.fSyncSource = str;
                    ts.fUnits = MotionUnits.getUnits(str);
                    ts.cc.setValues(1, 1, 1, ts.fUnits);
                }
            }

            /* read another line and check for #latitude */
            
            line = readLine(br);
            // Latitude and longitude are each used only if the next content line carries their
            // label. Reaching the end of the data here still throws from readLine, which makes the
            // whole header return null.
            fTokenizer = new StringTokenizer(line);
            if (line != null && line.contains("#latitude")) {
                
                /* latitude */
                counter = 0; 
                while ((str = nextToken()) != null && (counter < max)) {
                    TimeSeries ts = series.get(counter++);
                    try {
                    	float lat = Float.parseFloat(str);
                    	// Latitude is stored with a longitude of 0, and the longitude row below
                    	// reads it back through getLatitude, so latitude must come first. An
                    	// unparsable value leaves the position as it was.
                    	ts.fGeoPos.setGeo(lat,0.0); //double lat, double lon
                    } catch (NumberFormatException e) { }    
                 }
            }
            
            /* read another line and check for #longitude */
            line = readLine(br);
            fTokenizer = new StringTokenizer(line);
            if (line != null && line.contains("#longitude")) {
                
                /* longitude */
                counter = 0; 
                while ((str = nextToken()) != null && (counter < max)) {
                    TimeSeries ts = series.get(counter++);
                    try{
                        float lon = Float.parseFloat(str);
                          // The latitude stored by the previous row is kept while the longitude is
                          // set.
                          ts.fGeoPos.setGeo(ts.fGeoPos.getLatitude(),lon); //(double lat, double lon)
                    } catch (NumberFormatException e) { }    
                 }
            }
            return series;
        }
        catch (NullPointerException npe) {
            // The end of data anywhere in the header, including the optional rows, lands here.
            System.out
                    .println("Time Series Header in Text Wave file too short");
            return null;
        } catch (NumberFormatException nfe) {
            System.out.println("Time Series Header Number Format Problem "
                    + nfe.getMessage());
            return null;
        }
    }

    /**
     * Parse out and add the waveform of samples to each of the collection of
     * TimeSeries.
     * 
     * @param series
     *            The collection of TimeSeries to be filled with waveform data.
     */
    public void getTimeSeriesWaveform(LinkedList<TimeSeries> series) {
        int max = series.size();
        // One flag per column records that its column has ended. A finished column is never
        // resumed, even if later rows have numbers in its position.
        boolean[] finished = null;
        if (max > 0) {
            finished = new boolean[series.size()];
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(fCache);
        BufferedReader br = new BufferedReader(new InputStreamReader(bis));
        int counter = 0;
        try {
            /* uninteresting header */
            String str;
            do {
                // Everything up to the dashes row is skipped. write places that row just above the
                // samples, so both header blocks and the counts row are passed over.
                str = readLine(br);
            }
            while (!str.startsWith("--------"));

            for (int i = 0; i < max; i++) {
                finished[i] = false;
            }

            boolean hasData;
            // Each pass reads one table row, and counter is both the row index and the sample
            // index for every column. The loop stops after the first row in which no open column
            // yields a number.
            do {
                hasData = false;
                newTokenLine(br);
                for (int i = 0; i < max; i++) {
                    TimeSeries ts = series.get(i);
                    if (ts.fSamples == null) {
                        // Allocation is lazy, and its capacity is capped by initialSampleCapacity.
                        ts.fSamples = new float[initialSampleCapacity(ts.fNumSamples)];
                    }
                    // A token is taken even for a finished column so that later columns stay
                    // matched to their tokens. Because adjacent tabs produce no token, columns are
                    // matched by token order; this is why write pads ended columns with spaces.
                    str = nextToken();
                    if (!finished[i]) {
                        try {
                            // A missing token is treated as an empty string, which fails to parse
                            // just as blank padding or END does, and so closes the column.
                            float sample = Float.parseFloat(str == null ? "" : str);
                            hasData = true;
                            if (counter >= ts.fSamples.length) {
                                // When the stated count was too small, the array grows to counter
                                // + 1000: at capacity 500 and counter 500, it becomes 1500.
                                float[] temp = new float[counter + 1000];
                                System.arraycopy(ts.fSamples, 0, temp, 0,
                                        ts.fSamples.length);
                                ts.fSamples = temp;
                            }
                            ts.fSamples[counter] = sample;
                        } catch (NumberFormatException nfe2) {
                            // At the first non-number the array is cut to counter, the number of
                            // rows already stored: numbers in rows 0 to 249 and a blank in row 250
                            // leave 250 samples.
                            float[] temp = new float[counter];
                            System.arraycopy(ts.fSamples, 0, temp, 0, Math.min(
                                    ts.fSamples.length, temp.length));
                            ts.fSamples = temp;
                            finished[i] = true;
                        }
                    }
                }
                counter++;
            }
            while (hasData);

        }
        catch (NullPointerException e) {
            // Data ended: trim every unfinished column to the rows read so far.
            for (int i = 0; i < max; i++) {
                // The end of data is thrown by newTokenLine at the start of a row, so counter then
                // equals the number of stored rows. Columns still open are cut to that length.
                // Columns never allocated (the marker was not found) are left null.
                TimeSeries ts = series.get(i);
                if (!finished[i] && ts.fSamples != null) {
                    float[] temp = new float[counter];
                    System.arraycopy(ts.fSamples, 0, temp, 0, Math.min(
                            ts.fSamples.length, temp.length));
                    ts.fSamples = temp;
                    finished[i] = true;
                }
            }
        }
    }

    /**
     * Initial size of a sample array, limited by the number of bytes that can
     * hold samples at all. The array grows as needed while reading.
     * 
     * @param numSamples
     *            The number of samples stated in the header.
     * 
     * @return The initial array size.
     */
    private int initialSampleCapacity(int numSamples) {
        // The number of cached bytes bounds the starting size: a header claiming 1,000,000 samples
        // in a 40,000-byte cache gives 40,000. A negative count gives 0, which works because the
        // reader grows the array.
        int limit = (fCache == null) ? 0 : fCache.length;
        return Math.max(0, Math.min(numSamples, limit));
    }

    /**
     * Write out the SiteDataSet in a Text Wave Format.
     * 
     * @param sds
     *            The SiteDataSet to be written out to the OutputStream.
     * @param os
     *            The OutputStream for the SiteDataSet to be written out to.
     * 
     * @exception IOException
     *                Passing along IOExceptions during writing.
     */
    @Override
    public void write(SiteDataSet sds, OutputStream os) throws IOException {

        // Arrivals are written in list order. Each value is followed by a tab, and each row ends
        // with a '#' label token that nextToken skips when reading.
        AbstractList arrs = sds.getArrivals();
        SortedChannels chans = sds.getChannels();
        int numChans = chans.size();
        int sampleCount = 0;
        int i;

        /* ARRIVALS */

        writeStr(os, "ARRIVALS" + fn);

        /* site name codes */
        Iterator iter = arrs.iterator();
        while (iter.hasNext()) {
            Arrival arr = (Arrival) iter.next();
            writeStr(os, arr.getSiteCode() + "\t");
        }
        writeStr(os, "#sitename" + fn);

        /* onset */
        iter = arrs.iterator();
        while (iter.hasNext()) {
            Arrival arr = (Arrival) iter.next();
            writeStr(os, arr.getOnset() + "\t");
        }
        writeStr(os, "#onset" + fn);

        /* first motion */
        iter = arrs.iterator();
        while (iter.hasNext()) {
            Arrival arr = (Arrival) iter.next();
            writeStr(os, arr.getFirstMotion() + "\t");
        }
        writeStr(os, "#first motion" + fn);

        /* phase name */
        iter = arrs.iterator();
        while (iter.hasNext()) {
            Arrival arr = (Arrival) iter.next();
            writeStr(os, arr.getPhaseName() + "\t");
        }
        writeStr(os, "#phase" + fn);

        /* year, month, day */
        iter = arrs.iterator();
        while (iter.hasNext()) {
            Arrival arr = (Arrival) iter.next();
            SeisCalendar cal = arr.getTimeNoOffset();
            // The date is written as the year followed by a two-digit month and a two-digit day
            // with no separator, forming the single token the reader hands to SeisCalendar.
            writeStr(os, "" + cal.getYear());
            writeStr(os, f02d.form(cal.getMonth()));
            writeStr(os, f02d.form(cal.getDay()) + "\t");
        }
        writeStr(os, "#year month day" + fn);

        /* hour, minute */
        iter = arrs.iterator();
        while (iter.hasNext()) {
            Arrival arr = (Arrival) iter.next();
            SeisCalendar cal = arr.getTimeNoOffset();
            // Hour and minute are written as one hhmm token, which the reader splits by dividing
            // by 100.
            writeStr(os, f02d.form(cal.getHour()) + f02d.form(cal.getMinute())
                    + "\t");
        }
        writeStr(os, "#hour minute" + fn);

        /* second */
        iter = arrs.iterator();
        while (iter.hasNext()) {
            Arrival arr = (Arrival) iter.next();
            SeisCalendar cal = arr.getTimeNoOffset();
            // Seconds are written as two digits, a dot and six digits of microseconds: 7 seconds
            // and 250000 microseconds give "07.250000".
            writeStr(os, f02d.form(cal.getSecond()) + "."
                    + SeisFormat.d06.form(cal.getMicrosecOfSecond()) + "\t");
        }
        writeStr(os, "#second" + fn);

        /* uncertainty in seconds */
        iter = arrs.iterator();
        while (iter.hasNext()) {
            Arrival arr = (Arrival) iter.next();
            writeStr(os, f3f.form(arr.getTimeUnc()) + "\t");
        }
        writeStr(os, "#uncertainty in seconds" + fn);

        /* peak amplitude */
        iter = arrs.iterator();
        while (iter.hasNext()) {
            Arrival arr = (Arrival) iter.next();
            // The precision depends on the phase: max gets 3 decimals, aml gets 10, and other
            // phases get the "-----" placeholder, which the reader turns into -1.
            if (arr.getPhaseName().equalsIgnoreCase("max")) {
                writeStr(os, f3f.form(arr.amplitude) + "\t");
            }
            else if (arr.getPhaseName().equalsIgnoreCase("aml")) {
                writeStr(os, f10f.form(arr.amplitude) + "\t");
            }
            else {
                writeStr(os, "-----\t");
            }
        }
        writeStr(os, "#peak amplitude" + fn);
        
        /* freq at P */
        iter = arrs.iterator();
        while (iter.hasNext()) {
            Arrival arr = (Arrival) iter.next();
            if (arr.getPhaseName().equalsIgnoreCase("max")) {
                writeStr(os, f3f.form(arr.frequency) + "\t");
            }
            else {
                writeStr(os, "-----\t");
            }
        }
        writeStr(os, "#frequency at P phase" + fn + fn);
        
        /* remove any channels that contain no waveform */
        for (Channel chan:chans) {
            // Channels without a waveform are dropped before the header is written. numChans
            // follows the remaining count for the rows that repeat a constant per column.
            if (chan.getWaveform() == null) {
                chans.remove(chan);
                numChans--;
            }
        }

        /* TIME SERIES HEADER */

        writeStr(os, "TIME SERIES" + fn);

        /* site name codes */
        for (Channel chan:chans) {
            writeStr(os, chan.getSiteCode() + "\t");
        }
        writeStr(os, "#sitename" + fn);

        /* component */
        for (Channel chan:chans) {
            // The name and the channel set name are joined by one space; the reader splits them at
            // the first space.
            writeStr(os, chan.getName() + " " + chan.getChannelSet().getName() + "\t");
        }
        writeStr(os, "#component" + fn);

        /* authority - always the same for the entries */
        for (i = 0; i < numChans; i++) {
            // The same data set name is repeated once per column.
            writeStr(os, sds.getName() + "\t");
        }
        writeStr(os, "#authority" + fn);

        /* year, month, day */
        for (Channel chan:chans) {
            SeisCalendar cal = chan.getStartCalendarNoOffset();
            if (cal != null) {
                writeStr(os, "" + cal.getYear());
                writeStr(os, f02d.form(cal.getMonth()));
                writeStr(os, f02d.form(cal.getDay()) + "\t");
            } else {
                // A channel without a start time gets a placeholder, so the column count of the
                // row stays the same.
                writeStr(os, "-----\t");
            }
        }
        writeStr(os, "#year month day" + fn);

        /* hour, minute */
        for (Channel chan:chans) {
            SeisCalendar cal = chan.getStartCalendarNoOffset();
            if (cal != null) {
                writeStr(os, f02d.form(cal.getHour())
                        + f02d.form(cal.getMinute()) + "\t");
            } else {
                writeStr(os, "-----\t");
            }
        }
        writeStr(os, "#hour minute" + fn);

        /* second */
        for (Channel chan:chans) {
            SeisCalendar cal = chan.getStartCalendarNoOffset();
            if (cal != null) {
                writeStr(os, f02d.form(cal.getSecond()) + "."
                        + SeisFormat.d06.form(cal.getMicrosecOfSecond()) + "\t");
            } else {
                writeStr(os, "-----\t");
            }
        }
        writeStr(os, "#second" + fn);

        /* samples per second */
        for (Channel chan:chans) {
            Waveform wave = chan.getWaveforms().first();
            // No token is written when the first waveform is missing, so this row can hold fewer
            // columns than the others.
            if (wave != null) {
                // The rate has two decimals; the reader turns it into microseconds per sample.
                writeStr(os, String.format("%.2f", wave.getDoubleSamplesPerSecond()));
                writeStr(os, "\t");
            }
        }
        writeStr(os, "#samples per second" + fn);

        /* number of samples */
        for (Channel chan:chans) {
            Waveform wave = chan.getWaveforms().first();
            if (wave != null) {
                writeStr(os, "" + wave.getNumSamples());
                writeStr(os, "\t");
            }
        }
        writeStr(os, "#number of samples" + fn);

        /* sync */
        for (Channel chan:chans) {
            writeStr(os, f3f.form(chan.getSync()) + "\t");
        }
        writeStr(os, "#sync" + fn);

        /* units */
        for (Channel chan:chans) {
            // The units index selects a suffix from UNIT_SUFFIX_NOUNICODE. The "#units" label at
            // the end of this row is what the reader checks to choose the newer layout.
            writeStr(os, MotionUnits.UNIT_SUFFIX_NOUNICODE[chan.getUnits()] + "\t");
        }
        writeStr(os, "#units" + fn);
        
        /* Counts/Volt */
        for (Channel chan:chans) {
            CountConverter cc = chan.getCountConverter();
            if (cc == null) {
                // A missing converter is written as 1 in each of the three converter rows,
                // matching the neutral values the reader uses for the older layout.
                writeStr(os, "1\t");
            } else {
                writeStr(os, f3f.form(cc.getCountsPerVolt()) + "\t");
            }
        }
        writeStr(os, "#Counts/Volt" + fn);

        /* Volts per unit */
        for (Channel chan:chans) {
            CountConverter cc = chan.getCountConverter();
            if (cc == null) {
                writeStr(os, "1\t");
            } else {
                writeStr(os, f3f.form(cc.getVoltsPerUnit()) + "\t");
            }
        }
        writeStr(os, "#Volts/Unit" + fn);
        
        /* flat gain */
        for (Channel chan:chans) {
            CountConverter cc = chan.getCountConverter();
            if (cc == null) {
                writeStr(os, "1\t");
            } else {
                writeStr(os, f3f.form(cc.getFlatGain()) + "\t");
            }
        }
        writeStr(os, "#Flat Gain" + fn);
        
        /* Latitude */
		for (Channel chan:chans) {
			// The position comes from the status of the channel's site and is written with four
			// decimals.
			GeoPosition pos = chan.getSite().getSiteStatus().fPosition;
			writeStr(os,String.format("%.4f", pos.getLatitude())+ "\t");
		}
		writeStr(os, "#latitude" + fn);
		
        /* Longitude */
		for (Channel chan:chans) {
			GeoPosition pos = chan.getSite().getSiteStatus().fPosition;
			writeStr(os,String.format("%.4f", pos.getLongitude())+ "\t");
		}
		writeStr(os, "#longitude" + fn);

        // The two blank lines are skipped by readLine when the file is read back.
        writeStr(os, fn);
        writeStr(os, fn);

        /* counts row */
        for (i = 0; i < numChans; i++) {
            // The counts row comes before the dashes row; the reader scans to the first line
            // starting with dashes, so samples begin right after it.
            writeStr(os, "counts\t");
        }
        writeStr(os, fn);

        /* dashes row */
        for (i = 0; i < numChans; i++) {
            writeStr(os, "--------\t");
        }
        writeStr(os, fn);

        /* samples */
        boolean stillGotSamples;
        // Each pass writes sample index sampleCount for every channel. Ended channels get blank
        // padding so that token order stays aligned when the file is read. The loop stops after a
        // row in which no channel had a sample, so the last row written is all padding.
        do {
            stillGotSamples = false;
            for (Channel chan:chans) {
                Waveform wave = chan.getWaveform();
                if (sampleCount < wave.getNumSamples()) {
                    stillGotSamples = true;
                    float sample = wave.getSample(sampleCount);
                    // "%.0f" rounds each sample to a whole number.
                    String s = String.format("%.0f", sample) + "\t";
                    
                    writeStr(os, s);

                } else {
                    writeStr(os, "         \t");
                }
            }
            writeStr(os, fn);
            sampleCount++;
        }
        while (stillGotSamples);

        /* blank spaces row */
        for (i = 0; i < numChans; i++) {
            // The blank row and the END row both fail to parse as numbers on reading, so they
            // close any column that is still open.
            writeStr(os, "       \t");
        }
        writeStr(os, fn);
        for (i = 0; i < numChans; i++) {
            writeStr(os, "END\t");
        }
        writeStr(os, fn);
    }

    /**
     * Skip to next valid line for tokenizing. Will drop all comments and blank
     * lines.
     * 
     * @param br
     *            The BufferedReader for reading the text lines.
     * 
     * @return The next valid line.
     */
    protected String readLine(BufferedReader br) throws NullPointerException {
        String str = null;
        // Only empty lines and lines beginning with '#' are skipped; a line of only spaces is
        // returned.
        do {
            try {
                // An IOException is rethrown as NullPointerException so that each parser's single
                // handler treats a read failure like the end of data. At the end of the stream,
                // readLine returns null and the length call throws NullPointerException itself.
                str = br.readLine();
            } catch (IOException ioe) {
                throw new NullPointerException(ioe.getMessage());
            }
        } while ((str.length() == 0) || (str.startsWith("#")));

        return str;
    }

    /**
     * Read a new line and change the StringTokenizer.
     * 
     * @param br
     *            The BufferedReader for reading the text lines.
     */
    protected void newTokenLine(BufferedReader br) throws NullPointerException {
        // The shared tokenizer is replaced with one that splits the next content line on tabs.
        fTokenizer = new StringTokenizer(readLine(br), "\t");
    }

    /**
     * Get the next token from the StringTokenizer.
     * 
     * @return The next token.
     */
    protected String nextToken() {
        String token = null;
        do {
            try {
                // The tab delimiter is passed on every call, so splitting holds even for
                // tokenizers built with default delimiters. StringTokenizer merges consecutive
                // tabs, so empty fields yield no token.
                token = fTokenizer.nextToken("\t");
            } catch (NoSuchElementException nsee) {
                return null;
            }
            if (token != null) {
                // Tokens are trimmed, and tokens starting with '#' are skipped, so row labels
                // never count as columns. At the end of the row the method returns null.
                token = token.trim();
            }
        } while ((token != null) && (token.startsWith("#")));
        return token;
    }

    /**
     * Construct the filename from the header content read from the stream.
     * 
     * @param is
     *            InputStream from which the filename is constructed from.
     *            
     * @return The constructed filename.
     * 
     * @exception IOException by IO problems.
     */
    @Override
    protected String constructFilename(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        br.mark(10000);
        // The stream is read into the cache, and a data set is built without samples to name the
        // file: the name from getSRCFilename followed by "." and the "txt" extension.
        read(is);
        SiteDataSet sds = getSiteDataSet(false);
        String name = getSRCFilename(sds) + "." + fExtension;
        br.reset();
        
        return name;
    }

    /**
     * Write just one single unbroken string to the OutputStream.
     * 
     * @param os
     *            The OutputStream.
     * @param str
     *            The string to be written.
     * 
     * @exception IOException Passed along IO problems.
     */
    protected void writeStr(OutputStream os, String str) throws IOException {
        // getBytes uses the platform's default charset.
        os.write(str.getBytes());
    }

    /**
     * See if first bytes are of this format.
     * 
     * @param is
     *            InputStream with bytes to be tested.
     * 
     * @return True if input bytes tested to be of this format.
     * 
     * @exception IOException by IO problems.
     */
    public static boolean isThisFormat(InputStream is) throws IOException {
        // Fewer than 20 available bytes are never taken as this format.
        if (is.available() < 20) {
            return false;
        }
        // Marking and resetting leave the inspected bytes in the stream for the reader that
        // follows.
        is.mark(20);
        byte[] b = new byte[20];
        is.read(b);
        is.reset();
        String str = new String(b);
        str = str.trim();
        // After trimming, the text must start with one of the two block markers and contain no
        // comma within these 20 bytes.
        return ((str.startsWith("ARRIVALS")) || (str.startsWith("TIME SERIES")))
                && ( ! str.contains(","));
    }
}
