package com.garderel.fileformat.gse;

/**
 * This is the base class for sample decompression routines
 * for 3 file formats associated with the GSE format:
 *	Integer
 *	CM6
 *	CM8 (not implemented yet).
 */
public class GseData {
	final static String kDot = ".";
	/**
	 * The order of names must match INTFORMAT through UNKNOWNFORMAT, which index this array.
	 */
	final static String[] SAMPLEFORMAT = {"INT", "CM6", "CM8", "??"};
	final static int INTFORMAT = 0;
	final static int CM6FORMAT = 1;
	final static int CM8FORMAT = 2;
	final static int UNKNOWNFORMAT = 3;

	/**
	 * Subclasses override this. The base version only prints a note and returns null.
	 */
	public float[] read(StringBuffer buff, int numSamples) {
		System.out.println("BASE CLASS!!!! GseData.read(buff, numSamples)");
		return null;
	}

    public float[] read(StringBuffer buff, int pos, int numSamples) {
		StringBuffer dataBuff = trimBuffer(buff, pos);
		if (dataBuff == null)
			return null;
		return read(dataBuff, numSamples);
	}

	/**
	 *	Helper method. Trims the StringBuffer to just the samples
	 *  between the DAT2 and CHK2 markers.
	 */
	protected StringBuffer trimBuffer(StringBuffer buff, int pos) {
		// Null when either marker is missing after pos, and callers treat null as no data.
		int startPos = buff.indexOf("DAT2", pos);
		if(startPos < 0)
			return null;
		// Skip the four marker characters so "DAT2" is not read as samples.
		startPos += 4;
		int finPos = buff.indexOf("CHK2", startPos);
		if (finPos < 0)
			return null;
		return new StringBuffer(buff.substring(startPos, finPos));
	}

}
