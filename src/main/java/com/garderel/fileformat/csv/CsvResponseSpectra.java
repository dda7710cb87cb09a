/*
 * Writes a three-component acceleration response spectrum as comma-separated text, and can also
 * write a matching time series table; reading is not supported. write picks the north, east and
 * vertical channels of the first site and keeps them in fields. When an acceleration component is
 * missing, it converts velocity channels to acceleration. writeTimeseriesFile reuses those fields,
 * so it must follow a successful write; before one it writes nothing.
 */
package com.garderel.fileformat.csv;

import com.garderel.fileformat.WaveFormat;
import com.garderel.seismology.MotionUnits;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ResponseSpectra;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

public class CsvResponseSpectra extends WaveFormat {

	/**
	 * Damping in percent: passed to ResponseSpectra unchanged but printed as damping/100, so 5.0
	 * appears as 0.05.
	 */
	double damping = 5.0;
	
	String sitecode = "";
	Channel vert 	= null;
	Channel ew 		= null;
	Channel ns		= null;
	Channel vertVel	= null;
	Channel ewVel	= null;
	Channel nsVel	= null;
	
	/**
	 * Initialize the format.
	 */
	public CsvResponseSpectra() {
		fFormatName = "RS";
		fExtension	= "csv";
		}
	
	/**
	 * Write out a response spectra csv file.
	 */
	@Override
	public void write(SiteDataSet sds, OutputStream os) throws IOException {
		
		SiteData sd = (SiteData) sds.getFirstChild();
		sitecode = sd.getName();
		vert = null; ew = null; ns = null;
		vertVel = null; ewVel = null; nsVel = null;
		ArrayList<Channel> chans = sd.getChannelsNoSort();
		
		// When several channels share units and orientation, the last one in the list wins.
		for (Channel chan : chans) {
			// acceleration units
			if (chan.getUnits() == MotionUnits.ACCELERATION) {
				if (chan.isEast()) 			ew 		= chan;
				else if (chan.isNorth()) 	ns 		= chan;
				else if (chan.isVertical()) vert 	= chan;
				}
			// velocity units
			if (chan.getUnits() == MotionUnits.VELOCITY) {
				if (chan.isEast()) 			ewVel 	= chan;
				else if (chan.isNorth()) 	nsVel 	= chan;
				else if (chan.isVertical())	vertVel = chan;
				}
			}
		
		// If velocity but no accel waveforms, make accel from velocity
		if (vert==null || ew==null || ns==null) {
			if (vertVel==null || ewVel==null || nsVel==null)
				throw new IOException("ERROR: Three waveforms (north, east and vertical) with the same units are needed for response spectra");

			// Make a new accel channel by converting
			vert = makeNewChannel(vertVel, MotionUnits.ACCELERATION);
			ew = makeNewChannel(ewVel, MotionUnits.ACCELERATION);
			ns = makeNewChannel(nsVel, MotionUnits.ACCELERATION);
			}
	
		if (!vert.hasWaveforms() || !ew.hasWaveforms() || !ns.hasWaveforms())
			throw new IOException("ERROR: Three waveforms (north, east and vertical) with the same units are needed for response spectra");


		// All three spectra use the frequency list built from the vertical rate, so rows line up
		// by index.
		LinkedList<Double> freqs = ResponseSpectra.makeFreqArray(vert.getIntSamplesPerSecond());
		LinkedList<Double> valsVert = ResponseSpectra.getResponseSpectra(freqs, vert.getTrueWaveform().getSamples(), vert.getIntSamplesPerSecond(), damping);
		LinkedList<Double> valsNS 	= ResponseSpectra.getResponseSpectra(freqs, ns.getTrueWaveform().getSamples(), ns.getIntSamplesPerSecond(), damping);
		LinkedList<Double> valsEW 	= ResponseSpectra.getResponseSpectra(freqs, ew.getTrueWaveform().getSamples(), ew.getIntSamplesPerSecond(), damping);
		ResponseSpectra.getPeriods(vert.getIntSamplesPerSecond());
		
		StringBuilder sb = new StringBuilder();
		sb.append(printHeader());
		
		// Each row prints the frequency to 4 decimals and the vertical, north-south and east-west
		// values to 8 significant digits.
		for (int i=0; i<freqs.size(); i++) {
			// One row per frequency
			sb.append(String.format("%.4f,%.8g,%.8g,%.8g", freqs.get(i), valsVert.get(i), valsNS.get(i), valsEW.get(i)));
			sb.append(fn);
			}
		
		// Write out the spectra
		byte b[] = sb.toString().getBytes();
		os.write(b);
		}
	
	public void writeTimeseriesFile(OutputStream os) throws IOException {
		if (vert==null || ew==null || ns==null) return;
		
		// Missing velocity components are derived from the stored acceleration channels.
		if (vertVel==null) vertVel = makeNewChannel(vert, MotionUnits.VELOCITY);
		if (ewVel==null)   ewVel   = makeNewChannel(ew, MotionUnits.VELOCITY);
		if (nsVel==null)   nsVel   = makeNewChannel(ns, MotionUnits.VELOCITY);

		
		Channel[] chans = {vert, ns, ew, vertVel, nsVel, ewVel};
		SeisCalendar start = vert.getStartCalendar();
		SeisCalendar end   = vert.getStopCalendar();
		
		// The output span runs from the earliest start to the latest stop of all six channels.
		for (Channel chan : chans) {
			if (chan.getStartCalendar().before(start)) start = chan.getStartCalendar();
			if (chan.getStopCalendar().after(end)) end = chan.getStopCalendar();
			}

		// Write out the header
		os.write(printTimeseriesHeader(start, end).getBytes());
		
		// 60 s at 100 samples per second gives 60000 * 100 / 1000 = 6000 rows.
		long numSamples = Math.abs(start.deltaMillisecs(end)) * vert.getIntSamplesPerSecond() / 1000L;
		long ms = 0;
		SeisCalendar c = new SeisCalendar(start);
		
		for (long i=0; i<numSamples; i++) {
			
			// Write the time and points
			String s = String.format("%.3f", ms/1000d);
			s += getValue(c, vert);
			s += getValue(c, ns);
			s += getValue(c, ew);
			s += String.format(",%.3f", ms/1000d);
			s += getValue(c, vertVel);
			s += getValue(c, nsVel);
			s += getValue(c, ewVel);
			s += fn;
			
			os.write(s.getBytes());
			
			// Steps are differences of rounded cumulative times, so rounding does not add up: at 3
			// samples per second ms goes 333, 667, 1000, with steps of 333, 334, 333.
			long next = Math.round((i + 1) * 1000d / vert.getIntSamplesPerSecond());
			c.addMilliseconds((int) (next - ms));
			ms = next;
			}
		}
	
	/**
	 * Returns the true value of the given channel at the given calendar time,
	 * scaled by 1000 from metres to millimetres, as a comma-prefixed string.
	 */
	private String getValue(SeisCalendar cal, Channel c) {
		float val = 0f;
		Waveform w = c.getWaveform();
		w.zeroCorrect();
		
		// Times outside the waveform print as 0, which pads channels shorter than the shared span.
		int num = w.getSampleNumAtCalendar(cal);
		if (num >= 0 && num < w.getNumSamples()) 
			val = c.getTrueValueM(w.getSample(num)) * 1000f;
		return String.format(",%.6f", val);
		}
	
	private static Channel makeNewChannel(Channel oldChan, int newUnits) {
		
		// The filtered wave is read after the display units and filter settings change, then
		// becomes the copy's only waveform; setFilter(2f, 0f) is applied first when the target
		// unit code is lower than the source's.
		Channel newChan = (Channel) oldChan.clone();
		newChan.setDisplayUnits(newUnits);
		newChan.setFilter(false);
		if (newUnits < oldChan.getUnits())
			newChan.setFilter(2f, 0f);
		Waveform w = newChan.getFilteredWave();
		newChan.getWaveforms().clear();
		newChan.getWaveforms().addWave(w);
		newChan.setUnits(newUnits);
		newChan.setCountConverter(1f, 1f, 1f, newUnits);
		return newChan;
		}
	
	public void setDamping(double damping) { this.damping = damping; }
	
	/**
	 * Construct the filename.
	 */
	@Override
	protected String constructFilename(InputStream is) throws IOException {
		// The name is fixed and does not depend on the stream.
		return "responsespectra.csv";
		}

	/**
	 * Reading is not supported by this format.
	 */
	@Override
	public SiteDataSet getSiteDataSet() {
		throw new UnsupportedOperationException("Not supported yet.");
		}
	
	private String printHeader() {
		String s;
		s = "Response Spectra" + fn;
		s += sitecode + fn;
		s += vert.getStartCalendar() + " to " + vert.getStopCalendar() + fn;
		s += "Damping = " + damping/100 + fn;
		// The sample interval: 200 samples per second prints 0.005.
		s += "DT = " + (1./vert.getIntSamplesPerSecond()) + fn;
		s += "Units = mm/s/s" + fn;
		s += fn;
		s += String.format("Waveform original chans:, %s,%s,%s", vert.getName(), ns.getName(), ew.getName());
		s += fn;
		s += fn;
		s += "freq,up,N-S,E-W";
		s += fn;
		return s;
		}
	
	private String printTimeseriesHeader(SeisCalendar start, SeisCalendar end) {
		String s;
		s = "Time Series" + fn;
		s += sitecode + fn;
		s += start + " to " + end + fn;
		s += "DT = " + (1./vert.getIntSamplesPerSecond()) + fn;
		s += fn;
		s += String.format("Acceleration waveform original chans:, %s,%s,%s", vert.getName(), ns.getName(), ew.getName());
		s += fn;
		s += String.format("Velocity waveform original chans:, %s,%s,%s", vertVel.getName(), nsVel.getName(), ewVel.getName());
		s += fn;
		s += String.format("Waveform High pass filter:, %.1f Hz,%.1f Hz,%.1f Hz,", vert.getHighPassHz(), ns.getHighPassHz(), ew.getHighPassHz());
		s += String.format(",%.1f Hz,%.1f Hz,%.1f Hz", vertVel.getHighPassHz(), nsVel.getHighPassHz(), ewVel.getHighPassHz());
		s += fn;
		s += fn;
		s += "Acceleration, mm/s/s,,,Velocity, mm/s" + fn;
		s += "time,up,N-S,E-W,time,up,N-S,E-W" + fn;
		return s;
		}
			
	private void printError(OutputStream os, String errorMsg) throws IOException {
		byte[] b = errorMsg.getBytes();
		os.write(b);
		return;
		}
	}
