/*
 * Computes an MLv magnitude for one station from a peak amplitude and the hypocentral and
 * epicentral distances. It evaluates an equation whose variables D, A and E are set on the Parser.
 * setEquation caches the Parser, which must exist before any calculation, because without it every
 * result is 0. getValue with a seismograph computes the nominal value plus an uncertainty from the
 * low and high bounds of the peak and the focal distance. use() and isValid both apply a 1000
 * distance limit.
 */
package com.garderel.seismology;

import com.garderel.parser.Parser;
import com.garderel.seismology.hypocenter.Location;

public class MagnitudeMLv extends Magnitude
{
    /**
     * Peak amplitude fed to the equation as A; toString prints it multiplied by 1000.
     */
    private float peak = 0f;
    private float peakUnc = 0f;
    /**
     * Last distances used by calculate; use() compares the hypocentral one with 1000.
     */
    private double fHypocentralDist = 0;
    private double fEpicentralDist = 0;
    private double a0 = 0;
    private double[] fGains = new double[4];
    private static boolean fAllowGeneric = false;
    private static boolean fAllowDistant = false;
    /**
     * Null when no equation is set or when the equation failed to parse.
     */
    private Parser _parser = null;
    
    public MagnitudeMLv(Seismograph seis, float mag, boolean use, String comment)
    {
        super(seis, "MLv", mag, use, comment);
    }

    public MagnitudeMLv(Seismograph seis, String comment)
    {
        super(seis, "MLv", comment);
    }
    
    public MagnitudeMLv(Seismograph seis, float peak, float hypocentralDist
                            , float epiDist, Location loc, String mlEquation) throws Exception
    {
        super(seis, "MLv");
        this.peak = peak;
        fHypocentralDist = hypocentralDist;
        fEpicentralDist = epiDist;
        // The location and equation must be set before getValue, which otherwise returns 0.
        this.setLocation(loc);
        setEquation(mlEquation);
        this.value = getValue(seis, hypocentralDist, epiDist);
    }
    
    public MagnitudeMLv(float value, float uncert, Seismograph seis, float peak
                                , float peakUnc, String comment, String equation)
    {
        super(seis, "MLv", value, uncert, equation, false, true, comment);
        this.peak = peak;
        this.peakUnc = peakUnc;
        this.value = value;
    }

    public MagnitudeMLv()
    {
        super(null, "MLv");
    }

    @Override
    public final void setEquation(String equation)
    {
        // Skips rebuilding when the same equation is already parsed; a null equation leaves no
        // parser.
        if(_equation != null && _parser != null && _equation.equals(equation)) return;
        _equation = equation;
        
        _parser = null;
        if(equation == null) return;
        try {
            _parser = new Parser(equation);
        } catch (Exception ex) {
            System.out.println("MagnitudeMLv.setEquation()  Bad equation:"+equation+"  err:"+ex.getMessage());
            _parser = null;
        }
    }

    
    private float calculate(double hypocentralDist, double epicentralDist, float amplitude)
    {
        // A negative amplitude returns 0 without marking hasValue.
        if(amplitude < 0) return 0f;
        float result = 0;
         if(this._parser != null) {
            _parser.D = hypocentralDist;
            _parser.A = amplitude;
            _parser.E = epicentralDist;
            try {
                result =  (float) _parser.calculate();
                setHasValue(true);
            } catch (Exception e) {
                result = 0;
                System.out.println("Bad parsing in MLv err:"+e.getMessage());
            }
         }
        // Results below -4 are reset to 0, e.g. -4.5 becomes 0 while -3.9 is kept.
        if(result < -4f) result = 0f;
        return result;
    }
    
    private float calculate(double hypocentralDist, double epiDist)
    {
        // Stores the distances and the value, so use() and the getters see the latest calculation.
        fHypocentralDist = hypocentralDist;
        fEpicentralDist = epiDist;
        value = calculate(hypocentralDist, epiDist, peak);
        return value;
    }

    // Recalculates from the given distances unless the magnitude is fixed.
    public double getValue(double focalDist, double epiDist)
    {
        if(_fixed) {
            _comment = "Fixed";
        } else {
            calculate(focalDist, epiDist);
        }
        return value;
    }

    
    public final float getValue(Seismograph seis, float focalDist, float epiDist)
                                                                throws Exception
    {
        if(_fixed) {
            _comment = "Fixed";
            return value;
        }
        // Returns 0 without changing value or hasValue when no location is set.
        if(_location == null) {
            System.out.println("fLocation==null in MagnitudeML.getValue");
            return 0f;
        }
        float lowAmp = peak - peakUnc;
        float highAmp = peak + peakUnc;
        // Only the focal distance is bounded; the epicentral distance stays fixed in both bound
        // calculations.
        float lowFocal = (float)_location.getPosition().getMinDistance(this.getSeismograph().getPosition()
                , _location._param.latitudeUnc, _location._param.longitudeUnc, _location._param.depth, _location._param.depthUnc);
        float highFocal = (float)_location.getPosition().getMaxDistance(this.getSeismograph().getPosition()
                , _location._param.latitudeUnc, _location._param.longitudeUnc, _location._param.depth, _location._param.depthUnc);
        
        // The low peak goes with the minimum focal distance and the high peak with the maximum;
        // the uncertainty is half their difference, e.g. 3.0 and 3.4 give 0.2. The nominal run
        // comes last, so the stored distances and value match it.
        float lowValue = calculate(lowFocal, epiDist, lowAmp);
        float highValue = calculate(highFocal, epiDist, highAmp);
        value = calculate(focalDist, epiDist);        
        this.setUnc( (highValue - lowValue)/2f);
        return this.value;
    }


    @Override
    public boolean use()
    {
        // Readings commented "Generic" are dropped unless fAllowGeneric is set; once false, _use
        // stays false.
        if ((_comment.equalsIgnoreCase("Generic") )
                                && !fAllowGeneric) _use = false;
        if (fHypocentralDist > 1000. && !fAllowDistant) _use = false;
        return _use;
    }
    
    @Override
    public String toString()
    {
        // The peak is printed times 1000 with three decimals, e.g. 0.0123 prints 12.300.
        String s = "MLv "+String.format("%3.1f %5s %9.3f %11.2f"
                            ,value, seis.getSiteCode(), peak*1000, getDistance());
        return s;
    }

    /**
     * @return the peak
     */
    public float getPeak() {
        return peak;
    }

    /**
     * @param peak the peak to set
     */
    public void setPeak(float peak) {
        this.peak = peak;
    }

    /**
     * @return the peakUnc
     */
    public float getPeakUnc() {
        return peakUnc;
    }

    /**
     * @param peakUnc the peakUnc to set
     */
    public void setPeakUnc(float peakUnc) {
        this.peakUnc = peakUnc;
    }

    /**
     * @return the fHypocentralDist
     */
    public double getHypocentralDist() {
        return fHypocentralDist;
    }

    /**
     * @param hypocentralDist the fHypocentralDist to set
     */
    public void setHypocentralDist(float hypocentralDist) {
        fHypocentralDist = hypocentralDist;
    }

    /**
     * @param epicentralDist the fEpicentralDist to set
     */
    public void setEpicentralDist(float epicentralDist) {
        fEpicentralDist = epicentralDist;
    }

    /**
     * @return the a0
     */
    public double getA0() {
        return a0;
    }

    /**
     * @param a0 the a0 to set
     */
    public void setA0(double a0) {
        this.a0 = a0;
    }

    /**
     * @return the fGains
     */
    public double[] getfGains() {
        return fGains;
    }

    /**
     * @param fGains the fGains to set
     */
    public void setfGains(double[] fGains) {
        this.fGains = fGains;
    }
    public static boolean getAllowDistant()
    {
        return fAllowDistant;
    }

    public static void setAllowDistant(boolean allow)
    {
        fAllowDistant = allow;
    }
    
    @Override
    public boolean isValid(Seismograph seis, Location eq)
    {
        // The reading is valid when the epicentre lies within 1000 of the station.
        return eq._position.getDistance(seis.getPosition()) <= 1000.0;
    }
}
