/*
 * Computes a surface-wave (MS) magnitude for one station from an amplitude and an epicentral
 * distance in degrees, using a fixed log formula in calculate. Constructors either compute the
 * value at once, with or without a location, or store given values, and calculated records which
 * of these happened. getValue recomputes unless the magnitude is fixed or no location is set.
 * isValid accepts only readings that have a value, a distance of 2 to 160 degrees and a depth of
 * at most 60. The generic-response switch has no effect here, since getAllowGeneric returns false
 * and its setter does nothing.
 */
package com.garderel.seismology;

import com.neemsoft.jmep.XExpression;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.util.SeisFormat;

import java.io.IOException;

public class MagnitudeMS extends Magnitude
{

    // surface wave table values for epi in degrees
    // This table is not yet used.
    private final static double []  horizontal
    = {3.3, 3.8, 4.09, 4.3, 4.46, 4.59, 4.7, 4.8, 4.88, 4.96,
         5.03, 5.09, 5.15, 5.2, 5.25, 5.29, 5.34, 5.36, 5.42, 5.46,
         5.50, 5.53, 5.56, 5.59, 5.62, 5.65, 5.68, 5.71, 5.73, 5.75,
         5.78, 5.80, 5.82, 5.84, 5.86, 5.88, 5.90, 5.92, 5.94,
         5.96, 5.98, 5.99, 6.01, 6.03, 6.04, 6.06, 6.07, 6.09, 6.10,
         6.12, 6.13, 6.14, 6.16, 6.17, 6.18, 6.20, 6.21, 6.22, 6.24,
         6.25, 6.26, 6.27, 6.28, 6.30, 6.31, 6.32, 6.33, 6.34, 6.35,
         6.36, 6.37, 6.38, 6.39, 6.40, 6.41, 6.42, 6.43, 6.44, 6.45,
         6.46, 6.47, 6.48, 6.49, 6.49, 6.50, 6.51, 6.52, 6.53, 6.54,
         6.55, 6.55, 6.56, 6.57, 6.58, 6.58, 6.59, 6.60, 6.61, 6.61,
         6.62, 6.63, 6.64, 6.64, 6.65, 6.66, 6.66, 6.67, 6.68, 6.69,
         6.69, 6.70, 6.70, 6.71, 6.71, 6.72, 6.73, 6.74, 6.74, 6.75,
         6.75, 6.76, 6.76, 6.76, 6.77, 6.77, 6.78, 6.78, 6.78, 6.79,
         6.79, 6.79, 6.80, 6.80, 6.80, 6.81, 6.81, 6.81, 6.81, 6.81,
         6.82, 6.82, 6.82, 6.82, 6.83, 6.83, 6.83, 6.83, 6.83, 6.83,
         6.84, 6.84, 6.84, 6.84, 6.84, 6.84, 6.84, 6.84, 6.84, 6.84,
         6.84, 6.84, 6.83, 6.83, 6.83, 6.82, 6.82, 6.82, 6.82, 6.82,
         6.81, 6.81, 6.80, 6.79, 6.77, 6.74, 6.71, 6.69, 6.64, 6.59
         , 6.49
         };

    // surface wave table values for epi in degrees
    private final static double [] vertical = {
         0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00,
         0.00, 0.00, 0.00, 0.00, 5.43, 5.47, 5.50, 5.54, 5.58, 5.61,
         5.64, 5.67, 5.70, 5.72, 5.75, 5.78, 5.80, 5.82, 5.85, 5.87,
         5.89, 5.91, 5.93, 5.95, 5.97, 5.98, 6.00, 6.02, 6.03, 6.05,
         6.07, 6.08, 6.10, 6.11, 6.13, 6.14, 6.15, 6.17, 6.18, 6.19,
         6.21, 6.22, 6.23, 6.24, 6.25, 6.26, 6.28, 6.29, 6.30, 6.31,
         6.32, 6.33, 6.34, 6.35, 6.36, 6.37, 6.38, 6.39, 6.40, 6.41,
         6.42, 6.42, 6.43, 6.44, 6.45, 6.46, 6.47, 6.48, 6.48, 6.49,
         6.50, 6.51, 6.52, 6.52, 6.53, 6.54, 6.55, 6.55, 6.56, 6.57,
         6.57, 6.58, 6.59, 6.59, 6.60, 6.61, 6.62, 6.62, 6.63, 6.63,
         6.64, 6.65, 6.65, 6.66, 6.67, 6.67, 6.68, 6.68, 6.69, 6.69,
         6.70, 6.71, 6.71, 6.72, 6.72, 6.73, 6.73, 6.74, 6.75, 6.75,
         6.76, 6.76, 6.77, 6.77, 6.78, 6.78, 6.79, 6.79, 6.80, 6.80,
         6.81, 6.81, 6.82, 6.82, 6.83, 6.83, 6.84, 6.84, 6.84, 6.85,
         6.85, 6.86, 6.86, 6.87, 6.87, 6.88, 6.88, 6.88, 6.89, 6.89,
         6.90, 6.90, 6.91, 6.91, 6.91, 6.92, 6.92, 6.93, 6.93, 6.93,
         6.94, 6.94, 6.95, 6.95, 6.95, 6.96, 6.96, 6.96, 6.97, 6.97,
         6.98, 6.98, 6.98, 6.99, 6.99, 7.00, 7.00, 7.00, 7.01, 7.01,
         };

    /**
     * Amplitude passed to calculate; toString prints it multiplied by 1000.
     */
    private float amplitude;
    private float amplitudeUnc;
    /**
     * Epicentral distance in degrees as given to a constructor.
     */
    private float eqEpiDistDeg;
    /**
     * Depth used by isValid; only the amplitude, distance and depth constructor assigns it, so
     * otherwise it stays 0.
     */
    private float eqDepth;
    /**
     * True when a constructor computed the value, false when the caller supplied it.
     */
    private boolean calculated;

    public MagnitudeMS(Seismograph seis, float mag, float magUnc, String equation
            , boolean fixed, boolean use, String comment)
    {
        super(seis, "MS", mag, magUnc, equation, fixed, use, comment);
    }

    public MagnitudeMS(Seismograph seis, String equation, float freq, float amp
            , float focal, float epicentralDistDeg, Location loc) throws XExpression, IOException
    {
        this(seis, 0f, 0f, equation, false, true, " ");
        // The location is set first because getValue returns 0 without it; the focal distance
        // argument does not enter the formula.
        this.setLocation(loc);
        this.amplitude = amp;
        this.eqEpiDistDeg = epicentralDistDeg;
        this.value = getValue(seis, focal, epicentralDistDeg);
        this.calculated = true;
    }
    
    public MagnitudeMS(Seismograph seis, float amp, float epicentralDistDeg, float depth)
    {
        super(seis, "MS");
        amplitude = amp;
        eqEpiDistDeg = epicentralDistDeg;
        // Kept for the depth limit in isValid.
        eqDepth = depth;
        // Computed directly without a location, so a later getValue returns 0 unless a location is
        // set.
        this.value = calculate(seis, amp, epicentralDistDeg, depth);
        this.calculated = true;
    }

    public MagnitudeMS(Seismograph seis, float value, float valueUnc, float amplitude, float amplitudeUnc
                                                                                    , String comment)
    {
        // No equation is stored; the value and its uncertainty are taken as given.
        this(seis, value, valueUnc, null, false, true, comment);   
        this.amplitude = amplitude;
        this.amplitudeUnc = amplitudeUnc;
        this.calculated = false;
    }

    public void setAmplitude(float amp)
    {
        this.amplitude = amp;
    }

    public float getAmplitude()
    {
        return amplitude;
    }

    public void setAmplitudeUnc(float unc)
    {
        this.amplitudeUnc = unc;
    }

    public float getAmplitudeUnc()
    {
        return amplitudeUnc;
    }

    public static boolean getAllowGeneric()
    {
        // Always false, so callers see generic responses as disallowed for MS.
        return false;
    }

    public static void setAllowGeneric(boolean allow) { }
            
    public final float getValue(Seismograph seis, float focalDist, float epicentralDistDeg)
    {
        // A fixed magnitude keeps its stored value, and its comment becomes "Fixed".
        if(this._fixed) {
            _comment = "Fixed";
            return this.value;
        }
        // Without a location this returns 0 and leaves value unchanged, even though calculate
        // itself needs no location.
        if(this._location == null) {
            return 0f;
        }

        // focalDist is ignored; the stored depth is passed along but does not enter the formula.
        value = calculate(seis, amplitude, epicentralDistDeg, eqDepth);
        return value;
    }
    
    @Override
    public boolean use()
    {
        // Returns the stored flag with no distance or comment checks.
        return _use;
    }
    
    public float getAmp()
    {
        return amplitude;
    }

    public float getAmpUnc()
    {
        return amplitudeUnc;
    }
    
    // MS = log10(A) + 1.66 * log10(delta) + 3.3, delta in degrees
    public float calculate(Seismograph seis, float amp, float epicentralDistDeg, float depth)
    {
        // A non-positive amplitude or distance would leave log10 undefined, so the reading is
        // marked as having no value.
        if(amp <= 0f || epicentralDistDeg <= 0) {
            setHasValue( false );
            return 0f;
        }
        float result = 0;
        // e.g. amp 0.001 gives log10(1/(2π)) ≈ -0.80; at 20 degrees, 1.66·log10(20) ≈ 2.16, so the
        // result is about 4.66.
        float logAmp = (float) Math.log10( amp * 1000f / (2. * Math.PI) ); // amp put in mm's  in log
        if(epicentralDistDeg != 0) result = (float) ( logAmp +
                1.66f * Math.log10(epicentralDistDeg) + 3.3 );
        setHasValue( true );
        return result;
    }


    private float correctForDistance(float mag, float distance)
    {
        int degree = (int) ( distance / 111.1f );
        degree = ( (degree < 0) ? 0 : (degree > 180) ? 180 : degree);
        float correction = (float) vertical[degree];
        return (mag + correction);
    }

    @Override
    public String toString()
    {
        // Prints value, site code, amplitude times 1000 with three decimals, then distance.
        String s = "MS "+SeisFormat.f31.form(value)+" "+SeisFormat.s5.form(seis.getSiteCode())
                + "  "+SeisFormat.f93.form(amplitude*1000f)
                + " " + SeisFormat.f112.form(getDistance());
        return s;
    }
    
    @Override
    public boolean isValid(Seismograph seis, Location eq)
    {
        // Readings without a computed value are never valid.
        if(!hasValue()) return false;
        // distance is computed before the delta is read
        eq._position.getDistance(seis.getPosition());
        double distanceDegrees = eq._position.getDelta();
        // The distance must lie between 2 and 160 degrees inclusive, and the depth must be at most
        // 60.
        return (distanceDegrees >= 2 && distanceDegrees <= 160 && eqDepth <= 60.);
    }
}
