package com.garderel.util;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

/** 
 * Calendar in the GMT zone with microsecond precision.
 */
public class SeisCalendar extends GregorianCalendar implements Serializable {
	/**
	 * Extra field id handled only by the get, set and add overrides here; it sits above the
	 * standard Calendar field indices, and these overrides never pass it to the superclass.
	 */
	public static final int MICROSECOND=20;
	
	static TimeZone kZone = TimeZone.getTimeZone("GMT");
	static GregorianCalendar fGregorian = new GregorianCalendar();  
	/**
	 * Index 0 is a placeholder so month numbers 1..12 index the names directly.
	 */
	static final String[] fMonthNames = { "Zeroary", "January", "February", "March", "April", "May", "June",
			"July", "August", "September", "October", "November", "December" };
	static final String[] fWeekDayNames = { "Zeroday", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

	/**
	 * -999999 marks an offset not yet computed.
	 */
	int fZoneMillis = -999999;
	int fZoneSecs;
	static int GMTMILLIS = -999999;

	public String _comment = null;

	/**
	 * constructor; uses now() as initial time.
	 */
	public SeisCalendar() {
		super(kZone);
		// The local zone offset is read once, on the first construction, and reused; adding it
		// makes the GMT fields read as local wall-clock time, e.g. an offset of 3,600,000 shows
		// 12:00 UTC as 13:00.
		if (GMTMILLIS == -999999)
			GMTMILLIS = getZoneMillisecs();
		addMilliseconds(GMTMILLIS);
	}

	/**
	 * constructor with specified msec value.
	 * @param millisecs long 
	 */
	public SeisCalendar(long millisecs) {
		super(kZone);
		setMillisec(millisecs);
	}

	/**
	 * constructor
	 * @param time starting time
	 * @param field int calendar field, such as Calendar.MILLISECOND
	 */
	public SeisCalendar(long time, int field) {
		super(kZone);
		if (GMTMILLIS == -999999)
			GMTMILLIS = getZoneMillisecs();
		switch (field) {
		case Calendar.MILLISECOND:
			setMillisec(time);
			break;
		case MICROSECOND:
			setMicrosec(time);
			break;
		default:
			// For other fields the calendar keeps the current instant from construction, without
			// the zone shift.
			System.out.println("Not Supported: field=" + field);
		}
	}

	/**
	 * constructor
	 * @param a_seisCalendar SeisCalendar
	 */
	public SeisCalendar(SeisCalendar a_seisCalendar) {
		super(kZone);
		if (a_seisCalendar != null) {
			// Epoch milliseconds first, then the microsecond of the second, which restores the
			// source's sub-millisecond remainder.
			setMillisec(a_seisCalendar.getMillisec());
			setMicrosecOfSecond(a_seisCalendar.getMicrosecOfSecond());
			complete();
		}else {
			// A null source leaves the current instant in place.
			Exception ex=new Exception();
			ex.printStackTrace(System.out);
			System.out.println("Bad cal contructor 1");
		}
	} // endbody SeisCalendar( SeisCalendar )

	/**
	 * constructor with a date time text string, such as "2014-12-05 14:11:11.456".
	 * 
	 * @param text
	 *            date time text string.
	 */
	public SeisCalendar(String text) throws NumberFormatException {
		super(kZone);
		// Parse failure is reported by exception rather than a half-set calendar.
		if (!parseDateTimeText(text)) {
			NumberFormatException nfe = new NumberFormatException("Cannot parse date " + text);
			throw nfe;
		}
	} // endbod SeisCalendar( String )

	/**
	 * Constructor for a timestamp.
	 * 
	 * @param stamp
	 *            Timestamp
	 */
	public SeisCalendar(Timestamp stamp) {
		super(kZone);
		// The shared default-zone calendar gives the local offset at the stamp's instant; adding
		// it makes the GMT fields show local wall-clock time.
		fGregorian.setTime(stamp);
		int zone = fGregorian.get(Calendar.ZONE_OFFSET);
		int dst = fGregorian.get(Calendar.DST_OFFSET);
		// subtract local zone offset, add UTC millis.
		fZoneMillis = zone + dst;
		// Nanoseconds below one microsecond are dropped.
		long micros = (stamp.getNanos() % 1000000) / 1000;
		setTime(stamp);
		addMicroseconds(micros);
		addMilliseconds(fZoneMillis);
	} // endbody SeisCalendar( Timestamp )

	/**
	 * create deep copy of calendar.
	 */
	public SeisCalendar cloneCal() {
		Object o = super.clone();
		SeisCalendar c = (SeisCalendar) o;
		c.fZoneMillis = fZoneMillis;
		c.fZoneSecs = fZoneSecs;
		c._microsecOfMillisec = _microsecOfMillisec;
		return c;
	}

	@Override
	public Object clone() {
		return cloneCal();
	}

	/**
	 * get value of a calendar field: wraps super.get() and adds MICROSECOND.
	 * 
	 * @param field
	 *            int calendar field, such as Calendar.MILLISECOND.
	 */
	public int get(int field) {
		int result = -999;
		// Microsecond of the second, e.g. millisecond 456 and remainder 789 give 456789.
		if (field == MICROSECOND)
			result = (int) (getMillisecOfSecond() * 1000 + _microsecOfMillisec);
		else
			result = super.get(field);
		return result;
	}

	/**
	 * set value of a calendar field.
	 * 
	 * @param field int calendar field, such as Calendar.MILLISECOND.
	 * @param value int the value to assign
	 */
	public void set(int field, int value) {
		// Any direct field change makes the cached microseconds stale, and setting MILLISECOND
		// drops the old sub-millisecond remainder.
		_microsec=Long.MIN_VALUE;
		if (field == Calendar.MILLISECOND)
			_microsecOfMillisec = 0;
		if (field == MICROSECOND) {
			// Order matters: setting the millisecond clears the remainder, which is then assigned,
			// e.g. 456789 gives millisecond 456 and remainder 789.
			setMillisecOfSecond(value / 1000);
			_microsecOfMillisec = (value % 1000);
		} else
			super.set(field, value);
	} // endbody set( int, int )

	/**
	 * Set the time from a date-time string, as parsed by parseDateTimeText().
	 */
	public boolean set(String text) {
		boolean ok = false;
		// Null text returns false instead of throwing.
		if (text != null)
			ok = parseDateTimeText(text);
		return ok;
	} // endbody set( String )

	/**
	 * set the Time from another calendar's time.
	 * @param a_seisCal where the time comes from.
	 * 
	 */
	public void set(SeisCalendar a_seisCal) {
		if (a_seisCal != null) {
			// Copying through epoch microseconds keeps the sub-millisecond part.
			setMicrosec(a_seisCal.getMicrosec());
		}
	} // endbody set( SeisCalendar )

	public void add(int field, int amount) {
		_microsec=Long.MIN_VALUE;
		if (field == MICROSECOND)
			addMicroseconds(amount);
		else
			super.add(field, amount);
		// Recomputes all fields right after the change.
		complete();
	} // endbody add( int, int )

	/**
	 * @param field
	 *            calendar field; MICROSECOND and Calendar.MILLISECOND use the
	 *            full long amount, other fields the amount cast to int.
	 * @param amount
	 *            long value
	 */
	public void add(int field, long amount) {
		_microsec=Long.MIN_VALUE;
		if (field == MICROSECOND) addMicroseconds(amount);
		else if (field == Calendar.MILLISECOND) addMilliseconds(amount);
		else super.add(field, (int) amount);
	}

	/**
	 * @ return int time zone in millisecs including daylight savings.
	 */
	public final int getZoneMillisecs() {
		fGregorian.setTime(getTime());
		return fGregorian.get(Calendar.ZONE_OFFSET) + fGregorian.get(Calendar.DST_OFFSET);
	}

	/**
	 * @ return int time zone offset in millisec from GMT for this time 
	 * including daylight savings.
	 */
	public static final int getZoneMillisecs(SeisCalendar a_Cal) {
		return getZoneMillisecs(a_Cal.getTime());
	}
	
	public static final synchronized int getZoneMillisecs(Date date) {
		int mil;
		fGregorian.setTime(date);
		mil = fGregorian.get(Calendar.ZONE_OFFSET) + fGregorian.get(Calendar.DST_OFFSET);
		return mil;
	}

	/**
	 * set the time in GMTmillisecs.
	 * 
	 * @param milli
	 *            long the epoch time to set, in GMT milliseconds.
	 */
	public final void setMillisec(long milli) {
		setTimeInMillis(milli);
		// Setting in milliseconds drops any sub-millisecond remainder.
		_microsecOfMillisec = 0;
	}

	/**
	 * set the time to this microseconds value.
	 * 
	 * @param m
	 *            long epoch microseconds.
	 */
	public final void setMicrosec(long m) {
		// Division truncates toward zero, so for negative input the remainder is negative too:
		// -1500 gives millisecond -1 and remainder -500, and getMicrosec() returns -1500 again.
		long milli = m / 1000;
		setTimeInMillis(milli);
		_microsecOfMillisec = m - milli * 1000;
	}


	/**
	 * Set time in millisecs and reset the cached microsecond value.
	 * @param millis long the epoch time in millsecs.
	 */
	@Override
	public final void setTimeInMillis( long millis ) {
		_microsec=Long.MIN_VALUE;
		super.setTimeInMillis(millis);
	}
	
	public long getMillisec() {
		return getTimeInMillis();
	}
	
	public int getEpoch() {
		// The cast limits the result to the int range of seconds.
		return (int) (getTimeInMillis()/1000);
	}

	/**
	 * Cached epoch microseconds; Long.MIN_VALUE marks it stale, and set(), add() and
	 * setTimeInMillis() reset it to that value.
	 */
	private long _microsec=Long.MIN_VALUE;
	 
	/**
	 * get the time in epoch microseconds.
	 */
	public long getMicrosec() {
		if( _microsec==Long.MIN_VALUE) {
			_microsec = getMillisec() * 1000 + _microsecOfMillisec;		}
		return _microsec;
	}

	/** Add the number of days specified. */
	public void addDays(int days) {
		add(Calendar.DATE, days);
	}

	/** Add the number of hours specified. */
	public void addHours(int hours) {
		add(Calendar.HOUR_OF_DAY, hours);
	}

	/** Add the number of minutes specified. */
	public void addMinutes(int minutes) {
		add(Calendar.MINUTE, minutes);
	}

	/** Add the number of months specified. */
	public void addMonths(int months) {
		add(Calendar.MONTH, months);
	}

	/** Add the number of seconds specified. */
	public final void addSeconds(int seconds) {
		add(Calendar.SECOND, seconds);
	}
	
	/** Add the number of seconds specified, even if 
	 * seconds > 2*10^9. */
	public final void addSeconds(long seconds) {
		// Calendar.add takes an int, so larger counts are applied in steps of Integer.MAX_VALUE,
		// e.g. 5,000,000,000 becomes two full steps and then 705,032,706.
		if( Math.abs(seconds) < (long) Integer.MAX_VALUE) {
			addSeconds((int)seconds);
		}else {
			int sign=1;
			if(seconds<0) sign=-1;
			long absec=Math.abs(seconds);
			while( absec>(long)Integer.MAX_VALUE) {
				addSeconds(Integer.MAX_VALUE*sign);
				absec=absec-Integer.MAX_VALUE;
			}
			addSeconds( absec*sign);
		}
	}
	
	/** Add the number of seconds specified with fraction. */
	public void addSeconds(double seconds) {
		// Fractional seconds become whole microseconds, truncated toward zero, e.g. 1.5 gives
		// 1,500,000.
		long msecs = (long) (seconds * 1.0e6);
		addMicroseconds(msecs);
	}

	/** Add the number of milliseconds specified. */
	public final void addMilliseconds(int ms) {
		add(Calendar.MILLISECOND, ms);
	}

	/** Add the number of milliseconds specified. */
	public final void addMilliseconds(long ms) {
		addMicroseconds(ms* 1000);
	}

	private long _microsecOfMillisec=0; // for microsecond precision.	
	/** Add the given number of microseconds specified. */
	public final void addMicroseconds(long ms) {
		// The carried sub-millisecond remainder absorbs the whole amount first; once it reaches
		// 10,000,000 (ten seconds) whole seconds move into the calendar, e.g. 25,000,000 becomes
		// addSeconds(25) with 0 left over.
		_microsec=Long.MIN_VALUE;
		_microsecOfMillisec += ms;
		if( Math.abs(_microsecOfMillisec) >=10000000) {
			int secs=(int)(_microsecOfMillisec/1000000);
			addSeconds(secs);
			_microsecOfMillisec=_microsecOfMillisec-secs*1000000L;
		}
		// Whole milliseconds then move into the calendar and the remainder keeps the sign of the
		// sum, e.g. 2,500 gives addMilliseconds(2) and leaves 500, while -1,500 gives -1 and
		// leaves -500.
		if( Math.abs(_microsecOfMillisec) >= 1000) {
			int milli = (int)(_microsecOfMillisec/1000);
			addMilliseconds(milli);
			_microsecOfMillisec = _microsecOfMillisec % 1000;
		}
		if( _microsecOfMillisec < 0) {
			long milli = (_microsecOfMillisec-1000)/1000;
			long micro = -milli*1000+_microsecOfMillisec;
			addMilliseconds((int)milli);
			_microsecOfMillisec=micro;
		}
	}

	/** Add the number of years specified. */
	public void addYears(int years) {
		add(Calendar.YEAR, years);
	}

	/** Set the day of the calendar. */
	public void setDay(int days) {
		set(Calendar.DATE, days);
	}

	/** Set the hour of the calendar. */
	public void setHour(int hours) {
		set(Calendar.HOUR_OF_DAY, hours);
	}

	/** Set the minute of the calendar. */
	public void setMinute(int minutes) {
		set(Calendar.MINUTE, minutes);
	}

	/** Set the month(1..12) of the calendar. */
	public void setMonth(int month) {
		set(Calendar.MONTH, month - 1);
	}

	/** set the day Of year . */
	public void setDayOfYear(int doy) {
		set(Calendar.DAY_OF_YEAR, doy);
	}

	/** Set the second of the calendar. */
	public void setSecond(int seconds) {
		set(Calendar.SECOND, seconds);
	}

	/** set second with decimal seconds also. */
	public void setSecond(double seconds) {
		int intsec = (int) seconds;
		set(Calendar.SECOND, intsec);
		double msecs = (seconds - intsec)*1e6;
		setMicrosecOfSecond((int) msecs);
	}

	/** Set the millisecond of the second. */
	public final void setMillisecOfSecond(int millisec) {
		set(Calendar.MILLISECOND, millisec);
	}

	/** Set the microsecond of the second. */
	public final void setMicrosecOfSecond(int microsec) {
		set(MICROSECOND, microsec);
	}

	/** set the year. any year <0 means B.C. */
	public void setYear(int year) {
		set(Calendar.YEAR, Math.abs(year));
		if (year < 0)
			set(Calendar.ERA, GregorianCalendar.BC);
		else
			set(Calendar.ERA, GregorianCalendar.AD);
	} // endbody setYear( int )

	/**
	 * get the year, with any B.C. shown by a negative year.
	 */
	public int getYear() {
		int era = get(Calendar.ERA);
		int year = get(Calendar.YEAR);
		if (era == GregorianCalendar.BC)
			year = -year;
		return year;
	} // endbody getYear()

	/**
	 * @ return int the year modulo 100, thus 2-digit year.
	 */
	public int getDecade() {
		// Java's % keeps the sign, so -1996 gives -96.
		return getYear() % 100;
	}

	/**
	 * get the month (1..12) of the year.
	 */
	public int getMonth() {
		return ( get(Calendar.MONTH) + 1);
	}

	/**
	 * get the day of the month (1..31).
	 */
	public int getDay() {
		return get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * get the day of the year (1..366).
	 */
	public int getDayOfYear() {
		return get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * get the hour of the day (0..23).
	 */
	public int getHour() {
		return get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * get minute of the hour (0..59).
	 */
	public int getMinute() {
		return get(Calendar.MINUTE);
	}

	/**
	 * get second of the minute (0..59).
	 */
	public int getSecond() {
		return get(Calendar.SECOND);
	}

	/**
	 * return second of the minute to msec precision.
	 */
	public float getFloatSec() {
		return (float) getSecond() + (float) getMillisecOfSecond() / 1000.f;
	}
	

	/**
	 * get millisec of the second (0..999)
	 */
	public int getMillisecOfSecond() {
		return get(Calendar.MILLISECOND);
	}

	/**
	 * get microsecond (0..999999)
	 */
	public int getMicrosecOfSecond() {
		return get( MICROSECOND);
	}

	/**
	 * Return a date printed in a readable format with a separator string,
	 * padded by zeroes. yyyy MM dd.
	 */
	public String getDateText(String separator) {
		String text = "" + getYear();
		text = text + separator;
		text = appendZeroedInt(text, getMonth());
		text = text + separator;
		text = appendZeroedInt(text, getDay());
		return text;
	} // endbody getDateText( String )

	/**
	 * Return the time without separator as hhmm, or as "hhmm ss" if doSecs is
	 * true. If doSecs and decPlaces>0 then decPlaces (up to 6) of fractional
	 * seconds are shown. If decPlaces==0 then only integral seconds shown.
	 * @param doSecs 
	 * @param decPlaces int 
	 */
	public String getTimeText(boolean doSecs, int decPlaces) {
		return getTimeText(null, doSecs, decPlaces);
	}

	/**
	 * Return a time with a separator string, printed as hh:mm:ss.ssss, padded
	 * by zeroes. Without a separator the minutes follow the hour directly and
	 * the seconds follow after a space.
	 * 
	 * if doSecs is false, return only hour and minutes. If doSecs is true
	 * and decPlaces > 0 then decPlaces number of decimal seconds shown.
	 * 
	 * @param doSecs
	 * @param decPlaces
	 *            int number of decimal-places shown for fractional seconds. 
	 *            0 means no fractional seconds appear.
	 */
	public String getTimeText(String separator, boolean doSecs, int decPlaces) {
		
		final boolean doMsecs=decPlaces>0;
		String text=SeisFormat.d02.form(getHour());
		
		if( separator!=null && separator.length()>0) text+=separator;
		text+=SeisFormat.d02.form(getMinute());

		if( doSecs ) {
			if( separator!=null && separator.length()>0 ){
				text+=separator;
			}else {
				text+=" ";
			}		
			text+=SeisFormat.d02.form(getSecond());
			if( doMsecs ){
				String mstr= SeisFormat.d06.form( getMicrosecOfSecond() );
				// Digits are cut, not rounded, and dp is clamped to 1..6, e.g. 456789 with 3
				// places shows "456".
				int dp=decPlaces;
				if(dp>6) dp=6;
				if(dp<1) dp=1;
				mstr=mstr.substring(0,dp);
				text=text+"."+mstr;
			}
		}
		
		return text;
	} // endbody getTimeText( String, boolean, int )

	/**
	 * return the date-time with "-" as date separator.
	 * @param secDecs  = -1 for minute only, 0=integral only, 1+ is num fract sec places.
	 */
	public String getDateTimeText(int secDecs) {
		// A negative count drops the seconds entirely.
		if( secDecs>= 0) 
			return getDateTimeText("-", true, secDecs);
		else
			return getDateTimeText("-",false, 0);
	}

	/**
	 * Return the date and time with a date separator string, padded by zeroes.
	 * The date and time is separated by a space.
	 * 
	 * @param separator
	 *            String used to separate the date fields.
	 * @param doSecs
	 *            boolean
	 * @param decPlaces
	 *            int number of decimal-places shown for seconds. 0 means no
	 *            fractional seconds appear.
	 */
	public String getDateTimeText(String separator, boolean doSecs, int decPlaces) {
		return getDateTimeText(separator, null, doSecs, decPlaces);
	}

	/**
	 * Return the date and time with separator strings, padded by zeroes.
	 * The date and time is separated by a space.
	 * 
	 * @param dateSep
	 *            String used to separate the date fields.
	 * @param timeSep
	 *            String used to separate the time fields.
	 * @param doSecs
	 *            boolean
	 * @param decPlaces
	 *            int number of decimal-places shown for seconds. 0 means no
	 *            fractional seconds appear.
	 */
	public String getDateTimeText(String dateSep, String timeSep, boolean doSecs, int decPlaces) {
		return getDateText(dateSep) + " " + getTimeText(timeSep, doSecs, decPlaces);
	} 

	/**
	 * get string representation of the time as MM/dd/yyyy HH:mm.
	 * @return String
	 */
	public String getTimeStampText() {
		return String.format("%02d/%02d/%04d %02d:%02d", 
				getMonth(), getDay(), getYear(), 
				getHour(),getMinute());
	}
	
	/**
	 * get string rep of the time as DD-MM-YYYY HH:MM:SS AM/PM.
	 */
	public String get12HourText() {
		
		int hour=getHour();
		String ampm="AM";
		// 0 shows as 12 AM, 12 as 12 PM and 13 as 1 PM.
		if( hour>=12) ampm="PM";
		if( hour>12) hour=hour-12;
		if( hour==0) hour=12;
		
		return String.format("%02d-%02d-%04d %02d:%02d:%02d %s", 
				getDay(), getMonth(), getYear(), hour,
				getMinute(), getSecond(), ampm );
	}

	/**
	 * Convert the date to float format yyyy.fraction approximation to the 
	 * date point, accurate to the minute.
	 */
	public float getFractionDateFormat() {
		float daysPassed = getDayOfYear() - 1;
		float daysInYear = isLeapYear(getYear()) ? 366 : 365;
		// e.g. noon on day 183 of a 365-day year gives (182 + 0.5) / 365, about 0.5.
		float fraction = (daysPassed + getHour() / 24.0f + getMinute() / 1440.0f) / daysInYear;
		return getYear() + fraction;
	} 

	/**
	 * Parse a date from a string of yyMMdd (6 chars), yyyyMMdd (8 chars) or
	 * yyyy-MM-dd (10 chars), optionally starting with '-' for a negative year.
	 * Or yyyy.doy, eg. 1996.239 (day of year), where '-' or '/' may replace '.'.
	 * A 4-char string is taken as MMdd in the year 2022.
	 */
	public boolean parseDateText(String txt) {
		int year, month, day;
		
		int txtLen = txt.length();
		if( txtLen < 5 ) {
			if( txtLen !=4 ) return false;
			txt="2022"+txt;
			txtLen=txt.length();
		}
		char c4=txt.charAt(4);
			
		// parse year.day_of_year
		if( txtLen > 5  && txtLen <= 8  && (c4=='.' || c4=='-' || c4=='/') ) {
			try {
				String token=txt.substring(0,4);
				year=Integer.parseInt(token);
				token=txt.substring(5);
				int doy=Integer.parseInt( token );
				setYear(year);
				setDayOfYear(doy);
				return true;
			}catch(NumberFormatException nfe) {
				return false;
			}
		}

		// parse long form date, 6, 8 or 10 chars.

		if( txtLen==6) {
			// A 2-digit year is always put in the 2000s, so "960901" becomes 2096-09-01.
			txt="20"+txt;
			txtLen=8;
		}
		if( txtLen < 8) return false;
		
		int neg=0; // set to 1 for negative Year.
		if( txt.charAt(0)== '-')
			neg++;
		if( txtLen != 8+neg && txtLen != 10+neg) {
			return false; // invalid date.
		}
		
		// yyyyMMdd has month at 4 and day at 6, yyyy-MM-dd at 5 and 8; a leading '-' shifts both
		// by one and stays in the year token, so "-0500-03-15" parses year -500 (500 B.C.).
		int off1 = 4;
		int off2 = 6;
		if( txtLen==10+neg){
			off1=5;
			off2=8;
		}
		off1 += neg; off2 += neg; // adjust for starting with '-'.
		
		try {
			String token =txt.substring(0,4+neg);
			year = Integer.parseInt(token);	
			token =txt.substring(off1,off1+2);
			month = Integer.parseInt(token);	
			token =txt.substring(off2,off2+2);
			day = Integer.parseInt(token);	
		} catch(NumberFormatException nfe) {
			return false;
		}

		if( month < 1 || month > 12 )
			return false;
		// Only 1..31 is checked per month; a day past the month's end is left to the lenient
		// calendar to roll over.
		if( day < 1 || day > 31 )
			return false;

		// Fields change only after every check passes, so a rejected string leaves the calendar
		// untouched; time fields are not changed here.
		setYear(year);
		setMonth(month);
		setDay(day);
		return true;
	} 

	/**
	 * Parse a time from a string, in form "14:45:03.5231", "1445 03.5231" or
	 * "14hr"; parse what is available into this calendar and use zero if the
	 * seconds are missing. Fields may be separated by ' ', ':' or '_'.
	 */
	public boolean parseTimeText(String txt) {
		StringTokenizer tokenizer = new StringTokenizer(txt, " :_");
		if (!tokenizer.hasMoreTokens())
			return false;
		String token = tokenizer.nextToken();
		if( token.endsWith("hr")) {
			int h=Integer.parseInt( token.substring(0,2) );
			setHour(h);
			setMinute(0);
			setSecond(0);
			setMicrosecOfSecond(0);
			return true;
		}
		
		// Only the first four characters are used as hhmm, so "144503" is read as 14:45.
		if( token.length() > 4)
			token = token.substring(0, 4);
		
		int h;
		int m;
		int s;
		int ms;
		try {
			h = Integer.parseInt(token);	
		}catch(NumberFormatException nfe) {
			return false;
		}
		// 1445 splits into minute 45 and hour 14.
		if( token.length()==4) {
			m = h % 100;
			h = (h - m) / 100;
		}else 
		if( token.length()==2) {
			if (!tokenizer.hasMoreTokens())
				return false;
			token = tokenizer.nextToken();
			try {
				if( token.length() != 2) 
					return false;
				m = Integer.parseInt(token);	
			}catch(NumberFormatException nfe) {
				return false;
			}
		}else {
			return false;
		}

		// parse seconds now
		if (tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();
			try {
				double secs = Double.parseDouble(token);
				s = (int) secs;
				// The fraction is rounded to microseconds, e.g. "03.5231" gives second 3 and
				// 523100.
				ms = (int) Math.round( (secs - s)*1e6 ); 
			}catch(NumberFormatException nfe) {
				// An unreadable seconds token counts as zero rather than failing the parse.
				s=0;
				ms=0;
			}
		} else {
			s=0;
			ms=0;
		}

		setHour(h);
		setMinute(m);
		setSecond(s);
		setMicrosecOfSecond(ms);
		return true;
	} 

	public final boolean parseDateTimeText(String txt) {
		return parseDateTimeText(txt,false);
	}
	
	/**
	 * Parse a date-time in form "1994-07-16 14:45:00".
	 */
	public final boolean parseDateTimeText(String a_txt, boolean requireHourMin) {
		if ( a_txt == null || a_txt.length() == 0)
			return false;

		String txt=a_txt;
		// Locate start of day-of-year or this year date within str.
		while( !Character.isDigit(txt.charAt(0)) && txt.length()>1 ) {
			txt=txt.substring(1);
		}
					
		// change any '.' within the first 10 chars to '_' so date and time split, but keep the
		// dot of a year.day-of-year date such as "1996.239".
		for(int i=0; i < 10; i++) {
			if( txt.length() > i ) {
				if( txt.charAt(i) == '.' && !(i == 4 && txt.matches("\\d{4}\\.\\d{1,3}([ _T].*)?")) ) {
					txt = txt.substring(0, i) + "_" + txt.substring(i + 1);
				}
			}			
		}

		// Date and time may be split by a space, '_' or 'T'.
		StringTokenizer tokenizer = new StringTokenizer(txt, " _T");
		if (tokenizer.hasMoreTokens()) {
			// parse date field first.
			String token = tokenizer.nextToken();
			if (!parseDateText(token))
				return false;
		}
				
		// now parse time field.
		setHour(0);
		setMinute(0);
		setSecond(0.0);
		
		if (tokenizer.hasMoreTokens()) {
			String timeTxt = tokenizer.nextToken();
			// A third token is joined back with a space so "0038 44.1430" reaches parseTimeText as
			// one string.
			if (tokenizer.hasMoreTokens())
				timeTxt += " " + tokenizer.nextToken();
			
			boolean okHourMin = parseTimeText(timeTxt);
			// A bad time is ignored unless requireHourMin is set; the midnight values then remain.
			if( ! okHourMin && requireHourMin ) return false;
		}

		complete();
		return true;
	} 
	
	
	public Timestamp getTimestamp() {
		return getLocalTimeStamp();
	}

	/**
	 * @return Timestamp this with GMT millisec values adjusted (if necessary) to correspond to
	 * whatever the current time is now for Daylight Savings. 
	 */
	public Timestamp getLocalTimeStamp() {
		
		// Calculate millis for GMT ( ignoring daylight millis).
		SeisCalendar scal=new SeisCalendar(this);
		// The fields hold local wall-clock time, so the zone offset at this instant is taken off
		// to reach UTC; this also stores the offset on this calendar.
		fZoneMillis=getZoneMillisecs(scal);
		scal.addSeconds( -fZoneMillis/1000);
		
		// now recalculate Zone millisecs. (for daylight savings)
		int zoneMillisNew = getZoneMillisecs(scal);
		// If the shift crossed a daylight-savings change, the offset differs at the new instant
		// and the time is moved by the difference, e.g. 3,600,000 then 0 adds 3600 seconds.
		if(fZoneMillis != zoneMillisNew){
			
			int diff = fZoneMillis - zoneMillisNew;
			scal.addSeconds(diff/1000); // adjust time for borderline daylight savings change.
		}
		return new Timestamp(  scal.getMillisec() );
	} // endbody getLocalTimeStamp

	
	/**
	 * get the millisecs by which that is greater than this. 
	 */
	public long deltaMillisecs(SeisCalendar a_that) {
		long delta = 0;
		if( a_that != null ){//calculate returned value
			delta = a_that.getMillisec() - this.getMillisec();
		}
		return delta;
	}

	/**
	 * get the seconds by which that is greater than this. 
	 */
	public long deltaSeconds(SeisCalendar a_that) {
		long delta=0;
		if( a_that != null ){
			long ms=deltaMillisecs(a_that);
			delta = ms/1000;
		}
		return delta;
	}

	/**
	 * get difference in days from this to that.
	 */
	public int deltaDays(SeisCalendar a_that) {
		// Whole days only, truncated toward zero, so 47 hours gives 1.
		long delta = this.deltaMillisecs(a_that) / (60L*60L*24L*1000L);
		return (int) delta;
	}

	/**
	 * get the text of the month such as "January"
	 */
	public String getMonthText() {
		// getMonth() is 1..12 and indexes past the placeholder directly.
		return fMonthNames[getMonth()];
	}
	
	/**
	 * get 3 char short month text such as "Jan" 
	 */
	public String getShortMonthText() {
		String month=getMonthText();
		return month.substring(0,3);
	}
	
	/**
	 * parse the month text like "Jan" or "January" and return the matching month
	 * number (1..12) or -999 if no match. "Mar", "Mar.", "MarX" all match to 3.
	 */
	public static int parseMonth(String txt) {
		// Only the first three letters are compared, so txt needs at least three characters.
		String sub=txt.substring(0, 3);
		for(int i=0; i < 13; i++) {
			String sub2=fMonthNames[i].substring(0, 3);
			if( sub.equalsIgnoreCase( sub2 ) ) {
				return i;
			}
		}
		return -999;
	} // endbody parseMonth Static
	
	/**
	 * return a SeisCalendar with date time same as this but converted
	 * to UTC.
	 */
	public SeisCalendar getUtcTime() {
		fZoneMillis = getZoneMillisecs(this);
		SeisCalendar utc = new SeisCalendar(this);
		// The offset at this instant is taken off a copy and also stored on this calendar.
		utc.addSeconds(-(fZoneMillis/1000) );
		return utc;
	}

	/**
	 * return a SeisCalendar with time being now for this computer, converted
	 * to UTC.
	 */
	public static SeisCalendar getUtcTimeNow() {
		SeisCalendar utc = new SeisCalendar();
		utc.fZoneMillis = getZoneMillisecs(utc);
		// The current time is shifted back by the local offset read at that instant.
		utc.addSeconds(  -utc.fZoneMillis/1000 );
		return utc;
	}

	/** 
	 * Set Calendar to be Current UTC time. 
	 * ie. Now (Local) minus ZONE offset.
	 **/
	public void setToUtcTimeNow(){
		setMillisec(System.currentTimeMillis());
		fZoneMillis = getZoneMillisecs(this);
		addSeconds(  -fZoneMillis/1000 );
	}

	/**
	 * get string representation of the time as yyyy-mm-dd hh:mm:ss.xxxx.
	 * @return String
	 */
	public String toString() {
		return getDateTimeText("-", true, 4);
	}

	/**
	 * set the time since 1970 Jan 1 in seconds. as in time_t in C language.
	 * @param secs seconds since 1970 Jan 1 0:00:00
	 */
		
	public void setMtime(int secs){
		set(1970, 0, 1, 0, 0, 0);
		setMillisecOfSecond(0);
		addSeconds(secs);
	}
	
	/**
	 * get the time since 1970 Jan 1 in seconds. as in time_t in C language.
	 * @return seconds since 1970 Jan 1 0:00:00
	 */
	
	public int getMtime(){
		long msecNow = this.getMillisec();
		SeisCalendar cal1970 = new SeisCalendar();
		cal1970.setMtime(0); // set to 1970.
		long msec1970 =  cal1970.getMillisec();
		
		long delta = msecNow - msec1970;
		// Truncates toward zero and is limited to the int range of seconds.
		return (int) (delta/1000);
		
	}
	
	/**
	 * for unit test.
	 * @param args
	 */
	public static void main(String[] args) {
		SeisCalendar now=new SeisCalendar();
		System.out.println("now:" + now);
		System.out.println("utc:" + now.getUtcTime() );
		System.out.println("timestamp:" + now.getTimestamp() );
		
		System.out.println("toString:" + now.toString() );
		// test parse of calendar
		@SuppressWarnings("unused")
		SeisCalendar scal2=new SeisCalendar(now.toString());
		System.out.println("now2:" + now);
		
		SeisCalendar fnow=new SeisCalendar();
		fnow.getUtcTime();
		fnow.getDateTimeText(0);
		 
		now=new SeisCalendar( "20200313 0038 44.1430");
		String timeText=now.getTimeText(true, 0).replaceAll("\\s", "");
		System.out.println( timeText );
		
		float sample=1.2345679f;
		System.out.println( String.format("%8.3f a", sample) );
		System.out.println( String.format("%-3s a","m" ) );
	}
	
	static String appendZeroedInt(String text, int value) {
		String s = text;
		// Only a single leading zero is added, for values below 10.
		if (value < 10)
			s = s + "0";
		s = s + value;
		return s;
	}

	/**
	 * Return the text of the day of month with 'st', 'nd' etc added. Also
	 * appends days=11,12,13 with 'th' to be correct English.
	 */
	public String getDayOfMonthText() {
		String day = "" + get(Calendar.DATE);
		// 11, 12 and 13 are tested first so they get "th" instead of "st", "nd" or "rd"; 21 gives
		// "21st".
		if (day.endsWith("11") || day.endsWith("12") || day.endsWith("13"))
			return (day + "th");
		if (day.endsWith("1"))
			return (day + "st");
		if (day.endsWith("2"))
			return (day + "nd");
		if (day.endsWith("3"))
			return (day + "rd");
		return (day + "th");
	} // endbody getDayOfMonthText()

	/**
	 * Return the text of the day of week.
	 */
	public String getDayOfWeekText() {
		int dow = get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 for Sunday to 7, matching the placeholder at index 0.
		return fWeekDayNames[dow];
	} // endbody getDayOfWeekText()

	/**
	 * return duration text with format "day:hr:min:sec".
	 * @param a_msecs duration 
	 */
	public static String getDurationText(long a_msecs, int decPlaces){
		long millisecs = a_msecs;
		String secFmt="%02." + decPlaces + "f";
		boolean neg=false;
		if( millisecs < 0) {
			neg=true;
			millisecs = -millisecs;
		}
		// The sign is taken off first so every part is non-negative; 90,061,500 with one decimal
		// place gives "01:01:01:1.5".
		long day =  millisecs / (60L * 60L * 24L * 1000L);
		millisecs -= day * (60 * 60 * 24 * 1000);
		long hour = millisecs / (60 * 60 * 1000);
		millisecs -= hour * (60 * 60 * 1000);
		long minute = millisecs / (60 * 1000);
		millisecs -= minute * (60 * 1000);
		float sec = (float) millisecs / 1000;
		String result = String.format("%02d:%02d:%02d:"+secFmt, day, hour, minute, sec);
		if( neg ) result = "-" + result;
		return result;
	} // endbody getDurationText( long, int )
	
		
	/**
	 * Compute the Julian Day number for the given Gregorian year, month (1..12)
	 * and day.
	 */
	public static int getJD(int Y, int M, int D) {
		// Integer division truncating toward zero is part of the formula; month is 1..12, e.g.
		// 2000-01-01 gives 2451545.
		return D - 32075 + 
			      1461 * (Y + 4800 + (M - 14) / 12) / 4 +
			      367 * (M - 2 - (M - 14) / 12 * 12) / 12 -
			      3 * ((Y + 4900 + (M - 14) / 12) / 100) / 4;
	}
	
	/**
	 * return the Julian Day (number of days since year 4714 B.C.) for the
	 * specified date,not the time.
	 * @param sc SeisCalendar
	 */
	public static int getJD(SeisCalendar sc) {
		int Y=sc.getYear();
		int M=sc.getMonth();
		int D=sc.getDay();
		return getJD(Y,M,D);
	}

	private final static SimpleDateFormat ISO8601FMT=
		      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		 
	/**
	 * return the date-time with given UTC offset in minutes, in ISO8601 format, eg.
	 * "2001-07-04T12:08:56.235-7:00". 
	 */
	public String toISO8601String( int minutesOffset)
	{		
		ISO8601FMT.setTimeZone(TimeZone.getTimeZone("GMT"));
		SeisCalendar cal=(SeisCalendar)this.clone();
		// The copy is moved by the offset and printed by a GMT formatter, so the text shows the
		// wall time at that offset.
		cal.addMinutes(minutesOffset);
		Date d=cal.getTime();
		int hour=minutesOffset/60;
		int minute=Math.abs(minutesOffset%60);
		// e.g. -420 minutes prints "-7:00".
		String offset=String.format("%s%d:%02d", minutesOffset < 0 ? "-" : "+", Math.abs(hour), minute);

		String text=ISO8601FMT.format(d);
		text+=offset;
		return text;
	}
	
	/**
	 * @return String with ISO8601 text with zero UTC offset.
	 */
	public String toISO8601UTCString( ) {
		return toISO8601String(0 );
	}

	/**
	 * parse string for ISO8601 representation of epoch time, in form
	 * "2001-07-04T12:08:56.235-07:00" or "2001-07-04T12:08:56.235Z"
	 * for GMT0hr0min offset. The date-time returned is in GMT zone.
	 * @param s String 
	 * @return null if no valid value, else a SeisCalendar
	 */
	public static SeisCalendar parseISO8601Time(String s) {
		
		SeisCalendar cal=null;
		
		if( s != null ) {
			
			// first split out offset part, if any.
			// tz offset part starts with "+", "-" or "Z" to for offset with date time.
			int slen=s.length();
			// Scanning starts at index 10 so the '-' signs inside the date are not taken as an
			// offset.
			int edge=10; // the offset string must start after date.
			boolean found=false;
			while(edge < slen && !found) {
				char c=s.charAt(edge);
				if( c == '-' || c=='+' || c == 'Z') {
					found=true;
				}else edge++;
			}
			String calStr;
			String tzStr;
			if( edge >= slen ) { // no offset part.
				calStr=s;
				tzStr=null;
			}
			else {
				calStr=s.substring(0,edge);
				tzStr=s.substring(edge);
			}
			// The string constructor splits date and time on a space.
			calStr = calStr.replace("T", " ");
			try {
				cal=new SeisCalendar(calStr);			
				if( tzStr != null ) {
					int tzMinutes=parseGMTOffsetStr(tzStr);
					// The offset is subtracted to reach GMT, e.g. "12:08:56-07:00" gives -420 and
					// becomes 19:08:56.
					cal.addMinutes(-tzMinutes);
				}				
			}catch(NumberFormatException nfe) {
				cal=null;
				System.out.println("Bad ISO8601 string: ["+s+"]");
			}
		}
		return cal;
	}
	
	/**
	 * parse string for a string of form "+0400" or "+04:06" or "Z"
	 * @return offset minutes for this offset string.
	 */
	public static int parseGMTOffsetStr( String s ) {
		int minutes=0;

		// Strings of one character or less, including "Z", give 0.
		if( s!=null && s.length()>1) {
			int slen=s.length();
			int minute=0;
			char c0=s.charAt(0);
			if( c0=='+' || c0 == '-' ) {
				int direction = ( s.charAt(0) == '-' ) ? -1 : 1; // If a negative number then west of GMT.
				String hourStr;
				if( slen > 3 ) {
					// The last two characters are minutes and the rest, less any trailing ':', is
					// the hour: "+0400" gives 240, "+04:06" gives 246, "-07:00" gives -420.
					String minStr=s.substring(slen-2,slen);
					minute=Integer.parseInt(minStr);
					hourStr=s.substring(1,slen-2);
				}else {
					hourStr=s.substring(1);
				}
				if( hourStr.endsWith(":")) hourStr = hourStr.substring(0,hourStr.length()-1);
				int hour = Integer.parseInt(hourStr);
				// The sign applies to hours and minutes together.
				minutes=(hour*60+minute)*direction;
			}
		}
		
		return minutes;
	}
	
	
	/**
	 * return time zone offset as "(UTC +/-OFFSET)"
	 * @return String
	 */
	public String getTimeZoneOffsetStr() {
		int tzMillisecs = getZoneMillisecs();
		double tzHours = (double) tzMillisecs / 3600000.;
		return getTimeZoneOffsetStr(tzHours);
	}

	/**
	 * return the given offset in hours as "(UTC+/-hours)", without trailing zeroes.
	 */
	public static String getTimeZoneOffsetStr(double txhours) {
		String hourStr = String.format("%+.2f", txhours);
		// Trailing zeroes are trimmed: 5.5 gives "+5.50" then "+5.5", and 1.0 gives "+1.00",
		// "+1.0", then "+1".
		if( hourStr.endsWith("0")) hourStr = hourStr.substring(0,hourStr.length()-1);
		if( hourStr.endsWith(".0")) hourStr = hourStr.substring(0,hourStr.length()-2);
		return "(UTC"+hourStr+")";
	}

		
}
