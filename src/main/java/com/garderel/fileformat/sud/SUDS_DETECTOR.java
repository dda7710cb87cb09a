/*
 * Holds a detector record, and reads or writes it field by field in a fixed order. read first
 * obtains the struct's own stream from getStructStream. write emits the same six fields in the
 * same order, and reads no tag. Each field defaults to the -32767, '_' or "unknown" sentinels
 * until a read replaces it.
 */
package com.garderel.fileformat.sud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SUDS_DETECTOR extends SUDS_IO {
public char dalgorithm = '_';
public char event_type = '_';
public String net_node_id = "unknown";
public float versionnum = -32767.0F;

public int event_number = -32767;
public int spareL = -32767;

public SUDS_DETECTOR(InputStream is, SUDS_STRUCTAG tag)
	throws IOException
{
	this();
	read(is, tag);
}

public SUDS_DETECTOR()
{
}

public short ID() { return SUDS.DETECTOR; }

final public void read(InputStream iis, SUDS_STRUCTAG tag)
	throws IOException
{
	InputStream is = getStructStream(iis, tag);
	dalgorithm = getCHAR(is);
	event_type = getCHAR(is);
	// The network node id occupies a 10-character field on both the read and the write side.
	net_node_id = getString(is, 10);
	versionnum = getFLOAT(is);
	event_number = getLG_INT(is);
	spareL = getLG_INT(is);
}

public void write(OutputStream os) throws IOException {
	putCHAR(dalgorithm, os);
	putCHAR(event_type, os);
	putString(net_node_id, 10, os);
	putFLOAT(versionnum, os);
	putLG_INT(event_number, os);
	putLG_INT(spareL, os);
}

public String toString() {
	String str = new String();
	str += "\nSUDS_DETECTOR" + "\n";
	str += "dalgorithm="+ dalgorithm +"\n";
	str += "event_type="+ event_type +"\n";
	str += "net_node_id="+ net_node_id +"\n";
	str += "versionnum="+ versionnum +"\n";
	str += "event_number="+ event_number +"\n";
	str += "spareL="+ spareL +"\n";
	return str;
}

} // end class SUDS_DETECTOR
