package com.garderel.fileformat.sac;

import com.garderel.fileformat.ByteSwap;
import com.garderel.util.SeisCalendar;

import java.io.IOException;
import java.io.InputStream;

/**
 * <pre>
 * 
 * Sac trace header portion.
 * 
 * sacLib.h <br />
 *       /* float header variables 
 * <br />
 * #define NUMFLDS_FLOAT    70
 * <br /> 
 *      float delta;        (0)  RD grid spacing 
 *      float depmin;       (1)  R  minimum value of dep 
 *      float depmax;       (2)  R  maximum value of dep 
 *      float scale;        (3)  R  amplitude scale factor 
 *      float odelta;       (4)  R  grid spacing of original data 
 *      float b;            (5)  RDW grid coordinate for first point 
 *      float e;            (6)  RDW grid coordinate for last point 
 *      float o;            (7)  W  grid coordinate for origin 
 *      float a;            (8)  RW grid coordinate for first arrival 
 *      float internal1;    (9)     internal use 
 *      float t0;          (10)  W  grid coordinate of an arrival 
 *      float t1;          (11)  W  grid coordinate of an arrival 
 *      float t2;          (12)  W  grid coordinate of an arrival 
 *      float t3;          (13)  W  grid coordinate of an arrival 
 *      float t4;          (14)  W  grid coordinate of an arrival 
 *      float t5;          (15)  W  grid coordinate of an arrival 
 *      float t6;          (16)  W  grid coordinate of an arrival 
 *      float t7;          (17)  W  grid coordinate of an arrival 
 *      float t8;          (18)  W  grid coordinate of an arrival 
 *      float t9;          (19)  W  grid coordinate of an arrival 
 *      float f;           (20)  W  end of event
 *      float resp0;       (21)  RW instrument response parameters 
 *      float resp1;       (22)  RW instrument response parameters 
 *      float resp2;       (23)  RW instrument response parameters 
 *      float resp3;       (24)  RW instrument response parameters 
 *      float resp4;       (25)  RW instrument response parameters 
 *      float resp5;       (26)  RW instrument response parameters 
 *      float resp6;       (27)  RW instrument response parameters 
 *      float resp7;       (28)  RW instrument response parameters 
 *      float resp8;       (29)  RW instrument response parameters 
 *      float resp9;       (30)  RW instrument response parameters 
 *      float stla;        (31)  RW station latitude (degrees, north positive) 
 *      float stlo;        (32)  RW station longitude ( degrees, east positive) 
 *      float stel;        (33)  RW station elevation above sea level (meters) 
 *      float stdp;        (34)  RW station depth below surface (meters) 
 *      float evla;        (35)  RW event latitude (degrees, north positive) 
 *      float evlo;        (36)  RW event longitude (degrees, east positive) 
 *      float evel;        (37)  RW event elevation above sea level (meters) 
 *      float evdp;        (39)  RW event depth below surface (meters) 
 *      float mag;         (30)  RW event magnitude 
 *      float user0;       (40)  RW available to user 
 *      float user1;       (41)  RW available to user 
 *      float user2;       (42)  RW available to user 
 *      float user3;       (43)  RW available to user 
 *      float user4;       (44)  RW available to user 
 *      float user5;       (45)  RW available to user 
 *      float user6;       (46)  RW available to user 
 *      float user7;       (47)  RW available to user 
 *      float user8;       (48)  RW available to user 
 *      float user9;       (49)  RW available to user 
 *      float dist;        (50)  W distance from source to receiver 
 *      float az;          (51)  W event to station azimuth 
 *      float baz;         (52)  W station to event azimuth 
 *      float gcarc;       (53)  W station to event great circle (degrees) 
 *      float internal2;   (54)     internal use 
 *      float internal3;   (55)     internal use 
 *      float depmen;      (56)  R  mean value of dep 
 *      float cmpaz;       (57)  RW component azimuth (degrees clockwise from north) 
 *      float cmpinc;      (58)  RW component incident angle (degrees from vertical) 
 *      float xminimum;    (59)  R  minimum value of x (spectral files only) 
 *      float xmaximum;    (60)  R  maximum value of x (spectral files only) 
 *      float yminimum;    (61)  R  minimum value of y (spectral files only) 
 *      float ymaximum;    (62)  R  maximum value of y (spectral files only) 
 *      float unused6;     (63)     unused 
 *      float unused7;     (64)     unused 
 *      float unused8;     (65)     unused 
 *      float unused9;     (66)     unused 
 *      float unused10;    (67)     unused 
 *      float unused11;    (68)     unused 
 *      float unused12;    (69)     unused 
 *
 *  *** the enumerated header variables: 
 * <br />
 * #define NUMFLDS_INT      40
 * <br /> 
 *      int nzyear;         (70)  RWF GMT year corresponding to reference (zero) time in file 
 *      int nzjday;         (71)  RWF GMT julian day 
 *      int nzhour;         (72)  RWF GMT hour 
 *      int nzmin;          (73)  RWF GMT minute 
 *      int nzsec;          (74)  RWF GMT second 
 *      int nzmsec;         (75)  RWF GMT millisecond 
 *      int nvhdr;          (76)  R  header version number 
 *      int norid;          (77)  R  origin ID 
 *      int nevid;          (78)  R  event ID 
 *      int npts;           (79)  R  number of points per data component 
 *      int internAl4;      (80)  R  internal use  
 *      int nwfid;          (81)  R  waveform ID 
 *      int nxsize;         (82)  specif. form. of spectr. file (1=amp,phs; 2=real,imag) 
 *      int nysize;         (83)  see previous entry (0=evenly spaced in frequency) 
 *      int unused14;       (84)  unused
 *	    int iftype;         (85)  RW type of file (TIME, SPEC, etc..) 
 *      int idep;           (86)  RWF type of data (unknown,displacement,velocity, etc..) 
 *      int iztype;         (87)  RW event reference time ( unknown=0 ) 
 *      int unused15;       (88)  unused 
 *      int iinst;          (89)  RWF type of recording instrument 
 *      int istreg;         (90)  R  station geographic region 
 *      int ievreg;         (91)  R  event geographic region 
 *	    int ievtyp;         (92)  R  type of event 
 *	    int iqual;          (93)  RW quality of data 
 *	    int isynth;         (94)  RW synthetic data flag 
 *      int imagtyp;        (95)  M  magnitude type ( 54=body-wave, etc..) 
 *      int imagsrc;        (96)  M  source of magnitude information 
 *      int unused16;       (97)  unused 
 *      int unused17;       (98)  unused 
 *      int unused18;       (99)  unused 
 *      int unused19;      (100)  unused 
 *      int unused20;      (101)  unused 
 *      int unused21;      (102)  unused 
 *      int unused22;      (103)  unused 
 *      int unused23;      (104)  unused 
 *      int leven;         (105)  RW true if data is evenly spaced 
 *      int lpspol;        (105)  RW station components have positive polarity ?  90<=AZ<180?
 *      int lovrok;        (106)  R  true if it is okay to overwrite this file on disk 
 *      int lcalda;        (107)  RW true if DIST, AZ, BAZ, and GCARC are to be calc. 
 *      int unused9;       (108)  unused 
 *
 *  *** the boolean header variables:  (true is always left as byte!) 
 * <br />
 *      char   kstnm[9];  (110) RWF station name 
 *      char   kevnm[17]; (112) RWF event name 
 *      char   khole[9];  (116) RW hole identification if nuclear event 
 *      char   ko[9];     (118) RW event origin time 
 *      char   ka[9];     (120) WM event arrival time 
 *      char   kt0[9];    (122) W  time pick or marker
 *
 *      char   kt1[9];    (124) W  time pick or marker 
 *      char   kt2[9];    (126) W  time pick or marker 
 *      char   kt3[9];    (128) W  time pick or marker
 *      char   kt4[9];    (130) W  time pick or marker 
 *      char   kt5[9];    (132) W  time pick or marker 
 *      char   kt6[9];    (134) W  time pick or marker 
 *      char   kt7[9];    (136) W  time pick or marker 
 *      char   kt8[9];    (138) W  time pick or marker
 *      char   kt9[9];    (140) W  time pick or marker
 *      char   kf[9];     (142) W  end of event 
 *      char   kuser0[9]; (144) RW available to user 
 *      char   kuser1[9]; (146) RW available to user 
 *      char   kuser2[9]; (148) RW available to user 
 *      char   kcmpnm[9]; (150) RWF component name 
 *      char   knetwk[9]; (152) RWF network name 
 *      char   kdatrd[9]; (154) RW date data was read onto computer 
 *      char   kinst[9];  (156) RW generic name of recording instrument 
 *  </pre>
 *
 */
public class SacHeader {
	/**
	 * Line separator used by toString().
	 */
	static final String FN = System.getProperty("line.separator");	
	/**
	 * 632 bytes is 158 four-byte words, the fixed SAC header size. Word w starts at byte w * 4,
	 * and the data samples follow it directly in the file.
	 */
	private byte[] _bytes = new byte[632];	// kind of assumed
	/**
	 * Sentinel for fields with no value. -12345 is exact as a float, so the == test in getFloatStr
	 * matches it reliably.
	 */
	public static int UNUSED_INT = -12345;
	public static float UNUSED_FLOAT = -12345;
	public static String UNUSED_STR = "-12345";

	/**
	 * Set only by read. False means little-endian, and this includes headers where neither marker
	 * test in Sac matches.
	 */
	public boolean _bigEndian = false;
	
	/**
	 * Consumes up to 632 bytes from the current stream position. Byte order is decided by the same
	 * marker words Sac.isThisFormat checks.
	 */
	public void read(InputStream is) throws IOException {
		int off = 0;
		int n;
		while (off < _bytes.length && (n = is.read(_bytes, off, _bytes.length - off)) > 0) {
			off += n;
		}
		_bigEndian = Sac.isBigEndian(_bytes);
	}
	
	/**
	 * Builds the reference time from int words 70-75. Word 71 is a day of year, not a day of
	 * month. Fields holding UNUSED_INT are passed on unchanged.
	 */
	public SeisCalendar getStart() {
		int year = getInt(70);
		int doy = getInt(71);
		int hour = getInt(72);
		int minute = getInt(73);
		int sec = getInt(74);
		int millisec = getInt(75);
		
		SeisCalendar cal = new SeisCalendar();
		cal.setYear(year);
		cal.setDayOfYear(doy);
		cal.setHour(hour);
		cal.setMinute(minute);
		cal.setSecond(sec);
		cal.setMillisecOfSecond(millisec);
		return cal;
	}
	
	/**
	 * Truncates, so delta 0.01 gives 100 and delta 0.3 gives 3 (from 3.33). A delta of 0 gives
	 * Infinity, which the cast turns into Integer.MAX_VALUE.
	 */
	public int getSamplesPerSecond() {
		float delta = getFloat(0);
		return (int)(1f / delta);
	}

	/**
	 * Truncates delta * 1e6, so delta 0.01 gives 10000. Because delta is a float, a product that
	 * lands just below a whole number loses one microsecond.
	 */
	public int getMicrosecsPerSample() {
		float delta = getFloat(0);
		return (int)(delta * 1000000);
	}

	/**
	 * npts, the number of 4-byte samples SacData.read consumes after the header.
	 */
	public int getNumSamples() {
		return getInt(79);
	}
	
	public float getLatitude() {
		return getFloat(31);
	}

	public float getLongitude() {
		return getFloat(32);
	}

	public float getElevation() {
		return getFloat(33);
	}

	public float getScale() {
		return getFloat(3);
	}

	/**
	 * kstnm: 8 bytes starting at byte 440.
	 */
	public String getStation() {
		return getStr(110);
	}

	/**
	 * Reads 32 bytes from byte 448, covering words 112-119, and stops early at the first byte <=
	 * 0.
	 */
	public String getGeoName() {
		return getStr(112, 32);
	}

	public String getChannel() {
		return getStr(150);
	}

	public String getNetwork() {
		return getStr(152);
	}

	/**
	 * Maps the idep code in word 86 to the unit code handed to Channel.setCountConverter. Code 5,
	 * UNUSED_INT and any code not listed here all give 0, which makes Sac guess units from the
	 * channel name.
	 */
	public int getUnits() {
		int unitsInt = getInt(86);
		if (unitsInt == 5 || unitsInt == UNUSED_INT) {
			return 0;
		}
		else if (unitsInt == 6) {
			return 1;
		}
		else if (unitsInt == 7) {
			return 2;
		}
		else if (unitsInt == 8) {
			return 3;
		}
		else if (unitsInt == 50) {
			return 6;
		}
		return 0;
	}

	/**
	 * Word 116 (khole) is what this returns as the location.
	 */
	public String getLocation() {
		return getStr(116);
	}
	
	public String getInstrument() {
		return getStr(156);
	}
	
	/**
	 * word is a 4-byte word index, not a byte offset, and must lie in 0-157 to stay inside the 632
	 * bytes.
	 */
	public int getInt(int word) {
		int i = ByteSwap.getBytesToInt(
			_bytes, word * 4, !_bigEndian
		);
		return i;
	}
	
	/**
	 * Same word indexing as getInt, with bytes decoded in the header's own order.
	 */
	public float getFloat(int word) {
		float f = ByteSwap.getBytesToFloat(
			_bytes, word * 4, _bigEndian
		);
		return f;
	}
	
	/**
	 * Character fields are 8 bytes, two words each.
	 */
	public String getStr(int word) {
		return getStr(word, 8);
	}

	/**
	 * Stops at the first byte <= 0, so a NUL or any byte with the high bit set ends the string,
	 * and trailing space padding is kept. word * 4 + nbytes must not pass 632. Bytes are decoded
	 * with the platform default charset.
	 */
	public String getStr(int word, int nbytes) {
		int i = 0;
		for (; i < nbytes; ++i) {
			if (_bytes[word * 4 + i] <= 0)
				break;
		}
		return new String(_bytes, word * 4, i);
	}
	
	public String getIntStr(String name, int word) {
		String s;
		int i = getInt(word);
		if (i == UNUSED_INT) {
			s = "UNUSED";
		}
		else {
			s = String.format("%d", i);
		}
		return getFormattedStr(name, s);
	}

	/**
	 * Only 1 prints TRUE. Every other value except UNUSED_INT, including 0 and -1, prints FALSE.
	 */
	public String getBoolStr(String name, int word) {
		String s;
		int i = getInt(word);
		if (i == UNUSED_INT) {
			s = "UNUSED";
		}
		else if (i == 1) {
			s = "TRUE";
		}
		else {
			s = "FALSE";
		}
		return getFormattedStr(name, s);
	}

	/**
	 * The exact comparison works only because -12345 needs no rounding as a float.
	 */
	public String getFloatStr(String name, int word) {
		String s;
		float f = getFloat(word);
		if (f == UNUSED_FLOAT) {
			s = "UNUSED";
		}
		else {
			s = String.format("%f", f);
		}
		return getFormattedStr(name, s);
	}
	
	public String getStrStr(String name, int word) {
		return getStrStr(name, word, 8);
	}

	public String getStrStr(String name, int word, int nbytes) {
		String s = getStr(word, nbytes);
		// A prefix test, so the sentinel still counts as unused when it is followed by space
		// padding inside the field.
		if (s.startsWith(UNUSED_STR)) {
			s = "UNUSED";
		}			
		return getFormattedStr(name, s);
	}

	private String getFormattedStr(String name, String value) {
		// The name is right-aligned to 8 characters and longer names are not cut. For example,
		// "KSTNM" becomes "   KSTNM = value".
		return String.format("%8s = %s", name, value);
	}
	
	@Override
	public String toString() {
		return toString(FN);
	}
		
	/**
	 * Writes one "NAME = value" line per listed field, joined by newline, with a trailing newline
	 * after KINST. Unused words 63-69, 97-104 and 109 are not printed.
	 */
	public String toString(String newline) {
		String s = 
			getFloatStr("DELTA", 0) + newline +
			getFloatStr("DEPMIN", 1) + newline +
			getFloatStr("DEPMAX", 2) + newline +
			getFloatStr("SCALE", 3) + newline +
			getFloatStr("ODELTA", 4) + newline +
			getFloatStr("B", 5) + newline +
			getFloatStr("E", 6) + newline +
			getFloatStr("O", 7) + newline +
			getFloatStr("A", 8) + newline +
			getFloatStr("INTERNAL", 9) + newline +
			getFloatStr("T0", 10) + newline +
			getFloatStr("T1", 11) + newline +
			getFloatStr("T2", 12) + newline +
			getFloatStr("T3", 13) + newline +
			getFloatStr("T4", 14) + newline +
			getFloatStr("T5", 15) + newline +
			getFloatStr("T6", 16) + newline +
			getFloatStr("T7", 17) + newline +
			getFloatStr("T8", 18) + newline +
			getFloatStr("T9", 19) + newline +
			getFloatStr("F", 20) + newline +
			getFloatStr("RESP0", 21) + newline +
			getFloatStr("RESP1", 22) + newline +
			getFloatStr("RESP2", 23) + newline +
			getFloatStr("RESP3", 24) + newline +
			getFloatStr("RESP4", 25) + newline +
			getFloatStr("RESP5", 26) + newline +
			getFloatStr("RESP6", 27) + newline +
			getFloatStr("RESP7", 28) + newline +
			getFloatStr("RESP8", 29) + newline +
			getFloatStr("RESP9", 30) + newline +
			getFloatStr("STLA", 31) + newline +
			getFloatStr("STLO", 32) + newline +
			getFloatStr("STEL", 33) + newline +
			getFloatStr("STDP", 34) + newline +
			getFloatStr("EVLA", 35) + newline +
			getFloatStr("EVLO", 36) + newline +
			getFloatStr("EVEL", 37) + newline +
			getFloatStr("EVDP", 38) + newline +
			getFloatStr("MAG", 39) + newline +
			getFloatStr("USER0", 40) + newline +
			getFloatStr("USER1", 41) + newline +
			getFloatStr("USER2", 42) + newline +
			getFloatStr("USER3", 43) + newline +
			getFloatStr("USER4", 44) + newline +
			getFloatStr("USER5", 45) + newline +
			getFloatStr("USER6", 46) + newline +
			getFloatStr("USER7", 47) + newline +
			getFloatStr("USER8", 48) + newline +
			getFloatStr("USER9", 49) + newline +
			getFloatStr("DIST", 50) + newline +
			getFloatStr("AZ", 51) + newline +
			getFloatStr("BAZ", 52) + newline +
			getFloatStr("GCARC", 53) + newline +
			getFloatStr("INTERNAL", 54) + newline +
			getFloatStr("INTERNAL", 55) + newline +
			getFloatStr("DEPMEN", 56) + newline +
			getFloatStr("CMPAZ", 57) + newline +
			getFloatStr("CMPINC", 58) + newline +
			getFloatStr("XMINIMUM", 59) + newline +
			getFloatStr("XMAXIMUM", 60) + newline +
			getFloatStr("YMINIMUM", 61) + newline +
			getFloatStr("YMAXIMUM", 62) + newline +
			getIntStr("NZYEAR", 70) + newline + 
			getIntStr("NZDAY", 71) + newline + 
			getIntStr("NZHOUR", 72) + newline + 
			getIntStr("NZMIN", 73) + newline + 
			getIntStr("NZSEC", 74) + newline + 
			getIntStr("NZMSEC", 75) + newline + 
			getIntStr("NVHDR", 76) + newline + 
			getIntStr("NVORID", 77) + newline +
			getIntStr("NEVID", 78) + newline +
			getIntStr("NPTS", 79) + newline +
			getIntStr("INTERNAL", 80) + newline +
			getIntStr("NWFID", 81) + newline + 
			getIntStr("NXSIZE", 82) + newline + 
			getIntStr("NYSIZE", 83) + newline + 
			getIntStr("UNUSED", 84) + newline +
			getIntStr("IFTYPE", 85) + newline + 
			getIntStr("IDEP", 86) + newline + 
			getIntStr("IZTYPE", 87) + newline + 
			getIntStr("UNUSED", 88) + newline + 
			getIntStr("IINST", 89) + newline + 
			getIntStr("ISTREG", 90) + newline +
			getIntStr("IEVREG", 91) + newline +
			getIntStr("IEVTYP", 92) + newline +
			getIntStr("IQUAL", 93) + newline +
			getIntStr("ISYNTH", 94) + newline +
			getIntStr("IMAGTYP", 95) + newline +
			getIntStr("IMAGSRC", 96) + newline +
			getBoolStr("LEVEN", 105) + newline + 
			getBoolStr("LPSPOL", 106) + newline +
			getBoolStr("LOVROK", 107) + newline + 
			getBoolStr("LCALDA", 108) + newline +
			getStrStr("KSTNM", 110) + newline +
			getStrStr("KEVNM", 112, 16) + newline +
			getStrStr("KHOLE", 116) + newline +
			getStrStr("KO", 118) + newline +
			getStrStr("KA", 120) + newline +
			getStrStr("KT0", 122)
		;		
		// s1 begins with newline so that the join between KT0 and KT1 keeps exactly one separator.
		String s1 = 
			newline + getStrStr("KT1", 124) + newline +
			getStrStr("KT2", 126) + newline +
			getStrStr("KT3", 128) + newline +
			getStrStr("KT4", 130) + newline +
			getStrStr("KT5", 132) + newline +
			getStrStr("KT6", 134) + newline +
			getStrStr("KT7", 136) + newline +
			getStrStr("KT8", 138) + newline +
			getStrStr("KT9", 140) + newline +
			getStrStr("KF", 142) + newline +
			getStrStr("KUSER0", 144) + newline +
			getStrStr("KUSER1", 146) + newline +
			getStrStr("KUSER2", 148) + newline +
			getStrStr("KCMPNM", 150) + newline +
			getStrStr("KNETWK", 152) + newline +
			getStrStr("KDATD", 154) + newline +
			getStrStr("KINST", 156) + newline
			;
		s += s1;
		return s;
	}
	
	/**
	 * Gives the same text as toString, with "<br>" as the separator. Field values are inserted as
	 * they are.
	 */
	public String toHtml() {
		return toString("<br>");
	}
}
