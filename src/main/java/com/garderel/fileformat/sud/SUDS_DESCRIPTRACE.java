/*
 * Reads and writes a trace descriptor record together with the trace samples that follow it.
 * Reading happens in two phases: readStruct passes the header to the superclass read, with
 * readGuts taking the fields in a fixed order, and readData then uses the length and datatype
 * found there. writeGuts emits the header fields in the same order that readGuts consumes them.
 * writeData emits the samples using the datatype switch that readData uses. getBytesPerSample
 * links the two parts, since length times the sample width must fit in the tag's len_data.
 */
package com.garderel.fileformat.sud;

import com.garderel.util.BadFormatException;
import com.garderel.util.CountOutputStream;
import com.garderel.util.Prof;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SUDS_DESCRIPTRACE extends NamedSuds implements Comparable<SUDS_DESCRIPTRACE> {
/** Absolute trace start time */
public MS_TIME	begintime = null;
/** Local time deviation from UT */
public short	localtime = 0;
/** Data type code */
public char	datatype = '_';
/** Descriptor code */
public char	descriptor = '_';
/** Digitizer code */
public short	digi_by = -32767;
/** Processing code */
public short	processed = -32767;
/** Data length */
public int	length = -32767;
/** Sampling rate */
public float	rate = -32767.0F;
/** Minimum value */
public float	mindata = -32767.0F;
/** Maximum value */
public float	maxdata = 32767.0F;
/** Average noise */
public float	avenoise = 0;
/** Number of clipped samples */
public int	numclip = -32767;
/** Time correction */
public double time_correct = 0;
/** Sampling rate correction */
public float rate_correct = 0;

/** Y values */
public float[]	ydata = null;

public SUDS_DESCRIPTRACE(InputStream is, SUDS_STRUCTAG tag)
	throws IOException
{
	this();
	read(is, tag);
}

public SUDS_DESCRIPTRACE() {}

final public void read(InputStream is, SUDS_STRUCTAG tag)
	throws IOException, BadFormatException
{ 
	// The header must be read first, because readData sizes and decodes the samples from the
	// length and datatype that the header sets.
	readStruct(is, tag); 
	readData(is, tag);
}

public void readStruct(InputStream is, SUDS_STRUCTAG tag) 
throws IOException, BadFormatException {
	super.read(is, tag);
}

public void readGuts(InputStream is, SUDS_STRUCTAG tag) 
	throws IOException, BadFormatException
{
	double msecs = getDOUBLE(is);
	begintime = new MS_TIME(msecs);

	localtime = getSH_INT(is);
	datatype = getCHAR(is);
	descriptor = getCHAR(is);
	digi_by = getSH_INT(is);
	processed = getSH_INT(is);
	length = getLG_INT(is);
	if (tag != null) {
		// Worked example: with len_data 1000, length 400 and datatype 'i' (2 bytes per sample),
		// delta is 1000 - 800 = 200, which is accepted. With an unrecognised datatype the width is
		// -1, which makes delta larger than len_data.
		int delta = tag.len_data - length * getBytesPerSample();
		if (delta < 0) // tag holds less data than the declared length
			throw new BadFormatException("Bad Descriptrace datalength Tag.len_data:"+tag.len_data + "  length:"+ length);
	}
	rate = getFLOAT(is);
	mindata = getFLOAT(is);
	maxdata = getFLOAT(is);
	avenoise = getFLOAT(is);
	// The stored noise is always reset to 0, but reading it still advances the stream to the next
	// field.
	avenoise = 0;
	numclip = getLG_INT(is);
	// values below -32 mean no correction was done.
	// change this to 0, i.e., no correction:
	double rawTimeCorrect = getDOUBLE(is);
	// A raw value of, for example, -32767 falls below -32 and becomes 0.
	if (rawTimeCorrect < -32.0) rawTimeCorrect = 0;
	time_correct = rawTimeCorrect;
	rate_correct = getFLOAT(is);
	// Sentinel rate corrections such as -32767 are mapped to 0 in the same way.
	if (rate_correct < -32766) rate_correct = 0;

	// check the integrity:
	if (length < 0 || rate <= 0 || msecs <= 0)
		throw new BadFormatException();
}

public void readData(InputStream iis, SUDS_STRUCTAG tag) 
	throws IOException, BadFormatException, OutOfMemoryError
{
	// Unlike readGuts, this method dereferences tag without a null check, so a tag is required
	// here. Declared lengths above 50,000,000 samples are rejected before any array is allocated.
	int delta = tag.len_data - length * getBytesPerSample();
	if (delta < 0 || length > 50000000) // too much data
		throw new BadFormatException("Bad DESCRIPTRACE"
			+ ":  len_data=" + tag.len_data
			+ "  length=" + length);

	InputStream is = getDataStream(iis, tag);
	switch (datatype)
	{
	case 'i':
		mindata = Short.MIN_VALUE;
		maxdata = Short.MAX_VALUE;
		ydata = getSH_INTsAsFloats(is, length);
		// length is replaced by the count actually returned, so that dataSize and writeData match
		// the array.
		length = ydata.length;
		break;

	case 'l':
	case '2':
		mindata = Integer.MIN_VALUE;
		maxdata = Integer.MAX_VALUE;
		ydata = getLG_INTsAsFloat(is, length);
		length = ydata.length;
		break;
      
	case 'f':
		mindata = 1.0F;
		maxdata = Float.MAX_VALUE;
		// Float samples are read one at a time into an array of exactly length entries.
		ydata = Prof.newFloat(length);
		for(int i = 0; i < length; i++)
			ydata[i] = getFLOAT(is);
		break;
	}

	// Get and discard any unused bytes
	if (delta > 0) {
		// The bytes left between the samples and len_data are read and discarded, so the stream
		// ends at the tag's boundary. In the earlier example, these are the 200 remaining bytes.
		byte[] b = new byte[delta];
		is.read(b);
	}
}

@Override
public long structSize() {
	// The size is computed lazily while fStructSize is negative. It counts the bytes that
	// super.write produces into a CountOutputStream, so the sample data is not included.
	if (fStructSize < 0)
		try {
			CountOutputStream cos = new CountOutputStream();
			super.write(cos);
			fStructSize = cos.GetCounter();
		} catch (IOException ioe) {
			System.out.println("Should never get this Exception in SUDS_DESCRIPTRACE.StructSize");
		}
	return fStructSize;
}
public int dataSize() {
	// For example, 400 samples of type 'l' give 1600 bytes.
	return length * getBytesPerSample();
}
		
public short ID() { return SUDS.DESCRIPTRACE; }

public void write(OutputStream os) throws IOException {
	super.write(os);
	writeData(os);
}

public void writeGuts(OutputStream os) throws IOException {
	if (begintime != null)
		putDOUBLE(begintime.value, os);
	else
		putDOUBLE(-32767.0, os);
	putSH_INT(localtime, os);
	putCHAR(datatype, os);
	putCHAR(descriptor, os);
	putSH_INT(digi_by, os);
	putSH_INT(processed, os);
	putLG_INT(length, os);
	putFLOAT(rate, os);
	putFLOAT(mindata, os);
	putFLOAT(maxdata, os);
	putFLOAT(avenoise, os);
	putLG_INT(numclip, os);
	putDOUBLE(time_correct, os);
	putFLOAT(rate_correct, os);
}

public void writeData(OutputStream os) throws IOException {
	// An unrecognised datatype writes no sample bytes at all.
	switch(datatype)  {
		case 'i':
			putSH_INTs(ydata, length, os); 
			break;
		case 'l':			
		case '2':
			putLG_INTs(ydata, length, os); 
			break;
		case 'f':
			putFLOATs(ydata, length, os); 
			break;
	}

}

public void ReportContents() {
	System.out.println("Struct is DESCRIPTRACE");
	System.out.println("Type="+datatype+" Length="+length+" S/R="+rate +" Min="+mindata+" Max="+maxdata);
	System.out.println("begintime="+begintime.value+" time_correct="+time_correct);

}

public String toString() {
	String str = new String();
	      
	str += "\nSUDS_DESCRIPTRACE" + "\n";

	str += "statident="+ fStatIdent +"\n";
	str += "longident="+ fLongIdent +"\n";
	if (begintime != null)
		str += "begintime="+ begintime.value +" ("+ begintime.getDateTimeText("-", true, 1) +")\n";
	else
		str += "begintime=null";
	str += "localtime="+ localtime +"\n";
	str += "datatype="+ datatype +"\n";
	str += "descriptor="+ descriptor +"\n";
	str += "digi_by="+ digi_by +"\n";
	str += "processed="+ processed +"\n";
	str += "length="+ length +"\n";
	str += "rate="+ rate +"\n";
	str += "mindata="+ mindata +"\n";
	str += "maxdata="+ maxdata +"\n";
	str += "avenoise="+ avenoise +"\n";
	str += "numclip="+ numclip +"\n";
	str += "time_correct="+ time_correct +"\n";
	str += "rate_correct="+ rate_correct +"\n";
	return str;
}

int getBytesPerSample() {
	switch (datatype) {
		case '2' :
		case 'l' :
		case 'f' :
		return 4;
		case 'i':
		return 2;
	}
	// -1 marks an unknown datatype; callers multiply by it without a check.
	return -1;
}

/**
 * Compares DescripTrace's on their begintime. 
 * The descripTraces need not be from the same 
 * waveform.
 */
public int compareTo(SUDS_DESCRIPTRACE other) {
	// This ordering requires both begintimes to be non-null.
	return begintime.compareTo(other.begintime);
}
	 
} // end class SUDS_DESCRIPTRACE
