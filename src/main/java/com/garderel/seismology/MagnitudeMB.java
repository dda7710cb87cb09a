/*
 * Computes a magnitude from an amplitude reading as log10 of the amplitude over 2π plus a table
 * correction picked by epicentral distance in whole degrees. Constructors either take a known
 * value or store amplitude, distance and depth and compute at once, setting calculated. getValue
 * recomputes from the stored amplitude and depth unless the magnitude is fixed or has no location.
 * isValid accepts only distances from 20 to 100 degrees with eqDepth at most 60.
 */
package com.garderel.seismology;

import com.neemsoft.jmep.XExpression;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.util.SeisFormat;

import java.io.IOException;

public class MagnitudeMB extends Magnitude {

    // distance correction, one entry per degree starting at MIN_DISTANCE
    private static final double[] vertical = {
        6.1,  6.1,  6.2,  6.3,  6.4,  6.5,  6.5,  6.5,  6.6,  6.6,  6.6,  6.7,  6.7,  6.7,  6.7,
        6.6,  6.6,  6.5,  6.5,  6.4,  6.4,  6.5,  6.5,  6.5,  6.6,  6.7,  6.8,  6.9,  6.9,  6.8,
        6.7,  6.7,  6.7,  6.8,  6.8,  6.8,  6.8,  6.8,  6.9,  6.9,  6.9,  7.0,  7.0,  7.0,  7.0,
        7.0,  7.0,  7.0,  7.0,  7.0,  6.9,  6.9,  6.9,  6.9,  6.8,  6.8,  6.9,  6.9,  6.9,  6.8,
        6.7,  6.8,  6.9,  7.0,  7.0,  7.0,  6.9,  7.0,  7.1,  7.0,  7.0,  7.1,  7.1,  7.2,  7.1,
        7.2,  7.3,  7.4,  7.5,  7.5,  7.3};

	/**
	 * The table holds 81 entries for 20 through 100 degrees inclusive, so the index degrees - 20
	 * runs from 0 to 80.
	 */
	private static final int MIN_DISTANCE = 20;
	private static final int MAX_DISTANCE = 100;
	/**
	 * eqDepth is set only by the amplitude, distance and depth constructor; the others leave it 0,
	 * which always passes the depth test in isValid.
	 */
	private float amplitude, amplitudeUnc, eqDist, eqDepth;
	// calculated == true if the value of this magnitude was calculated from the corresponding equation
	private boolean calculated = false;
		
	public MagnitudeMB( Seismograph seis, float value, float valueUnc,
                   String equation, boolean fixed, boolean use, String comment) {
		super(seis, "MB", value, valueUnc, equation, fixed, use, comment);
	}

    /**
     * The location is attached before getValue runs, because getValue returns 0 without one; the
     * value then comes from amp and epicentralDist.
     */
    public MagnitudeMB(Seismograph seis, String equation, float freq, float amp, float focal, float epicentralDist, Location loc) throws XExpression, IOException {
        this(seis, 0.0F, 0.0F, equation, false, true, " ");
        this.setLocation(loc);
    	amplitude=amp;
    	eqDist=epicentralDist;
        value = getValue(seis, (float)0.0, epicentralDist);
        calculated = true;
    }

	public MagnitudeMB (Seismograph seis, float amp, float epicentralDist, float depth) {
		super(seis, "MB");
		amplitude=amp;
		eqDist=epicentralDist;
		eqDepth=depth;
        value = calculate(seis, amp, epicentralDist, depth);
		calculated = true;
	}

	/**
	 * Keeps a supplied value that is not fixed and has no equation, and stores the amplitude
	 * readings beside it.
	 */
	public MagnitudeMB(Seismograph seis, float value, float valueUnc, float amplitude, float amplitudeUnc, String comment) {
        this(seis, value, valueUnc, null, false, true, comment);
        this.amplitude = amplitude;
        this.amplitudeUnc = amplitudeUnc;
	}

	public void setAmplitude(float amp) {
		amplitude=amp;
	}
	public float getAmplitude() {
		return amplitude;
	}
	public void setAmplitudeUnc(float unc) {
		amplitudeUnc=unc;
	}
	public float getAmplitudeUnc() {
		return amplitudeUnc;
	}
	
	public static boolean getAllowGeneric() {
	    return false;
	}
	
	public static void setAllowGeneric(boolean allowGeneric) {
	}
	
	/**
	 * A fixed magnitude returns its stored value and gets the comment "Fixed"; with no location it
	 * returns 0 and leaves value alone; otherwise value is recomputed from the stored amplitude
	 * and eqDepth and overwritten.
	 */
	public final float getValue(Seismograph seis, float focalDist, float epicentralDist) {
        float oldValue = this.value;
        if (_fixed) {
            _comment = "Fixed";
            return value;
        }
        if (_location == null) return 0;
        value = calculate(seis, amplitude, epicentralDist, eqDepth);
		return value;
	}
	
	public boolean use() {
	    return _use;
    }
	
	public float getAmp() {
		return amplitude;
	}
	
	public float getAmpUnc() {
		return amplitudeUnc;
	}

	public float calculate(Seismograph seis, float amp, float epicentralDist, float depth) {
		float result=0.0F;
		// For example, an amplitude of 2π gives log10(1) = 0, so the result is just the distance
		// correction; an amplitude of 0 gives negative infinity.
		float m = (float)Math.log10(amp/(2*Math.PI));
        result = correctForDistance(m, epicentralDist);
		setHasValue(true);
		return result;
	}
	
	private float correctForDistance(float mag, float dist) {
        // Divides by 111.1 and truncates to whole degrees, then clamps: 3000 gives 27, index 7,
        // correction 6.5; 1000 gives 9, raised to 20, index 0, correction 6.1; anything past 100
        // uses the last entry, 7.3.
        int i = (int)(dist/111.1f);
        if (i < MIN_DISTANCE) i = MIN_DISTANCE;
        if (i > MAX_DISTANCE) i = MAX_DISTANCE;
        i = i - MIN_DISTANCE;
        float mdcorr = (float)(vertical[i]);
        return mag+mdcorr;
	}

	/**
	 * The distance column shows -999 when no location has been attached.
	 */
	public String toString() {
		String s = 
			"MB " + SeisFormat.f31.form(value) +
			" " + SeisFormat.s5.form(seis.getSiteCode()) + "  " + 
			SeisFormat.f93.form(amplitude*1000) + // convert to mm
			SeisFormat.f112.form(getDistance());
		return s;
	}

	
	public boolean isValid(Seismograph seis, Location eq) {
		if(!hasValue()) return false;
        double distance = eq._position.getDistance(seis.getPosition());
        distance /= 111.1;
        // Uses the same degree conversion as correctForDistance, but out-of-range distances reject
        // the magnitude instead of being clamped, and a magnitude without a value is never valid.
        if (distance >= MIN_DISTANCE && distance <= MAX_DISTANCE && eqDepth <= 60) return true;
        return false;
	}
}
