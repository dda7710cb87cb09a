/*
 * Holds an event-detection settings record, and reads or writes it in one fixed field order. read
 * takes the struct's stream from getStructStream, then parses the network name, start time, four
 * short settings, two durations, the algorithm code and spare fields. write mirrors that order
 * exactly, so any field added must go into both methods at the same position. Fields start at
 * -32767 or '_' sentinels, including a beginttime built from -32767.0.
 */
package com.garderel.fileformat.sud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SUDS_EVENTSETTING extends SUDS_IO {
	public String netwname = "unknown";
	public MS_TIME beginttime = new MS_TIME(-32767.0);
	public short const1 = -32767;
	public short const2 = -32767;
	public short threshold = -32767;
	public short const3 = -32767;
	public float minduration = -32767.0F;
	public float maxduration = -32767.0F;
	public char algorithm = '_';
	public char spareK = '_';
	public short spareI = -32767;

public SUDS_EVENTSETTING(InputStream is, SUDS_STRUCTAG tag)
	throws IOException
{
	this();
	read(is, tag);
}

public SUDS_EVENTSETTING()
{
}

final public void read(InputStream iis, SUDS_STRUCTAG tag)
	throws IOException
{
	InputStream is = getStructStream(iis, tag);
	// The network name occupies a 4-character field.
	netwname = getString(is, 4);
	// The raw double is wrapped in MS_TIME, and write later puts its value back unchanged.
	beginttime = new MS_TIME(getDOUBLE(is));
	const1 = getSH_INT(is);
	const2 = getSH_INT(is);
	threshold = getSH_INT(is);
	const3 = getSH_INT(is);
	minduration = getFLOAT(is);
	maxduration = getFLOAT(is);
	algorithm = getCHAR(is);
	spareK = getCHAR(is);
	spareI = getSH_INT(is);
}

public void write(OutputStream os) throws IOException {
	putString(netwname, 4, os);
	// write needs beginttime to be non-null; both the default and read supply one.
	putDOUBLE(beginttime.value, os);
	putSH_INT(const1, os);
	putSH_INT(const2, os);
	putSH_INT(threshold, os);
	putSH_INT(const3, os);
	putFLOAT(minduration, os);
	putFLOAT(maxduration, os);
	putCHAR(algorithm, os);
	putCHAR(spareK, os);
	putSH_INT(spareI, os);
}

public String toString() {
	String str = new String();
	str += "\nSUDS_EVENTSETTING" + "\n";
	str += "netwname="+ netwname +"\n";
	str += "beginttime="+ beginttime.value +"\n";
	str += "const1="+ const1 +"\n";
	str += "const2="+ const2+"\n";
	str += "threshold="+threshold+"\n";
	str += "const3="+const3+"\n";
	str += "minduration="+minduration+"\n";
	str += "maxduration="+maxduration+"\n";
	str += "algorithm="+algorithm+"\n";
	str += "spareK="+spareK+"\n";
	str += "spareI="+spareI+"\n";
	return str;
}



public short ID() { return SUDS.EVENTSETTING; }

} // end class SUDS_EVENTSETTING
