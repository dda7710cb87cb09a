package com.garderel.fileformat.classic;

import com.garderel.util.BadFormatException;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * KA1 Classic format.
 * This file format can contain a 3-channel file (e,n,u) plus a cal channel.
 */
public class KA1 extends ClassicFormat {

	static final float COUNTS_PER_VOLT = 838860.8f;
	
	public KA1() {
		super();
		fFormatName = "KA1";	// class-specific override
		fNumChanPos = 2;
		fExtension = "ka1";
	}

	@Override
	public void read(InputStream is) throws BadFormatException, IOException {

		fHeader.read(is);
		// A 'C' at format position 10 marks a cal channel.
		fNumCals = (fHeader.format.format[10] == 'C' ? 1 : 0);

		int numChans = getNumChannels(); 
		int numSamples = fHeader.length;
		int samplesPerSec = fHeader.format.sample_rate;
		int bytesPerSample = fHeader.format.bytes_per_sample;
		if (numChans < 0 || numSamples < 0 || bytesPerSample <= 0 || samplesPerSec <= 0) {
			throw new IOException("Invalid KA1 header");
		}
		// Never allocate more samples than the stream can supply
		numSamples = Math.min(numSamples, is.available() / bytesPerSample);
		
		int[][] data = new int[numChans + fNumCals][];
		for (int c = 0; c < numChans + fNumCals; c ++)
			data[c] = new int[numSamples];
		
		int value = 0;
		byte[] ip = new byte[ bytesPerSample];	// input data as bytes
		// At least 7 entries, so indices up to sp[6] stay valid; entries beyond ip.length stay 0.
		short[] sp = new short[ Math.max(bytesPerSample, 7)];
		DataInputStream din = new DataInputStream(is);
		
		for (int s = 0; s < numSamples; s ++) {

			din.readFully(ip);
			for (int i = 0; i < ip.length; i ++) {
				sp[i] = (short)((short)ip[i] & 0xff);	// unsigned byte value
			}

			// Shared exponent in the low nibble of the first byte
			short exp = (short)((sp[0] & 0xf) - fHeader.format.min_exp);

			// Unpack 12-bit signed values
			for (int c = 0; c < numChans + fNumCals; c++) {

				switch (c) {
				case 0:
					// Channels 0 and 2 start at a high nibble; channels 1 and 3 start on a byte
					// boundary and keep 12 bits after masking.
					value = ((sp[0] >> 4)  +  (sp[1]  << 4)) ;
					break;
				case 1:
					value  = sp[2]  +  (sp[3]  << 8);
					break;
				case 2:
					value   = ((sp[3] >> 4) + (sp[4] << 4));
					break;
				case 3:
					value   = sp[5] + (sp[6] << 8);
					break;
				}				
				value = value & 0x0fff;
				// Sign-extends 12 bits: 0xFFF gives -1, 0x800 gives -2048.
				if ((value & 0x0800) != 0) value -= 0x1000;
				// The cal channel has no exponent applied
				if (c != 3) {
					value <<= exp;
				}
				data[c][s] = value;
			}
		}
		
		for (int c = 0; c < numChans + fNumCals; c ++) {	// data channels (+1 for cal channel)
			Waveform wave = new Waveform();
			// Integer division: 200 samples/s gives 5000.
			wave.insertWave(data[c], fHeader.start, (1000000 / samplesPerSec) );
			wave.setOriginalSampleSize(3);
			fWaves.add(wave);
		}
	} 

	@Override
	public void write(OutputStream os) throws IOException {
		throw new IOException("Cant write CSS yet!");
	}

	@Override
	public void write(SiteDataSet sds, OutputStream os) throws IOException {
		throw new IOException("Cant write KA1 yet!");
	}
	
	@Override
	protected String constructFilename(InputStream is) throws IOException {
		is.mark(272);
		
		HD1 h = new HD1();
		h.read(is);
		return h.start.getDateTimeText("-", false, 0) + " " + h.getSitename().trim() + ".ka1";
	}
	
	/**
	 * Checks the leading header bytes of the stream, then resets it, to tell whether it is KA1 format.
	 * 
	 * @param  is  Stream positioned at the start of the file
	 * @return true if file is KA1 format
	 */
	public static boolean isThisFormat(InputStream is) throws IOException {
		// Compares three fixed byte offsets. reset leaves the stream at the start so read can
		// parse the header, and the mark limit equals the bytes read, so reset stays valid.
		if (is.available() < 271) {
			return false; // Not enough bytes
		}
		is.mark(133);	// Only needs to check this many bytes into the file
		byte[] b = new byte[133];
		is.read(b);
		is.reset();
		
		return ( (b[1] == 'S') && (b[35] == 'E') && (b[132] == 'G') ); 
	}


}
