package com.garderel.fileformat.sud;

import com.garderel.seismology.Arrival;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.WaveArrival;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This is an arrival structure.
 */
public final class SUDS_FEATURE extends NamedSuds
{
/**
 * qualityChars[i] is the quality code for entry i of timeQualitySecs or qualityPercent.
 */
public static final char[] qualityChars = {	'0','1','2','3','4','5','6','7',
							'8','9','A','B','C','D','E','F' };

/**
 * Time quality uses codes '0' through 'E', one for each of these 15 bounds.
 */
public static final double[] timeQualitySecs = { 0, .001, .005, .01, .02,
						.025, .05, .1, .2, .5,
						1, 2, 3, 5, 10 };

/**
 * Amplitude quality uses codes '0' through '7'.
 */
public static final float[] qualityPercent = { 0, 1, 2, 5, 10, 20, 50, 100 };
		
static final SudsArrivalNumbers fArrivalNums = new SudsArrivalNumbers();

/// Observed seismic phase - char or short
short 	obs_phase;
/// onset - char
public char 	onset;
/// first motion - char
public char 	direction;
/// signal/noise - short
public short	sig_noise;
/// data source - char
public char 	data_source;
/// time quality - char
char 	tim_qual;
/// amplitude quality - char
char 	amp_qual;
/// amp units - char
public char 	ampunits;
/// gain range - short
public short	gain_range;
/// arrival time
MS_TIME			time;
/// peak amplitude
float amplitude;
/// predominant period
float period;
/// time the pick was made
public ST_TIME	time_of_pick;
/// who authorized phase identification? - short
short pick_authority;
/// who read data? - short
short pick_reader;

boolean fUseMark = true;

	public SUDS_FEATURE()
	   {
		obs_phase = 0;
		onset = ' ';
		direction = ' ';
		sig_noise = -32767;
		data_source = '_';
		tim_qual = '_';
		amp_qual = '_';
		ampunits = '_';
		gain_range = -32767;
		time = new MS_TIME(-32767L);
		amplitude = -37767.0F;
		period = -32767.0F;
		time_of_pick = new ST_TIME(-32767);
		pick_authority = -32767;
		pick_reader = -32767;
	   }

	public SUDS_FEATURE(
			Arrival arr) {
		this();

		setNetwork(arr.getOperator());
		setStation(arr.getSiteCode());
		setComponent(arr.component);
		// and now - all the important stuff
		setArrivalTime(arr.getTimeNoOffset(), arr.getTimeUnc());
		setPeakAmp(arr.amplitude, arr.ampUnc, arr.ampunits);
		setPhase(arr.phase);
		setPickAuthority(arr.authorityInitials);  // string
		setPickReader(arr.pickerInitials);
		setTimeOfPick(arr.fTimeOfPick);
		data_source = arr.dataSource;  // Active or Inactive
		// Inactive arrivals are stored with data_source 'd'. makeArrival turns this back into
		// inactive with source 'i'.
		if (! arr.isActive())  data_source = 'd';
		direction = arr.getFirstMotion();
		gain_range = arr.gainRange;
		onset = arr.getOnset();
		// A zero frequency maps to a zero period, so no division by zero occurs. Example: 2 Hz
		// gives a period of 0.5.
		if (arr.frequency != 0)
			period = 1.0F / arr.frequency;
		else period = 0;
		sig_noise = arr.signalNoise;
	}

/**
 * This does not call this(), so fields that read does not set keep Java defaults.
 */
public SUDS_FEATURE ( InputStream is, SUDS_STRUCTAG tag)
	throws IOException {
	read(is, tag);
}

/**
 * Set the seismic phase.
 * @param phase	the phase name.
 *  See SudsArrivalNumbers.java for a list of the used phases.
 * @return		true if known phase, else false
 */
public boolean
setPhase(
		String phase) {
	obs_phase = SudsArrivalNumbers.getNumber(phase);
	// Only positive phase codes count as known.
	if (obs_phase > 0) return true;
	return false;
}

public void
setPeakAmp(
		float	amp,
		float	percentAccuracy,
		char units) {
	amplitude = amp;
	ampunits = units;
	// The last code is the default when the accuracy exceeds 100%. Example: 3% picks the first
	// bound of at least 3, which is 5 at index 3, giving '3'.
	amp_qual = qualityChars[qualityPercent.length - 1];
	for (int i = 0; i < qualityPercent.length; ++i) {
		if (percentAccuracy <= qualityPercent[i]) {
			amp_qual = qualityChars[i];
			break;
		}
	}
}

/**
 * Set the arrival time.
 */
public void
setArrivalTime(
		SeisCalendar cal,
		double accuracy) {
	time = new MS_TIME(cal.getMicrosec());
	// Example: 0.03 s picks the bound 0.05 at index 6, giving '6'. Anything over 10 s gives 'E'.
	tim_qual = qualityChars[timeQualitySecs.length - 1];
	for (int i = 0; i < timeQualitySecs.length; ++i) {
		if (accuracy <= timeQualitySecs[i]) {
			tim_qual = qualityChars[i];
			break;
		}
	}
}


public void
setTimeOfPick(SeisCalendar cal) {
	time_of_pick = new ST_TIME(cal.getMillisec());

}

public void
setPickReader(String s) {
	pick_reader = strToShort(s);
}

public void
setPickAuthority(String s) {
	pick_authority = strToShort(s);
}

public String
getPhase() {
	String phase = SudsArrivalNumbers.getText(obs_phase);
	if (phase == null) {
		phase = "";
		// An unknown code is split into a high-byte character followed by a low-byte character,
		// and zero bytes are skipped. Example: 80*256 gives "P".
		if (obs_phase / 256 > 0) {
			char c1 = (char)(obs_phase / 256);
			phase += c1;
		}
		if (obs_phase % 256 > 0) {
			char c2 = (char)(obs_phase % 256);
			phase += c2;
		}
	}
	return phase;
}

/**
 * return the peak amplitude
 */
public float
getPeakAmp() {
	return amplitude;
}

/** get the estimated accuracy of amplitude measurement
 * expressed as a percentage, i.e. 5% quality means you believe
 * the true amplitude value to be within +-5% of the written value
 * See qualityPercent[] */
public float
getPeakAmpQuality() {
	for (int i = 0; i < qualityPercent.length; ++i) {
		if (amp_qual == qualityChars[i])
			return qualityPercent[i];
	}
	// A code that matches no entry reports the first entry, 0. getArrivalTimeQuality does the
	// same.
	return qualityPercent[0];
}

public char
getPeakAmpUnits() {
	return ampunits;
}

public SeisCalendar
getArrivalTime() {
	return new SeisCalendar(time);
}

public SeisCalendar
getTimeOfPick() {
	return new SeisCalendar(time_of_pick);
}
	
/** The quality of the measured arrival time in seconds.
 * See timeQualitySecs.
 */
public double
getArrivalTimeQuality() {
	for (int i = 0; i < timeQualitySecs.length; ++i) {
		if (tim_qual == qualityChars[i])
			return timeQualitySecs[i];
	}
	return timeQualitySecs[0];
}

public String
getPickReader() {
	return shortToStr(pick_reader);
}
public String
getPickAuthority() {
	return shortToStr(pick_authority);
}

public short ID() { return SUDS.FEATURE; }
/** Read this SUDS_FEATURE from the given InputStream.
 * @param useMark	if true, then the inputstream will
 * be marked and reset (if necessary) in order to see if there
 * is enough information in order to make a complete FEATURE.
 * @exception	IOException
 */
public void
read(
		InputStream is,
		SUDS_STRUCTAG tag,
		boolean useMark)
	throws IOException {
	// The flag is kept in fUseMark because readGuts is reached through super.read.
	fUseMark = useMark;
	super.read(is, tag);
}

public void 
read(
		InputStream is,
		SUDS_STRUCTAG tag)
	throws IOException {
	fUseMark = true;
	super.read(is, tag);
}

void
readGuts(
		InputStream is,
		SUDS_STRUCTAG tag)
	throws IOException
{
	// The mark limit of 2 covers only the two-byte phase read, which is all that reset has to
	// replay.
	if (fUseMark) is.mark(2);
	obs_phase = getSH_INT(is);
	if (obs_phase==13907 && fUseMark) {
		// not a feature: push the phase bytes back for the next reader
		time = null;
		is.reset();
	}
	else {
		onset = getCHAR(is);
		direction = getCHAR(is);
		sig_noise = getSH_INT(is);
		data_source = getCHAR(is);
		tim_qual = getCHAR(is);
		amp_qual = getCHAR(is);
		ampunits = getCHAR(is);
		gain_range = getSH_INT(is);
		time = new MS_TIME(getDOUBLE(is));
		amplitude = getFLOAT(is);
		period = getFLOAT(is);
		time_of_pick = new ST_TIME(getLG_INT(is));
		pick_authority = getSH_INT(is);
		pick_reader = getSH_INT(is);
	}
}

void
writeGuts(
		OutputStream os)
	throws IOException
{
	putSH_INT(obs_phase, os);
	putCHAR(onset, os);
	putCHAR(direction, os);
	putSH_INT(sig_noise, os);
	putCHAR(data_source, os);
	putCHAR(tim_qual, os);
	putCHAR(amp_qual, os);
	putCHAR(ampunits, os);
	putSH_INT(gain_range, os);
	// time must be non-null. After a read that was reset as not a feature, it is null.
	putDOUBLE(time.value, os);
	putFLOAT(amplitude, os);
	putFLOAT(period, os);
	putLG_INT(time_of_pick.value, os);
	putSH_INT(pick_authority, os);
	putSH_INT(pick_reader, os);
}

public String
toString() {
	String str = new String();
	str += "\nSUDS_FEATURE" + "\n";
	str += "statident="+ fStatIdent +"\n";
	str += "longident="+ fLongIdent+"\n";
	str += "obs_phase="+ obs_phase+"\n";
	str += "onset="+ onset+"\n";
	str += "direction="+ direction+"\n";
	str += "sig_noise="+ sig_noise+"\n";
	str += "data_source="+ data_source+"\n";
	str += "tim_qual="+ tim_qual+"\n";
	str += "amp_qual="+ amp_qual+"\n";
	str += "ampunits="+ ampunits+"\n";
	str += "gain_range="+ gain_range+"\n";
	str += "time="+ time+"\n";
	str += "amplitude="+ amplitude+"\n";
	str += "period="+ period+"\n";
	str += "time_of_pick="+ time_of_pick+"\n";
	str += "pick_authority="+ pick_authority+"\n";
	str += "pick_reader="+ pick_reader+"\n";
	return str;
}

// Convert this into an arrival
public WaveArrival
makeArrival()
{WaveArrival arr = new WaveArrival();

	arr.amplitude = getPeakAmp();
	arr.ampUnc = getPeakAmpQuality();
	arr.ampunits = getPeakAmpUnits();
	arr.authorityInitials = getPickAuthority();
	// The component must be a non-empty string.
	arr.component = getComponent().charAt(0);
	arr.dataSource = data_source;	//by default
	if (direction != '_')
		arr.setFirstMotion(direction);
	else arr.setFirstMotion(' ');
	arr.gainRange = gain_range;

	arr.setOperator(getNetwork());
	arr.network = getNetworkNum();

	if (onset != '_')
		arr.setOnset(onset);
	else arr.setOnset(' ');

	if (period != 0)
		arr.frequency = 1.0F / period;
	else
		arr.frequency = 0;

	arr.phase = getPhase();
	arr.pickerInitials = getPickReader();
	arr.signalNoise = sig_noise;
	arr.setSiteCode(getStation());

	arr.setTimeNoOffset(getArrivalTime());
	arr.fTimeOfPick = getTimeOfPick();
	arr.setTimeUnc((float)getArrivalTimeQuality());

	if (arr.dataSource == 'd') {
		arr.setActive(false);
		arr.dataSource = 'i';
	}

	return arr;
}

private short
strToShort(String str) {
	// The first character goes in the high byte and the second in the low byte, each truncated to
	// 8 bits. A missing character is 0. Example: "AB" gives 0x4142.
	byte[] b = new byte[2];
	b[0] = b[1] = 0;
	if (str.length() > 0) b[0] = (byte)str.charAt(0);
	if (str.length() > 1) b[1] = (byte)str.charAt(1);
	return (short)((short)(b[1]) & 0xff | (short)(b[0]) << 8 & 0xff00);
}

private String
shortToStr(short shrt) {
	// This is the inverse of strToShort. It always returns two characters, and zero bytes come
	// back as NUL characters rather than being dropped.
	byte[] b = new byte[2];
	b[0] = (byte)((0xff00 & shrt) >>> 8);
	b[1] = (byte)(0xff & shrt);
	String s = "  ";
	try {
		s = new String(b, 0, 2, "UTF8");
	} catch (UnsupportedEncodingException e) { }
	return s;
}

} // end class SUDS_FEATURE
