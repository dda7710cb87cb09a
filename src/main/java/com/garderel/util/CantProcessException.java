package com.garderel.util;

import java.io.IOException;

//===================================================================
/** used to signal an error processing a file
 * 
 */
public class CantProcessException extends IOException {
	/**
	 * Extends IOException so callers already handling I/O failures also catch this.
	 */
	public CantProcessException()
	{	super();
	}
	
	public CantProcessException(String s)
	{	super(s);
	}
}
