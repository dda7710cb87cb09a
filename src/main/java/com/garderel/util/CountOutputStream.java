package com.garderel.util;

import java.io.IOException;
import java.io.OutputStream;

//====================================================================
/** an outputstream that only counts bytes written
 * 
 */
public class CountOutputStream extends OutputStream {
	/** number of bytes written
	 * 
	 */
	long	fCounter;


	public CountOutputStream() {
		super();
		Zero(); 
	}
	/** zero counter
	 * 
	 */
	public final void Zero()
	{	fCounter = 0;
	}
	
	public long GetCounter()
	{	return fCounter;
	}

	/**
	 * The byte is discarded and only the count grows, so this measures output size without storing
	 * it.
	 */
	@Override
	public void write(int b) throws IOException {
		fCounter++;
	}

}
