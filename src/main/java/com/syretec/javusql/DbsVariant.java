/*
 * Holds one typed, nullable column value whose kind comes from a DbsType, converting between a
 * native field and requested forms on demand. The int field set is both the null flag (zero means
 * null) and a mask of which representations are currently valid. Each setter checks the target
 * type, stores the native field and replaces set with type.type. Each getter converts from the
 * native field and ORs in a bit so the next call reuses the result. The Bits methods read and
 * write the raw wire forms. Dates and times are milliseconds counted from 0001-01-01 using the
 * class's own calendar arithmetic. Static operators (concatenation, comparison, negation) work on
 * whole variants.
 */
package com.syretec.javusql;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

public class DbsVariant {

	/**
	 * Target type of this cell: type.type is tested both by equality and by mask (CHAR_KIND,
	 * NUMBER_KIND, and so on); length and scale bound what the setters accept.
	 */
	public DbsType type;
	/**
	 * Zero means null. Getters OR in cache bits: 1 integer, 2 numeric, 4 float, 8 double, 0x10
	 * boolean, 0x200 string, 0x400 bytes, 0x4000 datetime, 0x8000 fields, 0x10000/0x20000
	 * day/second interval.
	 */
	int set; // type bits of the values currently held
	/**
	 * Raw bytes: the value itself for BINARY, or the cached encoded form of a character value when
	 * bit 0x400 is set.
	 */
	byte byteValue[];
	String stringValue;
	long intValue;
	BigDecimal numValue;
	float floatValue;
	double doubleValue;
	boolean boolValue;
	long timeValue; // milliseconds since 0001-01-01 00:00:00
	long intervalValue;
	/**
	 * Broken-down form of timeValue; reused by datetimeToFields and only valid while bit 0x8000 is
	 * in set.
	 */
	DateTimeFields timeFieldsValue;

	/**
	 * Calendar fields produced from timeValue; a fresh instance stands for 0001-01-01 00:00:00.000
	 * with zero offset.
	 */
	public static class DateTimeFields {
		public int year;
		public int month;
		public int day = 1;
		public int hour;
		public int minute;
		public int second;
		public int millisecond;
		public int tz; // time zone offset in minutes
		public DateTimeFields() {
			month = year = 1;
			millisecond = second = minute = hour = tz = 0;
		}
	}

	public static final int SECOND_FACTOR = 1000;
	private static final int MINUTE_FACTOR = 60 * SECOND_FACTOR;
	private static final int HOUR_FACTOR = 60 * MINUTE_FACTOR;
	/**
	 * 24 * 3600000 = 86400000 ms; computed in int and then widened to long.
	 */
	public static final long DAY_FACTOR = 24 * HOUR_FACTOR;

	/**
	 * A new variant is null (set = 0) until a setter runs, whatever its type.
	 */
	public DbsVariant(DbsType atype) {
		type = atype;
		set = 0;
		intValue = 0;
		floatValue = 0;
		doubleValue = 0;
		boolValue = false;
		timeValue = 0;
		intervalValue = 0;
	}



	public final boolean isNull() {
		return set == 0;
	}

	public final void setNull() {
		set = 0;
	}

	

	/**
	 * Copies every field except timeFieldsValue; byteValue and numValue are shared by reference
	 * with v, not duplicated.
	 */
	public void copyFrom(DbsVariant v) {
		type = v.type;
		// Clears the fields-valid bit because timeFieldsValue is not copied, so the target
		// rebuilds fields from the copied timeValue instead of showing its own old ones.
		set = v.set & ~0x8000;
		byteValue = v.byteValue;
		stringValue = v.stringValue;
		intValue = v.intValue;
		numValue = v.numValue;
		floatValue = v.floatValue;
		doubleValue = v.doubleValue;
		boolValue = v.boolValue;
		timeValue = v.timeValue;
		intervalValue = v.intervalValue;
	}

	/**
	 * Converts v to this variant's type by calling the getter that matches this type, then the
	 * matching typed setter, which applies its length, scale and range checks.
	 */
	public void setValue(DbsVariant v) throws DbsException {
		if (v.isNull()) {
			setNull();
		} else if (type.type == DbsType.INTEGER) {
			setInteger(v.getInteger());
		} else if (type.type == DbsType.NUMERIC) {
			setNumeric(v.getNumeric());
		} else if (type.type == DbsType.FLOAT) {
			setFloat(v.getFloat());
		} else if (type.type == DbsType.DOUBLE) {
			setDouble(v.getDouble());
		} else if ((type.type & DbsType.CHAR_KIND) != 0) {
			setCharString(v.getString());
		} else if (type.type == DbsType.BINARY) {
			setBinary(v.getBinary());
		} else if (type.type == DbsType.BOOLEAN) {
			setBoolean(v.getBoolean());
		} else if (type.type == DbsType.DATETIME) {
			setDateTime(v.getDateTime());
		} else if (type.type == DbsType.DATE) {
			setDate(v.getDate());
		} else if (type.type == DbsType.TIME) {
			setTime(v.getTime());
		} else if (type.type == DbsType.INTERVAL_DAY) {
			setInterval(v.getInterval(false));
		} else if (type.type == DbsType.INTERVAL_SECOND) {
			setInterval(v.getInterval(true));
		} else {
			setNull();
		}
	}

	/**
	 * Parses text into the native field for this type. Numeric parse failures store 0 instead of
	 * throwing, and the value still counts as non-null.
	 */
	public void setString(String s) throws DbsException {
		if (s == null) {
			setNull();
			return;
		} else if (type.type == DbsType.INTEGER) {
			try {
				intValue = Long.parseLong(s);
			} catch (NumberFormatException e) {
				intValue = 0;
			}
		} else if (type.type == DbsType.NUMERIC) {
			// On a bad number the stored value is 0 rescaled to type.scale.
			try {
				setNumeric(new BigDecimal(s));
			} catch (NumberFormatException e) {
				setNumeric(new BigDecimal(0));
			}
		} else if (type.type == DbsType.FLOAT) {
			try {
				setFloat(Float.parseFloat(s));
			} catch (NumberFormatException e) {
				floatValue = 0;
			}
		} else if (type.type == DbsType.DOUBLE) {
			try {
				setDouble(Double.parseDouble(s));
			} catch (NumberFormatException e) {
				doubleValue = 0;
			}
		} else if ((type.type & DbsType.CHAR_KIND) != 0) {
			stringValue = s;
		} else if (type.type == DbsType.BINARY) {
			try {
				// ISO-8859-1 maps each char up to U+00FF to one byte, so getString can turn the
				// bytes back into the same text.
				byteValue = s.getBytes(getCharEncoding());
			} catch (UnsupportedEncodingException e) {
				throw new DbsException(8000,
						1048, "Unsupported Encoding " + e.toString());
			}
		} else if (type.type == DbsType.DATETIME) {
			// DATETIME text without an explicit zone is read as local time; DATE and TIME text is
			// read as UTC.
			timeValue = parseDateTime(s, true);
		} else if (type.type == DbsType.DATE) {
			timeValue = parseDateTime(s, false);
		} else if (type.type == DbsType.TIME) {
			timeValue = parseDateTime(s, false);
		} else { // return if others
			setNull();
			return;
		}
		// Replaces any cache bits left by setNumeric (such as 0x200) with the plain type bits.
		set = type.type;
	}

	/**
	 * Formats from the native field and caches the text. For example, an INTERVAL_SECOND of 90000
	 * ms gives "90" and an INTERVAL_DAY of 172800000 ms gives "2"; both divisions truncate.
	 */
	public String getString() {
		if (isNull())
			return null;
		// A string already held, whether native or cached, is returned without formatting again.
		if ((set & 0x300) != 0)
			return stringValue;
		// DATETIME is formatted in the local zone; DATE and TIME are formatted in UTC (see
		// formatDate and formatTime).
		if (type.type == DbsType.INTEGER)
			stringValue = String.valueOf(intValue);
		else if (type.type == DbsType.NUMERIC)
			stringValue = numValue.toString();
		else if (type.type == DbsType.FLOAT)
			stringValue = String.valueOf(floatValue);
		else if (type.type == DbsType.DOUBLE)
			stringValue = String.valueOf(doubleValue);
		else if (type.type == DbsType.BINARY)
			stringValue = new String(byteValue, StandardCharsets.ISO_8859_1);
		else if (type.type == DbsType.BOOLEAN)
			stringValue = boolValue ? "true" : "false";
		else if (type.type == DbsType.DATE)
			stringValue = formatDate();
		else if (type.type == DbsType.TIME)
			stringValue = formatTime();
		else if (type.type == DbsType.DATETIME)
			stringValue = formatDateTime();
		else if (type.type == DbsType.INTERVAL_SECOND)
			stringValue = String.valueOf(intervalValue / SECOND_FACTOR);
		else if (type.type == DbsType.INTERVAL_DAY)
			stringValue = String.valueOf(intervalValue / DAY_FACTOR);
		// Marks the cached text valid so later calls skip formatting.
		set |= 0x200;
		return stringValue;
	}

	/**
	 * Wraps the text in single quotes and doubles any embedded quote, so O'Brien becomes
	 * 'O''Brien'.
	 */
	private String getQuotedString() {
		String s = getString();
		if (s == null)
			return null;
		// Uses stringValue, which the getString call above has just filled.
		return "'" + Str.replace(stringValue, "'", "''") + "'";
	}

	/**
	 * Renders the value as an SQL literal. Null gives null. Character and binary text, dates and
	 * times are quoted, and numbers and booleans are left bare.
	 */
	public String getQueryString() {
		if (isNull())
			return null;
		if ((type.type & DbsType.BYTESTRING_KIND) != 0) {
			// character and binary values are quoted
			return getQuotedString();
		}
		// Datetimes are written in UTC with a +00:00 suffix so the local zone of this JVM does not
		// change the literal.
		if (type.type == DbsType.DATETIME) {
			return "'" + formatDateTimeGMT() + "'";
		}
		if (type.type == DbsType.DATE || type.type == DbsType.TIME) {
			return "'" + getString() + "'";
		}
		return getString();
	}

	/**
	 * Only accepted when the cell is INTEGER; conversions from other types go through setValue or
	 * setString.
	 */
	public void setInteger(long n) throws DbsException {
		if (type.type != DbsType.INTEGER)
			throw new DbsException(8000, 1007, "Data processing error.");
		set = type.type;
		intValue = n;
	}

	/**
	 * Null reads as 0. Char text that does not parse also gives 0. Floats and doubles are
	 * truncated by the cast (for example, 2.9 becomes 2), and intervals become whole days or
	 * seconds.
	 */
	public long getInteger() throws DbsException {
		if (isNull())
			return 0;
		if ((set & 1) != 0)
			return intValue;
		// Reset first so a failed parse in the char branch leaves 0 rather than an earlier value.
		intValue = 0;
		if ((type.type & DbsType.CHAR_KIND) != 0) {
			try {
				intValue = Long.parseLong(getString());
			} catch (NumberFormatException e) { // ignored, stays 0
			}
		} else if (type.type == DbsType.NUMERIC)
			intValue = numValue.longValue();
		else if (type.type == DbsType.FLOAT)
			intValue = (long) floatValue;
		else if (type.type == DbsType.DOUBLE)
			intValue = (long) doubleValue;
		else if (type.type == DbsType.BOOLEAN)
			intValue = boolValue ? 1 : 0;
		else if (type.type == DbsType.INTERVAL_DAY)
			intValue = intervalValue / DAY_FACTOR;
		else if (type.type == DbsType.INTERVAL_SECOND)
			intValue = intervalValue / SECOND_FACTOR;
		else
			throw new DbsException(8000, 1018,
					"Can not convert " + type.getHrSchema() + " to integer");
		set |= 1;
		return intValue;
	}

	/**
	 * Truncates to the column scale and rejects values with more digits than type.length. Null
	 * input makes the cell null.
	 */
	public void setNumeric(BigDecimal d) throws DbsException {
		if (type.type != DbsType.NUMERIC)
			throw new DbsException(8000, 1008, "Data processing error.");
		if (d == null) {
			setNull();
			return;
		}
		// ROUND_DOWN truncates toward zero: with scale 2, -123.456 becomes -123.45.
		BigDecimal v = d.setScale(type.scale, BigDecimal.ROUND_DOWN);
		String sv = v.toString();
		// Counts digits only. For -123.45, the text is 7 chars, minus the '.' and the '-' gives 5,
		// which fits numeric(5,2). 1234.5 becomes "1234.50", which is 6 digits and is rejected.
		int l = sv.length();
		if (type.scale > 0) // sv includes a '.'
			l--;
		if (v.signum() < 0) // sv includes a '-'
			l--;
		if (l > type.length)
			throw new DbsException(8000, 1026,
					"Can not assing numeric(" + String.valueOf(l) + "," + String.valueOf(type.scale) + ") to "
							+ type.getHrSchema());
		// The formatted text is kept as the cached string form, which getNumericBits encodes
		// later.
		stringValue = sv;
		set = type.type | 0x200;
		numValue = v;
	}

	/**
	 * Null gives null. Char text that does not parse gives 0. Interval values become whole days or
	 * seconds.
	 */
	public BigDecimal getNumeric() throws DbsException {
		if (isNull())
			return null;
		if ((set & 2) != 0)
			return numValue;
		// new BigDecimal(float) keeps the exact binary value, so 0.1f becomes
		// 0.100000001490116119384765625 rather than 0.1.
		if (type.type == DbsType.FLOAT)
			numValue = new BigDecimal(floatValue);
		else if (type.type == DbsType.DOUBLE)
			numValue = new BigDecimal(doubleValue);
		else if (type.type == DbsType.INTEGER)
			numValue = BigDecimal.valueOf(intValue);
		else if ((type.type & DbsType.CHAR_KIND) != 0) {
			try {
				numValue = new BigDecimal(getString());
			} catch (NumberFormatException e) { 
				numValue = new BigDecimal(0);
			}
		} else if (type.type == DbsType.BOOLEAN)
			numValue = new BigDecimal(boolValue ? 1 : 0);
		else if (type.type == DbsType.INTERVAL_DAY)
			numValue = BigDecimal.valueOf(intervalValue / DAY_FACTOR);
		else if (type.type == DbsType.INTERVAL_SECOND)
			numValue = BigDecimal.valueOf(intervalValue / SECOND_FACTOR);
		else
			throw new DbsException(8000, 1019,
					"Can not convert " + type.getHrSchema() + " to numeric");
		set |= 2;
		return numValue;
	}

	/**
	 * Reads the space-padded text produced by getNumericBits; trimming removes the padding before
	 * parsing.
	 */
	public void setNumericBits(byte[] n) throws DbsException	{
		// Decodes with the platform default charset, unlike getNumericBits, which encodes with
		// ISO-8859-1.
		String sn = new String(n);
		setNumeric(new BigDecimal(sn.trim()));
	}

	/**
	 * Encodes the numeric text padded to type.length + 2 bytes. For numeric(5,2), the value 12.50
	 * (5 bytes) is handed to DArrayFuns.fill for the 2 trailing spaces. Longer text is returned as
	 * is.
	 */
	public byte[] getNumericBits() throws DbsException {
		if (type.type != DbsType.NUMERIC) {
			throw new DbsException(8000, 1015,
					"Data type error.");
		}

		// NUMERIC needs room for one byte for the sign and one byte for '.'
		int buflen = type.length + 2;
		try {
			// Reads stringValue, which setNumeric fills, so a value must have been set through
			// setNumeric or setString first.
			byte[] buf = stringValue.getBytes(getCharEncoding());
			if (buf.length < buflen) {
				byte[] b = new byte[buflen];
				System.arraycopy(buf, 0, b, 0, buf.length);
				DArrayFuns.fill(b, (byte) ' ', buf.length, buflen - buf.length);
				buf = b;
			}
			return buf;
		} catch (UnsupportedEncodingException e) {
			throw new DbsException(8000, 1047,
					"Unsupported Encoding " + e.toString());
		}
	}

	/**
	 * NaN and infinities are stored as 0, so every stored float is finite.
	 */
	public void setFloat(float d) throws DbsException {
		if (type.type != DbsType.FLOAT)
			throw new DbsException(8000, 1010, "Data processing error.");
		set = type.type;
		floatValue = d;
		if (Float.isNaN(floatValue) || Float.isInfinite(floatValue))
			floatValue = 0;
	}

	/**
	 * Converts to float. An interval is divided as a long before widening, so 1.5 days (129600000
	 * ms) gives 1.0, not 1.5.
	 */
	public float getFloat() throws DbsException {
		if (isNull())
			return 0;
		if ((set & 4) != 0)
			return floatValue;
		// NUMERIC goes through getDouble, which also caches the double form under bit 8.
		if (type.type == DbsType.NUMERIC)
			floatValue = (float) getDouble();
		else if (type.type == DbsType.DOUBLE)
			floatValue = (float) doubleValue;
		else if (type.type == DbsType.INTEGER)
			floatValue = intValue;
		else if ((type.type & DbsType.CHAR_KIND) != 0) {
			try {
				floatValue = Float.parseFloat(getString());
			} catch (NumberFormatException e) {// ignored
				floatValue = 0;
			}
		} else if (type.type == DbsType.BOOLEAN)
			floatValue = boolValue ? 1 : 0;
		else if (type.type == DbsType.INTERVAL_DAY)
			floatValue = intervalValue / DAY_FACTOR;
		else if (type.type == DbsType.INTERVAL_SECOND)
			floatValue = intervalValue / SECOND_FACTOR;
		else
			throw new DbsException(8000, 1020,
					"Can not convert " + type.getHrSchema() + " to float");
		// Overflow in a conversion (for example, a double above Float.MAX_VALUE) gives infinity,
		// which is stored as 0.
		if (Float.isNaN(floatValue) || Float.isInfinite(floatValue))
			floatValue = 0;
		set |= 4;
		return floatValue;
	}

	public void setFloatBits(int d) throws DbsException {
		setFloat(Float.intBitsToFloat(d));
	}

	/**
	 * Returns the IEEE-754 bits of floatValue with no conversion, so the cell must hold a FLOAT.
	 */
	public int getFloatBits() throws DbsException {
		if (type.type != DbsType.FLOAT) {
			throw new DbsException(8000, 1027,
					"Data type error.");
		}

		return Float.floatToIntBits(floatValue);
	}

	public void setDouble(double d) throws DbsException {
		if (type.type != DbsType.DOUBLE)
			throw new DbsException(8000, 1011, "Data processing error.");
		set = type.type;
		doubleValue = d;
		if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue))
			doubleValue = 0;
	}

	/**
	 * Mirrors getFloat at double precision, including truncating integer division for intervals
	 * and mapping NaN or infinity to 0.
	 */
	public double getDouble() throws DbsException {
		if (isNull())
			return 0;
		if ((set & 8) != 0)
			return doubleValue;
		if (type.type == DbsType.FLOAT)
			doubleValue = floatValue;
		else if (type.type == DbsType.INTEGER)
			doubleValue = intValue;
		else if (type.type == DbsType.NUMERIC)
			doubleValue = numValue.doubleValue();
		else if ((type.type & DbsType.CHAR_KIND) != 0) {
			try {
				doubleValue = Double.parseDouble(getString());
			} catch (NumberFormatException e) {// ignored
				doubleValue = 0;
			}
		} else if (type.type == DbsType.BOOLEAN)
			doubleValue = boolValue ? 1 : 0;
		else if (type.type == DbsType.INTERVAL_DAY)
			doubleValue = intervalValue / DAY_FACTOR;
		else if (type.type == DbsType.INTERVAL_SECOND)
			doubleValue = intervalValue / SECOND_FACTOR;
		else
			throw new DbsException(8000, 1021,
					"Can not convert " + type.getHrSchema() + " to double");
		if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue))
			doubleValue = 0;
		set |= 8;
		return doubleValue;
	}

	public void setDoubleBits(long d) throws DbsException {
		setDouble(Double.longBitsToDouble(d));
	}

	public long getDoubleBits() throws DbsException {
		if (type.type != DbsType.DOUBLE) {
			throw new DbsException(8000, 1028,
					"Data type error.");
		}

		return Double.doubleToLongBits(doubleValue);
	}

	/**
	 * Fixed ISO-8859-1 charset name used for CHAR and BINARY byte forms, one byte per character.
	 */
	private static String getCharEncoding() {
		return "ISO8859_1";
	}

	/**
	 * Accepts any type with a CHAR_KIND bit. Length is checked in chars against type.length:
	 * "abcdef" into char(5) throws 1034. Null makes the cell null.
	 */
	public void setCharString(String s) throws DbsException {
		if ((type.type & DbsType.CHAR_KIND) == 0)
			throw new DbsException(8000, 1016, "Data processing error.");
		if (s == null) {
			setNull();
		} else if (s.length() > type.length) {
			throw new DbsException(8000, 1034,
					"Can not assign char(" + s.length() + ") to " + type.getHrSchema());
		} else {
			set = type.type;
			stringValue = s;
		}
	}

	/**
	 * Decodes the wire bytes with the caller's encoding and keeps the original array, so
	 * getVarcharBits can return it without encoding again.
	 */
	public void setVarcharBits(byte[] b, String stringEncoding) throws DbsException {
		try {
			setCharString(new String(b, stringEncoding));
			// Reached only if setCharString accepted the text, so an oversized value leaves
			// byteValue unchanged.
			byteValue = b;
		} catch (UnsupportedEncodingException e) {
			throw new DbsException(8000, 1042,
					"Unsupported Encoding " + e.toString());
		}
		// Marks the bytes valid alongside the type bits that setCharString set.
		set |= 0x400;
	}

	/**
	 * Encodes stringValue with the given encoding unless bytes are already cached. It does not
	 * check for null.
	 */
	public byte[] getVarcharBits(String stringEncoding) throws DbsException {
		if ((set & 0x400) != 0)
			return byteValue;
		try {
			byteValue = stringValue.getBytes(stringEncoding);
		} catch (UnsupportedEncodingException e) {
			throw new DbsException(8000, 1044,
					"Unsupported Encoding " + e.toString());
		}
		set |= 0x400;
		return byteValue;
	}

	/**
	 * Same as setVarcharBits but always decodes with ISO-8859-1.
	 */
	public void setCharBits(byte[] b) throws DbsException {
		try {
			setCharString(new String(b, getCharEncoding()));
			byteValue = b;
		} catch (UnsupportedEncodingException e) {
			throw new DbsException(8000, 1043,
					"Unsupported Encoding " + e.toString());
		}
		set |= 0x400;
	}

	/**
	 * Encodes with ISO-8859-1 and pads to type.length. Bytes cached by setCharBits are returned as
	 * received, without padding.
	 */
	public byte[] getCharBits() throws DbsException {
		if ((set & 0x400) != 0)
			return byteValue;
		try {
			byteValue = stringValue.getBytes(getCharEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new DbsException(8000, 1045,
					"Unsupported Encoding " + e.toString());
		}
		// For char(5) holding "ab", the 2 copied bytes go into a 5-byte array and DArrayFuns.fill
		// gets the 3 trailing positions with a space.
		if (byteValue.length < type.length) {
			byte[] b = new byte[type.length];
			try {
				System.arraycopy(byteValue, 0, b, 0, byteValue.length);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			DArrayFuns.fill(b, (byte) ' ', byteValue.length, type.length - byteValue.length);
			byteValue = b;
		}
		set |= 0x400;
		return byteValue;
	}

	/**
	 * Length is checked in bytes against type.length. The array is stored by reference, not
	 * copied.
	 */
	public void setBinary(byte[] d) throws DbsException {
		if (type.type != DbsType.BINARY)
			throw new DbsException(8000, 1017, "Data processing error.");
		if (d == null) {
			setNull();
		} else if (d.length > type.length) {
			throw new DbsException(8000, 1035,
					"Can not assign binary(" + String.valueOf(d.length) + ") to " + type.getHrSchema());
		} else {
			set = type.type;
			byteValue = d;
		}
	}

	/**
	 * Non-binary values are turned into bytes through their text, so INTEGER 42 gives the
	 * ISO-8859-1 bytes of "42".
	 */
	public byte[] getBinary() throws DbsException {
		if (isNull())
			return null;
		if ((set & 0x400) != 0)
			return byteValue;
		try {
			byteValue = getString().getBytes(getCharEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new DbsException(8000, 1046,
					"Unsupported Encoding " + e.toString());
		}
		set |= 0x400;
		return byteValue;
	}

	public void setBoolean(boolean b) throws DbsException {
		if (type.type != DbsType.BOOLEAN)
			throw new DbsException(8000, 1012, "Data processing error.");
		set = type.type;
		boolValue = b;
	}

	/**
	 * Null reads as false. Numbers are true when their integer part is nonzero, so 0.5 is false.
	 * Char text is true for "true" or "yes" in any case, or for a nonzero integer.
	 */
	public boolean getBoolean() throws DbsException {
		if (isNull())
			return false;
		if ((set & 0x10) != 0)
			return boolValue;
		if ((type.type & DbsType.NUMBER_KIND) != 0)
			boolValue = getInteger() != 0;
		else if ((type.type & DbsType.CHAR_KIND) != 0) {
			// Called for its side effect of filling stringValue before the comparisons below.
			getString();
			boolValue = stringValue.equalsIgnoreCase("true") || stringValue.equalsIgnoreCase("yes")
					|| getInteger() != 0;
		} else
			throw new DbsException(8000, 1022,
					"Can not convert " + type.getHrSchema() + " to boolean");
		set |= 0x10;
		return boolValue;
	}

	/**
	 * A nonzero byte is true. There is no type check, so the cell becomes non-null under whatever
	 * type it has.
	 */
	public void setBooleanBits(byte b) {
		set = type.type;
		boolValue = (b != 0);
	}

	/**
	 * Returns 1 or 0 from boolValue with no conversion; only valid for BOOLEAN.
	 */
	public byte getBooleanBits() throws DbsException {
		if (type.type != DbsType.BOOLEAN) {
			throw new DbsException(8000, 1029,
					"Data type error.");
		}

		return (byte) (boolValue ? 1 : 0);
	}

	/**
	 * Keeps only whole days: 3 days plus 5000 ms is stored as exactly 3 * 86400000.
	 */
	public void setDate(long d) throws DbsException {
		if (type.type != DbsType.DATE)
			throw new DbsException(8000, 1037, "Data processing error.");
		// drop the time of day
		d = (d / DAY_FACTOR) * DAY_FACTOR;
		// Division truncates toward zero, so inputs up to a day below zero round to 0 and pass;
		// anything lower is rejected.
		if (d < 0 || d > MAX_DATETIME)
			throw new DbsException(8000, 1038,
					"Can not assign bigint to " + type.getHrSchema());
		set = type.type;
		timeValue = d;
	}

	/**
	 * DATE returns timeValue. Other datetime kinds are cut to midnight of their UTC day. Char text
	 * is parsed as UTC.
	 */
	public long getDate() throws DbsException {
		if (isNull())
			return 0;
		if (type.type == DbsType.DATE)
			return timeValue;
		if ((type.type & DbsType.DATETIME_KIND) != 0) {
			return (timeValue / DAY_FACTOR) * DAY_FACTOR;
		} else if ((type.type & DbsType.CHAR_KIND) != 0) {
			return parseDateTime(getString(), false);
		} else
			throw new DbsException(8000, 1023,
					"Can not convert " + type.getHrSchema() + " to datetime");
	}

	/**
	 * Wire form is a day count: 1 becomes 86400000. Multiplying by the long factor keeps this from
	 * overflowing int.
	 */
	public void setDateBits(int dt) {
		timeValue = dt * DAY_FACTOR;
		set = type.type;
	}

	public int getDateBits() throws DbsException {
		if (type.type != DbsType.DATE) {
			throw new DbsException(8000, 1030,
					"Data type error.");
		}
		return (int) (timeValue / DAY_FACTOR);
	}

	/**
	 * Keeps only the time of day, moving negatives into range: -1000 becomes 86399000, which is
	 * 23:59:59.
	 */
	public void setTime(long d) throws DbsException {
		if (type.type != DbsType.TIME)
			throw new DbsException(8000, 1039, "Data processing error.");
		// keep only the time of day
		d = d % DAY_FACTOR;
		if (d < 0)
			d += DAY_FACTOR;
		if (d < 0 || d > MAX_DATETIME)
			throw new DbsException(8000, 1040,
					"Can not assign bigint to " + type.getHrSchema());
		set = type.type;
		timeValue = d;
	}

	/**
	 * Datetime kinds give the millisecond within the UTC day. Char text is parsed as UTC, and text
	 * with only a time falls on day 0, leaving just the time of day.
	 */
	public long getTime() throws DbsException {
		if (isNull())
			return 0;
		if (type.type == DbsType.TIME)
			return timeValue;
		else if ((type.type & DbsType.DATETIME_KIND) != 0) {
			return timeValue % DAY_FACTOR;
		} else if ((type.type & DbsType.CHAR_KIND) != 0) {
			return parseDateTime(getString(), false);
		} else
			throw new DbsException(8000, 1023,
					"Can not convert " + type.getHrSchema() + " to datetime");
	}

	/**
	 * Wire form is already milliseconds within the day and is stored unchanged.
	 */
	public void setTimeBits(int dt) {
		timeValue = dt;
		set = type.type;
	}

	public int getTimeBits() throws DbsException {
		if (type.type != DbsType.TIME) {
			throw new DbsException(8000, 1031,
					"Data type error.");
		}
		return (int) (timeValue % DAY_FACTOR);
	}

	/**
	 * Accepts any DATETIME_KIND type and stores the milliseconds unchanged, so no truncation to
	 * day or time.
	 */
	public void setDateTime(long d) throws DbsException {
		if ((type.type & DbsType.DATETIME_KIND) == 0)
			throw new DbsException(8000, 1013, "Data processing error.");
		if (d < 0 || d > MAX_DATETIME)
			throw new DbsException(8000, 1036,
					"Can not assign bigint to " + type.getHrSchema());
		set = type.type;
		timeValue = d;
	}

	/**
	 * Values stored by the datetime-kind setters are returned directly. Char text is parsed with
	 * the local zone and cached under 0x4000.
	 */
	public long getDateTime() throws DbsException {
		if (isNull())
			return 0;
		if ((set & 0x7000) != 0)
			return timeValue;
		else if ((type.type & DbsType.CHAR_KIND) != 0) {
			timeValue = parseDateTime(getString(), true);
		} else
			throw new DbsException(8000, 1023,
					"Can not convert " + type.getHrSchema() + " to datetime");
		set |= 0x4000;
		return timeValue;
	}

	/**
	 * DATETIME fields are in the local zone, while DATE and TIME fields are in UTC. The returned
	 * object is cached and reused on later calls.
	 */
	public DateTimeFields getDateTimeFields() throws DbsException {
		if (isNull())
			return null;
		if ((set & 0x8000) != 0)
			return timeFieldsValue;
		getDateTime();
		datetimeToFields(type.type == DbsType.DATETIME);
		return timeFieldsValue;
	}

	/**
	 * Raw milliseconds are taken as they are, without the range check in setDateTime.
	 */
	public void setDateTimeBits(long dt) {
		timeValue = dt;
		set = type.type;
	}

	/**
	 * Parses "y-m-d", "h:m:s[.frac]", or "y-m-d h:m:s[.frac]", each optionally followed by a
	 * "+h:m" or "-h:m" zone. Missing date parts default to 0001-01-01 and missing time parts to
	 * 00:00:00.
	 */
	private long parseDateTime(String s, boolean parseLocal) throws DbsException {
		int h, min, ms, sec, y, m, d;
		int tsss = 0, tzh = 0, tzm = 0, tzo = 0;
		int j, i, k;
		int c = '-';
		boolean tzset = false;
		try {
			int tzs;
			i = s.indexOf('-');
			k = s.indexOf(':');
			// only check the 1st '-' before ':' to parse time which may have
			// '-' for -xx.xx time zone
			if ((i != -1) && (k == -1 || k > i)) // 2004-2-9 10:30:20
			{
				j = 0;
				y = Integer.parseInt(s.substring(j, i));
				j = i + 1;
				i = s.indexOf('-', j);
				if (i == -1)
					throw new DbsException(8000, 1001,
							"DateTime format error.");
				m = Integer.parseInt(s.substring(j, i));
				j = i + 1;
				c = ' ';
				// The date is cut off at the first space. Without a space, the remaining text is
				// the day and there is no time.
				i = s.indexOf(c, j);
				if (i == -1) {
					d = Integer.parseInt(s.substring(j));
					s = "";
				} else {
					d = Integer.parseInt(s.substring(j, i));
					s = s.substring(i + 1);
				}
			} else {
				y = m = d = 1;
			}
			// For "2004-2-9 10:30:20.5+1:30", s is now "10:30:20.5+1:30".
			i = s.indexOf(':');
			if (i != -1)  // there is time
			{
				j = 0;
				h = Integer.parseInt(s.substring(j, i));
				j = i + 1;
				i = s.indexOf(':', j);
				if (i == -1)
					throw new DbsException(8000, 1002,
							"DateTime format error.");
				min = Integer.parseInt(s.substring(j, i));
				j = i + 1;
				c = ' ';
				// Seconds end at a space, at a zone sign, or at the end of the text. In the
				// example, '+' at index 10 gives seconds "20.5".
				i = s.indexOf(c, j);
				k = s.indexOf('-', j);
				if (k == -1)
					k = s.indexOf('+');
				if (i == -1)
					i = k;
				if (i == -1)
					i = s.length();
				// Fractional seconds become milliseconds: 20.5 gives 20500, so sec 20 and ms 500.
				tsss = (int) (Double.parseDouble(s.substring(j, i)) * 1000);
				// 10:30:20

				// check time zone
				// 10:30:20+1:0
				sec = tsss / 1000;
				ms = tsss % 1000;
				// For "+1:30", the offset is 1*(30*60000 + 1*3600000) = 5400000 ms, which is later
				// subtracted to reach UTC.
				if (k != -1) {
					tzs = (s.charAt(k) == '+') ? 1 : -1;
					j = k + 1;
					i = s.indexOf(':', j);
					if (i == -1)
						throw new DbsException(8000, 1041,
								"DateTime format error.");
					tzh = Integer.parseInt(s.substring(j, i));
					tzm = Integer.parseInt(s.substring(i + 1));
					// zone offset in milliseconds
					tzo = tzs * (tzm * MINUTE_FACTOR + tzh * HOUR_FACTOR);
					tzset = true;
				}
			} else // no time
			{
				sec = ms = min = h = 0;
			}
		} catch (NumberFormatException e) {
			throw new DbsException(8000, 1003,
					"DateTime format error.");
		}
		// Seconds up to 61 are accepted; the range check does not depend on the month.
		if ((y < 1 || y > 9999) || (m < 1 || m > 12) || (d < 1 || d > 31) || (h < 0 || h > 23)
				|| (min < 0 || min > 59) || (sec < 0 || sec > 61) || (ms < 0 || ms > 999))
			throw new DbsException(8000, 1005,
					"DateTime format error.");
		// The local zone is applied only when the caller asks for it and the text had no explicit
		// zone.
		return constructDateTime(y, m, d, h, min, sec, ms, tzo, parseLocal & !tzset);
	}

	/**
	 * Counts milliseconds from 0001-01-01 with Gregorian leap rules, then subtracts the zone
	 * offset to give UTC.
	 */
	private long constructDateTime(int y, int m, int d, int h, int min,
			int sec, int ms, long tzo, boolean useLocalTz) {
		// calculate milliseconds from 0001-01-01
		boolean leap = ((y % 4) == 0 && ((y % 100) != 0 || (y % 400) == 0)) ? true : false;
		long t;
		// Converts to zero-based year, month and day. For 2004-02-09, the years before contribute
		// 2003*365 + 500 - 20 + 5 = 731580 days, plus 31 for January and 8 more days, which gives
		// day 731619.
		y--;
		m--;
		d--;
		// days of the years before this one
		t = y * 365 + y / 4 - y / 100 + y / 400;
		// days of this year
		t += FIRST_DAYS[m];
		// The leap day counts only from March on, so m >= 2 after the zero-based shift.
		if (m >= 2 && leap)
			t += 1;
		t += d;

		// add hours minutes seconds and milliseconds
		t = t * 24 + h;
		t = t * 60 + min;
		t = t * 60 + sec;
		t = t * 1000 + ms;
		// The offset is looked up using the computed wall-clock value as if it were a 1970-based
		// instant, which is what TimeZone.getOffset expects.
		if (useLocalTz) {
			TimeZone tz = TimeZone.getDefault();
			tzo = tz.getOffset(t - FIRST_MILLISECOND_OF_1970);
		}
		t -= tzo;
		return t;
	}

	/**
	 * Days in a 4-year, 100-year and 400-year Gregorian cycle, used by datetimeToFields to peel
	 * off whole cycles.
	 */
	private final static long YN4 = 1461; // n4 = n1 * 4 + 1;
	private final static long YN100 = 36524; // n100 = 25 * n4 - 1;
	private final static long YN400 = 146097; // n400 = 4 * n100 + 1
	/* normal year first days of months */
	private final static int FIRST_DAYS[] = { 0, 31, 59, 90, 120, 151,
			181, 212, 243, 273, 304, 334 };
	/* leap year first days of months */
	private final static int LEAP_FIRST_DAYS[] = { 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335 };

	/**
	 * Upper bound enforced by setDate, setTime and setDateTime.
	 */
	private static long MAX_DATETIME = 315569519999999L; // year 1~9999,

	/**
	 * Milliseconds from 0001-01-01 to 1970-01-01 (719162 days), used to shift into the epoch that
	 * TimeZone expects.
	 */
	public static long FIRST_MILLISECOND_OF_1970 = 62135596800000L;

	/**
	 * Splits timeValue into calendar fields, optionally shifted into the local zone, and marks
	 * them valid with 0x8000.
	 */
	private void datetimeToFields(boolean useLocalTZ) {
		if (timeFieldsValue == null)
			timeFieldsValue = new DateTimeFields();
		long tv = timeValue;
		timeFieldsValue.tz = 0;
		// The local offset is added to the UTC millisecond count, and fields.tz keeps it in
		// minutes.
		if (useLocalTZ) {
			TimeZone tz = TimeZone.getDefault();
			timeFieldsValue.tz = tz.getOffset(tv - FIRST_MILLISECOND_OF_1970);
			tv += timeFieldsValue.tz;
			timeFieldsValue.tz /= MINUTE_FACTOR;
		}
		// For day 731619: 5 whole 400-year cycles leave 1134 days, which is no 100- or 4-year
		// cycle. 3 whole years leave 39 days, so the year is 2003 + 1 = 2004.
		long date = tv / DbsVariant.DAY_FACTOR;
		int n400 = (int) (date / YN400);
		date = date % YN400;
		int n100 = (int) (date / YN100);
		date = date % YN100;
		int n4 = (int) (date / YN4);
		date = date % YN4;
		int n1 = (int) (date / 365);
		date = date % 365;
		int y = 400 * n400 + 100 * n100 + 4 * n4 + n1;
		// February 29-th
		if (n100 == 4 || n1 == 4) {
			// A count of 4 means the last day of a leap cycle, which is day 365 of the preceding
			// year, so the year is not incremented.
			date = 365;
		} else {
			y++;
		}
		boolean leap = ((y % 4) == 0 && ((y % 100) != 0 || (y % 400) == 0)) ? true : false;
		// The shift c makes the 367-day month formula land on the right month. For day 39 in a
		// leap year, (12*39+6)/367 gives 1 (February), and the day is 39+1-31 = 9.
		int c = leap ? (date < 60 ? 0 : 1) : (date < 59 ? 0 : 2);
		int m = (int) (12 * (date + c) + 6) / 367;
		int d = (int) date + 1 - (leap ? LEAP_FIRST_DAYS[m] : FIRST_DAYS[m]);

		m++;
		timeFieldsValue.year = y;
		timeFieldsValue.month = m;
		timeFieldsValue.day = d;
		// The time of day is taken from the possibly zone-shifted value, so hours match the date
		// fields.
		int time = (int) (tv % DbsVariant.DAY_FACTOR);
		int h = time / HOUR_FACTOR;
		time %= HOUR_FACTOR;
		int min = time / MINUTE_FACTOR;
		time %= MINUTE_FACTOR;
		int s = time / SECOND_FACTOR;
		int ms = time % SECOND_FACTOR;
		timeFieldsValue.hour = h;
		timeFieldsValue.minute = min;
		timeFieldsValue.second = s;
		timeFieldsValue.millisecond = ms;
		set |= 0x8000;
	}

	/**
	 * Formats the cached fields as yyyy-mm-dd, zero-padded: year 45, month 3, day 7 gives
	 * "0045-03-07".
	 */
	private String formatDateString() {
		StringBuilder r = new StringBuilder();
		int y = timeFieldsValue.year;
		int m = timeFieldsValue.month;
		int d = timeFieldsValue.day;
		r.append("" + ((y >= 1000) ? "" : (y >= 100) ? "0" : (y >= 10) ? "00" : "000"));
		r.append(y);
		r.append('-');
		if (m < 10)
			r.append('0');
		r.append(m);
		r.append('-');
		if (d < 10)
			r.append('0');
		r.append(d);
		return r.toString();
	}

	/**
	 * hh:mm:ss with two-digit padding; milliseconds are not printed.
	 */
	private String formatTimeString() {
		int h = timeFieldsValue.hour;
		int m = timeFieldsValue.minute;
		int s = timeFieldsValue.second;
		StringBuilder r = new StringBuilder();
		if (h < 10)
			r.append('0');
		r.append(h);
		r.append(':');
		if (m < 10)
			r.append('0');
		r.append(m);
		r.append(':');
		if (s < 10)
			r.append('0');
		r.append(s);
		return r.toString();

	}

	/**
	 * Uses local-zone fields, computing them only if no fields are cached.
	 */
	private String formatDateTime() {
		if ((set & 0x8000) == 0)
			datetimeToFields(true);
		return formatDateString() + ' ' + formatTimeString();
	}

	/**
	 * UTC rendering for query literals, kept apart from the cached local fields.
	 */
	private String formatDateTimeGMT() {
		// Dropping the reference keeps datetimeToFields from overwriting an object that
		// getDateTimeFields may have handed out.
		timeFieldsValue = null;
		datetimeToFields(false);
		String r = formatDateString() + ' ' + formatTimeString() + "+00:00";
		// Marks the UTC fields invalid so later getDateTimeFields or formatting recomputes them in
		// the proper zone.
		set &= ~0x8000;
		return r;
	}

	/**
	 * DATE and TIME values are stored in UTC, so their fields are built without a zone shift.
	 */
	private String formatDate() {
		if ((set & 0x8000) == 0)
			datetimeToFields(false);
		return formatDateString();

	}

	private String formatTime() {
		if ((set & 0x8000) == 0)
			datetimeToFields(false);
		return formatTimeString();

	}

	/**
	 * Stores milliseconds for either interval kind; the kind decides only how the value is read
	 * back as days or seconds.
	 */
	public void setInterval(long d) throws DbsException {
		if ((type.type & DbsType.INTERVAL_KIND) == 0)
			throw new DbsException(8000, 1014, "Data processing error.");
		set = type.type;
		intervalValue = d;
	}

	/**
	 * Intervals are cached under 0x10000 (days) or 0x20000 (seconds). Numbers convert through
	 * getInteger: 3 with second=false gives 3 * 86400000 = 259200000 ms.
	 */
	public long getInterval(boolean second) throws DbsException {
		if (isNull())
			return 0;
		if ((set & 0x30000) != 0)
			return intervalValue;
		if ((type.type & DbsType.NUMBER_KIND) == 0) // only numeric types convert to interval
			throw new DbsException(8000, 1025,
					"Can not convert " + type.getHrSchema() + " to interval");
		intervalValue = getInteger() * (second ? SECOND_FACTOR : DAY_FACTOR);
		set |= second ? 131072 : 65536;
		return intervalValue;
	}

	/**
	 * Wire form is whole days; 2 becomes 172800000 ms.
	 */
	public void setIntervalDayBits(int i) {
		set = type.type;
		intervalValue = i * DAY_FACTOR;
	}

	public int getIntervalDayBits() throws DbsException
	{
		if (type.type != DbsType.INTERVAL_DAY) {
			throw new DbsException(8000, 1032,
					"Data type error.");
		}
		return (int) (intervalValue / DAY_FACTOR);
	}

	/**
	 * Wire form is whole seconds; 90 becomes 90000 ms.
	 */
	public void setIntervalSecondBits(long i) {
		set = type.type;
		intervalValue = i * SECOND_FACTOR;
	}

	public long getIntervalSecondBits() throws DbsException
	{
		if (type.type != DbsType.INTERVAL_SECOND) {
			throw new DbsException(8000, 1033,
					"Data type error.");
		}
		return intervalValue / SECOND_FACTOR;
	}

	// Operators
	public static void strConcat(DbsVariant l, DbsVariant r, DbsVariant dest) throws DbsException {
		// A null side counts as empty unless both are null. The result goes through setString, so
		// an INTEGER destination parses it: "1" and "2" give 12.
		if (l.isNull()) {
			if (r.isNull())
				dest.setNull();
			else
				dest.setString(r.getString());
		} else if (r.isNull())
			dest.setString(l.getString());
		else {
			dest.setString(l.getString() + r.getString());
		}
	}

	/**
	 * Orders nulls after every value. Otherwise it compares in the first matching family from
	 * datetime, date, time, interval, number, boolean, char, binary, converting the other side
	 * through that family's getter.
	 */
	public static int compare(DbsVariant l, DbsVariant r) throws DbsException {
		if (l.isNull())
			return r.isNull() ? 0 : 1; // null sorts after any value
		if (r.isNull())
			return -1;
		// Uses the union of both type masks, so a number bit on either side selects numeric
		// comparison even when the other side is text.
		int lrtype = l.type.type | r.type.type;
		if ((lrtype & DbsType.DATETIME) != 0) {
			long tl = l.getDateTime(), tr = r.getDateTime();
			return tl == tr ? 0 : tl > tr ? 1 : -1;
		}
		if ((lrtype & DbsType.DATE) != 0) {
			long tl = l.getDate(), tr = r.getDate();
			return tl == tr ? 0 : tl > tr ? 1 : -1;
		}
		if ((lrtype & DbsType.TIME) != 0) {
			long tl = l.getTime(), tr = r.getTime();
			return tl == tr ? 0 : tl > tr ? 1 : -1;
		}
		if ((lrtype & DbsType.INTERVAL_KIND) != 0) {
			boolean sec = (lrtype & DbsType.INTERVAL_SECOND) != 0;
			long il = l.getInterval(sec), ir = r.getInterval(sec);
			return il == ir ? 0 : il > ir ? 1 : -1;
		}
		// The widest number type present wins: double, then float, then numeric, then integer.
		if ((lrtype & DbsType.NUMBER_KIND) != 0) {
			if ((lrtype & DbsType.DOUBLE) != 0) {
				double dl = l.getDouble(), dr = r.getDouble();
				return dl == dr ? 0 : dl > dr ? 1 : -1;
			} else if ((lrtype & DbsType.FLOAT) != 0) {
				double fl = l.getFloat(), fr = r.getFloat();
				return fl == fr ? 0 : fl > fr ? 1 : -1;
			} else if ((lrtype & DbsType.NUMERIC) != 0) {
				BigDecimal nl = l.getNumeric(), nr = r.getNumeric();
				return nl.compareTo(nr);
			} else {
				long il = l.getInteger(), ir = r.getInteger();
				return il == ir ? 0 : il > ir ? 1 : -1;
			}
		}
		if ((lrtype & DbsType.BOOLEAN) != 0) {
			boolean bl = l.getBoolean(), br = r.getBoolean();
			return bl == br ? 0 : bl ? 1 : -1;
		}
		if ((lrtype & DbsType.CHAR_KIND) != 0) {
			String ls = l.getString(), rs = r.getString();
			// A CHAR side pads the other side with spaces through Str.fill, so "ab" in a CHAR
			// equals "ab  ". The comparison ignores case.
			if (l.type.type == DbsType.CHAR && ls.length() > rs.length()) {
				rs += Str.fill(' ', ls.length() - rs.length());
			}
			if (r.type.type == DbsType.CHAR && rs.length() > ls.length()) {
				ls += Str.fill(' ', rs.length() - ls.length());
			}
			return ls.compareToIgnoreCase(rs);
		}
		// Binary comparison needs both sides to be plain BINARY; any other mix falls through to
		// the exception.
		if (lrtype == DbsType.BINARY) {
			byte[] lb = l.getBinary(), rb = r.getBinary();
			return DArrayFuns.compareBytes(lb, rb);
		}
		throw new DbsException(8000, 1006, "Data processing error.");
	}

	/**
	 * The result type t decides the arithmetic. Interval width follows t's kind, and types without
	 * a sign are copied unchanged through setValue.
	 */
	public static void negate(DbsVariant v, DbsVariant t) throws DbsException {
		if (v.isNull())
			t.setNull();
		else if (t.type.type == DbsType.INTEGER)
			t.setInteger(-v.getInteger());
		else if (t.type.type == DbsType.FLOAT)
			t.setFloat(-v.getFloat());
		else if (t.type.type == DbsType.DOUBLE)
			t.setDouble(-v.getDouble());
		else if (t.type.type == DbsType.NUMERIC)
			t.setNumeric(v.getNumeric().negate());
		else if ((t.type.type & DbsType.INTERVAL_KIND) != 0)
			t.setInterval(-v.getInterval(t.type.type == DbsType.INTERVAL_SECOND));
		else
			t.setValue(v);
	}




}
