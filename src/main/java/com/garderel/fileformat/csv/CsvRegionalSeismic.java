/*
 * Parses a comma-separated text wave file held in fCache into a SiteDataSet of time series and
 * arrival picks. Three parsers each open their own reader at the start of fCache and skip ahead to
 * a marker line: getArrivals to "ARRIVALS", getTimeSeriesHeader to "TIME SERIES",
 * getTimeSeriesWaveform to a dashed line. Each reads rows through newTokenLine, which overwrites
 * the shared fTokens field, so a parser must consume fTokens before its next call. The end of the
 * data surfaces as a NullPointerException, which the parsers catch.
 */
package com.garderel.fileformat.csv;

import com.garderel.fileformat.WaveFormat;
import com.garderel.seismology.MotionUnits;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.TimeSeries;
import com.garderel.wave.WaveArrival;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedList;

public class CsvRegionalSeismic extends WaveFormat {
	/** The tokens of the current line. */
	String fTokens[] = null;
	private static final String FIRSTLINE = "Date, millisecs, Z, N, E, Extra Channel";

	@Override
	public SiteDataSet getSiteDataSet() {
		// Reads samples as well as headers; constructFilename uses the false variant to skip them.
		return getSiteDataSet(true);
	}

	/**
	 * Each row after ARRIVALS has one column per arrival. Columns starting with "#" are skipped,
	 * and the rest map in order to the arrivals made from the site-code row, up to max of them.
	 * Returns an empty list when the TIME SERIES marker comes straight after ARRIVALS. Returns
	 * null when the data ends early or a date-time field fails to parse.
	 */
	public LinkedList<WaveArrival> getArrivals() {
		String string;
		int max = 0;

		LinkedList<WaveArrival> arrs = new LinkedList<WaveArrival>();
		
		ByteArrayInputStream	bis = new ByteArrayInputStream(fCache);
		BufferedReader 			br = new BufferedReader(new InputStreamReader(bis));

		try {
			// Go to ARRIVALS
			while (true) {
				// Throws at end of data, so a file with no ARRIVALS line ends in the
				// NullPointerException handler and returns null.
				string = readLine(br);
				if (string.startsWith("ARRIVALS"))
					break;
				}

			// Reading arrival site codes
			newTokenLine(br);
			if (fTokens.length==0 || fTokens[0].startsWith("TIME SERIES"))
				return arrs;
			max = 0;
			for (String str : fTokens) {
				// Every other column, including an empty one, creates an arrival, so max is the
				// arrival count.
				if (!str.startsWith("#")) {
					WaveArrival arr = new WaveArrival();
					arr.setSiteCode(str);
					arrs.addLast(arr);
					max++;
					}
				}

			newTokenLine(br);
			int counter = 0;
			for (String str : fTokens) {
				if (str!=null) {
					if (counter < max && !str.startsWith("#")) {
						WaveArrival arr = arrs.get(counter++);
						// Only the first character is kept; an empty field leaves the onset unset.
						if (str.length()>0)
							arr.setOnset(str.charAt(0));
						}
					}
				}
			newTokenLine(br);
			counter = 0;
			for (String str : fTokens) {
				if (str!=null) {
					if (counter < max && !str.startsWith("#")) {
						WaveArrival arr = arrs.get(counter++);
						if (str.length()>0)
							arr.setFirstMotion(str.charAt(0));
						}
					}
				}
				
			newTokenLine(br);
			counter = 0;
			for (String str : fTokens) {
				if (str!=null) {
					if (counter < max && !str.startsWith("#")) {
						WaveArrival arr = arrs.get(counter++);
						if (str.length()>0)
							arr.phase = str;
						}
					}
				}
				
			// DATE
			newTokenLine(br);
			counter = 0;
			for (String str : fTokens) {
				if (counter < max && !str.startsWith("#")) {
					WaveArrival arr = arrs.get(counter++);
					// The date row sets only the day and zeroes the clock, which the next two rows
					// fill in, so these rows must keep this order.
					SeisCalendar cal = new SeisCalendar(str);
					cal.setHour(0);
					cal.setMinute(0);
					cal.setSecond(0.0);
					arr.setTime(cal);
					}
				}

			// Hour and Minute (dddd)
			newTokenLine(br);
			counter = 0;
			for (String str : fTokens) {
				if (counter < max && !str.startsWith("#")) {
					WaveArrival arr = arrs.get(counter++);
					// A value of 1437 gives hour 14 and minute 37; an empty or non-numeric field
					// throws NumberFormatException and the method returns null.
					int hourmin = Integer.parseInt(str);
					int hour = hourmin / 100;
					int min = hourmin - hour*100;
					SeisCalendar cal = arr.getTimeNoOffset();
					cal.setHour(hour);
					cal.setMinute(min);
					}
				}

			// Seconds for the arrivals
			newTokenLine(br);
			counter = 0;
			for (String str : fTokens) {
				if (counter < max && !str.startsWith("#")) {
					WaveArrival arr = arrs.get(counter++);
					double sec = Double.parseDouble(str);
					SeisCalendar cal = arr.getTimeNoOffset();
					cal.setSecond(sec);
					}
				}

			// Seconds uncertainty for the arrivals
			newTokenLine(br);
			counter = 0;
			for (String str : fTokens) {
				if (counter < max && !str.startsWith("#")) {
					WaveArrival arr = arrs.get(counter++);
					// An unparsable uncertainty falls back to 0.1 seconds rather than failing the
					// parse.
					try {
						float uncert = Float.parseFloat(str);
						arr.setTimeUnc(uncert);
						} 
					catch(Exception e) {
						// default of 0.1 seconds
						arr.setTimeUnc(0.1f);
						}
					}
				}

			// Max Amplitude for the arrivals
			newTokenLine(br);
			counter = 0;
			for (String str : fTokens) {
				if (counter < max && !str.startsWith("#")) {
					WaveArrival arr = arrs.get(counter++);
					// -1 marks a missing or unparsable amplitude; the frequency row uses the same
					// rule.
					float amp = -1.0f;
					try {
						amp = Float.parseFloat(str);
						} 
					catch (NumberFormatException e) {}
					arr.amplitude = amp;
					}
				}

			// Dominant Frequency for the arrivals
			newTokenLine(br);
			counter = 0;
			for (String str : fTokens) {
				if (counter < max && !str.startsWith("#")) {
					WaveArrival arr = arrs.get(counter++);
					float freq = -1.0f;
					try {
						freq = Float.parseFloat(str);
						} 
					catch (NumberFormatException e) {}
					arr.frequency = freq;
					}
				}
			// At least one more non-blank, non-comment line must follow the frequency row, or the
			// end-of-data exception makes the method return null.
			string = readLine(br);
			}
		catch (NullPointerException npe) {
			System.out.println("Arrivals in Text Wave file too short");
			return null;
			}
		catch (NumberFormatException nfe) {
			System.out.println("Arrival Number Format Problem " + nfe.getMessage());
			return null;
			}
		return arrs;
		}
	
	public SiteDataSet getSiteDataSet(boolean readWaveform) {

		SiteDataSet sds = new SiteDataSet("Csv");

		// A null arrival list is tolerated below, while a null header makes the whole result null.
		LinkedList<WaveArrival> arrs = getArrivals();

		LinkedList<TimeSeries> series = getTimeSeriesHeader();
		if (series==null)
			return null;

		if (readWaveform)
			getTimeSeriesWaveform(series);

		for (int i = 0; i < series.size(); i++) {
			TimeSeries ts = series.get(i);			
			sds.insertTimeseries(ts);
			}

		if (arrs != null) {
			for (WaveArrival arr : arrs) {
				sds.addArrival(arr, arr.getSiteCode());
				}
			}
		return sds;
		}

	/**
	 * Reads ten rows after TIME SERIES: site name, channel, data set name, date, hour-minute,
	 * seconds, samples per second, sample count, sync, and sync source/units. It skips "#" columns
	 * and maps the rest in order, as getArrivals does. Returns null when the data ends early or a
	 * number fails to parse.
	 */
	public LinkedList<TimeSeries> getTimeSeriesHeader() {

		LinkedList<TimeSeries> series;

		ByteArrayInputStream bis = new ByteArrayInputStream(fCache);
		BufferedReader br = new BufferedReader(new InputStreamReader(bis));

		int max = 0;

		try {
			// Go to TIME SERIES
			String str;
			while (true) {
				str = readLine(br);
				if (str.startsWith("TIME SERIES"))
					break;
				}

			series = new LinkedList<TimeSeries>();

			newTokenLine(br);
			max = 0;
			for (String str1 : fTokens) {
				if (!str1.startsWith("#")) {
					TimeSeries ts = new TimeSeries();
					ts.fSiteName = str1;
					series.addLast(ts);
					max++;
					}
				}

			int counter = 0;

			newTokenLine(br);
			counter = 0;
			for (String str1 : fTokens) {
				if (counter < max && !str1.startsWith("#")) {
					TimeSeries ts = series.get(counter++);
					// "HHZ 01" gives channel "HHZ" and set "01"; for "HHZ " trimming leaves "HHZ",
					// and Math.min clamps the substring start so the set name is empty. A token
					// with no space, or a leading space, is kept whole.
					int space = str1.indexOf(' ');
					if (space <= 0)
						ts.fChannelName = str1;
					else {
						str1 = str1.trim();
						ts.fChannelName = str1.substring(0, space);
						ts.fChannelSetName = str1.substring(Math.min(space + 1, str1.length()));
						}
					}
				}

			newTokenLine(br);
			counter = 0;
			for (String str1 : fTokens) {
				if (counter < max && !str1.startsWith("#")) {
					TimeSeries ts = series.get(counter++);
					ts.fSiteDataSetName = str1;
					}
				}

			// DATE
			newTokenLine(br);
			counter = 0;
			for (String str1 : fTokens) {
				if (counter < max && !str1.startsWith("#")) {
					TimeSeries ts = series.get(counter++);
					SeisCalendar cal = new SeisCalendar(str1);
					cal.setHour(0);
					cal.setMinute(0);
					cal.setSecond(0.0);
					ts.fStartTime = cal;
					}
				}

			// Hour and Minute (dddd)
			newTokenLine(br);
			counter = 0;
			for (String str1 : fTokens) {
				if (counter < max && !str1.startsWith("#")) {
					TimeSeries ts = series.get(counter++);
					int hourmin = Integer.parseInt(str1);
					int hour = hourmin / 100;
					int min = hourmin - hour*100;
					SeisCalendar cal = ts.fStartTime;
					if (cal!=null) {
						cal.setHour(hour);
						cal.setMinute(min);
						}
					}
				}

			// Seconds of the start time
			newTokenLine(br);
			counter = 0;
			for (String str1 : fTokens) {
				if (counter < max && !str1.startsWith("#")) {
					TimeSeries ts = series.get(counter++);
					double sec = Double.parseDouble(str1);
					SeisCalendar cal = ts.fStartTime;
					if (cal!=null) {
						cal.setSecond(sec);
						}
					}
				}

			newTokenLine(br);
			counter = 0;
			for (String str1 : fTokens) {
				if (counter < max && !str1.startsWith("#")) {
					TimeSeries ts = series.get(counter++);
					double dsps = Double.parseDouble(str1);
					// Truncated to whole microseconds: 100 samples per second gives 10000, 3 gives
					// 333333, and 0 gives Infinity, which the int cast turns into
					// Integer.MAX_VALUE.
					ts.fMicrosecsPerSample = (int) (1e6 / dsps);
					}
				}

			newTokenLine(br);
			counter = 0;
			for (String str1 : fTokens) {
				if (counter < max && !str1.startsWith("#")) {
					TimeSeries ts = series.get(counter++);
					int numSamples = Integer.parseInt(str1);
					ts.fNumSamples = numSamples;
					}
				}

			newTokenLine(br);
			counter = 0;
			for (String str1 : fTokens) {
				if (counter < max && !str1.startsWith("#")) {
					TimeSeries ts = series.get(counter++);
					double sync = Double.parseDouble(str1);
					ts.fSync = sync;
					}
				}

			newTokenLine(br);
			counter = 0;
			for (String str1 : fTokens) {
				if (counter < max && !str1.startsWith("#")) {
					TimeSeries ts = series.get(counter++);
					// One token serves both as the sync source text and as the unit name for
					// MotionUnits.getUnits; the count converter gets unit factors.
					ts.fSyncSource = str1;
					ts.fUnits = MotionUnits.getUnits(str1);
					ts.cc = new CountConverter();
					ts.cc.setValues(1f, 1f, 1f, ts.fUnits);
					}
				}
			}
		catch (NullPointerException npe) {
			System.out.println("Time Series Header in Text Wave file too short");
			return null;
			}
		catch (NumberFormatException nfe) {
			System.out.println("Time Series Header Number Format Problem " + nfe.getMessage());
			return null;
			}
		return series;
		}

	/**
	 * Token i of each row after the dashed line belongs to series i, without the "#" skipping the
	 * headers use. A row with too few tokens leaves the missing positions unchanged. A column ends
	 * at its first non-numeric token, and the loop stops after a row where no open column parsed a
	 * number.
	 */
	public void getTimeSeriesWaveform(LinkedList<TimeSeries> series) {

		int 					i, max;

		max = series.size();
		boolean[]				finished = null;
		if (max>0)
			finished = new boolean[series.size()];

		ByteArrayInputStream 	bis = new ByteArrayInputStream(fCache);
		BufferedReader 			br = new BufferedReader(new InputStreamReader(bis));

		int counter = 0;
		try {
			// Go to the dashed separator line
			while (true) {
				String str = readLine(br);
				if (str.startsWith("--------"))
					break;
				}


			// Reading samples
			for (i = 0; i < max; i++)
				finished[i] = false;

			boolean hasData;
			do {
				hasData = false;
				
				newTokenLine(br);
				for (i = 0; i < max; i++) {
					TimeSeries ts = series.get(i);
					// Capped by the input size and floored at zero, so a header claiming 1000000
					// samples in a 5000-byte file allocates only 5000 floats; larger counts grow
					// in steps of 1000 below.
					if (ts.fSamples==null)
						ts.fSamples = new float[Math.max(0, Math.min(ts.fNumSamples, fCache.length))];

					if (!finished[i] && fTokens.length>i) {
						String str = fTokens[i];
						try { 
							float sample = Float.parseFloat(str);
							hasData = true;
							if (counter >= ts.fSamples.length) {
								float temp[] = new float[counter + 1000];
								System.arraycopy(ts.fSamples, 0, temp, 0, ts.fSamples.length);
								ts.fSamples = temp;
								}
							ts.fSamples[counter] = sample;
							}
						catch (NumberFormatException nfe) {
							// if not, then resize the temp to the proper size
							float temp[] = new float[counter];
							// Trims the column to the counter rows already stored and marks it
							// finished, so later rows skip it.
							System.arraycopy(ts.fSamples, 0, temp, 0, Math.min(ts.fSamples.length, temp.length));
							ts.fSamples = temp;
							finished[i] = true;
							}
						}
					}
				// Counts every row, so after the loop it equals the rows taken.
				counter++;
				}
			while (hasData);
			}
		catch (NullPointerException npe) {
			// End of stream: cut the columns still open to the rows read
			for (i = 0; i < max; i++) {
				TimeSeries ts = series.get(i);
				// newTokenLine throws before any column of the new row is stored, so counter
				// equals the rows kept.
				if (!finished[i] && ts.fSamples != null && ts.fSamples.length > counter) {
					float temp[] = new float[counter];
					System.arraycopy(ts.fSamples, 0, temp, 0, counter);
					ts.fSamples = temp;
					}
				}
			}
		return;
		}

	/**
	 * Removes every double quote, then skips lines that are empty afterwards or start with "#". At
	 * end of data br.readLine gives null and the replace call throws NullPointerException, and an
	 * IOException is rethrown as one too, so callers need only that handler.
	 */
	protected String readLine(BufferedReader br) throws NullPointerException {
		String str = null;
		while (true) {
			try {
				str = br.readLine();
				str = str.replace("\"", ""); 
				}
			catch (IOException ioe) {
				throw new NullPointerException(ioe.getMessage());
				}

			if (str.length() == 0 || str.startsWith("#"))
				continue;

			else return str;
			}
		}

	/**
	 * Rows made only of commas, such as ",,,", are skipped as carrying no field.
	 */
	protected void newTokenLine(BufferedReader br) throws NullPointerException {
		String line = readLine(br);

		while (line==null || line.matches("^[,]*$"))
			line = readLine(br);
		
		// String.split drops trailing empty fields, so "1.0,2.0,," yields two tokens, fewer than
		// the columns; the sample reader checks the length for this.
		fTokens = line.split(",");
		}

	/**
	 * Construct the filename.
	 */
	@Override
	protected String constructFilename(InputStream is) throws IOException {
	
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		br.mark(10000);
	
		// Create a site data set from the lines
		read(is);
	
		// Only arrivals and headers are parsed here, enough to build the name from getSRCFilename.
		SiteDataSet sds = getSiteDataSet(false);
	
		String name = getSRCFilename(sds) + "." + fExtension;
	
		br.reset();
	
		return name;
		}
	
	@Override
	public void write(SiteDataSet sds, OutputStream os) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
		}

	/**
	 * Peeks at 20 bytes and resets, so a later reader starts at the beginning; fewer than 20
	 * available bytes means no match.
	 */
	public static boolean isThisFormat(InputStream is) throws IOException {

		if (is.available() < 20)
			return false;

		is.mark(20);
		byte[] b = new byte[20];
		is.read(b);
		is.reset();

		String str = new String(b);
		str = str.replace("\"", "").trim();
		
		// Any comma among those bytes, after quotes are removed, is enough to accept the stream.
		if (str.startsWith(FIRSTLINE) || str.contains(","))
			return true;

		return false;
		}
	}
