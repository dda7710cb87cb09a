package com.garderel.fileformat.classic;

import com.garderel.fileformat.ByteSwap;
import com.garderel.util.BadFormatException;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * KA2 Classic format.
 * This file format can contain a 3-channel file (e,n,u) plus a cal channel.
 */
public class KA2 extends ClassicFormat {
	
	static final float COUNTS_PER_VOLT = 655360.0f;		// TODO : find this
	
	
	public KA2() {
		super();
		fFormatName = "KA2";
		fNumChanPos = 0;
		fExtension = "ka2";
	}
	
	/**
	 * Read a KA2 formatted file and save all waveforms to local mem buffer
	 */
	@Override
	public void read(InputStream is) throws BadFormatException, IOException {

		fHeader.read(is);

		// A 'C' at format position 8 marks a cal channel.
		fNumCals = ((fHeader.format.format[8] == 'C') ? 1 : 0);

		int numSamples = fHeader.length;
		long bytesLeft = is.available();
		
		int numChans = getNumChannels();
		int bytesPerSample = 2;
		int samplesPerSec = fHeader.format.sample_rate;
		if (numChans < 0 || numSamples < 0 || samplesPerSec <= 0) {
			throw new IOException("Invalid KA2 header");
		}
		// Only keep the cal channel if the stream holds enough data for it
		if (fNumCals > 0) {
			// Long arithmetic avoids int overflow. Example: 3 channels plus cal over 1000 samples
			// need 8000 bytes; with fewer available the cal channel is dropped.
			long bytesNeeded =  (long) (numChans + fNumCals) * numSamples * bytesPerSample;
			if (bytesNeeded > bytesLeft) {
				fNumCals = 0;
			} else {
				// From here numChans counts the cal channel too, so the cal channel is the last
				// array row.
				numChans++;
			}
		}
		// Never allocate more samples than the stream can supply
		if (numChans > 0) {
			// Example: 6000 bytes left over 3 channels caps numSamples at 1000. With no channels
			// the arrays have no rows and nothing is read.
			numSamples = (int) Math.min(numSamples, bytesLeft / ((long) numChans * bytesPerSample));
		}
		
		short[][] data = new short[numChans][];
		for (int c = 0; c < numChans; c ++) {
			data[c] = new short[numSamples];
		}
		
		// Samples are interleaved: for each sample, one 2-byte value per channel in channel order.
		for (int s = 0; s < numSamples; s ++) {
			for (int c = 0; c < numChans; c++) {
		 	   short	sample	= ByteSwap.getSwapShort(is);
		 	   data[c][s] = sample;
			}
		}

		for (int c = 0; c < numChans; c ++) {	// data channels (+1 for cal channel)
			Waveform wave = new Waveform();
			wave.insertWaveform(data[c], fHeader.start, (1000000 / samplesPerSec) );
			wave.setOriginalSampleSize(3);  
			fWaves.add(wave);
		}
	} 

	/**
	 * Not yet implemented !!!
	 * 
	 * @param os Opened stream for writing
	 * @throws IOException always
	 */
	@Override
	public void write(OutputStream os) throws IOException {
		throw new IOException("Cant write KA2 yet!");
	}

	/**
	 * Not yet implemented!
	 * 
	 * @param os  Opened stream to write KA2 file to
	 * @throws IOException always
	 */
	@Override
	public void write(SiteDataSet sds, OutputStream os) throws IOException {
		throw new IOException("Cant write KA2 yet!");
	}
	
	/**
	 * Build the name of the file from its HD1 start time and site name
	 * 
	 * @param is  The InputStream to read from
	 * @return  A string giving a filename to identify this particular file
	 */
	@Override
	protected String constructFilename(InputStream is) throws IOException {
		is.mark(272);
		
		HD1 h = new HD1();
		h.read(is);
		return h.start.getDateTimeText("-", false, 0) + " " + h.getSitename().trim() + ".ka2";
	}
	
	/**
	 * Checks the leading header bytes of the stream, then resets it, to tell whether it is KA2 format.
	 * 
	 * @param  is  Stream positioned at the start of the file
	 * @return true if file is KA2 format
	 */
	public static boolean isThisFormat(InputStream is) throws IOException {
		if (is.available() < 271) {
			return false; // Not enough bytes
		}
		// Also checks byte 133, hence one byte more than KA1; reset returns the stream to the
		// start for read.
		is.mark(134);	// Only needs to check this many bytes into the file
		byte[] b = new byte[134];
		is.read(b);
		is.reset();
		
		return ((b[1] == 'S') && (b[35] == '(')
				&& ((b[132] == 'G') || (b[132] == 'S')) && ((b[133] == 'U') || (b[133] == 'M') )
				);
	}

}
