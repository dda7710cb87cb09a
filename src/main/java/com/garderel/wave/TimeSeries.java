package com.garderel.wave;

import com.garderel.geo.GeoPosition;
import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;

/** Holds one component of time series data.
 */
public class TimeSeries
{
    public String	    fSiteDataSetName;
    public String	    fSiteName;
    public String	    fChannelSetName;
    public String	    fChannelName;

    /** The start time of the waveform */
    public SeisCalendar	    fStartTime;
    public long			fMicrosecsPerSample;
    public double		fSync;
    public String		fSyncSource;
    /** The count values of each sample taken at equal intervals starting at fStartTime,
     * with enough space for appending things.
     */
    public float[]		fSamples;

    /** Converts the count values to readable volts, etc. */
    public CountConverter	cc;

    /** The units of the samples, if any */
    public int			fUnits;
    public int			fNumSamples;
    public int			fZeroPos;

    /** The location on the planet of the sensor that collected this series */
    public GeoPosition	    fGeoPos;

    private int		    fPos; // temporary for extending

    public TimeSeries()
    {
	this.fSiteDataSetName = "___";
	this.fSiteName = "___";
	this.fChannelSetName = "_";
	this.fChannelName = "_";
	this.fStartTime = null;
	this.fMicrosecsPerSample = 0;
	this.fSync = 0;
	this.fSyncSource = null;
	this.fSamples = null;
	this.cc = new CountConverter();
	this.fUnits = 0;
	this.fNumSamples = 0;
	this.fZeroPos = 0;
	this.fGeoPos = new GeoPosition();
    }

    /** Returns a guess at the units code based on the first letter of the channel name.
     */
    public static int getUnits(String name)
    {
	if (name == null) {
	    return(0);
	}
	char    unit = name.toLowerCase().charAt(0);
	switch(unit) {
	    case 'v': case 'b': case 's':
	    return(2);
	    case 'a': case 'e':
	    return(3);
	    case 'd':
	    return(1);
	    case 'p':
	    return(4);
	    case 'r':
	    return(5);
	    default:
	    return(0);
	}
    }

    /** Returns a units code based on the standard mini-seed 2nd letter. */
    public static int getMiniSeedUnits(String name)
    {
	if (name == null || name.length() != 3) {
	    return(0);
	}
	char    unit = name.toUpperCase().charAt(1);
	switch(unit) {
	    case 'L': case 'H': case 'P':
	    return(2);
	    case 'N':
	    return(3);
	    case 'M':
	    return(1);
	    case 'D':
	    return(4);
	    case 'J':
	    return(5);
	    case 'Q':
	    return(6);
	    default:
	    return(0);
	}
    }

    /** Adds a sample to the growing channel */
    public void appendSample(float samp)
    {
	// fPos counts the samples appended so far. The array grows 5000 floats at a time, so 5001
	// samples use a 10000-float array.
	if (fSamples == null) {
	    fSamples = new float[5*1000];
	    fPos = 0;
	}
	if (fPos >= fSamples.length) {
	    // extend
	    float[]   bigger = Prof.newFloat(fSamples.length + 5*1000);
	    System.arraycopy(fSamples, 0,
		bigger, 0, fPos);
	    fSamples = bigger;
	}
	fSamples[fPos] = samp;
	fPos++;
    }

    /** After adding samples, call this to mark the end and trim the unused space */
    public void cleanupSamples()
    {
	if (fSamples != null) {
	    fNumSamples = fPos;
	    if (fPos < fSamples.length) {
		// shrink
		float[]	temp = Prof.newFloat(fNumSamples);
		System.arraycopy(fSamples, 0, temp, 0, fNumSamples);
		fSamples = temp;
	    }
	}
    }

}
