package com.garderel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ResourceReader
{
	/** see getBytes(name,class)
	 */
	public static String getString(String path, Class c) 
	{
		String s = null;
		byte[] b = ResourceReader.getBytes(path,c);
		if (b != null) {
			// Decodes with the platform default charset.
			s = new String(b);
		}
		return s;
	}

	/** Reads the resource at path relative to class c.
	 * NOTE: -- Remember the folder structure includes
	 * the class folder.
	 */
	public static byte[] getBytes(String path, Class c) 
	{
		c.getResource(path);
		InputStream is  = c.getResourceAsStream(path);
		byte[] data = null;
		if (is == null) {
			return data;
		}
		try {
			// The whole stream is read until its end. Returns null when the
			// resource is not found.
			data = is.readAllBytes();
		}
		catch (IOException ioe) { 
			System.out.println(ioe.getMessage()); 
			ioe.printStackTrace(System.out);
		}
		finally {
			try { is.close(); } catch (IOException ioe) { }
		}
		return data;
	}

	/**
	 * get a reader for a resource on the class path
	 * @param path
	 * @return
	 */
	public static Reader getReader(String path) 
	{
		// A path without a leading "/" resolves relative to com/garderel/util. Integer's class,
		// used before, finds nothing on the class path since Java 9.
		java.io.InputStream is = ResourceReader.class.getResourceAsStream(path);
		return new java.io.InputStreamReader(is);
	}
}
