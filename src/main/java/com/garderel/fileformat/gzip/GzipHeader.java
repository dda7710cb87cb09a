/*
 * Recognises and parses the header of a gzip stream as laid out in RFC 1952. isThisFormat peeks at
 * the first three bytes and rewinds. read consumes the fixed ten-byte prefix, then the optional
 * extra field, file name and comment in that order, each gated by a bit of the flag byte.
 * constructFilename marks the stream, calls read and turns any parse failure into a fixed fallback
 * name, while write always refuses.
 */
package com.garderel.fileformat.gzip;

import com.garderel.fileformat.ByteSwap;
import com.garderel.fileformat.FileFormat;
import com.garderel.util.BadFormatException;
import com.garderel.util.SeisCalendar;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GzipHeader extends FileFormat {

	//  fId1 and fId2 are always 31 decimal, 139 dec
	byte fId1 = 0;		
	byte fId2 = 0;
	
	//  fCm is always 8, the deflate method
	byte fCm = 0;
	
	/**
	 * Flag bits tested by the has... methods; they mean nothing until read has filled this in.
	 */
	byte fFlg = 0;
	/**
	 * Built from the header's modification time; stays null until read gets that far.
	 */
	SeisCalendar fCalendar = null;
	byte fXfl = 0;		//	extra flags
	byte fOs = 0;		//	OS number
	
	short fXlen = 0;
	byte[] fExtra;
	
	String fName = null;
	String fComment = null;
	
	public GzipHeader() {
		fFormatName = "GZip File";
	}

	//====================================
	//  isThisFormat(InputStream is)
	//====================================
	public static boolean isThisFormat(InputStream is)
		throws IOException {
		// Fewer than three available bytes counts as not gzip, so a short stream is never probed.
		if (is.available() < 3) {
			return false;
		}
		// Mark and reset leave the stream where it was, so the header can be read again
		// afterwards; this needs a stream that supports marking, such as the BufferedInputStream
		// in main.
		is.mark(3);				
		byte[] b = new byte[3];		
		is.read(b);				
		is.reset();
		
		// -117 is 139 held in a signed byte, and 8 is the deflate method.
		return (b[0] == 31 && b[1] == -117 && b[2] == 8);
	}

	//====================================
	//  read(InputStream is)
	//====================================
	@Override
	public void read(InputStream is) throws IOException, BadFormatException {
		byte[] b;
		b = new byte[4];
		is.read(b);
		fId1 = b[0];
		fId2 = b[1];
		fCm = b[2];
		fFlg = b[3];
		if (fId1 != 31 || fId2 != -117 || fCm != 8) {
			throw new BadFormatException("Not a gzip header");
		}
		// gzip stores MTIME as four little-endian bytes.
		int mtime = ByteSwap.getSwapInt(is);
		fCalendar = new SeisCalendar();
		fCalendar.setMtime(mtime);
		
		b = new byte[2];
		is.read(b);
		fXfl = b[0];
		fOs = b[1];
		
		if (hasExtra()) {
			fXlen = ByteSwap.getSwapShort(is);
			// Only lengths from 1 to 254 get past this check, and the check runs before the buffer
			// is sized from the length.
			if (fXlen <= 0 || fXlen >= 255) {
				throw new BadFormatException("Bad Extra Length = " + fXlen);
			}
			b = new byte[fXlen];
			is.read(b);
			fExtra = b;
		}

		if (hasName()) {
			byte bite = (byte)' ';
			fName = "";
			// Reading stops at the first byte that is zero or negative as a signed byte. That
			// covers the terminating zero, end of stream (-1) and any byte of 128 or more. A 256th
			// read throws even when that byte is the terminator.
			for (int i = 0; i < 256 && bite > 0; i++) {	
				bite = (byte)is.read();		
				if (bite > 0) {
					fName += (char)bite;
				}
				if (i == 255) {
					throw new BadFormatException("Filename too long");
				}
			}
			// For example, a stored name "data.txt" becomes "data.txt.gz".
			if (!fName.endsWith(".gz")) {
				fName += ".gz";
			}
		}
		
		if (hasComment()) {
			byte bite = (byte)' ';
			fComment = "";
			for (int i = 0; i < 256 && bite > 0; i++) {	
				bite = (byte)is.read();		
				if (bite > 0) {
					fComment += (char)bite;
				}
				if (i == 255) {
					throw new BadFormatException("Comment too long");
				}
			}
		}
		return;
	}

	boolean hasText() {
		return (fFlg & 0x01) != 0;
	}
	boolean hasHeaderCRC() {
		return (fFlg & 0x02) != 0;
	}
	boolean hasExtra() {
		return (fFlg & 0x04) != 0;
	}
	boolean hasName() {
		return (fFlg & 0x08) != 0;
	}
	boolean hasComment() {
		return (fFlg & 0x10) != 0;
	}
	
	//  write
	@Override
	public void write(OutputStream os) throws IOException {
		throw new IOException("Sorry, can't write GZip headers");
	}
	
	@Override
	protected String constructFilename(InputStream is) {
		// The 512-byte mark limit matches the buffer size used in main; the stream is not reset
		// here, so it is left just past the header.
		is.mark(512);
		try {
			read(is);
		}
		catch (BadFormatException bfe) {
			return "notgzipped";
		}
		catch (IOException ioe) {
			return "notgzipped";
		}
		// A valid header without the name flag gets a generic name.
		if (fName == null) {
			return "unnamed.gz";
		}
		return fName;
	}
	
	//==================================
	//  main (for testing)
	//==================================
	public static void main(String[] args) {		

		GzipHeader gh = new GzipHeader();
		
		try {
			FileInputStream fis = new FileInputStream(args[0]);
			try (BufferedInputStream bis = new BufferedInputStream(fis, 512)) {
				if (isThisFormat(bis)) {
					System.out.println(">>>" + gh.makeFilename(bis) + "<<<");
					System.out.println("Zip Date: " + gh.fCalendar);
				}
				else {
					System.out.println("Not a gzipped file");
				}
			}
		}
		catch (IOException ioe) {
			System.out.println(ioe.getMessage());
		}
	}

}
