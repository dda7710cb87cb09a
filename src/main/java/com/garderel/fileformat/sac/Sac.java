/*
 * Reads a SAC waveform stream into a one-channel SiteDataSet. read fills a SacHeader from the
 * stream, then a SacData using the header's sample count and byte order. getSiteDataSet combines
 * the two into a channel with one waveform, header info, a unit converter and the site location.
 * It needs read to have run first. isThisFormat peeks at the first 260 bytes and recognizes the
 * file by a fixed byte pattern in header words 63 and 64, in either byte order.
 */
package com.garderel.fileformat.sac;

import com.garderel.fileformat.WaveFormat;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.TimeSeries;
import com.garderel.wave.Waveform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SAC-format waveform input.
 */
public class Sac extends WaveFormat {
	private SacHeader _header = null;
	private SacData _data = null;		

	public Sac() {
		fFormatName = "SAC";
		fExtension = "sac";
	}

	public Sac(InputStream is) throws IOException {
		this();
		read(is);
	}
	
	@Override
 	public SiteDataSet getSiteDataSet() {
		SiteDataSet sds;
		if (_header == null) {
			sds = SiteDataSet("sac");
		}
		else {
			String network = _header.getNetwork();
			sds = new SiteDataSet(network);
			Channel c = sds.makeChannel(
				network,
				_header.getStation(), 
				_header.getLocation(), 
				_header.getChannel()
			);
			Waveform w = new Waveform();
			SeisCalendar start = _header.getStart();			
			w.insertWaveform(
				_data._samples,
				start, 
				_data._samples.length, 
				_header.getMicrosecsPerSample()
			);
			c.getWaveforms().addWave(w);
			c._infoTitle = "SAC Header";
			c._info = _header.toHtml();
			int units = _header.getUnits();
			// A unit code of 0 from getUnits (unknown or unused IDEP) falls back to units derived
			// from the channel name.
			if (units == 0) {
				units = TimeSeries.getMiniSeedUnits(c.getName());
			}
			c.setCountConverter(
				_header.getScale(), 1.0F, 1.0F, units
			);
			c.getSite().setLocation(
				_header.getLatitude(), 
				_header.getLongitude(), 
				_header.getElevation()
			);
		}
 		return sds;
 	}

	@Override
	public void read(InputStream is) throws IOException {
		// New header and data objects are made on each call, so a second read replaces all state;
		// the header is read first because it supplies the sample count and byte order.
		_header = new SacHeader();
		_data = new SacData();
		_header.read(is);
		_data.read(is, _header.getNumSamples(), _header._bigEndian);
		System.out.println(_header);
	}

	@Override
	public void write(SiteDataSet sds, OutputStream os) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected String constructFilename(InputStream is) throws IOException {
		return "x.sac";
	}

	public static boolean isThisFormat(InputStream is) throws IOException {
		if (is.available() < 80)
			return false;
		
		// mark/reset lets the caller reread the stream from its start after this probe, so the
		// stream must support mark for at least 260 bytes.
		is.mark(260);
		byte[] b = new byte[260];
		is.readNBytes(b, 0, b.length);
		is.reset();
		return isBigEndian(b) || isLittleEndian(b);
	}
	
	public static boolean isBigEndian(byte[] b) {
		return (
			(b[252] == (byte)0xc6) && 
			(b[253] == 0x40) && 
			(b[256] == (byte)0xc6) && 
			(b[257] == 0x40)
		);
	}

	/**
	 * Little-endian stores each 4-byte word reversed, so the bytes tested at 252/253 and 256/257
	 * in isBigEndian appear here at 255/254 and 259/258.
	 */
	public static boolean isLittleEndian(byte[] b) {
		return (
			(b[255] == (byte)0xc6) && 
			(b[254] == 0x40) && 
			(b[259] == (byte)0xc6) && 
			(b[258] == 0x40)
		);
	}

	private SiteDataSet SiteDataSet(String sac) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
}
