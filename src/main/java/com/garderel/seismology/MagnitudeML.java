/*
 * Computes a local (ML) magnitude for one station reading from an amplitude in counts and its
 * frequency. The amplitude is converted through the station's response file, or through a generic
 * response when that is allowed, and the Parser then evaluates the user's equation. The full
 * constructor stores the reading and its location, then getValue runs calculate three times: at
 * the nominal values and at the low and high ends of the frequency, amplitude and distance bounds.
 * Half the spread of the two bound results becomes the uncertainty. calculate and readResponseFile
 * both write _comment, and use() reads that comment together with the class-wide fAllowGeneric and
 * fAllowDistant flags to decide whether the reading counts.
 */
package com.garderel.seismology;

import com.neemsoft.jmep.XExpression;
import com.garderel.parser.Parser;
import com.garderel.response.ResponseFile;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.util.SeisFormat;

import java.io.IOException;

public class MagnitudeML extends Magnitude
{

    /**
     * Amplitude in counts as passed to calculate; getAmplitude clamps it to zero when it is
     * negative.
     */
    private float amplitude = 0;
    private float amplitudeUnc = 0;
    private float frequency = 0;
    private float frequencyUnc = 0;
    /**
     * Focal distance used for the nominal value and for use()'s 600 limit; setDelta writes it.
     */
    private float focalDist;
    /**
     * Distance correction read back from the parser after each calculate call.
     */
    private float a0;
    /**
     * Replaced by a new instance on every readResponseFile call; calculate takes the Wood-Anderson
     * gains from it.
     */
    private ResponseFile fResponseFile = null;
    /**
     * Static, so one setting applies to every ML reading; when false, a response file that is
     * missing or fails to read makes calculate return 0 or throw, and makes use() false.
     */
    private static boolean fAllowGeneric = false;
    private static boolean fAllowDistant = false;
    /**
     * Built from _equation and rebuilt in calculate only when the equation text changes.
     */
    private Parser _parser = null;
    
    public MagnitudeML(Seismograph seis, float mag, float magUnc, String equation
            , boolean fixed, boolean use, String comment)
    {
        super(seis, "ML", mag, magUnc, equation, fixed, use, comment);
    }

    public MagnitudeML(Seismograph seis, float mag, float magUnc, String equation
            , float amplitude, float amplitudeUnc, float frequency, float frequencyUnc, String comment)
    {
        this(seis, mag, magUnc, equation, false, true, comment);
        this.frequency = frequency;
        this.amplitude = amplitude;
        this.frequencyUnc = frequencyUnc;
        this.amplitudeUnc = amplitudeUnc;
    }

    public MagnitudeML()
    {
        super(null, "ML");
    }
    
    public MagnitudeML(Seismograph seis, String equation, float freq, float amp
            , float focal, float epicentralDist, Location loc) throws XExpression, Exception
    {
        this(seis, 0f, 0f, equation, false, true, " ");        
        // The location is set before computing because getValue returns 0 when _location is null.
        this.setLocation(loc);
        frequency = freq;
        amplitude = amp;
        focalDist = focal;
        // A frequency or amplitude at or below 1e-5 is treated as missing, and the value is set to
        // 0 without calculating.
        if(!(frequency <= 1e-5f) && !(amplitude <= 1e-5f)) {
            this.setValue( getValue(seis, focalDist, epicentralDist));
        } else {
            this.setValue( 0f );
        }
    }

    public void setAmplitude(float amp)
    {
        this.amplitude = amp;
    }

    public float getAmplitude()
    {
        // A negative amplitude is clamped to 0 in the field itself, so later reads see 0.
        if(amplitude < 0f) amplitude = 0;
        return amplitude;
    }

    public void setAmplitudeUnc(float unc)
    {
        this.amplitudeUnc = unc;
    }

    public float getAmplitudeUnc()
    {
        // A NaN uncertainty is replaced by 0 in the field itself.
        if(Float.isNaN(amplitudeUnc)) amplitudeUnc = 0;
        return amplitudeUnc;
    }

    public void setFrequency(float freq)
    {
        this.frequency = freq;
    }

    public float getFrequency()
    {
        return frequency;
    }

    public void setFrequencyUnc(float unc)
    {
        this.frequencyUnc = unc;
    }

    public float getFrequencyUnc()
    {
        return frequencyUnc;
    }


    public void setDelta(float delt)
    {
        this.focalDist = delt;
    }

    public float getA0()
    {
        return a0;
    }

    public void setA0(float a0)
    {
        this.a0 = a0;
    }

    public static boolean getAllowGeneric()
    {
        return fAllowGeneric;
    }

    public static void setAllowGeneric(boolean allow)
    {
        fAllowGeneric = allow;
    }

    public static boolean getAllowDistant()
    {
        return fAllowDistant;
    }

    public static void setAllowDistant(boolean allow)
    {
        fAllowDistant = allow;
    }
    
    public final float getValue(Seismograph seis, float focalDist, float epicentralDist)
                throws XExpression, Exception
    {
        // A fixed magnitude keeps its stored value, and its comment is overwritten with "Fixed".
        if(_fixed) {
            _comment = "Fixed";
            return getValue();
        }
        // Without a location there are no distance bounds, so hasValue is cleared and 0 is
        // returned.
        if(_location == null) {
            System.out.println("fLocation==null in MagnitudeML.getValue");
            setHasValue(false);
            return 0f;
        }

        float loFreq = frequency-frequencyUnc;
        float hiFreq = frequency+frequencyUnc;
        float loAmp = amplitude - amplitudeUnc;
        float hiAmp = amplitude + amplitudeUnc;
        
        // The distance bounds come from moving the epicentre within its latitude and longitude
        // uncertainties; the focal bounds also use the depth and its uncertainty.
        float loEpi = (float)_location.getPosition().getMinDistance(this.getSeismograph().getPosition()
                , _location._param.latitudeUnc, _location._param.longitudeUnc);
        float hiEpi = (float)_location.getPosition().getMaxDistance(this.getSeismograph().getPosition()
                , _location._param.latitudeUnc, _location._param.longitudeUnc);
        float loFocal = (float)_location.getPosition().getMinDistance(this.getSeismograph().getPosition()
                ,  _location._param.latitudeUnc, _location._param.longitudeUnc, _location._param.depth, _location._param.depthUnc);
        float hiFocal = (float)_location.getPosition().getMaxDistance(this.getSeismograph().getPosition()
                ,  _location._param.latitudeUnc, _location._param.longitudeUnc, _location._param.depth, _location._param.depthUnc);
        
        // loVal pairs the high frequency with the low amplitude and the minimum distances, and
        // hiVal uses the opposite pairing; the uncertainty is half their difference, e.g. 2.8 and
        // 3.2 give 0.2. The nominal call runs last, so _comment, a0 and hasValue reflect it.
        float loVal = calculate(seis, hiFreq, loAmp, loFocal, loEpi, _equation);
        float hiVal = calculate(seis, loFreq, hiAmp, hiFocal, hiEpi, _equation);    
        this.value = calculate(seis, frequency, amplitude, focalDist, epicentralDist, _equation);        
        setUnc((hiVal - loVal)/2f);
        return this.value;
    }
    
    
    @Override
    public boolean use()
    {
        // Re-reading the file rewrites _comment to "" or "File Err", so the checks below see the
        // outcome of this read; an exception also clears _use.
        try {
            readResponseFile(seis);
        } catch (Exception e) {
            this._use = false;            
            System.out.println(e.getMessage());
        }
        // Once cleared, _use is never set back to true by this method.
        if ((_comment.equalsIgnoreCase("Generic") || _comment.equalsIgnoreCase("File Err"))
                                && !fAllowGeneric) _use = false;
        // Readings with a focal distance over 600 are dropped unless distant use is allowed.
        if (focalDist > 600f && !fAllowDistant) _use = false;
        return _use;
    }
    

    public float calculate(Seismograph seis, float frequency, float counts, float focalDist
                                                    , float epicentralDist, String equation) throws XExpression, Exception
    {
        // A zero amplitude or frequency yields 0 before the parser is touched; a zero frequency
        // would otherwise give an infinite period.
        if(counts == 0f) return 0f;
        if(frequency == 0f) return 0f;
        // The parser is rebuilt only when the equation text differs from the cached one, so
        // repeated calls with the same equation reuse it.
        if(_equation == null || !equation.equals(_equation) || _parser == null) {
            _equation = equation;
            _parser = new Parser(equation);
        }
        
        float response = 1.1630206e-05f;
        // The period is the reciprocal of the frequency, e.g. frequency 5 gives period 0.2.
        _parser.period = 1. / frequency;
        float myMag = 0;
        try {
            // The response file is read anew for each calculation; a failed read without generic
            // permission returns 0 before any gains are used.
            boolean ok = this.readResponseFile(seis);
            if(!ok && !fAllowGeneric) return 0f;
            double gains[] = new double[4];
            // woodAnderson fills gains, and only gains[1] is passed to the equation as the trace
            // amplitude.
            myMag = (float)fResponseFile.woodAnderson(seis.getSiteCode(), frequency, counts, gains);
            _parser.traceAmplitude = (float)gains[1];
            _comment = "Eqlocl";
        } catch (Exception ioe) {
            // In the fallback, counts are scaled by the generic response and by period/2π. Without
            // generic permission the reading is marked unused and the exception propagates to the
            // caller.
            _parser.traceAmplitude = counts * response * _parser.period / (2. * Math.PI);
            if(!fAllowGeneric) {
                _use = false;
                throw ioe;
            }            
            _comment = "Generic";
        }
        // waRatio is the inverse of the Wood-Anderson gain at this frequency; the ground and
        // surface-wave amplitudes are set to 0 so the equation sees 0 for them.
        _parser.waRatio = 1. / (float) ResponseFile.woodAndersonGain(frequency);
        _parser.groundAmplitude = 0;
        _parser.surfaceWaveAmplitude = 0;
        _parser.delta = focalDist;
        _parser.distance = epicentralDist;
        float result = (float) _parser.calculate();
        // a0 is read from the parser after evaluation, so getA0 reflects the last calculate call.
        this.a0 = (float) _parser.a0;
        myMag += a0;
        setHasValue(true);
        return result;
    }

    // Generic instrument response used when no response file is available.
    private float response(Seismograph seis, float frequency) throws IOException
    {
        return 1.1630206e-05f;
    }

    public boolean readResponseFile(Seismograph seis) throws Exception
    {
        fResponseFile = new ResponseFile();
        try {
            boolean ok = fResponseFile.read(seis.getSiteCode(), _responseFilePath, _eventDate);
            // A false read returns false; the comment becomes "File Err" only when generic
            // responses are disallowed, and otherwise keeps its earlier text.
            if(!ok) {
                if(!fAllowGeneric) {
                    _comment = "File Err";
                }
                return false;
            }
            _comment = "";
            return true;
        } catch (Exception e) {
            // Read exceptions mark the comment and are rethrown for the caller to handle.
            _comment = "File Err";
            throw e;
        }
    }

    @Override
    public String toString()
    {
        // Prints value, site code, frequency ± uncertainty, amplitude ± uncertainty truncated to
        // integers, and distance.
        String s = "ML "+SeisFormat.f31.form(value)+" "+SeisFormat.s5.form(seis.getSiteCode())
                + " "+SeisFormat.f41.form(frequency)+" \u00B1 "+SeisFormat.f31.form(frequencyUnc)
                +"  "+SeisFormat.d6.form((int)amplitude)+" \u00B1 "+SeisFormat.d4.form((int)amplitudeUnc)
                + "  " + SeisFormat.f72.form(getDistance());
        return s;
    }
    
    @Override
    public boolean isValid(Seismograph seis, Location eq)
    {
        // The reading is valid only when the epicentre lies within 600 of the station, the same
        // limit that use() applies to focal distance.
        return eq._position.getDistance(seis.getPosition()) <= 600.0;
    }
}
