/*
 * Converts between a site data set of arrivals and channel waveforms and a comma-separated text
 * layout with three sections: an ARRIVALS block, a TIME SERIES header block, and a sample block
 * after a row of dashes. Reading works on the cached bytes in fCache: getSiteDataSet calls
 * getArrivals, getTimeSeriesHeader and, if asked, getTimeSeriesWaveform, and each opens its own
 * reader over the same bytes and scans forward to its own section marker. Each row holds one
 * attribute for every column, ending with a "#" label cell that the readers skip, and write emits
 * the rows in the order the readers expect. End of input surfaces as NullPointerException, which
 * each reader catches.
 */
package com.garderel.fileformat.csv;

import com.garderel.fileformat.WaveFormat;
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
import java.util.Locale;

/**
 * Reads and writes CSV format text format earthquake files and files of 
 * seismic waves and arrival times in text format
 *
 */
public class CsvWaveFormat extends WaveFormat
{
	/**
	 * Cells of the last nonblank row read by newTokenLine, split on commas; every reader method
	 * overwrites it, so two parses must not interleave on one instance.
	 */
	String[] fTokens = null;

	public CsvWaveFormat()
	{
		super ();
		fFormatName = "CSV";
		fExtension = "csv";
	}
	@Override
	public SiteDataSet getSiteDataSet()
	{
		return getSiteDataSet(true);
	}
	/**
	 * Parses the ARRIVALS block column by column: the first row names the sites and fixes the
	 * column count max, and each later row fills one field of the arrival at the same index.
	 * Returns an empty list if the block is empty, null if input runs out, and the partly filled
	 * list on a number format error.
	 */
	public LinkedList<WaveArrival> getArrivals()
	{
		LinkedList<WaveArrival> arrs = new LinkedList<>();
		ByteArrayInputStream bis=new ByteArrayInputStream(fCache);
	    BufferedReader br= new BufferedReader(new InputStreamReader(bis));

	    try
		{
			String string = null;
			// Step forward to the site names in first row
			do
			{
				// readLine throws NullPointerException at end of input, so a file without an
				// ARRIVALS marker lands in the catch below and yields null.
				string = readLine(br);
			} while (!string.startsWith("ARRIVALS"));
			
			// read the site names
			int max = 0;
			newTokenLine(br);
			// When write had no arrivals, every arrival row it wrote is only a "#" label and is
			// skipped, so the next row read is the TIME SERIES marker.
			if (fTokens.length == 0 || fTokens[0].startsWith("TIME SERIES"))
				return arrs;
			for (String str: fTokens)
			{
				// For a row "ST1,ST2,#sitename" the tokens give two arrivals and max = 2; the
				// label cell is ignored.
				if (!str.startsWith("#"))
				{
					WaveArrival arr = new WaveArrival();
					arr.setSiteCode(str);
					arrs.addLast(arr);
					max++;
				}
			}
			
			
			// read onsets
			newTokenLine(br);
			// counter < max keeps a row with extra cells from indexing past the list made from the
			// site row.
			int counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					WaveArrival arr = arrs.get(counter++);
					// An empty cell leaves the default; only the first character of the cell is
					// kept.
					if (str.length() > 0)
						arr.setOnset(str.charAt(0));
				}
			}
			
			// read first motions
			newTokenLine(br);
			counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					WaveArrival arr = arrs.get(counter++);
					if (str.length() > 0)
						arr.setFirstMotion(str.charAt(0));
				}
			}
			
			// read phase names
			newTokenLine(br);
			counter = 0;
			for (String str: fTokens)
			{
				if (str != null && counter < max && !str.startsWith("#"))
				{
					WaveArrival arr = arrs.get(counter++);
					if (str.length() > 0)
						arr.phase = str;
				}
			}
			
			// read yymmdd
			newTokenLine(br);
			counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					WaveArrival arr = arrs.get(counter++);
					// The date cell is parsed by SeisCalendar and its time fields zeroed; the
					// hour-minute and second rows below then set them on the calendar returned by
					// getTimeNoOffset.
					SeisCalendar cal = new SeisCalendar(str);
					cal.setHour(0);
					cal.setMinute(0);
					cal.setSecond(0.0);
					arr.setTime(cal);
					
				}
			}

			// read hhmm
			newTokenLine(br);
			counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					WaveArrival arr = arrs.get(counter++);
					// The cell packs hour and minute as one number: "0905" parses as 905, giving
					// hour 9 and minute 5; "1432" gives 14 and 32.
					int hourmin = Integer.parseInt(str);
					int hour = hourmin / 100;
					int min = hourmin - (hour * 100);
					SeisCalendar cal = arr.getTimeNoOffset();
					cal.setHour(hour);
					cal.setMinute(min);
				}
			}
			
			// read seconds
			newTokenLine(br);
			counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					WaveArrival arr = arrs.get(counter++);
					double sec = Double.parseDouble(str);
					SeisCalendar cal = arr.getTimeNoOffset();
					cal.setSecond(sec);
				}
			}
			
			// read uncertainties (error)
			newTokenLine(br);
			counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					WaveArrival arr = arrs.get(counter++);
					try
					{
						float uncert = Float.parseFloat(str);
						arr.setTimeUnc(uncert);
					}
					catch (NumberFormatException e)
					{
						// An unparsable uncertainty falls back to 0.1 rather than aborting the
						// whole block.
						arr.setTimeUnc(0.1f);
					}
				}
			}
			
			
			// read amplitudes
			newTokenLine(br);
			counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					WaveArrival arr = arrs.get(counter++);
					// -1 marks a missing value; write leaves " ," for arrivals that are not the
					// max phase, and that cell fails to parse, so it reads back as -1.
					float amp = -1;
					try
					{
						amp = Float.parseFloat(str);
					}
					catch (NumberFormatException e) {}
					arr.amplitude = amp;
				}
			}
			
			// read frequencies
			newTokenLine(br);
			counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					WaveArrival arr = arrs.get(counter++);
					float freq = -1;
					try
					{
						freq = Float.parseFloat(str);
					}
					catch (NumberFormatException e) {}
					arr.frequency = freq;
				}
			}
			string = readLine(br);
		}
		catch (NullPointerException npe)
		{
			System.out.println("Arrivals in Text Wave file too short");
			return null;
		}
		catch (NumberFormatException nfe)
		{
			System.out.println("Arrival Number Format Problem " + nfe.getMessage());
			// Rows after the failing one are not read, so their fields keep their defaults.
			return arrs;
		}
		return arrs;
	}

		
	/**
	 * Returns a SiteDataSeet containing the seismograms contained in a text Wave file
	 */
	public SiteDataSet getSiteDataSet(boolean readWaveform)
	{
		// A header failure returns null for the whole set, while an arrival failure (null list)
		// only leaves out the arrivals.
		SiteDataSet sds = new SiteDataSet("Csv");
		final LinkedList<WaveArrival> arrs = getArrivals();
	    final LinkedList<TimeSeries> series = getTimeSeriesHeader();
	    if (series == null)
	    	return null;
	    // Without this step the series keep only header values and no samples; constructFilename
	    // uses this cheaper mode.
	    if (readWaveform)
	    	getTimeSeriesWaveform(series);
		for (int i = 0; i < series.size(); i++)
	    {
	    	final TimeSeries ts = series.get(i);
	    	sds.insertTimeseries(ts);
	    }
		if (arrs != null)
		{
			for (int i = 0; i < arrs.size(); i++)
	    	{
				final WaveArrival arr = arrs.get(i);
	    		sds.addArrival(arr, arr.getSiteCode());
	    	}
		}
	    return sds;
	}
	
	/**
	 * Returns a list of TimeSeriesHeaders from the text Wave file
	 */
	public LinkedList<TimeSeries> getTimeSeriesHeader()
	{
		// Uses the same column scheme as getArrivals, but returns null if the marker or any row is
		// missing or any number fails, since every header row is needed.
		ByteArrayInputStream bis=new ByteArrayInputStream(fCache);
	    BufferedReader br= new BufferedReader(new InputStreamReader(bis));
	    try
		{
			String line;
			// Step forward to the site names in first row
			do
			{
				line = readLine(br);
			} while (!line.startsWith("TIME SERIES"));
			
			// read the number of time series and site names
			final LinkedList<TimeSeries> series = new LinkedList<>();
			int max = 0;
			newTokenLine(br);
			for (String str: fTokens)
			{
				if (!str.startsWith("#"))
				{
					TimeSeries ts = new TimeSeries();
					ts.fSiteName = str;
					series.addLast(ts);
					max++;
				}
			}
			// read channel names
			newTokenLine(br);
			int counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					TimeSeries ts = series.get(counter++);
					// "HHZ SET1" gives channel "HHZ" and set "SET1"; a cell with no space, or a
					// leading space, is kept whole as the channel name.
					int space = str.indexOf(' ');
					if (space <= 0)
					{
						ts.fChannelName = str;
					}
					else
					{
						str = str.trim();
						ts.fChannelName = str.substring(0, space);
						// Math.min guards a trailing space: "HHZ " trims to "HHZ" with space at 3,
						// so the set name becomes "".
						ts.fChannelSetName = str.substring(Math.min(space + 1, str.length()));
					}
				}
			}
			// read catalogue name
			newTokenLine(br);
			counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					TimeSeries ts = series.get(counter++);
					ts.fSiteDataSetName = str;
				}
			}
			// read yymmdd
			newTokenLine(br);
			counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					TimeSeries ts = series.get(counter++);
					SeisCalendar cal = new SeisCalendar(str);
					cal.setHour(0);
					cal.setMinute(0);
					cal.setSecond(0.0);
					ts.fStartTime = cal;
				}
			}
			// read hhmm
			newTokenLine(br);
			counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					TimeSeries ts = series.get(counter++);
					int hourmin = Integer.parseInt(str);
					int hour = hourmin / 100;
					int min = hourmin - (hour * 100);
					SeisCalendar cal = ts.fStartTime;
					if (cal != null)
					{
						cal.setHour(hour);
						cal.setMinute(min);
					}
				}
			}
			// read seconds
			newTokenLine(br);
			counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					TimeSeries ts = series.get(counter++);
					double sec = Double.parseDouble(str);
					SeisCalendar cal = ts.fStartTime;
					if (cal != null)
						cal.setSecond(sec);
				}
			}
			// read samples per second
			newTokenLine(br);
			counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					TimeSeries ts = series.get(counter++);
					double dsps = Double.parseDouble(str);
					// 100 samples per second gives 10000 microseconds; the int cast truncates, so
					// 3 gives 333333, and 0 gives Infinity, which casts to Integer.MAX_VALUE.
					ts.fMicrosecsPerSample = (int) (1e6 / dsps);
				}
			}
			// read number of samples
			newTokenLine(br);
			counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					TimeSeries ts = series.get(counter++);
					int numSamples = Integer.parseInt(str);
					ts.fNumSamples = numSamples;
				}
			}
			// read sync
			newTokenLine(br);
			counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					TimeSeries ts = series.get(counter++);
					double sync = Double.parseDouble(str);
					ts.fSync = sync;
				}
			}
			// read sync source, which is really the units
			newTokenLine(br);
			counter = 0;
			for (String str: fTokens)
			{
				if (counter < max && !str.startsWith("#"))
				{
					TimeSeries ts = series.get(counter++);
					// The last header row holds the unit text; a count converter is built with
					// factors of 1 and the units that MotionUnits parses from that text.
					ts.fSyncSource = str;
					ts.fUnits = MotionUnits.getUnits(str);
					ts.cc = new CountConverter();
					ts.cc.setValues(1, 1, 1, ts.fUnits);
				}
			}

			return series;
		}
		catch (NullPointerException npe)
		{
			System.out.println("Time Series Header in Text Wave file too short");
			return null;
		}
		catch (NumberFormatException nfe)
		{
			System.out.println("Time Series Header Number Format Problem " + nfe.getMessage());
			return null;
		}
	}
	
	/**
	 * Reads the samples of the given time series from the text Wave file
	 */
	public void getTimeSeriesWaveform(LinkedList<TimeSeries> series)
	{
		// Reads the rows after the dashed line, where column i of each row is the next sample of
		// series i and counter is the row index shared by all columns. A column ends at its first
		// unparsable cell, and its array is cut to counter samples. The loop stops after a row in
		// which no column parsed a number.
		int max = series.size();
		boolean[] finished = null;
		if (max > 0)
		{
			finished = new boolean[series.size()];
		}
		ByteArrayInputStream bis=new ByteArrayInputStream(fCache);
	    BufferedReader br= new BufferedReader(new InputStreamReader(bis));
	    String str;
	    int counter = 0;
	    try
		{
			// Step forward to the samples
			do
			{
				// Stepping past the dashed row that write emits before the samples.
				str = readLine(br);
			} while (!str.startsWith("--------"));
			
			for (int i = 0; i < max; i++)
			{
				finished[i] = false;
			}
	    	boolean hasData;
			do // this outer do while is for has not finished all samples
			{
				hasData = false;
				newTokenLine(br);
				for (int i = 0; i < max; i++)
				{
					TimeSeries ts = series.get(i);
					if (ts.fSamples == null)
						ts.fSamples = new float[Math.max(0, Math.min(ts.fNumSamples, fCache.length))];
					// split drops trailing empty cells, so a short row skips the later columns for
					// that row only.
					if (!finished[i] && fTokens.length > i)
					{
						str = fTokens[i];
			    		try
			    		{
				    		float sample = Float.parseFloat(str);
				    		hasData = true;
				    		if (counter >= ts.fSamples.length)
				    		{
								// When the header count was too small, the array grows by 1000
								// slots beyond the current index and is cut back when the column
								// ends.
								float[] temp = new float[counter + 1000];
								System.arraycopy(ts.fSamples, 0, temp, 0, ts.fSamples.length);
								ts.fSamples = temp;
				    		}
				    		ts.fSamples[counter] = sample;
			    		}
			    		catch (NumberFormatException nfe2)
			    		{
			    			// Keeps samples 0 to counter-1; write pads finished channels with " ,"
			    			// and ends each column with "END", both of which land here.
			    			float[] temp = new float[counter];
			    			System.arraycopy(ts.fSamples, 0, temp, 0, Math.min(ts.fSamples.length, temp.length));
			    			ts.fSamples = temp;
			    			finished[i] = true;
			    		}
					}
				}
				counter++;
			}
			while (hasData);
		}
		catch (NullPointerException npe)
		{
			// End of input also ends every column still open.
			for (int i = 0; i < max; i++)
			{
				TimeSeries ts = series.get(i);
				if (!finished[i] && ts.fSamples != null)
				{
					float[] temp = new float[counter];
					System.arraycopy(ts.fSamples, 0, temp, 0, Math.min(ts.fSamples.length, temp.length));
					ts.fSamples = temp;
					finished[i] = true;
				}
			}
		}
	}
	
	/**
	 * Save the selected seismograms 
	 */
	@Override
	public void write(SiteDataSet sds, OutputStream os) throws IOException 
	{
		// Writes the arrival rows, drops channels without a waveform, then writes the header rows,
		// the dashed marker, one row per sample index and an END row. Every attribute row ends
		// with a "#" label matching the field the readers take from that row.
		AbstractList arrs = sds.getArrivals();
		SortedChannels chans = sds.getChannels();
		int numChans = chans.size();
		int sampleCount = 0;
		
		writeStr(os, "#csv file" + fn);
		writeStr(os, "ARRIVALS" + fn);
		Iterator iter = arrs.iterator();
		while (iter.hasNext())
		{
			final Arrival arr = (Arrival) iter.next();
			writeStr(os, arr.getSiteCode() + ",");
		}
		writeStr(os, "#sitename" + fn);
		iter = arrs.iterator();
		while (iter.hasNext())
		{
			final Arrival arr = (Arrival) iter.next();
			writeStr(os, arr.getOnset() + ",");
		}
		writeStr(os, "#onset" + fn);
		iter = arrs.iterator();
		while (iter.hasNext())
		{
			final Arrival arr = (Arrival) iter.next();
			writeStr(os, arr.getFirstMotion() + ",");
		}
		writeStr(os, "#first motion" + fn);
		iter = arrs.iterator();
		while (iter.hasNext())
		{
			final Arrival arr = (Arrival) iter.next();
			writeStr(os, arr.getPhaseName() + ",");
		}
		writeStr(os, "#phase" + fn);
		iter = arrs.iterator();
		while (iter.hasNext())
		{
			final Arrival arr = (Arrival) iter.next();
			SeisCalendar cal = arr.getTimeNoOffset();
			// Year then two-digit month and day, the single cell the reader hands to SeisCalendar.
			writeStr(os, "" + cal.getYear());
			writeStr(os, F02D.form(cal.getMonth()));
			writeStr(os, F02D.form(cal.getDay()) + ",");
		}
		writeStr(os, "#year month day" + fn);
		iter = arrs.iterator();
		while (iter.hasNext())
		{
			final Arrival arr = (Arrival) iter.next();
			SeisCalendar cal = arr.getTimeNoOffset();
			// Hour 9, minute 5 is written "0905", which the reader parses as 905 and splits back
			// into 9 and 5.
			writeStr(os, F02D.form(cal.getHour()) + F02D.form(cal.getMinute()) + ",");
		}
		writeStr(os, "#hour minute" + fn);
		iter = arrs.iterator();
		while (iter.hasNext())
		{
			final Arrival arr = (Arrival) iter.next();
			final SeisCalendar cal = arr.getTimeNoOffset();
			// Whole seconds and microseconds are joined: 7 s and 250000 µs give "07.250000", which
			// the reader parses as 7.25.
			writeStr(os, F02D.form(cal.getSecond()) + "." + F06D.form(cal.getMicrosecOfSecond()) + ",");
		}
		writeStr(os, "#second" + fn);
		iter = arrs.iterator();
		while (iter.hasNext()) {
			final Arrival arr = (Arrival) iter.next();
			writeStr(os, F3F.form(arr.getTimeUnc()) + ",");
		}
		writeStr(os, "#uncertainty in seconds" + fn);
		iter = arrs.iterator();
		while (iter.hasNext())
		{
			final Arrival arr = (Arrival) iter.next();
			// Write the value of the arrival if it is max amplitude
			if (arr.getPhaseName().equalsIgnoreCase("max"))
				writeStr(os, F3F.form(arr.amplitude) + ",");
			// Otherwise leave it blank
			else
				writeStr(os, " ,");
		}
		writeStr(os, "#peak amplitude" + fn);
		iter = arrs.iterator();
		while (iter.hasNext())
		{
			final Arrival arr = (Arrival) iter.next();
			// Write the frequency of the arrival if it is max amplitude
			if (arr.getPhaseName().equalsIgnoreCase("max"))
				writeStr(os, F3F.form(arr.frequency) + ",");
			// Otherwise leave it blank
			else
				writeStr(os, " ,");
		}
		writeStr(os, "#frequency at P phase" + fn + fn);
		
		// Remove any channels where there is no waveform
		for (int i = numChans - 1; i >= 0; i--)
		{
			final Channel chan = chans.get(i);
			if (chan.getWaveform() == null)
			{
				chans.remove(chan);
				numChans--;
			}
		}
		
		writeStr(os, "TIME SERIES" + fn);
		for (int i = 0; i < numChans; i++)
		{
			final Channel chan = chans.get(i);
			writeStr(os, chan.getSiteCode() + ",");
		}
		writeStr(os, "#sitename" + fn);
		for (int i = 0; i < numChans; i++)
		{
			final Channel chan = chans.get(i);
			writeStr(os, chan.getName() + " " + chan.getChannelSet().getName() + ",");
		}
		writeStr(os, "#component" + fn);
		for (int i = 0; i < numChans; i++)
		{
			writeStr(os, sds.getName() + ",");
		}
		writeStr(os, "#authority" + fn);
		for (int i = 0; i < numChans; i++)
		{
			final Channel chan = chans.get(i);
			final SeisCalendar cal = chan.getStartCalendarNoOffset();
			if (cal != null)
			{
				writeStr(os, "" + cal.getYear());
				writeStr(os, F02D.form(cal.getMonth()));
				writeStr(os, F02D.form(cal.getDay()) + ",");
			}
			else
			{
				writeStr(os, " ,");
			}
		}
		writeStr(os, "#year month day" + fn);
		for (int i = 0; i < numChans; i++)
		{
			final Channel chan = chans.get(i);
			final SeisCalendar cal = chan.getStartCalendarNoOffset();
			if (cal != null)
				writeStr(os, F02D.form(cal.getHour()) + F02D.form(cal.getMinute()) + ",");
			else
				writeStr(os, " ,");
		}
		writeStr(os, "#hour minute" + fn);
		for (int i = 0; i < numChans; i++)
		{
			final Channel chan = chans.get(i);
			final SeisCalendar cal = chan.getStartCalendarNoOffset();
			if (cal != null)
				writeStr(os, F02D.form(cal.getSecond()) + "." + F06D.form(cal.getMicrosecOfSecond()) + ",");
			else
				writeStr(os, " ,");
		}
		writeStr(os, "#second" + fn);
		for (int i = 0; i < numChans; i++)
		{
			final Channel chan = chans.get(i);
			final Waveform wave = chan.getWaveforms().first();
			if (wave != null)
			{
				// Locale.ROOT forces a dot as decimal separator so Double.parseDouble in the
				// reader accepts the value.
				writeStr(os, String.format(Locale.ROOT, "%.2f", wave.getDoubleSamplesPerSecond()));
				writeStr(os, ",");
			}
		}
		writeStr(os, "#samples per second" + fn);
		for (int i = 0; i < numChans; i++)
		{
			final Channel chan = chans.get(i);
			final Waveform wave = chan.getWaveforms().first();
			if (wave != null)
			{
				writeStr(os, "" + wave.getNumSamples());
				writeStr(os, ",");
			}
		}
		writeStr(os, "#number of samples" + fn);
		for (int i = 0; i < numChans; i++)
		{
			final Channel chan = chans.get(i);
			writeStr(os, F3F.form(chan.getSync()) + ",");
		}
		writeStr(os, "#sync" + fn);
		for (int i = 0; i < numChans; i++)
		{
			final Channel chan = chans.get(i);
			// Arrivals without a count converter are labelled "counts"; otherwise the converter
			// supplies a unit string without Unicode characters, which the reader passes to
			// MotionUnits.getUnits.
			if (chan.fCountConverter == null)
				writeStr(os, "counts,");
			else writeStr(os, chan.fCountConverter.getMetresPerSomethingNoUnicode(chan.getDisplayUnits()) + ",");
		}
		writeStr(os, fn);
		writeStr(os, fn);
		// This dashed row is the marker getTimeSeriesWaveform scans for before reading samples.
		for (int i = 0; i < numChans; i++)
			writeStr(os, "--------,");
		writeStr(os, fn);
	    boolean stillGotSamples;
		// One row per sample index; a channel already out of samples gets a blank cell, which the
		// reader takes as the end of that column. The loop also writes one final all-blank row
		// before it stops.
		do // this outer do while is for has not finished all samples
		{
			stillGotSamples = false;
			for (int i = 0; i < numChans; i++)
			{
				final Channel chan = chans.get(i);
				Waveform wave = chan.getFilteredWave(false);
				if (sampleCount < wave.getNumSamples())
				{
					stillGotSamples = true;
					// The zero offset is removed before getTrueValueM converts the value, and ten
					// decimals are written with a dot separator.
					float sample = wave.getSample(sampleCount) - wave.getZeroOffset();
					sample = chan.getTrueValueM(sample);
		    		String s = String.format(Locale.ROOT, "%10.10f", sample) + ",";
		    		writeStr(os, s);
				}
				else
				{
					writeStr(os, " ,");
				}
			}
			writeStr(os, fn);
			sampleCount++;
		}
		while (stillGotSamples);
		writeStr(os, fn);
		for (int i = 0; i < numChans; i++)
		{
			// "END" cannot parse as a float, so it closes every column still open in the reader.
			writeStr(os, "END,");
		}
		writeStr(os, fn);
	}
	
	/**
	 * Matches the first line write emits; isThisFormat tests for it.
	 */
	private static final String FIRSTLINE = "#csv file";
	
	/**
	 * Zero-padded two-digit fields for month, day, hour, minute and second.
	 */
	static final SeisFormat F02D = new SeisFormat("%02d");
	static final SeisFormat F03D = new SeisFormat("%03d");
	static final SeisFormat F04D = new SeisFormat("%04d");
	static final SeisFormat F06D = new SeisFormat("%06d");
	static final SeisFormat F3F = new SeisFormat("%.3f");

	/**
	 * Returns the next line with double quotes removed, skipping empty lines and "#" label lines.
	 * At end of input br.readLine returns null and replace throws NullPointerException; an
	 * IOException is rethrown as the same type, so callers handle both with one catch.
	 */
	protected String readLine(BufferedReader br) throws NullPointerException
	{
		String str = null;
		do
		{
			try
			{
				str = br.readLine();
				str = str.replace("\"", ""); 					// for in case of quoted .csv file
			}
			catch (final IOException ioe)
			{
				throw new NullPointerException(ioe.getMessage());
			}
		} while (str.length() == 0 || str.startsWith("#"));
		return str;
	}
	
	/**
	 * Loads the next data row into fTokens, also skipping rows made only of commas; split drops
	 * trailing empty cells, so "a,b,," gives two tokens.
	 */
	protected void newTokenLine (BufferedReader br) throws NullPointerException
	{
		String line = readLine(br);
		while (line == null || line.matches("^[,]*$"))
		{
			line = readLine(br);
		}
		fTokens = line.split(",");
	}

	@Override
	protected String constructFilename(InputStream is) throws IOException
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		br.mark(10000);
		// read(is) from the base class is expected to fill the bytes that getSiteDataSet(false)
		// then parses, skipping the samples.
		read(is);				
		SiteDataSet sds = getSiteDataSet(false);
		String name = getSRCFilename(sds) + '.' + fExtension;
		br.reset();
		return name;
	}
	
	/**
	 * Writes the string as bytes in the default charset
	 * @param str 	String to be copied into an OutputStream
	 * @throws IOException	if IOException occurs on write
	 */
	protected void writeStr(OutputStream os, String str) throws IOException
	{
		// getBytes uses the platform default charset, the same charset the readers'
		// InputStreamReader uses.
		os.write(str.getBytes());
	}

	/**
	 * Needs at least 20 available bytes and peeks at them with mark and reset so the stream can
	 * still be read from the start. Quotes are removed and the stream is accepted if it starts
	 * with the first line write emits or has any comma in those bytes.
	 */
	public static boolean isThisFormat(InputStream is) throws IOException
	{
		if (is.available() < 20)
			return false;
		is.mark(20);
		byte[] b = new byte[20];
		is.read(b);
		is.reset();
		String str = new String(b);
		str = str.replace("\"",  "").trim();
		return (str.startsWith(FIRSTLINE) || str.contains(","));
	}

}
