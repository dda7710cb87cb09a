/*
 * Holds one arrival record and moves it to and from a stream in a fixed order: time and
 * uncertainty through ByteSwap, one quality byte, one first-motion byte, then a 14-byte block. The
 * block holds 8 bytes of phase, 4 of picker and 2 of padding.
 */
package com.garderel.fileformat.classic;

import com.garderel.fileformat.ByteSwap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ARRIVAL {

	public int time ;			// Arrival time (samples) / 0 if not set
	public int uncertainty ;	// Measurement uncertainty

	public char quality ;		// arrival quality
	public char first_motion ;	// First-Motion sense
	public char [] phase = new char[8];
	public char [] picker = new char[4];
	public char [] fill = new char[2];
	
	public ARRIVAL() {
		super();
	}

	public ARRIVAL(InputStream is) throws IOException {		
		this();
		this.read(is);
	}

	public final void read(InputStream is) throws IOException {
	
		time = ByteSwap.getSwapInt(is);
		uncertainty = ByteSwap.getSwapInt(is);
		quality = (char) is.read();
		first_motion = (char) is.read();

		// 8 bytes of phase, 4 bytes of picker, 2 bytes of padding
		byte[]  data = new byte[14];
		// Near end of stream fewer bytes may arrive; the unread tail stays zero.
		is.readNBytes(data, 0, data.length);
		for (int i = 0; i < 8; i++) {
			phase[i] = (char) data[i];
		}
		for (int i = 8; i < 12; i++) {
			picker[i - 8] = (char) data[i];
		}
	}

	public void write(OutputStream os) throws IOException {
		ByteSwap.putSwapInt(time, os);
		ByteSwap.putSwapInt(uncertainty, os);
		os.write((byte) quality);
		os.write((byte) first_motion);
		
		byte[] bytes = new byte[14];
		for (int i = 0; i < 8; i++) {bytes[i] = (byte) phase[i];}
		for (int i = 8; i < 12; i++) {bytes[i] = (byte) picker[i - 8];}
		// The padding is always written as zeros; the fill array is never read or written.
		for (int i = 12; i < 14; i++) {bytes[i] = 0;}
		
		os.write(bytes);
	}
}
