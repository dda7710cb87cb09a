/*
 * Defines integer codes for kinds of measured quantity, with parallel arrays indexed by those
 * codes that give display names, unit suffixes in Unicode, ASCII and StationXML forms, plus a code
 * letter for each kind. A separate set of scale codes indexes the prefix arrays. getUnits turns a
 * unit string back into a kind code.
 */
package com.garderel.seismology;

public class MotionUnits {
	
	public static final int UNKNOWN=0;
	public static final int DISPLACEMENT=1;
	public static final int VELOCITY=2;
	public static final int ACCELERATION=3;
	public static final int PRESSURE=4;
	public static final int ROTATION=5;
	public static final int VOLTAGE=6;
	public static final int TEMPERATURE=7;
	
	/**
	 * Acceleration sub-unit codes form their own numbering and overlap DISPLACEMENT..PRESSURE in
	 * value, so they must not be used as indexes into the kind arrays.
	 */
	public static final int ACCEL_MSS = 1;
	public static final int ACCEL_G = 2;
	public static final int _GAL = 3;
	
	/**
	 * Each entry equals its own index, so a kind code can index every array below directly; a new
	 * kind needs an entry at the same position in every one of them.
	 */
	public static final int[] UNITS = { UNKNOWN,DISPLACEMENT,VELOCITY,ACCELERATION,PRESSURE,ROTATION, VOLTAGE,TEMPERATURE };
	public static final String[] UNITSNAME={"Unknown","Displacement","Velocity","Acceleration","Pressure","Rotation","Voltage","Temperature"};
	public static final String[] UNITSNAME_W_SUFFIX={"Unknown","Displacement (m)","Velocity (m/s)","Acceleration (m/s\u00b2)","Pressure (Pa)","Rotation (rad/s)","Voltage (V)","Temperature (\u2103)"};
	public static final char[] UNITSCHAR = { 'u','d','v','a','p','r','V','T'};
	public static final String[] UNIT_SUFFIX = { "","m","m/s","m/s\u00b2","Pa","rad/s","V","\u2103"};
	public static final String[] UNIT_SUFFIX_NOUNICODE = { "","m","m/s","m/s/s","Pa","rad/s","V","degrees Celcius"};
	public static final String[] UNIT_SUFFIX_STATIONXML = { "","M","M/S","M/S**2","PA","RAD/S","V","degrees Celcius"};
	/**
	 * Scale codes index SCALE and SCALE_NOUNICODE.
	 */
	public static final int BASE_SCALE=0;
	public static final int MILLI_SCALE=1;
	public static final int MICRO_SCALE=2;
	public static final String[] SCALE= { "","m","\u03BC" };
	public static final String[] SCALE_NOUNICODE= { "","m","u" };
    public static int NUM_UNITS=UNITS.length;
    
    public static int getUnits(String units) {
    	if (units==null) return UNKNOWN;
    	if (units.length() == 0) return UNKNOWN;
    	String u = units;
    	// Drops a leading milli or micro prefix so the rest can match a base suffix, for example
    	// "um/s" becomes "m/s" and returns VELOCITY; the scale itself is discarded.
    	if (u.startsWith("mm") || u.startsWith("um")) {
    		u=u.substring(1);
    	}
    	// Case-sensitive match against the ASCII suffixes comes first; u is never empty here, so
    	// the empty entry at index 0 cannot match.
    	for (int i=0; i < UNIT_SUFFIX_NOUNICODE.length; i++) {
    		if (u.equals(UNIT_SUFFIX_NOUNICODE[i])) {
    			return i;
    		}
    	}
    	// Case-insensitive StationXML forms, for example "m/s**2" returns ACCELERATION.
    	for (int i=0; i < UNIT_SUFFIX_STATIONXML.length; i++) {
    		if (u.equalsIgnoreCase(UNIT_SUFFIX_STATIONXML[i])) {
    			return i;
    		}
    	}
    	// "g" also maps to ACCELERATION, with no separate acceleration sub-unit returned; anything
    	// unmatched returns 0, the same value as UNKNOWN.
    	if (u.equalsIgnoreCase("m/s2") || u.equalsIgnoreCase("g")) return ACCELERATION;
    	return 0;
    }
}
