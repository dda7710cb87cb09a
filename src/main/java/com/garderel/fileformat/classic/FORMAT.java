/*
 * Holds the sampling and layout block of the header, read and written in one order. That order is
 * two shorts, two single bytes, a 20-byte format text and a short. The format text also carries a
 * channel count as one digit character, at a position the caller supplies.
 */
package com.garderel.fileformat.classic;

import com.garderel.fileformat.ByteSwap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class FORMAT {
	static final int		L_FORMAT = 20;	// Length of 'format'
	
	public short sample_period;        	// Interval between samples
	public short sample_rate;          	// Samples per sec
	public byte numb_chan;             	// Number of channels
	public byte bytes_per_sample;      	// Number of bytes per sample
	public char[] format = new char[L_FORMAT]; // Format name
	public short min_exp;               // Minimum exponent of all channels 	
		
	public FORMAT () {
		super();
	}

	public FORMAT (InputStream is) throws IOException {
		this();
		this.read(is);
	}

	public final void read(InputStream is) throws IOException {
		sample_period = ByteSwap.getSwapShort(is);
		sample_rate = ByteSwap.getSwapShort(is);		
		// At end of stream read() gives -1, which this cast keeps as -1.
		numb_chan = (byte) is.read() ;
		bytes_per_sample = (byte) is.read() ;
		
		byte[] byteFormat = new byte[L_FORMAT];
		
		// read may fill fewer than 20 bytes without error; the rest stays zero.
		is.read(byteFormat);
		
		for (int i=0; i < L_FORMAT; i++) {
			format[i] = (char)byteFormat[i];
		}
		
		min_exp = ByteSwap.getSwapShort(is);
	}
	
	public void write(OutputStream os) throws IOException {
		ByteSwap.putSwapShort(sample_period, os);
		ByteSwap.putSwapShort(sample_rate, os);
		// Only the low 8 bits of the byte are written.
		os.write(numb_chan );
		os.write(bytes_per_sample );

		byte[] byteFormat = new byte[L_FORMAT];
		
		for (int i = 0; i < L_FORMAT; i ++) {
			byteFormat[i] = (byte)format[i];
		}
		os.write(byteFormat);

		ByteSwap.putSwapShort(min_exp, os);

	}
	
	public int getNumChannels(int numPos) {
		// This turns a digit character into its value, so '3' (51) gives 3; a non-digit gives a
		// number outside 0 to 9.
		return (byte)format[numPos] - 48;
	}
	
	public void setNumChannels(int n, int numPos) {		
		// This is the inverse of getNumChannels; only n from 0 to 9 stores a digit.
		format[numPos] = (char)(48 + n);
	}
	
	@Override
	public String toString() {
		String str = "FORMAT: ";
		str += "sample_period=" + sample_period;
		str += " sample_rate=" + sample_rate ;
		str += " numb_chan=" + numb_chan ;
		str += " bytes_per_sample=" + bytes_per_sample ;
		// Each char is listed separately, including zero chars.
		str += " format=" + Arrays.toString(format);
		str += " min_exp=" + min_exp ;
		return str;
	}

	
}
