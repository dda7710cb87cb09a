package com.garderel.fileformat.segy;

import com.garderel.util.SeisCalendar;
import com.garderel.wave.Waveform;

import java.io.IOException;
import java.io.InputStream;

/**
 * A Trace consists of a TraceHeader and the actual data. This
 * class can read in one trace from an inputstream.
 */
public class Trace {
	final TraceHeader _header = new TraceHeader();
	final TraceData _data = new TraceData();
	private BinaryFileHeader _bfh=null;
	private TextualFileHeader _tfh=null;
	
	public void  read(InputStream is, BinaryFileHeader bfh, TextualFileHeader tfh) throws IOException {
		this._tfh = tfh;
		this._bfh = bfh;
  	  _header.read(is);
  	  _data.read(is, _header.numberSamples, bfh.dataSampleFormat);
	}
	
	public void print() {
		_header.print();
		System.out.println("\n\n");
		_data.print();
	}
	
	/**
	 * This creates and instantiates a Waveform based on this SEGY trace
	 * using the TraceHeader and the TraceData.
	 */
	public Waveform getWaveform() {
		Waveform w = new Waveform();

		
		SeisCalendar start = new SeisCalendar();
		int year = _header.recordedYear;
		// Two or three digit years are taken as years after 2000
		if (year<1000)
			year += 2000;
		start.setYear(year);
		start.setDayOfYear(_header.recordedDay);
		start.setHour(_header.recordedHour);
		start.setMinute(_header.recordedMinute);
		start.setSecond(_header.recordedSecond);
		start.setMicrosecOfSecond(0);     
		
		w.insertWaveform(_data.getData(), start, _header.numberSamples, _header.sampleInterval);
		return w;
	}

	
	public String toHTML() {
		String s =     "<html>"
			+ "<h2>TEXT FILE HEADER</h2><p><font face=\"monospace\">" + _tfh.toString()
			+ "</font></p><h2>BINARY FILE HEADER</h2><p>" + _bfh.toString()
			+ "</p><h2>TRACE HEADER</h2><p>" + _header
			+ "</p><h2>TRACE DATA</h2><p>" + _data.toShortString() + "</p><br>";
		s = s.replaceAll("\n", "<br>");
		return s;
	
	}
	
}
