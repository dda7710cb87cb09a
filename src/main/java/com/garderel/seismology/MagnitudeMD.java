/*
 * Computes a magnitude from a signal duration by setting duration, attenuation delta, distance and
 * a response term into an equation string evaluated by Parser, then keeps the A0 term the parser
 * reports. Constructors either store a supplied value or compute one at once, and getValue
 * recomputes unless the magnitude is fixed.
 */
package com.garderel.seismology;

import com.neemsoft.jmep.XExpression;
import com.garderel.parser.Parser;
import com.garderel.util.SeisFormat;

public class MagnitudeMD extends Magnitude {

	private float duration, durationUnc;
	private float delta;	// regional attenuation used for calculating Md
	private float a0;  		// A0 correction used for calculating Md
	private boolean calculated=false;

	public MagnitudeMD( Seismograph seis, 
                        float value, 
                        float valueUnc,
                        String equation, 
                        boolean fixed, 
                        boolean use, 
                        String comment) {
		super(seis, MD, value, valueUnc, equation, fixed, use, comment);
	}

	public MagnitudeMD ( Seismograph seis, 
                         float value, 
                         float valueUnc, 
                         String equation, 
                         float duration, 
                         float durationUnc, 
                         String comment) {
		// Passes fixed as true, so getValue on a magnitude built this way always returns the given
		// value.
		this(seis, value, valueUnc, equation, true, true, comment);
		this.duration = duration;
		this.durationUnc = durationUnc;
	}

	/**
	 * When duration or distance is not positive, value ends up 0 and hasValue is false.
	 */
	public MagnitudeMD(Seismograph seis, String equation, float duration, float delta, float distance) throws XExpression {
		this(seis, 0.0F, 0.0F, equation, false, true, " ");
		this.duration = duration;
    	this.delta = delta;
        value = calculate(seis, duration, delta, distance, equation);
	}
	
	public void setDuration(float duration) {
		this.duration = duration;
	}
	public float getDuration() {
		return duration;
	}
	public void setDurationUnc(float dunc) {
		this.durationUnc = dunc;
	}
	public float getDurationUnc() {
		return durationUnc;
	}
	
	public void setDelta(float delta) {
		this.delta = delta;
	}

	public float getA0() {
		return a0;
	}
	
	/**
	 * Uses the stored duration and equation but the delta argument; the stored delta field is left
	 * unchanged.
	 */
	public float getValue(Seismograph seis, float delta, float distance) throws XExpression {
	    if (_fixed) return value;
        value = calculate(seis, duration, delta, distance, _equation);
	    return value;
	}

    public final float calculate(Seismograph seis, float duration, float delta, float distance, String equation) throws XExpression {
        // Non-positive input yields 0 and clears hasValue, so a value that was valid before stops
        // counting.
        if (duration <= 0 || distance <= 0) {
            setHasValue(false);
            return 0f;
        }
        float result = 0.0F;
        float response = response(seis);
        // The equation text is parsed again on every call, and each variable is set before
        // evaluation.
        Parser magnitudeEquation = new Parser(equation);
        magnitudeEquation.p1 = response;
        magnitudeEquation.D = duration;
        magnitudeEquation.delta = delta;
        magnitudeEquation.distance = distance;
        result = (float)magnitudeEquation.calculate();
        // a0 is read after evaluation so it matches this result; the early return leaves the
        // earlier a0 unchanged.
        a0 = (float)magnitudeEquation.a0;
        setHasValue(true);
        return result;
    }

    private float response(Seismograph seis) {
        return 0.0f;
    }

	/**
	 * Prints the duration followed by ± and its uncertainty, then the distance, which is -999 when
	 * no location has been attached.
	 */
	public String toString() {
		String s =  MD + " " +
			    SeisFormat.f31.form(value) +
			    " " + SeisFormat.s4.form(seis.getSiteCode()) + "   " + 
                SeisFormat.f41.form(duration)+
			    " \u00b1 "+SeisFormat.f31.form(durationUnc)+
			    " "+SeisFormat.f82.form(getDistance());
		return s;
	}
}
