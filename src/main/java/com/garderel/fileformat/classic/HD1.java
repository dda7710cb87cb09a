package com.garderel.fileformat.classic;

import com.garderel.fileformat.ByteSwap;
import com.garderel.fileformat.FileFormat;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.WaveArrival;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fixed-layout file header. read and write handle the fields in declaration order; changing one
 * without the other breaks round-tripping and every offset after it.
 */
public class HD1 {
	
	byte version;				// version of the HD1 header
	char rec_type;				// record type
	char[] auth = new char[L_AUTHORITY];				// recording authority
	char[] s_name = new char[L_SITE_NAME];			// Site name
	char[] s_numb = new char[L_SITE_NUMB];			// Site number
	short recorder_numb;		// recorder number
	ClassicDateTime			cre_time;			// Creation time
	FORMAT					format;
	ClassicDateTime			start;				// Nominal start time of the samples
	int				start_unc;			// start time uncertainty
	ClassicDateTime			eventTime;			// Nominal event time
	char[] place = new char[40];				// Name/code of signal origin place
	SYNC_VAL				sync;			// Synchronisation values
	char[] prog_name = new char[L_OWNER]; 			// Program name that generated the waveform
	char[] prog_vers = new char[L_OWNER]; 			// Program version which generated the waveform
	short comp_type;			// Compression status
	short trig_numb;			// Trigger number
	int				length;				// length of file (samples)
	ARRIVAL p_arriv;			// Primary   arrival data
	ARRIVAL s_arriv;			// Secondary arrival data
	int				finish;				// Nominal finish time
	short trig_type;			// Trigger type
	short trig_spare;			// Spare for alignment
	short[] tv = new short[8];			// Trace values
	int				pre_trig_lev;		// Pre-trigger RMS amplitude
	int				maximum_amp;		// Max. abs. overall amplitude
	int				pl_first_sample;	// Plot data: First sample number
	int				pl_numb_sample;	// Plot data: Number of samples
	int				pl_disp_amp;		// Plot data: Maximum displacement amplitude
	char stype;					// Storage Type
	char[] fill = new char[7];					// Padding
	short next_header_flag;		// Normally 0
	short dispChans;   // How many displacement channels are in file.
	final static int		HD1_VERS	= 4;	// Header version
	
	final static int		L_AUTHORITY 	= 4;	/* Length of 'auth' */
	final static int		L_SITE_NAME		= 4;	/* Length of 's_name' */
	final static int		L_SITE_NUMB 	= 4;	/* Length of 's_numb' */
	final static int 		L_OWNER		= 6;	/* Length of program name and version */
	final static int		L_FORMAT	= 20;	/* Length of 'format' */
	
	
	public void setNumChannels(int n, int numPos) {
		format.setNumChannels(n, numPos);
	}
	
	public void setSitename(String str) {
		// Zero-fills first, so a shorter name leaves NUL padding; names longer than 4 characters
		// are cut to 4.
		for (int i = 0; i < L_SITE_NAME; i ++) {
			s_name[i] = 0;
		}
		int len = Math.min(str.length(), L_SITE_NAME);
		str.getChars(0, len, s_name, 0);
	}
	
	public void setAuthority(String str) {
		// Same rule as the site name: zero padding, truncated to 4 characters.
		for (int i = 0; i < L_AUTHORITY; i ++) {
			auth[i] = 0;
		}
		int len = Math.min(str.length(), L_AUTHORITY);
		str.getChars(0, len, auth, 0);
	}
	
	/**
	 * numPos picks which format character holds the channel count; KA1 and KA2 use different
	 * positions.
	 */
	public int getNumChannels(int numPos) {
		return format.getNumChannels(numPos) ;
	}
	
	public String getSitename() {
		// Keeps all 4 chars, NUL padding included; String.trim removes it, as constructFilename
		// does.
		return new String(s_name);
	}
	
	public String getAuthority() {
		return new String(auth);
	}

	public WaveArrival getPArrival(Channel chan) {
		// A time of 0 means no P arrival was set.
		if (p_arriv.time == 0)
			return null;
		// Offset is time in samples over sample_rate, the rate the waves are read at, in whole
		// milliseconds added to start. Example: 150 samples at 100 per second gives 1500 ms.
		double secs = (double)p_arriv.time / format.sample_rate;
		int msecs = (int)(secs * 1000.0);
		SeisCalendar arrTime = new SeisCalendar(start);
		arrTime.addMilliseconds(msecs);
		WaveArrival arr = new WaveArrival();
		arr.setChannel(chan);
		arr.setTime(arrTime);
		arr.phase = "P";        // TODO :: parse the PHASE into proper phase string
		return arr;
	}

	public WaveArrival getSArrival(Channel chan) {
		// Same rule as getPArrival, using s_arriv.
		if (s_arriv.time == 0)
			return null;
		double secs = (double)s_arriv.time / format.sample_rate;
		int msecs = (int)(secs * 1000.0);
		SeisCalendar arrTime = new SeisCalendar(start);
		arrTime.addMilliseconds(msecs);
		WaveArrival arr = new WaveArrival();
		arr.setChannel(chan);
		arr.setTime(arrTime);
		arr.phase = "S";        // TODO :: parse the PHASE into proper phase string
		return arr;
	}
	
	public void read(InputStream is) throws IOException {

		// Reads strictly in file order; the nested ClassicDateTime, FORMAT, SYNC_VAL and ARRIVAL
		// objects each consume their own record from the stream.
		version = (byte)is.read();
		rec_type = (char)is.read();
		FileFormat.getChars(auth, is);
		FileFormat.getChars(s_name, is);
		FileFormat.getChars(s_numb, is);
		recorder_numb = ByteSwap.getSwapShort(is);
		cre_time = new ClassicDateTime(is);
		
		format = new FORMAT(is);
		
		start = new ClassicDateTime(is);
		start_unc = ByteSwap.getSwapInt(is);
		eventTime = new ClassicDateTime(is);
		FileFormat.getChars(place, is);
		sync = new SYNC_VAL(is);
		FileFormat.getChars(prog_name, is);
		FileFormat.getChars(prog_vers, is);
		comp_type = ByteSwap.getSwapShort(is);
		trig_numb = ByteSwap.getSwapShort(is);
		length = ByteSwap.getSwapInt(is);
		p_arriv = new ARRIVAL(is);
		s_arriv = new ARRIVAL(is);
		finish = ByteSwap.getSwapInt(is);
		trig_type = ByteSwap.getSwapShort(is);
		trig_spare=ByteSwap.getSwapShort(is);
		ByteSwap.getSwapShorts(tv, is);
		pre_trig_lev = ByteSwap.getSwapInt(is);
		maximum_amp = ByteSwap.getSwapInt(is);
		pl_first_sample = ByteSwap.getSwapInt(is);
		pl_numb_sample = ByteSwap.getSwapInt(is);
		pl_disp_amp = ByteSwap.getSwapInt(is);
		stype = (char)is.read();
		FileFormat.getChars(fill, is);
		next_header_flag = ByteSwap.getSwapShort(is);
		dispChans = ByteSwap.getSwapShort(is);
	}

	public void write(OutputStream os) throws IOException {

		// Needs every nested object set, as after read; a freshly constructed HD1 has them null.
		os.write(version);
		os.write((byte)rec_type);
		FileFormat.putChars(auth, os);
		FileFormat.putChars(s_name, os);
		FileFormat.putChars(s_numb, os);
		ByteSwap.putSwapShort(recorder_numb,os);
		cre_time.write(os);
		
		format.write(os);
		start.write(os);
		ByteSwap.putSwapInt(start_unc,os);
		eventTime.write(os);
		FileFormat.putChars(place, os);
		sync.write(os);
		FileFormat.putChars(prog_name, os);
		FileFormat.putChars(prog_vers, os);
		ByteSwap.putSwapShort(comp_type, os);
		ByteSwap.putSwapShort(trig_numb, os);
		ByteSwap.putSwapInt(length, os);
		
		p_arriv.write(os);
		s_arriv.write(os);
		
		ByteSwap.putSwapInt(finish, os);
		ByteSwap.putSwapShort(trig_type, os);
		ByteSwap.putSwapShort(trig_spare,os);
		ByteSwap.putSwapShorts(tv, os);
		ByteSwap.putSwapInt(pre_trig_lev, os);
		ByteSwap.putSwapInt(maximum_amp, os);
		ByteSwap.putSwapInt(pl_first_sample, os);
		ByteSwap.putSwapInt(pl_numb_sample, os);
		ByteSwap.putSwapInt(pl_disp_amp,os);
		os.write((byte)stype);
		FileFormat.putChars(fill, os);
		ByteSwap.putSwapShort(next_header_flag, os);
		ByteSwap.putSwapShort(dispChans, os);
	}
}
