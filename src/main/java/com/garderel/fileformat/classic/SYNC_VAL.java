/*
 * Holds a time correction int and a 4-character source tag, read and written in the same order.
 */
package com.garderel.fileformat.classic;

import com.garderel.fileformat.ByteSwap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SYNC_VAL {
	int		correction;	// Time correction
	char[]	source = new char[4];	// Source of the synchronisation correction
	
	public SYNC_VAL ()
	{
		super();
	}

	public SYNC_VAL (InputStream is) throws IOException
	{
		this();
		read(is);
	}

	public void read(InputStream is) throws IOException {

		correction = ByteSwap.getSwapInt(is);
		byte[] bytes = new byte[4];
		// read may return fewer than 4 bytes; the unread entries stay zero.
		is.read(bytes);
		for (int i=0; i < 4; i++) {
			source[i] = (char)bytes[i];
		}
	}
	
	public void write(OutputStream os) throws IOException {
		
		ByteSwap.putSwapInt(correction,os);
		byte[] bytes = new byte[4];
		for (int i=0; i < 4; i++) {
			bytes[i] = (byte)source[i];
		}
		os.write(bytes);
	}
}
