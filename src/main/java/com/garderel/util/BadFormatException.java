package com.garderel.util;

import java.io.InputStream;

//===================================================================
/** used to signal an error processing a file
 * 
 */
public class BadFormatException extends CantProcessException {


	public BadFormatException()
	{	super();
	}
	
	public BadFormatException(String s)
	{	super(s);
	}

	/**
	 * Appends the stream's toString to the message, not any data read from it.
	 */
	public BadFormatException(InputStream is, String s)
	{	super(s + is);
	}

}
