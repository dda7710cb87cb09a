package com.garderel.wave;

import com.garderel.seismology.MotionUnits;
import com.garderel.util.SeisFormat;

/** Converts counts to units of motion using digitiser, sensor and gain values,
	and formats values with unit prefixes and suffixes. */

public class CountConverter {
	/** the line separator */
	private static final String NEWLINE = System.getProperty("line.separator");

	/** multiplier to pico */
	public static final int PICO = 0;
	/** multiplier to nano */
	public static final int NANO = 1;
	/** multiplier to micro */
	public static final int MICRO = 2;
	/** multiplier to milli */
	public static final int MILLI = 3;
	/** no multiplier */
	public static final int METRE = 4;
	/** multiplier to kilo */
	public static final int KILO = 5;
	/** multiplier to mega */
	public static final int MEGA = 6;
	/** multiplier to giga */
	public static final int GIGA = 7;

	/** Metres per second squared */
	public static final int MMSEC2=0;
	/** Gravity units */
	public static final int G=1;

	/** Scale prefixes for pico, nano, micro, milli, none, kilo, mega and giga. */
	public static final String[] SCALE_PREFIX= {"p","n","\u00b5","m","","k","M","G"};
	/** The multipliers to convert from metres to each scale prefix. */
	public static final float[] MULTIPLIER = { 1.0e12f, 1.0e9f,1.0e6f,1.0e3f,1f,1.0e-3f,1.0e-6f,1.0e-9f};

	static final SeisFormat f03 = new SeisFormat("%.3f");
	static final SeisFormat f02 = new SeisFormat("%.2f");
	static final SeisFormat f01 = new SeisFormat("%.1f");

	/**
	 * Equals 1/ln(10), so a natural logarithm multiplied by this gives the base-10 logarithm.
	 */
	static final float LOG10CONVERTER = 0.4342945f;

	/** Standard gravity acceleration */
	public static final float GRAVITY=9.80665f;
	/** Gravity acceleration quoted to 2 dps*/
	public static final float ROUGH_GRAVITY=9.81f;

	float fCountsPerVolt=1.0f;
	float fVoltsPerUnit=1.0f;
	private float fFlatGain=1.0f;
	float fUnitsPerCount=1.0f;
	/**
	 * Stays 0 until setValues or setFlatGain computes it, so getCountsToUnits returns 0 on a fresh
	 * object.
	 */
	float fUnitsPerCountDIVFlatGain;

	/**
	 * Set only by setValues when both given count and sensitivity values are non-zero. getValue
	 * and getUnitsPerCount fall back when it is false.
	 */
	boolean fCalced = false;

	int fUnits=0;

	/** Sets the conversion values; zero values are replaced by 1.
		@param countsPerVolt The converter gain in counts/volt.
		@param voltsPerUnit The sensitivty coeffient in volts/ unit of motion.
		@param flatGain Flat (linear) gain of the amplifier.
		@param units The units of motion.
	*/
	public void setValues(float countsPerVolt, float voltsPerUnit, float flatGain, int units){
		this.fCountsPerVolt=countsPerVolt;
		// Zero is replaced by 1 so the product below never divides by zero.
		if (this.fCountsPerVolt==0.0f) this.fCountsPerVolt=1.0f;
		this.fVoltsPerUnit=voltsPerUnit;
		if (this.fVoltsPerUnit==0.0f) this.fVoltsPerUnit=1.0f;
		// The gain must be set before the quotient below is recomputed. setFlatGain itself divides
		// the old units-per-count value.
		setFlatGain(flatGain);
		setUnits(units);

		// Tests the parameters, not the fields. If either was zero, fUnitsPerCount and fCalced
		// keep their earlier values.
		if (countsPerVolt!=0.0 && voltsPerUnit!=0.0) {
			// Example: 400000 counts/V and 200 V/unit give 1/8e7 = 1.25e-8 units per count. A gain
			// of 10 then gives 1.25e-9.
			this.fUnitsPerCount=1f/(this.fCountsPerVolt*this.fVoltsPerUnit);
			this.fUnitsPerCountDIVFlatGain=this.fUnitsPerCount/this.fFlatGain;
			this.fCalced = true;
		}
	}

	public void setFlatGain(float flatGain) {
		this.fFlatGain=flatGain;
		if (fFlatGain==0.0f) fFlatGain=1.0f;
		// Recomputed from the current units-per-count value, which is 1 until setValues has run.
		this.fUnitsPerCountDIVFlatGain=this.fUnitsPerCount/this.fFlatGain;
	}

	/* Parameter functions. */
	/** Gets a convertion value from counts to units without applying any filter shape. */
	public float getValue (float counts) {
		// Counts are returned unchanged until setValues has calculated a conversion.
		if (fCalced) return counts * getCountsToUnits();
		else return counts;
	}
	public float getCountsToUnits() {
		return this.fUnitsPerCountDIVFlatGain;
	}


	/* Static functions */
	public static float dbToFlatGain(float db) {
		// Example: 20 dB gives 10, and 6 dB gives about 1.995.
		return (float)Math.pow(10, db /20);
	}
	public static float flatToDbGain(float flat) {
		// Zero maps to 1 (0 dB) rather than letting log10 return negative infinity.
		if (flat==0) flat=1.0f;
		return  (float)Math.log10(flat)*20;
	}

	public boolean isCalced(){return fCalced;}
	/** Returns units per count */
	public float getUnitsPerCount(){if (!fCalced){ return -1f;}else return fUnitsPerCount;}
	public float getCountsPerVolt(){return fCountsPerVolt;}
	public float getVoltsPerUnit(){return this.fVoltsPerUnit;}
	public float getFlatGain(){
		if (fFlatGain==0.0f) fFlatGain=1.0f;
		return fFlatGain;
	}
	public float getDbGain(){return CountConverter.flatToDbGain(this.fFlatGain);}
	public int getUnits() { return this.fUnits; }
	public void setUnits(int newValue) { this.fUnits = newValue; }

	/** Returns value descriptions with lf separators. */
	public String toString() {
		String result = "Units/Count:    " + getCountsToUnits() + NEWLINE +
				"Counts/Volt:    " + this.fCountsPerVolt + NEWLINE +
				"Volts/Unit:     " + this.fVoltsPerUnit + NEWLINE +
				"Gain:           " + this.fFlatGain + " (" +
				f01.form(flatToDbGain(this.fFlatGain)) + "dB)" + NEWLINE
				;
		// The motion line is added only for a valid units index, and has no trailing separator.
		if (this.fUnits>=0 && this.fUnits<MotionUnits.UNITSNAME.length) result+="Motion:         " + MotionUnits.UNITSNAME[this.fUnits];
		return result;
	}

	/** Returns a value in metres with multiplier units inserted eg 3.0e6m will give "3Mm"
	    uses the units determined by the filter used in derivation.*/
	public String getValueString (float inMetresPerSomething) {
		return getValueString(inMetresPerSomething, this.fUnits, false);
	}

	/** Returns a value in metres with multiplier units inserted eg 3.0e6m will give "3Mm"
	  @param valueMetres the value in metes per something COUNTS*/
	public String getValueString (float valueMetres, int units) {
		return getValueString(valueMetres, units, false);
	}

	/** Returns a value in metres with multiplier units inserted eg 3.0e6m will give "3Mm"
		@param noMicro don't display using a micro symbol ie show in milli/nano units, appropriate for polygon labels
		@param valueMetres the value in metes per something COUNTS*/
	public String getValueString (float valueMetres, int units, boolean noMicro) {
		String result = "0";

		// Zero gives a bare "0" with no prefix or suffix, and never reaches the reciprocal in
		// getUnitPrefixedValue.
		if (valueMetres!=0) {
			result = CountConverter.getUnitPrefixedValue(valueMetres, noMicro);
			result += getMetresPerSomething(units);
		}

		return result;
	}
	/** Returns a value in millimetres with the milli prefix and unit suffix. */
	public String getValueStringInMM (float valueMetres, int units) {
		return getValueStringIn(valueMetres, units, CountConverter.MILLI);
	}
	/** Returns a value in one of the convert units with fixed units eg 1.25Um. */
	public String getValueStringIn (float valueMetres, int units, int convertUnits) {
		String result = "0";
		// An out-of-range scale index falls back to no prefix.
		if (convertUnits<0 || convertUnits>GIGA) convertUnits = METRE;
		if (valueMetres!=0) {
			float f = valueMetres * CountConverter.MULTIPLIER[convertUnits];
			// Precision drops as the value grows: 1234.5 gives "1234" (truncated), 12.34 gives
			// "12.3", and 0.005 gives "0.0050". Zero still gets the prefix and suffix.
			if (f>=100) result = "" + (int)f;
			else if (f>=10.0f)  result = String.format("%.1f",f);
			else if (f>=1.0f) result = String.format("%.2f",f);
			else if (f>=0.01) result = String.format("%.3f",f);
			else result = String.format("%.4f",f);
		}
		result += CountConverter.SCALE_PREFIX[convertUnits];
		result += getMetresPerSomething(units);

		return result;
	}


	/** Returns value in metres with multiplier units inserted eg 3.0e6m will give "3Mm" */
	private static String getUnitPrefixedValue(float valueMetres) {
		return CountConverter.getUnitPrefixedValue(valueMetres, false);
	}
	/** Returns value in metres with multiplier units inserted eg 3.0e6m will give "3Mm"
			@param noMicro don't display using a micro symbol=use milli/nano units, appropriate for polygon labels*/
	private static String getUnitPrefixedValue(float valueMetres, boolean noMicro) {
		// The loop runs from giga down and keeps the first prefix where |value| times the
		// multiplier is at least 1. Example: 3.0e6 fails giga (0.003) and matches mega (3.0).
		float valueSub1Metres = 1.0f/Math.abs(valueMetres);
		// Stays "0.0" when no prefix fits, which includes zero, where the reciprocal is infinite.
		String result = "0.0";

		for (int unitNum=MULTIPLIER.length-1; unitNum>=0; unitNum--) {
			int actualUnitNum = unitNum;
			if (noMicro && actualUnitNum == MICRO) {
				// show micro values in milli units instead
				valueSub1Metres /= 1000;
				actualUnitNum += 1;
			}
			if (MULTIPLIER[actualUnitNum]>=valueSub1Metres) {
				float value = valueMetres*MULTIPLIER[actualUnitNum];
				// Uses the absolute value so negative values get the same precision as positive
				// ones.
				if (Math.abs(value)>=100) result = CountConverter.f01.form(value) + CountConverter.SCALE_PREFIX[actualUnitNum];
				else if (Math.abs(value)>=10.0) result = CountConverter.f02.form(value) + CountConverter.SCALE_PREFIX[actualUnitNum];
				else result = CountConverter.f03.form(value) + CountConverter.SCALE_PREFIX[actualUnitNum];
					// Stops at the largest fitting prefix.
					break;
			}
		}
		return result;
	}

	public String getMetresPerSomething(int units) {
		// "-" marks a units index outside the suffix table.
		if (units>=0 && units < MotionUnits.UNIT_SUFFIX.length) return MotionUnits.UNIT_SUFFIX[units];
		else  return "-";
	}

	/** Returns Metres per something without unicode characters, for HTML output in Helicorder for example */
	public String getMetresPerSomethingNoUnicode(int units) {
		if (units>=0 && units < MotionUnits.UNIT_SUFFIX_NOUNICODE.length) return MotionUnits.UNIT_SUFFIX_NOUNICODE[units];
		else  return "-";
	}
	public String getValueStringInDB (float metresPerSecond) {
		double P0 = 20e-6; /* lowest pressure perceivable by ear - used as reference for dB of sound pressure level */
		// Only units code 4 produces a dB string, referenced to 20e-6. Example: 0.2 gives
		// 20*log10(10000) = 80 dB.
		if (fUnits==MotionUnits.PRESSURE) return f02.form(20 * Math.log10(Math.abs(metresPerSecond)/P0)) + "dB";
		else return "";
	}

	public static double getValueInDB (float metresPerSecond) {
		double P0 = 20e-6; /* lowest pressure perceivable by ear - used as reference for dB of sound pressure level */
		// Zero input gives negative infinity from log10.
		return  20 * Math.log10(Math.abs(metresPerSecond)/P0);
	}
	public static double getValueInPa(float dB) {
		double P0 = 20e-6; /* lowest pressure perceivable by ear - used as reference for dB of sound pressure level */
		// Inverse of getValueInDB: 80 dB gives 0.2.
		return  P0* Math.pow(10, dB/20.0);
	}

	public static String getValueStringInG (float valueMetres, int fUnits) {
		// Only units code 3 is converted. Example: 0.0981 divided by 9.80665 is about 0.0100,
		// giving "0.0100g". Values below 0.001, including all negatives, use the prefixed form.
		if (fUnits==MotionUnits.ACCELERATION){
			valueMetres /= GRAVITY;
			String s;
			if (valueMetres>=0.001) s=String.format("%.4f",valueMetres);
			else s= getUnitPrefixedValue(valueMetres);
			return s + "g";
		}else return "";
	}
	public static String getValueStringInGal (float valueMetres, int fUnits) {
		// Scaled by 100 because one gal is 1 cm/s². Zero returns "0" with no "gal" suffix.
		valueMetres *= 100;
		String result = "0";
		if (valueMetres==0) return result;
		result = CountConverter.getUnitPrefixedValue(valueMetres);
		result+="gal";
		return result;
	}
	public Object clone() {
		CountConverter newObj = new CountConverter();
		newObj.fCountsPerVolt=this.fCountsPerVolt;
		newObj.fVoltsPerUnit=this.fVoltsPerUnit;
		newObj.fFlatGain=this.fFlatGain;
		if (newObj.fFlatGain==0.0f) newObj.fFlatGain=1.0f;
		newObj.fUnitsPerCount=this.fUnitsPerCount;
		// The quotient is recomputed rather than copied. fCalced is copied, so getValue behaves
		// the same on the copy.
		newObj.fUnitsPerCountDIVFlatGain=this.fUnitsPerCount/this.fFlatGain;
		newObj.fCalced=this.fCalced;
		newObj.setUnits(this.fUnits);
		return newObj;
	}

	/* Static functions part II. */
	/** Returns the absolute amplitude scaled to whole, milli or micro units,
		followed by a space, the scale prefix and the unit suffix. */
	public static String getTrueValueString (float amplitude, int scaledUnits) {
		return CountConverter.getTrueValueString(amplitude, scaledUnits, true);
	}

	/**Same as getTrueValueString with no unicode characters in units*/
	public static String getTrueValueStringNoUnicode (float amplitude, int scaledUnits) {
		return CountConverter.getTrueValueString(amplitude, scaledUnits, false);
	}

	/** Returns the absolute amplitude scaled to whole, milli or micro units,
		followed by a space, the scale prefix and the unit suffix.
		Returns an empty string for zero, invalid units or non finite values. */
	public static String getTrueValueString (float amplitude, int scaledUnits, boolean unicode) {
		// The sign is dropped. Example: 0.0042 falls in the milli band and becomes 4.2, shown with
		// 2 decimals.
		amplitude = Math.abs(amplitude);
		float displayTrueAmplitude;
		String displayAmpScaleUnit; // displays "m" in mm
		int actUnits;
		if (amplitude>=1.0f) {
			// metres
			displayTrueAmplitude = amplitude;
			actUnits = 0;
		} else if (amplitude>=0.001) {
			// millimetres
			displayTrueAmplitude = amplitude*1000;
			actUnits = 1;
		} else {
			// Micrometres
			displayTrueAmplitude = amplitude*1000000;
			actUnits = 2;
		}
		String result = "";
		// Returns an empty string for zero amplitude or a units index of 0 or below.
		if (amplitude>Float.MIN_VALUE && scaledUnits>0) {
			if (scaledUnits>=MotionUnits.UNIT_SUFFIX.length
				|| Float.isInfinite(displayTrueAmplitude) || Float.isNaN(displayTrueAmplitude))
				return result;
			String dp = "3";
			// Example: 123.4 gives "123", 12.34 gives "12.3", and 0.5 gives "0.500".
			if (displayTrueAmplitude>=100) dp = "0"; // 0 d.p.
			else if (displayTrueAmplitude>=10) dp = "1"; // 1 d.p.
			else if (displayTrueAmplitude>=1) dp = "2"; // 2 d.p.

			if (unicode) {
				displayAmpScaleUnit = MotionUnits.SCALE[actUnits] + MotionUnits.UNIT_SUFFIX[scaledUnits];
			} else {
				displayAmpScaleUnit = MotionUnits.SCALE_NOUNICODE[actUnits] + MotionUnits.UNIT_SUFFIX_NOUNICODE[scaledUnits];
			}

			String strFormat = "%." + dp + "f %s";
			result = String.format( strFormat, displayTrueAmplitude, displayAmpScaleUnit );
		}
		return result;
	}

	public static void main (String args[]) {
		float f = 234.567f;
		// Round-trips a gain through dB and back. f2 should match f up to float rounding.
		float f1 = flatToDbGain(f);
		float f2 = dbToFlatGain(f1);
		System.out.println("f=" + f + " f1=" + f1 + " f2=" + f2);
	}

    public float getUnitsToCounts() {
		// Inverse of getCountsToUnits. With the example above, 10 / 1.25e-8 = 8e8 counts per unit.
		return this.fFlatGain/this.fUnitsPerCount;
    }
}
