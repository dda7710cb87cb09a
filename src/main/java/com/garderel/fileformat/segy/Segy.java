package com.garderel.fileformat.segy;

import com.garderel.fileformat.WaveFormat;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public class Segy extends WaveFormat {
	private final TextualFileHeader _textFileHeader = new TextualFileHeader();
	private BinaryFileHeader _binaryFileHeader=null;
	
	private final LinkedList<String> _extendedTextRecords = new LinkedList<String>();
	private Traces _traces;
	
	public Segy () {
		fFormatName = "SEGY";
		fExtension = "segy";
	}
	
	
	public Segy (InputStream is) throws IOException {
		this();
		read(is);
	}
	

	
	/**
	 * Returns a fixed placeholder file name.
	 */
	@Override
	public String constructFilename(InputStream is)  throws IOException {
		return "blah.segy";
	}
	
	
	/**
	 * Certain fields in SEGY are Global. They belong to the whole station
	 * Thatis the fields shown in the TextFileHeader. All other fields are
	 * specific to the channels and TraceHeaders
	 * @return SiteDataSet for segy. 
	 */
	@Override
	public SiteDataSet getSiteDataSet() {
		SiteDataSet sds = new SiteDataSet("segy");
		
		String sitename = _textFileHeader.getSitename();
		if (sitename == null) {
			sitename = "" + _binaryFileHeader.jobIDNum;
		}
		SiteData sd = new SiteData(sitename);
		
		ChannelSet cs = _traces.getChannelSet();
		
		String chanName = _textFileHeader.getChannelName();
		if (chanName != null && cs.getChildren().size() > 0) {
			cs.getFirstChild().setName(chanName);
		}

		sd.addChild(cs);
		
		sds.addChild(sd);
		return sds;
	}
	
	
	/*
	 * Write out the format: the textual file header, the binary file header
	 * and the traces. No extended text records are written.
	 */
	@Override
	public void write(SiteDataSet sds, OutputStream os) throws IOException {
		DataOutputStream dos = new DataOutputStream(os);
		
		////////////////////////////////////////////////////////
		// 3200 byte Textual File Header
		_textFileHeader.write(os);
		
///////////////////////////////////////////////////
// No Extended Text Headers

		////////////////////////////////////////////////////////
		// 400 byte Binary File Header. Done with dos
		_binaryFileHeader = new BinaryFileHeader(sds);
  	  	_binaryFileHeader.write(dos);

  	  	////////////////////////////////////////////////////////
		// Traces.  

		Traces traces = new Traces(sds);
		traces.write(dos);
		
//		dos is left open, as the stream was passed in.
	}
	

	@Override
	public final void read(InputStream is) throws IOException {
		_textFileHeader.read(is);
		
		_binaryFileHeader = new BinaryFileHeader();
		_binaryFileHeader.read(is);

		readExtendedTextRecords(is);
		
		_traces = new Traces();
		_traces.read(is, _binaryFileHeader, _textFileHeader);
	}

	

	
	/*
	 * The extended set of text records follows the binary file header
	 * and precedes the traces. A count of -1 means up to 100 records.
	 */
	private void readExtendedTextRecords(InputStream is) throws IOException {
		int n = _binaryFileHeader.numberExtendedTextRecords;
		
		if (n < -1 || n > 100) {
			throw new IOException("Unexpected num Extended Text Records = " + n);
		}
		
		byte []b = new byte[3200];
		if (n==-1) n=100;
		
		// Stop after any record containing EndText
		int i=0;
		boolean finished=false;
		while (i<n && !finished) {
			int l = is.readNBytes(b, 0, 3200);
		
			if (l!=3200) {
				throw new IOException("Not enough bytes for Extended Text Records. n=" + n + " i=" + i);
			}
			String s = new String(b, "Cp1047");
			_extendedTextRecords.add(s);

			finished = s.contains("EndText") ;
			i++;
		}
	}
	
	public void print() {
		System.out.println("SEGY");
		if (fFile != null)
			System.out.println(fFile.getPath());
		System.out.println();

		_textFileHeader.print();
		
		if (_binaryFileHeader != null) {
			System.out.println();
			_binaryFileHeader.print();
		}

		System.out.println("\nEXTENDED TEXT FILE HEADERS  n=" + _extendedTextRecords.size());
		for(String s : _extendedTextRecords) {
			System.out.println(s);
		}
		System.out.println();
		_traces.print();
	}
	
	public static final byte[] intToByteArray(int value) {
		byte f4 = (byte) (value >>> 24);
		byte f3 = (byte) (value >>> 16);
		byte f2 = (byte) (value >>> 8);
		byte f1 = (byte) value;
		return new byte[] {f4, f3, f2, f1};
	}
	
	public static final byte[] shortToByteArray(int value) {
		byte f2 = (byte) (value >>> 8);
		byte f1 = (byte) value;
		return new byte[] {f2, f1};
	}
	
	public static boolean isThisFormat(InputStream is) throws IOException {
		if (is.available()<3800)  return false;
		
		is.mark(3300);
		byte[] b = new byte[3300];
		
		is.read(b);

		is.reset();

 // Special check for 0-ness in offset 3224, len 2
 // Special check for datatypecodes 1, 2, 3, 5 or 8 in offset 3224 len 2
		byte b3224 = b[3224];
		byte b3225 = b[3225];
		boolean ok1 = (b3224 == 0 && (b3225 == TraceData.IBMFLOAT4 || b3225==TraceData.INT4 || b3225==TraceData.INT2 || b3225==TraceData.FLOAT4 || b3225==TraceData.BYTE));
		
// Special check that 3216 is a multiple of 10.
// Get the Sample Interval from header in offset 3216 len 2
		short mps = (short) (((b[3216]&0xFF)<<8) | (b[3217]&0xFF));
		short rounded =  (short)(mps / 10 * 10);
		boolean ok2 = (mps > 0 && rounded == mps);
		
		return ok1 && ok2;
	}
	

    
}
