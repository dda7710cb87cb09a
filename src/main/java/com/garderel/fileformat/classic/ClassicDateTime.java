/*
 * Extends SeisCalendar with the Classic byte layout for a date and time. The layout is 8 bytes
 * (century, year within century, month, day, hour, minute, second, a zero byte) followed by a
 * microsecond int through ByteSwap. read and write use the same order, and precision is whole
 * milliseconds.
 */
package com.garderel.fileformat.classic;

import com.garderel.fileformat.ByteSwap;
import com.garderel.util.SeisCalendar;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;

/**
 * A Classic-style DateTime.
 * 
 * @see SeisCalendar
 */
class ClassicDateTime extends SeisCalendar {

	public ClassicDateTime() {
		super();
	}

	public ClassicDateTime(long millisecs) {
		super(millisecs);
	}

	public ClassicDateTime(SeisCalendar cal) {
		super(cal);
	}
	
	public ClassicDateTime(String str) {
		super(str);
	}
	
	public ClassicDateTime(Timestamp stamp) {
		super(stamp);
	}
	
	/**
	 * super() runs implicitly first, so read overwrites the default calendar fields.
	 */
	public ClassicDateTime(InputStream is) throws IOException {
		this.read(is);
	}

	/**
	 * Write this date/time out to a Classic format byte file.
	 * 
	 * @see ClassicDateTime#read(InputStream)
	 */
	public void write(OutputStream os) throws IOException {

		byte[] data = new byte[8];
		
		// The year is split in two, so 2023 is written as 20 and 23.
		data[0] = (byte)(getYear() / 100);
		data[1] = (byte)(getYear() % 100);
		data[2] = (byte)getMonth();
		data[3] = (byte)getDay();
		data[4] = (byte)getHour();
		data[5] = (byte)getMinute();
		data[6] = (byte)getSecond();
		data[7] = (byte) 0;
		
		// Milliseconds become microseconds, so 250 ms is written as 250000.
		int microsec = getMillisecOfSecond() * 1000;
		os.write(data);
		ByteSwap.putSwapInt(microsec, os);
	}

	/**
	 * Read this date/time from a Classic file.
	 * 
	 * @see ClassicDateTime#write(OutputStream)
	 */
	public void read(InputStream is) throws IOException {

		byte[] data = new byte[8];

		// readFully throws EOFException if fewer than 8 bytes remain.
		new DataInputStream(is).readFully(data);
		// Bytes are signed, so values above 127 come out negative; for 20 and 23 the year is 2023.
		int year = data[0] * 100 + data[1];
		setYear(year);
		setMonth(data[2]);
		setDay(data[3]);
		setHour(data[4]);
		setMinute(data[5]);
		setSecond(data[6]);
		int microsec = ByteSwap.getSwapInt(is);
		// Integer division drops sub-millisecond parts, so 250999 becomes 250 ms.
		setMillisecOfSecond(microsec / 1000);		
	} 
}
