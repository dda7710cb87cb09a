/*
 * Describes a column type as a bit-flag code plus a length and scale. From these it derives the
 * row storage size, the display width, a printable schema, the result type of combining two
 * operands, and the mapping to and from java.sql.Types codes. Each base type occupies its own bit,
 * so the *_KIND masks test for a group with a single AND. The static instances are shared:
 * fromJava hands them out for fixed types, so changing their public fields affects every holder.
 */
package com.syretec.javusql;

public class DbsType {

	// numbers: number has significant digits and decimal point;
	// integer has only significant digits
	public static final int UNKNOWN = 0;

	public static final int INTEGER = 1;

	public static final int NUMERIC = 2;

	public static final int FLOAT = 4;

	public static final int DOUBLE = 8;

	/**
	 * Covers INTEGER, NUMERIC, FLOAT and DOUBLE together (1+2+4+8).
	 */
	public static final int NUMBER_KIND = 15;

	public static final int BOOLEAN = 16;

	// strings
	public static final int CHAR = 256;

	public static final int VARCHAR = 512;

	public static final int BINARY = 1024;

	/**
	 * Covers CHAR and VARCHAR (0x100 | 0x200).
	 */
	public static final int CHAR_KIND = 0x300;

	/**
	 * Covers VARCHAR and BINARY, the two types whose fixed size in getConstLength is colPtrSize.
	 */
	public static final int VARYING_KIND = 0x600;

	/**
	 * Covers CHAR, VARCHAR and BINARY.
	 */
	public static final int BYTESTRING_KIND = 0x700;

	// date & time
	public static final int DATE = 1 << 12;

	public static final int TIME = 1 << 13;

	public static final int DATETIME = 1 << 14;

	public static final int DATETIME_FIELDS = 1 << 15;

	public static final int TIME_KIND = TIME | DATETIME;

	public static final int DATETIME_KIND = DATE | TIME | DATETIME;

	// interval
	public static final int INTERVAL_DAY = 1 << 16;

	public static final int INTERVAL_SECOND = 1 << 17;

	public static final int INTERVAL_KIND = INTERVAL_DAY | INTERVAL_SECOND;

	static public DbsType doubleType = new DbsType(DOUBLE);

	static public DbsType floatType = new DbsType(FLOAT);

	static public DbsType tinyintType = new DbsType(INTEGER, 1);

	static public DbsType smallintType = new DbsType(INTEGER, 2);

	static public DbsType integerType = new DbsType(INTEGER, 4);

	static public DbsType bigintType = new DbsType(INTEGER, 8);

	static public DbsType booleanType = new DbsType(BOOLEAN);

	static public DbsType dateType = new DbsType(DATE);

	static public DbsType datetimeType = new DbsType(DATETIME);

	static public DbsType timeType = new DbsType(TIME);

	static public DbsType intervaldayType = new DbsType(INTERVAL_DAY);

	static public DbsType intervalsecondType = new DbsType(INTERVAL_SECOND);

	/**
	 * length is the byte width for INTEGER, the size for the string types and the precision for
	 * NUMERIC; scale is used only by NUMERIC.
	 */
	public int type, length, scale;

	public String typeName() {
		// Integer widths other than 1, 2, 4 and 8 print as "int".
		if (type == INTEGER)
			if (length == 1)
				return "tinyint";
			else if (length == 2)
				return "smallint";
			else if (length == 4)
				return "integer";
			else if (length == 8)
				return "bigint";
			else
				return "int";
		if (type == NUMERIC)
			return "numeric";
		if (type == FLOAT)
			return "float";
		if (type == DOUBLE)
			return "double";
		if (type == BOOLEAN)
			return "boolean";
		if (type == CHAR)
			return "char";
		if (type == VARCHAR)
			return "varchar";
		if (type == BINARY)
			return "binary";
		if (type == DATE)
			return "date";
		if (type == TIME)
			return "time";
		if (type == DATETIME)
			return "datetime";
		if (type == INTERVAL_DAY)
			return "interval day";
		if (type == INTERVAL_SECOND)
			return "interval second";
		return "unknown";
	}

	public String getHrSchema() {
		String r = typeName();
		// A size is appended for string types, integer widths 3, 5, 6 and 7, and NUMERIC. VARCHAR
		// 20 gives varchar(20), INTEGER 3 gives int(3), NUMERIC 10 with scale 2 gives
		// numeric(10,2), and numeric(10) when the scale is 0.
		if ((type & BYTESTRING_KIND) != 0 || (type == INTEGER && (length == 3 || length == 5 || length == 6 || length == 7)) || (type == NUMERIC && scale == 0))
			r += "(" + String.valueOf(length) + ")";
		else if (type == NUMERIC)
			r += "(" + String.valueOf(length) + "," + String.valueOf(scale) + ")";
		return r;
	}

	public DbsType() {
		type = UNKNOWN;
		length = 0;
		scale = 0;
	}

	public DbsType(int type) {
		this.type = type;
		length = 0;
		scale = 0;
	}

	public DbsType(int type, int length) {
		this.type = type;
		this.length = length;
		scale = 0;
	}

	public DbsType(int type, int precision, int scale) {
		this.type = type;
		this.length = precision;
		this.scale = scale;
	}

	/**
	 * Returns the bytes a value takes in the fixed part of a row. VARCHAR and BINARY take
	 * colPtrSize there, NUMERIC takes its precision plus 2, and unknown types take 0.
	 */
	public int getConstLength(int colPtrSize) { // bytes - const length fields
		if (type == INTEGER)
			return length;
		if (type == NUMERIC)
			return length + 2;
		if (type == FLOAT)
			return 4;
		if (type == DOUBLE)
			return 8;
		if (type == CHAR)
			return length;
		if (type == VARCHAR)
			return colPtrSize;
		if (type == BINARY)
			return colPtrSize;
		if (type == BOOLEAN)
			return 1;
		if (type == DATE)
			return 3;
		if (type == TIME)
			return 4;
		if (type == DATETIME)
			return 7;
		if (type == INTERVAL_DAY)
			return 3;
		if (type == INTERVAL_SECOND)
			return 6;
		return 0;
	}

	/**
	 * Returns the byte count of a value's variable part: the raw length for BINARY, or the length
	 * of the text encoded with stringEncoding for VARCHAR. Nulls and every other type give 0.
	 */
	public int getVarLength(DbsVariant variant, String stringEncoding) throws DbsException {
		if (type == BINARY) {
			if (variant.isNull())
				return 0;
			return variant.getBinary().length;
		}
		if (type == VARCHAR || type == BINARY) {
			if (variant.isNull())
				return 0;
			byte[] b = variant.getVarcharBits(stringEncoding);
			return b.length;
		}
		return 0;
	}

	public long getMaxSize() {
		if (type == VARCHAR)
			return length * 3 + 4;
		if (type == BINARY)
			return length + 4;
		return getConstLength(-1);
	}

	public boolean isVarying() {
		return (type & VARYING_KIND) != 0;
	}

	public int getDisplaySize() {
		if (type == INTEGER)
			return ((length * 8 - 1) * 301 / 1000) + 2;
		if (type == NUMERIC)
			return length + 2;
		if (type == FLOAT)
			return 14;
		if (type == DOUBLE)
			return 24;
		if ((type & BYTESTRING_KIND) != 0)
			return length;
		if (type == BOOLEAN)
			return 5;
		if (type == DATE)
			return 10;
		if (type == TIME)
			return 8;
		if (type == DATETIME)
			return 19;
		if (type == INTERVAL_DAY)
			return 8;
		if (type == INTERVAL_SECOND)
			return 16;
		return 0;
	}

	/**
	 * Chooses the type of an expression combining two operands. For fixed-size types it returns
	 * one of the arguments itself; only two NUMERICs, two INTEGERs and the string cases build a
	 * new type.
	 */
	public static DbsType preceding(DbsType t1, DbsType t2) {
		// DATETIME has the highest priority
		if (t1.type == DATETIME)
			return t1;
		if (t2.type == DATETIME)
			return t2;
		// DATE has the next highest priority
		if (t1.type == DATE)
			return t1;
		if (t2.type == DATE)
			return t2;
		// TIME has the next highest priority
		if (t1.type == TIME)
			return t1;
		if (t2.type == TIME)
			return t2;
		// INTERVAL_SECOND has the next highest priority
		if (t1.type == INTERVAL_SECOND)
			return t1;
		if (t2.type == INTERVAL_SECOND)
			return t2;
		// INTERVAL_DAY has the next highest priority
		if (t1.type == INTERVAL_DAY)
			return t1;
		if (t2.type == INTERVAL_DAY)
			return t2;
		// DOUBLE has the next highest priority
		if (t1.type == DOUBLE)
			return t1;
		if (t2.type == DOUBLE)
			return t2;
		// FLOAT has the next highest priority
		if (t1.type == FLOAT)
			return t1;
		if (t2.type == FLOAT)
			return t2;
		int t12 = t1.type | t2.type;
		// This point is reached only when neither operand is a date, time, interval, DOUBLE or
		// FLOAT. A NUMERIC or INTEGER operand then wins over a BOOLEAN or string, so INTEGER with
		// VARCHAR returns the INTEGER operand.
		if ((t12 & NUMBER_KIND) != 0) {
			// NUMERIC has the next highest priority
			if ((t12 & NUMERIC) != 0) {
				if (t12 == NUMERIC) { // both numeric
					// Keeps the larger count of integer digits and the larger scale. (10,2) with
					// (8,4) gives 8 integer digits and scale 4, so NUMERIC(12,4).
					int l1 = t1.length - t1.scale, l2 = t2.length - t2.scale;
					int s = t1.scale > t2.scale ? t1.scale : t2.scale;
					if (l2 > l1)
						l1 = l2;
					return new DbsType(NUMERIC, l1 + s, s);
				}
				if (t1.type == NUMERIC)
					return t1;
				return t2;
			}
			// INTEGER has the next highest priority
			if ((t12 & INTEGER) != 0) {
				if (t12 == INTEGER)
					return new DbsType(INTEGER, t1.length > t2.length ? t1.length : t2.length);
				if (t1.type == INTEGER)
					return t1;
				return t2;
			}
		}

		// BOOLEAN has the next highest priority
		if (t1.type == BOOLEAN)
			return t1;
		if (t2.type == BOOLEAN)
			return t2;

		// strings: BINARY only if both are binary, otherwise VARCHAR
		int len = t1.length > t2.length ? t1.length : t2.length;
		if (t1.type == BINARY && t2.type == BINARY)
			return new DbsType(BINARY, len);
		return new DbsType(VARCHAR, len);
	}

	public int getJavaType() {
		// Widths up to 4, other than 1 and 2, map to INTEGER and wider ones to BIGINT, so INTEGER
		// 3 becomes INTEGER and INTEGER 6 becomes BIGINT.
		if (type == INTEGER) {
			if (length == 1)
				return java.sql.Types.TINYINT;
			if (length == 2)
				return java.sql.Types.SMALLINT;
			if (length <= 4)
				return java.sql.Types.INTEGER;
			return java.sql.Types.BIGINT;
		} else if (type == NUMERIC)
			return java.sql.Types.NUMERIC;
		else if (type == FLOAT)
			return java.sql.Types.FLOAT;
		else if (type == DOUBLE)
			return java.sql.Types.DOUBLE;
		else if (type == BOOLEAN)
			return java.sql.Types.BOOLEAN;
		else if (type == CHAR)
			return java.sql.Types.CHAR;
		else if (type == VARCHAR)
			return java.sql.Types.VARCHAR;
		else if (type == BINARY)
			return java.sql.Types.BINARY;
		else if (type == DATE)
			return java.sql.Types.DATE;
		else if (type == TIME)
			return java.sql.Types.TIME;
		else if (type == DATETIME)
			return java.sql.Types.TIMESTAMP;
		// The interval types and UNKNOWN end here.
		return java.sql.Types.OTHER;
	}

	/**
	 * Fixed-size JDBC types map to the shared static instances, with REAL mapping to DOUBLE and
	 * BIT to BOOLEAN. The DECIMAL/NUMERIC, CHAR, VARCHAR and BINARY families get a new instance
	 * carrying len and scale. An unmapped code returns null.
	 */
	static public DbsType fromJava(int t, int len, int scale) {
		DbsType ret = null;
		if (t == java.sql.Types.TINYINT) {
			ret = tinyintType;
		} else if (t == java.sql.Types.SMALLINT) {
			ret = smallintType;
		} else if (t == java.sql.Types.INTEGER) {
			ret = integerType;
		} else if (t == java.sql.Types.BIGINT) {
			ret = bigintType;
		} else if (t == java.sql.Types.FLOAT) {
			ret = floatType;
		} else if (t == java.sql.Types.DOUBLE || t == java.sql.Types.REAL) {
			ret = doubleType;
		} else if (t == java.sql.Types.DECIMAL || t == java.sql.Types.NUMERIC) {
			ret = new DbsType(NUMERIC, len, scale);
		} else if (t == java.sql.Types.CHAR) {
			ret = new DbsType(CHAR, len);
		} else if (t == java.sql.Types.VARCHAR || t == java.sql.Types.LONGVARCHAR) {
			ret = new DbsType(VARCHAR, len);
		} else if (t == java.sql.Types.BINARY || t == java.sql.Types.LONGVARBINARY) {
			ret = new DbsType(BINARY, len);
		} else if (t == java.sql.Types.BOOLEAN || t == java.sql.Types.BIT) {
			ret = booleanType;
		} else if (t == java.sql.Types.TIMESTAMP) {
			ret = datetimeType;
		} else if (t == java.sql.Types.DATE) {
			ret = dateType;
		} else if (t == java.sql.Types.TIME) {
			ret = timeType;
		} else if (t == java.sql.Types.TIME) {
			ret = timeType;
		}
		return ret;
	}
}
