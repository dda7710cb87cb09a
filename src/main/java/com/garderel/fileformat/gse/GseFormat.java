package com.garderel.fileformat.gse;

import com.garderel.fileformat.WaveFormat;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.TimeSeries;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GseFormat extends WaveFormat {
	public GseFormat() {
		fFormatName = "GSE";
		fExtension = "gse";
	}

	/**
	 * Returns a SiteDataSet represented by the input data..
	 * @return a SiteDataSet
	 */
	public SiteDataSet getSiteDataSet() {
		SiteDataSet sds = new SiteDataSet("GSE");
		String dataOnly = new String(fCache);
		int start = dataOnly.indexOf("DATA_TYPE WAVEFORM");
		// The text must contain "DATA_TYPE WAVEFORM", otherwise substring gets -1 and throws.
		dataOnly = dataOnly.substring(start);
		StringBuffer buff = new StringBuffer(dataOnly);
		String stringCache = dataOnly;		// make a copy
		int pos;
		// Every '>' is deleted before any search, working from the end.
		while((pos = buff.lastIndexOf(">")) >= 0)
			buff.deleteCharAt(pos);
		pos = 0;
		while(pos >= 0) {
			pos = buff.indexOf("WID2", pos);
			if(pos >= 0) {
				int end = stringCache.indexOf('\n', pos) - pos;
				String headerStr = buff.substring(pos,pos+end);
				// Advancing pos past the header line makes the next search find the following
				// WID2.
				pos = pos + end;
				GseHeader head = new GseHeader();
				if(head.read(headerStr)) {
					GseData data;
					if(head.datatype.equals("CM6"))
						data = new GseCm6();
					else if(head.datatype.equals("INT"))
						data = new GseInt();
					else
						continue;
					float[] samples = data.read(buff, pos, head.samps);
					if(samples == null)
						continue;
					TimeSeries ts = new TimeSeries();
					ts.fSync = 0.;
					ts.fSamples = samples;
					// Taken from the header, not from the decoded array length.
					ts.fNumSamples = head.samps;
					// The period is divided in floating point and then truncated to an int, so 40.0
					// gives 1000000/40 = 25000.
					ts.fMicrosecsPerSample = (int)(1000000/head.samprat);
					ts.fStartTime = head.fDate;
					 // last letter of the channel code
					ts.fChannelName = "" + head.channel.charAt(head.channel.length()-1);
					// The first letter of the channel code names the channel set.
					ts.fChannelSetName = "" + head.channel.charAt(0);
					ts.fSiteDataSetName = "GSE";
					ts.fSiteName = head.station;
					ts.fSyncSource = "";
					ts.fUnits= TimeSeries.getUnits(head.channel);  // units derived from the channel code
					sds.insertTimeseries(ts);

				} // end of if(head.read(headerStr))

			}

		}

		return sds;
	}

	/**
	 * Writing this format is not supported.
	 * @param sds, a SiteDataSet.
	 * @param os, an output stream.
	 * @exception IOException always.
	 */
	public void write(SiteDataSet sds, OutputStream os) throws IOException {
		throw new IOException("Cant write GSE 2.0 yet!");
	}


     /**
     * Extracts the first WID2 header in the GSE file and constructs
     * the filename starting with <date> and ending with ".gse2" 
     *
     */
    protected String constructFilename(InputStream is) throws IOException {
	final int BUFFER_SIZE=5120;
	is.mark(BUFFER_SIZE);
	byte b[] = new byte [BUFFER_SIZE];
	is.reset();
	// Only the first 5120 bytes are read, and only the first WID2 among them is used.
	is.read (b);
	// Returned unchanged when no readable WID2 header is found.
	String filename = "unreadable.gse2";
	StringBuilder buff = new StringBuilder(new String(b));
	String stringCache = new String(b);
	int pos;
	while((pos = buff.lastIndexOf(">")) >= 0)
		buff.deleteCharAt(pos);
	pos = 0;	// search from beginning
	pos = buff.indexOf("WID2", pos);
	if(pos >= 0) {
		int end = stringCache.indexOf('\n', pos) - pos;
		String headerStr = buff.substring(pos,pos+end);
		GseHeader head = new GseHeader();
		if(head.read(headerStr)) {
			filename = head.fDate.getDateTimeText(3)
				+ " " + head.station + ".gse2";
		}
	}
	return filename;
    }

	/**
	 * Determine if the data in the InputStream are in this format.
	 * The stream is reset to its starting position after the check.
	 * @param is, an InputStream.
	 * @return true if the data in the InputStream is this format.
	 * @exception IOException for issues with the data within the InputStream
	 */
	public static boolean isThisFormat(InputStream is) throws IOException {
		int avail = is.available();
		// Streams with under 500 bytes available are rejected without reading.
		if(avail < 500)
			return false;
		if(avail > 20000)
			avail = 20000;
		// The mark covers the bytes read so reset returns to the start. This needs a stream that
		// supports mark.
		is.mark(avail);
		byte [] b = new byte [avail];
		is.read(b);
		is.reset();
		String str = new String(b);
		
		// "DAT2" must appear after position 0.
		return  ( ( str.contains( "WID2" )) &&
				(str.indexOf( "DAT2" ) > 0 ));
	}

}
