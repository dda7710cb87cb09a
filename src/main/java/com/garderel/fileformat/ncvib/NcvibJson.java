package com.garderel.fileformat.ncvib;

import com.garderel.fileformat.WaveFormat;
import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Arrival;
import com.garderel.seismology.MotionUnits;
import com.garderel.sitestatus.SiteStatus;
import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SortedChannels;
import com.garderel.wave.WaveArrival;
import com.garderel.wave.Waveform;
import com.garderel.wave.vectorsum.VectorSum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read and write NCVIB JSON-format waveform files.
 *
 * File names have the form: company_sensortype_serno_units_timestamp_Vversion.json
 */
public class NcvibJson extends WaveFormat {
	/**
	 * Written as the "formatversion" field and placed after "_V" in generated file names.
	 */
	public static String VERSION = "2";

	/**
	 * Indexed by a channel's units code, the same index used for MotionUnits.UNITSNAME; a code
	 * above 5 throws ArrayIndexOutOfBoundsException.
	 */
	private static final String [] UNITS = {"", "mm", "mm/s", "mm/s2", "Pa", "rad/s"};
	/**
	 * Null until read() runs, then replaced on each read; getSiteDataSet returns it.
	 */
	public  SiteDataSet _sds = null;
	/**
	 * Set on the first zeroTime call and returned unchanged afterwards, whichever site is passed
	 * later.
	 */
	protected SeisCalendar _zeroTime = null;

	public NcvibJson() {
		fFormatName = "NCVIB JSON";
		fExtension = "json";
	}

	/**
	 * Needs at least 64 bytes reported as available and a stream that supports mark/reset, because
	 * the peek is undone afterwards; the key must occur in those bytes, which write() ensures by
	 * printing it right after the opening brace.
	 */
	public static boolean isThisFormat(InputStream is) throws IOException {
		int avail = is.available();
		if (avail < 64)
			return false;
		is.mark(64);
		byte [] b = new byte[64];
		// A single read can return fewer than 64 bytes; any unread tail stays zero and the
		// contains check just fails to match there.
		is.read(b);
		is.reset();
		String s = new String(b);
		return s.contains("\"formatversion\":");
	}

	public SiteDataSet getSiteDataSet() {
		return _sds;
	}

	/** Write the data to output stream os as JSON-formatted seismogram. */
	public void write(SiteDataSet sds, OutputStream os) throws IOException {
		// A null set produces no output at all, not even an empty object.
		if (sds == null)
			return;
		try {
			// Closing this writer at the end also closes os, so callers cannot append to the
			// stream afterwards.
			PrintWriter p = new PrintWriter(os);
			sds.getChildren();
			SiteData sd = getSiteData(sds);
			p.println("{");
			writeJson("formatversion", VERSION, p);
			p.println();
			if (sd != null) {
				write(sd, p);
			}
			p.println("}");
			p.println();
			p.flush();
			p.close();
		} catch( Throwable t) {
			System.out.println("NcvibJson err: "+t.getMessage());
			t.printStackTrace(System.out);
			// The failure is logged and then rethrown, so callers still see it.
			throw(t);
		}
	}

	/** Write all channels containing waveforms from the site data. */
	public void write(SiteData sd, PrintWriter p) throws IOException {
		// Channels without waveforms are dropped here, so every later index refers to this
		// filtered list, in the SortedChannels order.
		SortedChannels chanvector = sd.getChannels();
		ArrayList<Channel> chans = new ArrayList<>();
		for (Channel chan : chanvector) {
			if (chan.hasWaveforms())
				chans.add(chan);
		}

		writeHeader(sd, chans, p);
		writeSamples(sd.getStartCalendar(), sd.getStopCalendar(), zeroTime(sd), chans, p);
	}

	/** Write correctly-formatted JSON for a string. */
	private void writeJson(String key, String val, PrintWriter p) {
		writeKey(key, p);
		String v;
		// A null value is written as an empty quoted string; the value is placed between quotes as
		// it stands.
		if (val == null)
			v = "";
		else
			v = val;
		p.printf("\"%s\"", v);
		commaNewline(p);
	}

	/** Write correctly-formatted JSON for a string array. */
	private void writeJson(String key, String [] val, PrintWriter p) {
		int n = val.length;
		writeKey(key, p);
		p.print("[");
		for(int i = 0; i <n; i++) {
			String v;
			// Null entries become empty strings, so the array keeps one element per input slot.
			if (val[i] == null)
				v = "";
			else
				v = val[i];
			p.printf("\"%s\"", v);
			if (i < n-1)
				p.print(",");
		}
		p.print("]");
		commaNewline(p);
	}

	/** Write correctly-formatted JSON for an integer. */
	private void writeJson(String key, int val, PrintWriter p) {
		writeKey(key, p);
		p.printf("%d", val);
		commaNewline(p);
	}

	/** Write correctly-formatted JSON for a boolean. */
	private void writeJson(String key, boolean val, PrintWriter p) {
		writeKey(key, p);
		p.printf("%s", val ? "true" : "false");
		commaNewline(p);
	}

	/** Write correctly-formatted JSON for a double. */
	private void writeJson(String key, double val, int decplaces, PrintWriter p) {
		writeKey(key, p);
		// Builds a format such as "%.9f" when decplaces is 9.
		String fmt = String.format("%%.%df", decplaces);
		p.printf(fmt, val);
		commaNewline(p);
	}

	/** Write correctly-formatted JSON for a float array. */
	private void writeJson(String key, float [] val, int decplaces, PrintWriter p) {
		writeKey(key, p);
		writeFloatArray(val, decplaces, p);
		commaNewline(p);
	}

	/** Write the JSON key with colon. */
	protected void writeKey(String key, PrintWriter p) {
		p.printf("\"%s\":", key);
	}

	/** Write the JSON float array. */
	protected void writeFloatArray(float[] val, int decplaces, PrintWriter p) {
		// An empty array prints as "[]".
		int n = val.length;
		String fmt = String.format("%%.%df", decplaces);
		p.print("[");
		for(int i = 0; i < n; i++) {
			p.printf(fmt, val[i]);
			if (i < n-1)
				p.print(",");
		}
		p.print("]");
	}

	/** Write one sample row; the first element is the time offset as an integer. */
	protected void writeSampleArray(float[] val, PrintWriter p) {
		int n = val.length;
		p.print("[");
		// The time offset is truncated to an integer, for example 1499.7 prints as 1499; it needs
		// at least one element, and the rest use SeisFormat.f9.
		p.print((int)val[0]+",");
		for(int i = 1; i < n; i++) {
			String s = SeisFormat.f9.format(val[i]);
			p.print(s);
			if (i < n-1)
				p.print(",");
		}
		p.print("]");
	}

	/** Add a comma and newline to p. */
	private void commaNewline(PrintWriter p) {
		// Every field writer ends with this, which is why the "samples" field, written last
		// without it, is what keeps the object closing cleanly.
		p.print(",\n");
	}

	/**
	 * Returns the same fixed name whatever the stream holds.
	 */
	protected String constructFilename(InputStream is) throws IOException {
		return "wave.oricajson";
	}

	/**
	 * Get the P arrival at a site or the first broadcast arrival,
	 * falling back to the start of the data.
	 */
	private SeisCalendar zeroTime(SiteData sd) {
		// Choice order: the earliest P arrival inside the data window, else the earliest broadcast
		// arrival, else the data start; an arrival time is moved to the nearest sample of the
		// first waveform.
		if (_zeroTime != null)
			return _zeroTime;
		ArrayList<Arrival> arrs = sd.getArrivalsBetween(sd.getStartCalendar(), sd.getStopCalendar());
		// Sorting by date first makes the first match in each loop the earliest one.
		arrs.sort(new Arrival.DateOrder());
		Arrival arr = null;

		for (Arrival a : arrs) 
			if (a.isP()) {
				arr = a;
				break;
			}

		if (arr == null)
			for (Arrival a : arrs) 
				if (a.isBroadcast()) {
					arr = a;
					break;
				}
		if (arr == null)
			_zeroTime = sd.getStartCalendar();
		else {
			_zeroTime = arr.getTime();
			SortedChannels chans = sd.getChannels();
			if (chans != null) {
				Waveform w = chans.getFirstWave();
				if (w != null)
					_zeroTime = w.getCalendarOfNearestSample(_zeroTime);
			}

		}
		// Last fallback, used when the chosen calendar is still null.
		if (_zeroTime == null)
			_zeroTime = new SeisCalendar();
		return _zeroTime;
	}


	/**
	 * Get the first child SiteData from the 
	 * SiteDataSet.
	 * @param sds 
	 * @return first SiteData (null if none)
	 */
	private SiteData getSiteData(SiteDataSet sds) {
		// Only the first child is used; any further sites in the set are ignored by write and
		// getFilename.
		SiteData sd = null;
		if (sds != null && sds.getFirstChild() != null) {
			sd = (SiteData)sds.getFirstChild();
			int n = sds.getChildren().size();
			System.out.println("n="+n);
		}
		return sd;
	}

	/**
	 * Get the data logger from the site status,
	 * defaulting to Gecko.
	 * @param ss Site Status from the Site
	 * @return the data logger name
	 */
	private String getSensor(SiteStatus ss) {
		// Falls back to a fixed default name when the status is null or its logger name is null or
		// empty.
		String datalogger = "Gecko";
		if (ss != null && ss.fDataLogger != null && ss.fDataLogger.length() > 0)
			datalogger = ss.fDataLogger;
		return datalogger;
	}

	private String getCompany() {
		return "ESS";
	}

	/**
	 * The site status is used without a null check; the three identity fields are written before
	 * the empty-channel check, so a site with no usable channels yields only those fields.
	 */
	private void writeHeader(SiteData sd, ArrayList<Channel> chans, PrintWriter p) {
		SiteStatus ss = sd.getSiteStatus();
		writeJson("sensorCompany", getCompany(), p);
		writeJson("sensorType", getSensor(ss), p);
		writeJson("serialNumber", ss.fSerialNo, p);
		if (chans.isEmpty()) {
			System.out.println("Station "+sd.getName()+"has no stations");
			return;
		}
		Channel firstChan = chans.get(0);
		SeisCalendar waveStart = sd.getStartCalendar();
		SeisCalendar waveStop = sd.getStopCalendar();
		SeisCalendar time = zeroTime(sd);
		int presamples = 0;
		// Pre-trigger count is the gap from data start to zero time in sample periods; for
		// example, a zero time 0.5 s after the start at 1000 microseconds per sample gives 500000
		// / 1000 = 500.
		long microsecs = time.getMicrosec() - waveStart.getMicrosec();
		if (firstChan.getMaxMicrosecsPerSample() != 0)
			presamples = (int) (microsecs /  firstChan.getMicrosecsPerSample());
		double latitude  = sd.getSiteStatus().fPosition.getLatitude();
		double longitude  = sd.getSiteStatus().fPosition.getLongitude();
		double altitude = sd.getSiteStatus().fElevation;
		String localTime = time.toISO8601UTCString();
		writeJson("time", localTime, p);
		// The first channel's units code chooses the entity name and unit label for the whole
		// file.
		int unit = firstChan.getUnits();
		String unitname = MotionUnits.UNITSNAME[unit].toLowerCase();
		String unitmm = UNITS[unit];
		writeJson("measuredEntity", unitname, p);
		// Holds one value per channel plus a final vector-sum slot, which stays 0 here because
		// only the three particle-peak arrays below fill it.
		float [] mmv = getPeaks(chans, unit);
		writeJson("measuredMaxValue", mmv, 9, p);
		writeJson("measuredUnit", unitmm, p);
		
		// Written by hand because no writeJson overload takes a double array: latitude and
		// longitude get 6 decimals, altitude 1, and the format string supplies the trailing comma.
		String coord = String.format("[%.6f, %.6f, %.1f],",
				latitude, longitude, altitude);
		writeKey("coordinate", p);
		p.println(coord);
		
		writeJson("battery", sd.getSiteStatus().fBatteryVoltage, 2, p);
		writeJson("temperature", sd.getSiteStatus().fTemperature, 1, p);
		writeJson("sampleRate", firstChan.getIntSamplesPerSecond(), p);
		writeJson("numberOfPreTrigSamples", presamples, p);
		
		// Units: 1 displacement, 2 velocity, 3 acceleration
		float [] ppvs = getPeaks(chans, MotionUnits.VELOCITY);
		float [] ppas = getPeaks(chans, MotionUnits.ACCELERATION);
		float [] ppds = getPeaks(chans, MotionUnits.DISPLACEMENT);
		VectorSum vs = new VectorSum(chans);
		int sps = firstChan.getIntSamplesPerSecond();
		// The vector-sum window drops 2 s at each end, while per-channel peaks drop 1 s; a 10 s
		// record is searched from second 2 to second 8.
		SeisCalendar vsStart = new SeisCalendar(waveStart);
		vsStart.addSeconds(2);
		SeisCalendar vsStop = new SeisCalendar(waveStop);
		vsStop.addSeconds(-2);
		float vpeak = getVectorSumPeak(vs, MotionUnits.VELOCITY, sps, vsStart, vsStop);
		float dpeak = getVectorSumPeak(vs, MotionUnits.DISPLACEMENT, sps, vsStart, vsStop);
		float apeak = getVectorSumPeak(vs, MotionUnits.ACCELERATION, sps, vsStart, vsStop);

		// The vector-sum peak goes into the extra last slot, after the per-channel peaks.
		ppvs[chans.size()] = vpeak;
		ppas[chans.size()] = apeak;
		ppds[chans.size()] = dpeak;
		
		writeJson("peakParticleVelocity", ppvs, 9, p);
		writeJson("peakParticleVelocityUnit", "mm/s", p);
		writeJson("peakParticleAcceleration", ppas, 9, p);
		writeJson("peakParticleAccelerationUnit", "mm/s2", p);
		writeJson("peakParticleDisplacement", ppds, 9, p);
		writeJson("peakParticleDisplacementUnit", "mm", p);

		// Unlike the peak arrays, these hold exactly one value per channel, with no vector-sum
		// slot.
		float [] vfreq = getCrossingFreqs(chans, time, MotionUnits.VELOCITY);
		writeJson("zeroCuttingFrequencyVelocity", vfreq, 2, p);
		
		float [] afreqs = getCrossingFreqs(chans, time, MotionUnits.ACCELERATION);
		writeJson("zeroCuttingFrequencyAcceleration", afreqs, 2, p);
		
		// Always written as false.
		writeJson("overload", false, p);
		writeJson("vibrationAxes", getAxes(chans), p);
	}

	/** Get the vector sum peak in the given units between start and stop. */
	float getVectorSumPeak(VectorSum vs, int units, int sps, SeisCalendar start, SeisCalendar stop) {
		// Passes 2 and half the sample rate to the vector-sum builder (1000 sps gives 500), takes
		// the peak between start and stop, converts it with getTrueValueM and scales it by 1000 to
		// match the mm-based unit labels written next to it.
		Channel vc = vs.makeVectorSumChannelWithFilter(units, 2.f, sps/2.f);
		return vc.getTrueValueM(vc.getPeak(start, stop, 1)) * 1000.f;
	}

	/** Get the peak for each channel. */
	float[] getPeaks(ArrayList<Channel> chans, int units) {
		int nchan = chans.size();
		// Slot nchan is left at 0 for the caller to fill with the vector sum.
		float[] peaks = new float[nchan + 1]; // + 1 for vector sum
		SeisCalendar start = new SeisCalendar();
		SeisCalendar fin = new SeisCalendar();
		
		for(int i = 0; i < nchan; i++) {
			Channel chan = chans.get(i);
			// Skip the first and last second of each channel.
			start.set(chan.getStartCalendar());
			start.addSeconds(1);
			fin.set(chan.getStopCalendar());
			fin.addSeconds(-1);
			// Integer division gives the second frequency argument, so 125 sps passes 62.
			float p = chan.getNaturalPeak(2.f, chan.getIntSamplesPerSecond()/2, units, start, fin);
			peaks[i] = p * 1000.f;
		}
		return peaks;
	}

	/** Get the map from the channels to the chars T, L, V or P */
	private String[] getAxes(ArrayList<Channel> chans) {
		int nchan = chans.size();
		String[] axes = new String[nchan];
		for(int i = 0; i < nchan; i++) {
			String axis = getAxis(chans.get(i), i);
			axes[i] = axis;
		}
		return axes;
	}

	/** Get the V T L P or name char from this channels. */
	private String getAxis(Channel chan, int index) {
		String axis;
		// Only the first four channels get a letter; the vertical test wins when several tests
		// match; later channels, and channels matching none, use their name, which read() later
		// uses as the channel name.
		if (index < 4) {
			if (chan.isVertical())
				axis = "V";
			else if (chan.isEast())
				axis = "T";
			else if (chan.isNorth())
				axis = "L";
			else if (chan.isPressure())
				axis = "P";
			else
				axis = chan.getName();
		} else
			axis = chan.getName();
		return axis;
	}
	
	private void writeSamples(SeisCalendar start, SeisCalendar fin, SeisCalendar zero,
			ArrayList<Channel> chans, PrintWriter p) {

		// An empty or null channel list writes neither "units" nor "samples".
		if (chans != null && !chans.isEmpty()) {
			int nchans = chans.size();
			String[] unitNames = new String[nchans + 1];
			// Column 0 of every row is the time offset, labelled here; channel i's unit label is
			// in column i+1.
			unitNames[0] = "us";
			int [] startIndexes = new int[nchans];
			int [] finIndexes = new int[nchans];
			Waveform [] waves = new Waveform[nchans];
			for(int i = 0; i < nchans; i++) {
				Channel chan = chans.get(i);
				Waveform w = chan.getWaveform();
				waves[i] = w.getZeroCorrected();
				// Row indexes are counted from each waveform's sample at the site start, so
				// channels with different starts stay aligned in time.
				int snum = w.getSampleNumAtCalendar(start);
				startIndexes[i] = snum;
				snum = w.getSampleNumAtCalendar(fin);
				finIndexes[i] = snum;
				unitNames[i+1] = UNITS[chan.getUnits()];
			}
			writeJson("units", unitNames, p);
			boolean done = false;
			float[] samples = Prof.newFloat(chans.size() + 1);
			int snum = 0;
			long zeroUsecs = zero.getMicrosec();
			long startUsecs = start.getMicrosec();
			// Row times are measured from the zero time, so rows before it are negative; with a
			// zero time 0.5 s after the start and 1000 microseconds per sample, row 0 is -500000
			// and row 1 is -499000.
			long relativeUsecs = startUsecs - zeroUsecs;
			long oneSampUsecs = chans.get(0).getMicrosecsPerSample();
			writeKey("samples", p);
			p.println("[");
			while (! done) {
				for(int i = 0; i < nchans; i++) {
					samples[0] = relativeUsecs + (snum * oneSampUsecs);
					int index = startIndexes[i] + snum;
					// Positions outside a waveform are written as 0, so shorter channels are
					// padded rather than ending the output early.
					if (index >= 0 && index < waves[i].getNumSamples()) {
						float sample = waves[i].getSample(index);
						Channel chan = chans.get(i);
						int units = chan.getUnits();
						samples[i+1] = chan.getTrueValueM(sample);
						// Only displacement through acceleration are scaled by 1000; other unit
						// codes keep the value from getTrueValueM.
						if (units >= MotionUnits.DISPLACEMENT && units <= MotionUnits.ACCELERATION)
							samples[i+1] *= 1000.f;
					} else
						samples[i+1] = 0;
					// The loop stops after the row in which any channel reaches its stop index;
					// that row is still written, without a trailing comma.
					if (index >= finIndexes[i])
						done = true;
					
				}
				writeSampleArray(samples, p);
				if (done)
					p.println();
				else
					commaNewline(p);
				snum++;
			}
			p.println("]");
		}
	}

	/** Get the crossing frequencies for the channels. */
	private float[] getCrossingFreqs(ArrayList<Channel> chans, SeisCalendar time, int units) {
		int nchan = chans.size();
		float[] freqs = new float[nchan];
		for(int i = 0; i < nchan; i++) {
			Channel chan = chans.get(i);
			float freq = chan.getCrossingFrequency(time, 2.f, 1000.f, units);
			freqs[i] = freq;
		}
		return freqs;
	}


	public void read(InputStream is) throws IOException {
		try {
			_sds = new SiteDataSet("ncvib");
			// The whole stream is read into memory and joined with newlines before parsing.
			String str = new BufferedReader(new InputStreamReader(is)).lines().collect(Collectors.joining("\n"));
			JSONObject json = new JSONObject(str);
			try {
				String fmt = (String) json.get("formatversion");
				System.out.println("format="+fmt);
			} catch (Exception e) {
				// format version is optional
			}
			String stnname;
			String network;
			String location;
			
			// The three names are all-or-nothing: if any one is missing, all three become empty.
			try {
				stnname = json.getString("station");
				network = json.getString("network");
				location = json.getString("location");
			} catch (JSONException e) {
				// not set in file
				stnname = "";
				network = "";
				location = "";
			}
			if (location.length() == 0)
				location = "_";
			if (network.length() == 0) 
				network = "_";
			// The field must be present, because getString throws otherwise, but its value is not
			// used.
			json.getString("sensorCompany");
			String sensortype = json.getString("sensorType");
			String serialnumber = json.getString("serialNumber");
			// An empty station name falls back to the serial number, and then to "_" if that is
			// empty too.
			if (stnname.length() == 0)
				stnname = serialnumber;
			if (stnname.length() == 0)
				stnname = "_";
			String timestr = json.getString("time");
			SeisCalendar time;
			if (timestr != null)
				time = SeisCalendar.parseISO8601Time(timestr);
			else
				time = new SeisCalendar("2000-01-01 0000");
			// 0 - lat, 1 lon, 2 alt
			JSONArray coords = json.getJSONArray("coordinate");
			coords.get(0);
			double nth = coords.getDouble(0);
			double est = coords.getDouble(1);
			double alt = coords.getDouble(2);
			double battery = json.getDouble("battery");
			double temperature = json.getDouble("temperature");
			
			int sampleRate = json.getInt("sampleRate");
			// A zero rate is treated as 1 so the division below cannot fail; integer division
			// gives 1000 microseconds at 1000 sps and 333333 at 3 sps.
			if (sampleRate == 0)
				sampleRate = 1;
			int microsecsPerSample = 1000000/sampleRate;

			
			JSONArray channels = json.getJSONArray("vibrationAxes");
			int numChans = channels.length();
			ArrayList<Channel> chans = new ArrayList<Channel>();
			JSONArray unitses = json.getJSONArray("units");
			SiteData sd = null;
			for (int chanIndex = 0; chanIndex < numChans; chanIndex++) {
				String channame = (String) channels.get(chanIndex);
				Channel chan = _sds.makeChannel(network, stnname, location, channame);
				chans.add(chan);
				// The units array starts with the time column, so channel i's label sits at i+1.
				String unitStr = unitses.getString(chanIndex + 1);
				int units = MotionUnits.getUnits(unitStr);
				float multiplier = 1;
				// Labels starting with "m" ("mm", "mm/s", "mm/s2") get a 1e-3 multiplier, undoing
				// the factor of 1000 applied when writing; "Pa" and "rad/s" keep 1.
				if (unitStr.startsWith("m"))
					multiplier = 1.e-3f;
				chan.setCountConverter(multiplier, units);
				// Every channel shares one station, so the header values are stored once, on the
				// first channel's site.
				if (sd == null) {
					sd = chan.getSite();
					sd.setNetwork(network);
					SiteStatus ss = sd.getSiteStatus();
					ss.fBatteryVoltage = battery;
					ss.fElevation = alt;
					ss.fPosition = new GeoPosition(nth, est);
					ss.fSerialNo = serialnumber;
					ss.fTemperature = temperature;
					ss.fTime = time;
					ss.fUTCLocalOffsetHours = 0.;
					ss.fDataLogger = sensortype;
				}
			}

			
			int numberOfPreTrigSamples = json.getInt("numberOfPreTrigSamples");
			// with pre-trigger samples the trigger time becomes a P arrival
			int preMicrosecs = microsecsPerSample * numberOfPreTrigSamples;
			// The waveform starts before the header time by the pre-trigger span; for example, 500
			// samples at 1000 microseconds moves it 0.5 s earlier.
			SeisCalendar startWave = new SeisCalendar(time);
			startWave.addMicroseconds(-preMicrosecs);
			
			if (sd != null && preMicrosecs > 0) {
				WaveArrival arr = new WaveArrival();
				arr.setPhase("P");
				arr.setTime(time);
				arr.setSiteCode(stnname);
				sd.addArrival(arr);
			}
			
			
			JSONArray dataArray = json.getJSONArray("samples");
			int numSamples = dataArray.length();
			ArrayList<float []> data = new ArrayList<float []>();
			for (int chanIndex = 0; chanIndex < numChans; chanIndex++) 
				data.add(Prof.newFloat(numSamples));
			
			// The time column of each row is ignored; samples are assumed evenly spaced from
			// startWave, and a row with fewer than numChans + 1 values raises a JSONException.
			for (int sampleIndex = 0; sampleIndex < numSamples; sampleIndex++) {
				JSONArray sampleArray = dataArray.getJSONArray(sampleIndex);
				for (int chanIndex = 0; chanIndex < numChans; chanIndex++) {
					// offset 0 is time
					float sample = (float) sampleArray.getDouble(chanIndex + 1);
					data.get(chanIndex)[sampleIndex] = sample;
				}
			}
			for (int chanIndex = 0; chanIndex < numChans; chanIndex++) {
				Channel chan = chans.get(chanIndex);
				float [] samples = data.get(chanIndex);
				Waveform w = new Waveform();
				w.insertWaveform(samples, startWave, numSamples, microsecsPerSample);
				chan.getWaveforms().addWave(w);
			}
			System.out.println("end");
		} catch(JSONException je) {
			System.out.println("Failed to read JSON: "+je.getMessage());
			throw new IOException("Failed to read JSON: "+je.getMessage(), je);
		} catch(NumberFormatException e) {
			System.out.println("Read JSON failed because: " + e.getMessage());
			throw new IOException("Read JSON failed because: " + e.getMessage(), e);
		}
	}

	/**
	 * Units come from the first channel with a non-zero units code, scanning all channels of the
	 * first site, including those without waveforms; if every code is 0, index 0 is used.
	 */
	public String getFilename(SiteDataSet sds) {
		String name = null;
		int unit = 0;;
		SiteData sd = getSiteData(sds);
		if (sd != null) {
			SortedChannels chans = sd.getChannels();
			int nchans=chans.size();
			if (nchans > 0) {
				for(int i = 0; i < nchans && unit == 0; i++) {
					Channel chan = chans.get(i);
					 unit = chan.getUnits();
				}
				String unitname = MotionUnits.UNITSNAME[unit];
				// This call also fills the zero-time cache, so a later write on the same instance
				// reuses this time.
				SeisCalendar time = zeroTime(sd);
				SiteStatus ss = sd.getSiteStatus();
				// The UTC offset in hours becomes minutes, so 1.5 gives 90, and colons are then
				// turned into dots so the name contains none.
				int minutes = (int)(ss.fUTCLocalOffsetHours * 60.);
				String timeStr = time.toISO8601String(minutes);
				timeStr = timeStr.replace(":", ".");
				name = getCompany()+"_"+getSensor(ss)+"_"+ss.fSerialNo +"_"
						+unitname+"_"+ timeStr+"_V"+VERSION+".json";
			}
		}
		if (name == null)
			name = "nodata.json";
		return name;
	}

	public static String getSRCFilename(SiteDataSet sds){
		// A fresh instance is used so that no cached zero time carries over between calls.
		NcvibJson nj = new NcvibJson();
		return nj.getFilename(sds);
	}

	public static String getStation(String path) {
		String stn = null;
		if (path != null && path.contains(".json")) {
			// Pieces are counted from the end, so underscores earlier in a directory path do not
			// matter; with the six-piece pattern the serial number is the fourth piece from the
			// end, for example "a_b_123_Velocity_T_V2.json" gives "123".
			String [] pieces = path.split("_");
			int n = pieces.length;
			if (n >= 5) {
				stn = pieces[n - 4];
			}
		}
		return stn;
	}

	public static SeisCalendar getTime(String path) {
		String str = null;
		SeisCalendar cal = null;
		if (path != null && path.contains(".json")) {
			String [] pieces = path.split("_");
			int n = pieces.length;
			if (n >= 5) {
				// The timestamp is the second piece from the end; only its first 19 characters are
				// parsed, and a shorter piece leaves the result null.
				str = pieces[n - 2];
				if (str.length() > 19) {
					str = str.substring(0, 19);
					cal = new SeisCalendar(str);
				}
			}
		}
		return cal;
	}

}
