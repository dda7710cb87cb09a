/*
 * Byte-level read and write helpers for binary files, plus a loader that pulls a whole file or
 * stream into memory. getInputStream(File) checks existence and size, then passes the stream to
 * getInputStream(InputStream). That method peeks at the first bytes, inflates GZIP data when
 * present and returns a ByteArrayInputStream over the full content. Characters are stored as one
 * byte each, keeping only the low 8 bits.
 */
package com.garderel.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

//===============================================================
public class FileStream 
{
	public static final String fn  = System.getProperty("line.separator");
	public static final int MAX_FILE_SIZE = 1262485504; // 1204 mb
	public FileStream() {
	}

	public static byte getByte(InputStream is) throws IOException
	{	byte b[] = new byte[1];
		is.read(b, 0, 1);
		return b[0];
	}
	
	public static void putByte(byte n, OutputStream os) throws IOException
	{	byte[] b = new byte[1];
		b[0] = n;
		os.write(b,0,1);
	}
	
	public static char getChar(InputStream is) throws IOException
	{	byte b[] = new byte[1];
		is.read(b, 0, 1);
		// Masking with 0xFF maps the signed byte to 0–255, so byte -1 becomes char 255 rather than
		// 0xFFFF.
		return (char)(b[0] & 0xFF);
	}
	
	public static void putChar(char n, OutputStream os) throws IOException
	{	putByte((byte)n, os);
	}
	
	public static void getChars(char c[], InputStream is) throws IOException
	{	byte b[] = new byte[c.length];
		is.read(b);
		for (int i=0; i<c.length; i++)
			c[i] = (char)(b[i] & 0xFF);
	}

	public static void putChars(char c[], OutputStream os) throws IOException 	{
		byte b[] = new byte[c.length];
		for (int i=0; i<c.length; i++)
			b[i] = (byte)c[i];
		os.write(b);
	}

	public static String getString(InputStream is, int length) throws IOException {
		byte b[] = new byte[length];
		is.read(b, 0, length);
		return new String(b, 0, length, "UTF8");
	}
	
	public static void skipBytes(InputStream is, int length) throws IOException {
		is.skip(length);
	}
	
	/**
	 * Writes exactly length bytes: the string is cut if longer or padded with zero bytes, e.g.
	 * "AB" with length 4 gives 41 42 00 00.
	 */
	public static void putString(String str, int length, OutputStream os) throws IOException {
		int len = str.length();
		byte b[] = new byte[length];
		for (int i=0; i<length; i++) {
			if (len > i) {
				b[i] = (byte)str.charAt(i);
			} else
				b[i] = 0;
		}
		os.write(b);
	}

	public void putString(String str, OutputStream os) throws IOException 	{
		putString(str, str.length(), os);
	}

	/** 
	 * 
	 * @return InputStream, can be null if can't
	 * @throws IOException
	 */
	public static InputStream getInputStream(File f) throws IOException, OutOfMemoryError {
		InputStream	i = null;
		
		if (f.exists()) {
			// Missing files, empty files and those of MAX_FILE_SIZE bytes or more all give null.
			if (f.length() > 0 && f.length() < MAX_FILE_SIZE) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(f);
					i = getInputStream(fis);
				} catch (IOException | OutOfMemoryError e) {
					LogFile.add("Error reading " + f.getName() + " " + f.length() + " bytes");
					if (fis != null)
						fis.close();
					if (i != null)
						i.close();
					throw e;
				}
			}
		} else
			System.out.println("File " + f.getPath() + " does not exist");
		return i;
	}
	
	public static InputStream getInputStream(InputStream iis) throws IOException, OutOfMemoryError {
		BufferedInputStream bis = new BufferedInputStream(iis);
		int avail = bis.available();
		if (avail > MAX_FILE_SIZE)
			return null;
		
		byte[] firstBytes = new byte[5];
		ByteArrayOutputStream baos;

		byte[] buffer = new byte[1024];
		// mark and reset let the first five bytes be inspected and then read again by the decoder.
		bis.mark(5);
		bis.read(firstBytes, 0, 5);
		bis.reset();

		InputStream is = bis;

		// 31 and -117 are the GZIP magic bytes 0x1f 0x8b; the output buffer then starts at three
		// times the available bytes to leave room for the inflated data.
		if (firstBytes[0] == 31 && firstBytes[1] == (byte) -117) {
			baos = new ByteArrayOutputStream(avail*3);
			is = new GZIPInputStream(bis);
		} else {
			baos = new ByteArrayOutputStream(avail);
		}
		int actual = 1;
		long total = 0;
		// Reads 1 KB at a time until read returns -1 or 0; a "corrupt gzip trailer" error ends the
		// loop and keeps the data read so far, while other errors close the streams and are
		// rethrown.
		while (actual > 0) {
			try {
				actual = is.read(buffer, 0, buffer.length);
				total += actual;
			} catch (Exception e) {
				LogFile.add("Error Reading InputStream: " + e.getMessage());
				if (e.getMessage().equalsIgnoreCase("corrupt gzip trailer")) { 
					actual = 0;
				} else {
					is.close();
					baos.close();
					throw e;
				}
			}
			if (actual > 0) {
				try {
					baos.write(buffer, 0, actual);
				} catch (OutOfMemoryError oome) {
					int outsize = baos.size();
					LogFile.add("OUT OF MEMORY READING FILE. array = " + outsize + " bytes.   total = " + total + "  " + oome.getMessage());
					LogFile.add(oome.getStackTrace());
					actual = 0;
					is.close();
					bis.close();
					baos.close();
					throw oome;
				}
			}
		}
		bis.close();
		is.close();

		ByteArrayInputStream bais = null;
		try {
			// toByteArray copies the collected bytes, so the content is briefly held twice in
			// memory.
			bais = new ByteArrayInputStream(baos.toByteArray());
		} catch (Exception | OutOfMemoryError eee) {
			baos.close();
			if (bais != null) {
				bais.close();
				bais = null;
			}
			LogFile.add("Error copying baos to bais: " + eee.getMessage());
			LogFile.add(eee.getStackTrace());
			throw eee;
		}
		baos.close();
		return bais;
	}
	
}
