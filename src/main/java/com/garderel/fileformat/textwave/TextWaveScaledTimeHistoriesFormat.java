/*
 * Reads and writes a tab-separated text table of scaled time histories. For reading, a
 * BufferedReader over the cached bytes in fCache is created on first use and kept in br, so
 * getTimeSeriesHeader and getTimeSeriesWaveform consume one input in sequence: a block's header
 * first, then its sample rows. getSiteDataSet repeats that pair for each block. The readLine,
 * newTokenLine and nextToken helpers share fTokenizer, and running out of input shows up as a
 * NullPointerException that the parsers catch. For writing, write groups channels into velocity,
 * acceleration and displacement, and writeChannels emits one block per group in the layout the
 * reader expects.
 */
package com.garderel.fileformat.textwave;

import com.garderel.fileformat.WaveFormat;
import com.garderel.seismology.MotionUnits;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SortedChannels;
import com.garderel.wave.TimeSeries;
import com.garderel.wave.Waveform;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing state lives in instance fields, so one instance reads one cached input from start to end
 * and is not meant for interleaved parses.
 */
public class TextWaveScaledTimeHistoriesFormat extends WaveFormat {

    // Instance Fields------------------------------

    // utility object for parsing strings
    StringTokenizer fTokenizer = null;

    /**
     * Stays open across calls and is never rewound here, so each header or waveform call continues
     * where the previous one stopped.
     */
    private BufferedReader br = null;
    /**
     * Second token of the scaling-factor line of the latest header that reached that line;
     * getSiteDataSet copies it into the result, and getFilename appends it to names.
     */
    String scalingFactor = "";

    // Constructors ------------------------------------------

    public TextWaveScaledTimeHistoriesFormat() {
        fFormatName = "Scaled Time Histories Text Table";
        fExtension = "txt";
    }

    // Methods -----------------------------

    @Override
    public SiteDataSet getSiteDataSet() {
        // Reads headers and sample rows of every block.
        return getSiteDataSet(true);
    }

    /**
     * Builds one set from successive blocks, stopping at the first header that fails or yields no
     * channels, or once more than 12 series are held; null is returned only when the very first
     * header fails. The size test runs before a block is added, so blocks of 3 channels give sizes
     * 0, 3, 6, 9 and 12, all accepted (15 series), and the sixth block is refused.
     */
    public SiteDataSet getSiteDataSet(boolean readWaveform) {
        SiteDataSet sds = new SiteDataSet("Text");
        boolean done = false;

        LinkedList<TimeSeries> allSeries = new LinkedList<TimeSeries>();

        while (!done) {
            LinkedList<TimeSeries> series = getTimeSeriesHeader();
            if (series == null && allSeries.isEmpty()) {
                return null;
            }

            if (series != null && !series.isEmpty() && allSeries.size() <= 12) {
                allSeries.addAll(series);
                if (readWaveform) {
                    // When samples are skipped, the next header search in getTimeSeriesHeader
                    // jumps over this block's rows because it discards lines until one starts with
                    // "Earthquake".
                    getTimeSeriesWaveform(series);
                }
                for (int i = 0; i < series.size(); i++) {
                    TimeSeries ts = series.get(i);
                    sds.insertTimeseries(ts);
                    sds.insertGeoPosition(ts);

                }
            } else {
                done = true;
                // This may come from the header that ended the loop, if that header got as far as
                // its scaling-factor line.
                sds.scalingFactor = scalingFactor;
            }
        }

        return sds;
    }

    /**
     * Reads just the next block and, unlike getSiteDataSet, leaves the set's scaling factor unset.
     */
    public SiteDataSet getSiteDataSetSingle(boolean readWaveform) {
        SiteDataSet sds = new SiteDataSet("Text");
        LinkedList<TimeSeries> series = getTimeSeriesHeader();
        if (series == null) {
            return null;
        }

        if (readWaveform) {
            getTimeSeriesWaveform(series);
        }

        for (int i = 0; i < series.size(); i++) {
            TimeSeries ts = series.get(i);
            sds.insertTimeseries(ts);
            sds.insertGeoPosition(ts);
        }

        return sds;
    }

    /**
     * Parses one block header: an Earthquake line, then Magnitude, Site, Distance and Scaling
     * factor lines, then a line of column names. It returns one TimeSeries per column other than
     * Time, or null on a FREQ column, on end of input, or on a number format error.
     */
    public LinkedList<TimeSeries> getTimeSeriesHeader() {
        String str = "";

        SeisCalendar cal = new SeisCalendar();

        LinkedList<TimeSeries> series = null; // temporarily used LinkedList
        // used to both access the time
        // series and return
        TimeSeries ts;

        if (br == null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(fCache);
            br = new BufferedReader(new InputStreamReader(bis));
        }
        try {

            series = new LinkedList<TimeSeries>();

            // skip header lines up to the earthquake line
            do {
                // readLine already drops empty and '#' lines; end of input throws here and makes
                // the whole call return null.
                str = readLine(br);

            } while (!str.startsWith("Earthquake"));

            String[] tokens = str.split("\t");
            if (tokens.length >= 2) {
                str = tokens[1];
                // find() searches anywhere in the second field, so text before or after the date
                // does not matter; without a date the default calendar is kept, and with one the
                // time is set to midnight.
                String regexDate = "\\d\\d\\d\\d-\\d\\d-\\d\\d";
                Pattern pattern = Pattern.compile(regexDate);
                Matcher matcher = pattern.matcher(str);
                String date = null;
                if (matcher.find()) {
                    date = matcher.group(0);
                }
                if (date != null) {
                    cal = new SeisCalendar(date);
                    cal.setHour(0);
                    cal.setMinute(0);
                    cal.setSecond(0);
                    cal.setMillisecOfSecond(0);
                }
            }
            str = readLine(br); // ignore Magnitude

            newTokenLine(br);
            str = nextToken(); // Station
            str = nextToken();
            // Example: a site token "AB-CD12" becomes "ABCD12" and then the five-character name
            // "ABCD1".
            str = str.replaceAll("[^A-Za-z0-9]", "");
            String sitename = str.substring(0, Math.min(str.length(), 5)).trim();

            newTokenLine(br); // ignore distance

            newTokenLine(br); // Scaling factor
            nextToken(); // ignore the first piece
            str = nextToken(); // second piece holds scaling factor
            // Kept as the raw token text, not parsed as a number.
            scalingFactor = str;

            str = nextToken(); // units

            boolean milli = false;
            if (str.startsWith("mm")) {
                milli = true;
                // Drops one leading 'm', so "mm/s" becomes "m/s" before MotionUnits parses it; the
                // milli flag later sets the 1000 factor.
                str = str.substring(1, str.length());
            }
            int units = MotionUnits.getUnits(str);
            // Short uppercase code from the unit's name, used as the channel set name of every
            // column.
            String unitsStr = MotionUnits.UNITSNAME[units].substring(0, 2).toUpperCase();

            // channel names

            newTokenLine(br);
            int max = 0;
            while ((str = nextToken()) != null) {
                if (str.trim().equalsIgnoreCase("FREQ")) {
                    // A FREQ column rejects the whole block, which also stops getSiteDataSet's
                    // loop.
                    return null;
                } else if (str.trim().equalsIgnoreCase("Time")) {
                    // Skipping Time keeps series index i-1 matching data column i in
                    // getTimeSeriesWaveform.
                    continue; // skip the time column
                }
                ts = new TimeSeries();
                str = str.replaceAll("[^A-Za-z0-9]", "");
                ts.fSiteName = sitename.toUpperCase();
                if (str.startsWith(unitsStr)) {

                } else {

                }

                ts.fChannelName = str.trim();
                ts.fChannelSetName = unitsStr;

                // All series of the block share this one calendar object.
                ts.fStartTime = cal;
                // Initial buffer size only; getTimeSeriesWaveform grows or trims the arrays to the
                // rows actually read.
                ts.fNumSamples = 1000;

                ts.cc.setUnits(units);
                if (milli) {
                    ts.cc.setValues(1000f, 1f, 1f, units);
                }
                series.addLast(ts);
                max++;

            }

        } catch (NullPointerException npe) {
            System.out.println("Time Series Header in Text Wave file too short");
            return null;
        } catch (NumberFormatException nfe) {
            System.out.println("Time Series Header Number Format Problem " + nfe.getMessage());
            return null;
        }

        return series;
    }

    /**
     * Reads sample rows into the given series: token 0 of each row is time, and token i goes to
     * series i-1. Rows are read until none holds data, until the first token is missing or starts
     * with "File" (the next block's first line), or until input ends.
     */
    public void getTimeSeriesWaveform(LinkedList<TimeSeries> series) {

        boolean hasData;

        int max = series.size() + 1;
        boolean[] finished = null;
        String time1 = null;
        String time2 = null;
        if (max > 0) {
            finished = new boolean[max];
        }

        if (br == null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(fCache);
            br = new BufferedReader(new InputStreamReader(bis));
        }

        // get Samples for each TimeSeries in the list
        TimeSeries ts;
        int counter = 0;
        try {

            for (int i = 0; i < max; i++) {
                finished[i] = false;
            }
            do {
                hasData = false;

                newTokenLine(br);
                for (int i = 0; i < max; i++) {
                    String str = nextToken();
                    if (i == 0) {
                        // Only the first two time values are kept; they set the sample interval
                        // below.
                        if (time1 == null) {
                            time1 = str;
                        } else if (time2 == null) {
                            time2 = str;
                        }

                        if (str != null && str.length() > 0) {
                            hasData = true;
                        }
                        // Consuming the next block's "File name" line is harmless, because the
                        // next header search skips ahead to the Earthquake line anyway.
                        if (str == null || str.startsWith("File")) {
                            hasData = false;
                            break;
                        }
                    } else {
                        ts = series.get(i - 1);
                        if (ts.fSamples == null) {
                            // Allocated on first use with the header's fNumSamples.
                            ts.fSamples = new float[ts.fNumSamples];
                        }

                        if (!finished[i]) {
                            try {
                                // Blank cells, such as those writeChannels pads with, trim to ""
                                // and throw NumberFormatException. A missing token passes null,
                                // which throws NullPointerException and so ends the whole read
                                // through the outer catch instead.
                                float sample = Float.parseFloat(str);
                                hasData = true;
                                if (counter >= ts.fSamples.length) {
                                    // expand the array
                                    float[] temp = new float[counter + 1000];
                                    System.arraycopy(ts.fSamples, 0, temp, 0, ts.fSamples.length);
                                    ts.fSamples = temp;
                                }
                                ts.fSamples[counter] = sample;
                            } catch (NumberFormatException nfe2) {
                                // reached end of this channel's data. Contract
                                // array.
                                float[] temp = new float[counter];
                                System.arraycopy(ts.fSamples, 0, temp, 0, Math.min(ts.fSamples.length, temp.length));
                                ts.fSamples = temp;
                                finished[i] = true;

                            }
                        }

                    }
                }
                // counter is the row index shared by all channels, so it equals the number of
                // samples stored per open channel.
                counter++;

            } while (hasData);

        } catch (NullPointerException e) {
            // end of input reached. Contract arrays of channels still open.
            for (int i = 1; i < max; i++) {
                ts = series.get(i - 1);
                if (!finished[i] && ts.fSamples != null && ts.fSamples.length > counter) {
                    float[] temp = new float[counter];
                    System.arraycopy(ts.fSamples, 0, temp, 0, counter);
                    ts.fSamples = temp;
                    finished[i] = true;
                }
            }
        }

        try {
            double first = Double.parseDouble(time1);
            double second = Double.parseDouble(time2);
            double diff = second - first;
            // Example: time values 0.0000 and 0.0050 give diff 0.005, 200 samples per second and
            // 5000 microseconds per sample; the int cast truncates any fraction.
            double sps = 1.0 / diff;
            for (int i = 0; i < series.size(); i++) {
                ts = series.get(i);
                ts.fMicrosecsPerSample = (int) (1000000 / sps);
            }
        } catch (NumberFormatException | NullPointerException e) {
            // Missing or non-numeric time values land here and leave the per-sample interval
            // unset.
            System.out.println("Error calculating sps");
        }

    }

    /**
     * Write the SiteDataSet <code>sds</code> as a scaled time histories text
     * table to <code>os</code>.
     * 
     * @param sds  the SiteDataSet to be exported
     * @param os   stream to write the data to
     * @throws java.io.IOException  if there's an I/O error
     */
    @Override
    public void write(SiteDataSet sds, OutputStream os) throws IOException {

        // units: 3 = acceleration, 2 = velocity, 1 = displacement
        SortedChannels accChans = sds.getChannels(MotionUnits.ACCELERATION);
        // Each group later becomes one block in the output.
        SortedChannels velChans = sds.getChannels(MotionUnits.VELOCITY);
        SortedChannels dispChans = sds.getChannels(MotionUnits.DISPLACEMENT);
        if (accChans.isEmpty()) {
            // A missing group is filled from channels of a clone of sds with their display units
            // changed, so all three blocks can be written.
            SiteDataSet vel = (SiteDataSet) sds.clone();
            for (Channel chan : vel.getChannels(MotionUnits.VELOCITY)) {
                chan.setDisplayUnits(MotionUnits.ACCELERATION);
                accChans.add(chan);
            }
        }
        if (velChans.isEmpty()) {
            SiteDataSet acc = (SiteDataSet) sds.clone();
            for (Channel chan : acc.getChannels(MotionUnits.ACCELERATION)) {
                chan.setDisplayUnits(MotionUnits.VELOCITY);
                velChans.add(chan);
            }
        }
        if (dispChans.isEmpty()) {
            SiteDataSet vel = (SiteDataSet) sds.clone();
            for (Channel chan : vel.getChannels(MotionUnits.VELOCITY)) {
                chan.setDisplayUnits(MotionUnits.DISPLACEMENT);
                dispChans.add(chan);
            }
        }

        // write the velocity channels
        writeChannels(velChans, os);

        // write the acceleration channels
        writeChannels(accChans, os);

        // write the displacement channels
        writeChannels(dispChans, os);

    }

    /**
     * Writes one block whose header lines match what getTimeSeriesHeader parses, then one row per
     * sample index until every channel's waveform runs out.
     */
    private void writeChannels(SortedChannels chans, OutputStream os) throws IOException {
        int numChans = chans.size();
        int sampleCount = 0;
        // Walks backwards so removing a channel does not shift the ones still to be checked.
        for (int i = numChans - 1; i >= 0; i--) {
            Channel chan = chans.get(i);
            if (chan.getWaveform() == null) {
                chans.remove(chan);
                numChans--;
            }
        }

        if (!chans.isEmpty()) {
            Channel chan = chans.get(0);

            SeisCalendar eqCal = chan.getStartCalendar();

            String sitecode = chan.getSiteCode();

            // The "m" prefix goes with the ×1000 applied to each sample below.
            String unitsStr = "m" + MotionUnits.UNIT_SUFFIX_NOUNICODE[chan.getDisplayUnits()];

            writeStr(os, "File name :\t" + fn);

            // The reader takes only the date part of this field.
            writeStr(os, "Earthquake :\t" + eqCal.getDateTimeText("-", false, 0)
                    + fn);
            writeStr(os, "Magnitude :\t" + fn);
            writeStr(os, "Site:\t" + sitecode + fn);
            writeStr(os, "Distance :\t" + fn);
            writeStr(os, "Scaling factor :\t 1.0\t" + unitsStr + fn);
            writeStr(os, "Time\t");
            for (int i = 0; i < chans.size(); i++) {
                chan = chans.get(i);
                writeStr(os, chan.getName() + "\t");
            }
            writeStr(os, fn);
            double time = 0;
            // Uses the rate of the last channel in the header loop for the time column of every
            // row.
            double timeInc = 1.0 / chan.getIntSamplesPerSecond();

            boolean stillGotSamples;
            do {
                stillGotSamples = false;
                // Four decimals; at 200 samples per second this writes 0.0000, 0.0050 and so on,
                // from which the reader derives the interval.
                writeStr(os, String.format("%.4f \t", time));
                time += timeInc;

                for (int i = 0; i < numChans; i++) {
                    chan = chans.get(i);
                    Waveform wave = chan.getFilteredWave(false);
                    if (sampleCount < wave.getNumSamples()) {
                        stillGotSamples = true;
                        // Removes the zero offset before converting to true units and scaling by
                        // 1000.
                        float sample = wave.getSample(sampleCount) - wave.getZeroOffset();
                        sample = chan.getTrueValueM(sample) * 1000f;
                        String s = String.format("%.7e", sample) + "\t";
                        writeStr(os, s);
                    } else {
                        // Blank padding for a shorter channel; the reader treats the first blank
                        // cell as that channel's end.
                        writeStr(os, "         \t");
                    }
                }
                writeStr(os, fn);
                sampleCount++;
            } while (stillGotSamples);
            // A row of blank cells with no time value ends the reader's sample loop for this
            // block, since nothing in it parses.
            for (int i = 0; i < numChans; i++) {
                writeStr(os, "       \t");
            }
            writeStr(os, fn);
            writeStr(os, fn);
            writeStr(os, fn);

        }
    }

    /**
     * Reads a line from a buffered reader ignoring lines with no characters.
     * Automatically throws a NullPointerException if there are no nonempty
     * lines left.
     */
    protected String readLine(BufferedReader br) throws NullPointerException {
        // The loop test calls length() on a null result at end of stream, and an IOException is
        // rethrown the same way, so callers see one NullPointerException for both. Lines starting
        // with '#' are skipped too.
        String str = null;
        do {
            try {
                str = br.readLine();
            } catch (IOException ioe) {
                throw new NullPointerException(ioe.getMessage());
            }
        } while (str.length() == 0 || str.startsWith("#"));
        return str;
    }

    /**
     * Reads a line from a buffered reader and creates a string tokenizer for
     * it.
     */
    protected void newTokenLine(BufferedReader br) throws NullPointerException {
        fTokenizer = new StringTokenizer(readLine(br), "\t");
    }

    /**
     * Returns the next token on the line. Trims token and skips tokens that
     * begin with '#'. Returns null if there are no more tokens on the line.
     */
    protected String nextToken() {
        String token = null;
        do {
            try {
                // fTokenizer is null until newTokenLine runs, so calling this earlier throws
                // NullPointerException, which the parsers treat as end of input.
                token = fTokenizer.nextToken("\t");
            } catch (NoSuchElementException nsee) {
                return null;
            }
            if (token != null) {
                token = token.trim();
            }
        } while (token != null && token.startsWith("#"));
        return token;
    }

    @Override
    protected String constructFilename(InputStream is) throws IOException {
        // Parses headers only, from whatever read(is) loads; a null set means not one header could
        // be read.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        br.mark(10000);

        // only the time series headers are needed to build the name

        read(is);
        SiteDataSet sds = this.getSiteDataSet(false);
        if (sds == null) {
            throw new IOException("Unable to read time series headers");
        }
        String name = getFilename(sds);
        br.reset();

        return name;
    }

    @Override
    public String getFilename(SiteDataSet sds) {
        // Example: a base name "X" and scaling factor "2.5" give "X_2.5.txt".
        String name = super.getSRCFilename(sds);

        if (!sds.scalingFactor.isEmpty()) {
            name += "_" + sds.scalingFactor;
        }

        name += "." + fExtension;
        return name;
    }

    protected void writeStr(OutputStream os, String str) throws IOException {
        // getBytes() uses the platform default charset.
        os.write(str.getBytes());
    }

    public static boolean isThisFormat(InputStream is) throws IOException
    // reads the first 20 bytes of the stream and accepts it
    // if they start with "File name"
    {
        // Accepts only when at least 20 bytes are available; mark and reset return the stream to
        // its start for the caller, and output from write begins with "File name".
        if (is.available() < 20) {
            return false;
        }
        is.mark(20);
        byte[] b = new byte[20];
        is.read(b);
        is.reset();
        String str = new String(b);
        str = str.trim();
        return str.startsWith("File name");

    }

}
