package com.garderel.wave;

import com.garderel.seismology.Arrival;
import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.sitestatus.SiteStatus;
import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.filter.BandIIRFilter;
import com.garderel.wave.filter.Decimator;
import com.garderel.wave.filter.HighIIRFilter;
import com.garderel.wave.filter.LowIIRFilter;
import com.garderel.wave.filter.PreTrig02Filter;
import com.garderel.wave.filter.SiteFilters;
import com.garderel.wave.fourier.WaveformFourier;
import com.garderel.wave.stalta.StaLtaPicker;

import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class Channel extends SeisItem
{
	// Directions returned by getDirection()
	public final static int EAST = 1;
	public final static int NORTH = EAST + 1;
	public final static int UP = NORTH + 1;
	public final static int NODIRECTION = UP + 1;
        public final static int VECTORSUM = NODIRECTION + 1;

	public final static transient int MILLION = 1000000;
        public final static transient float FMILLION = 1e6f;

        // types of unit conversion possible
        public final static int SIMPLE_SHIFT = 1;
        public final static int FOURIER_SHIFT = 2;
        public final static int INTEGRATE_SHIFT = 3;

        // Constants for zeroPos
        public final static int MIDZERO = 0;
        public final static int BOTTOMZERO = MIDZERO + 1;
        public final static int QUARTERZERO = BOTTOMZERO + 1;
        public final static int CUSTOMZERO = QUARTERZERO + 1;

	/**  Waveforms. Each <code>Channel</code> can be more than one trace.
	 */
	public Waveforms fWaveforms = new Waveforms();

	public Waveform fFilteredWave = null;

	/**
	 * Shared by all channels and created the first time a filtered wave is needed.
	 */
	protected static WaveformFourier FOURIER = null;

	/** A <code>list</code> of <code>WaveArrivals</code>. */
	protected ArrayList<Arrival> fArrivals = null;

	protected ArrayList<Arrival> fExpectedArrivals = null;

	/** Used to convert counts to true units and vice versa.
	 */
	public CountConverter fCountConverter = null;

	protected int fUnits = 0;

	protected int fDisplayUnits = 0;

	protected float fLowPassHz = 0f;

	protected float fHighPassHz = 0f;

	protected LinkedList<float[]> fNotchFilters = new LinkedList<float[]>();

	// Odd filter currently applied, 0 for none.
	protected int _oddFilter = 0;

	// indicates whether this channel is currently being filtered
	protected boolean fUseFilter = false;

	// A way for the user to put a comment on a channel, like 'This is bad.'
	protected String fRemark = "";

	/** 1-char name of this component (N, E, V etc) to make it
	 *  easier to compute orientation rotation.
	 */
	protected char fShortName = ' ';

        public static int _unitShiftMode = FOURIER_SHIFT;

        /**
         * Peak values around the P and S arrivals.
         */
        protected float fPeakP = 0f;
        protected float fPeakS = 0f;

        /**
         * Average values of the filtered waves over the arrival widths.
         */
        protected float fAvgP = 0f;
        protected float fAvgS = 0f;

        // Type of this waveform, either MIDZERO, BOTTOMZERO ...
        protected int fZeroPos = MIDZERO;

        // Indicates whether this has been flipped or not
        protected boolean polarityHasBeenFlipped = false;
        
        // Azimuth and dip of the sensor
		public short fAzimuth = 0;
		public short fDip = 0;

	public Channel()
	{
		this("?");
	}

	public Channel(String name)
	{
		super(name);

		// The short name is the name's first character unless one is given, e.g. "HHZ" gives 'H'.
		if(name != null && name.length() > 0)
			setShortName(name.charAt(0));

                // A channel named SUM, ignoring case, starts as BOTTOMZERO, which makes it a data
                // waveform that is never filtered.
                if (name != null && isVectorSum())
                    fZeroPos = BOTTOMZERO;
	}

        public Channel(String name, char shortName)
        {
            this(name);
            setShortName(shortName);
        }

        public char getShortName()
        {
            return fShortName;
        }

	/** @return <code>String</code> with the last character of the
	 *  trimmed name of this <code>Channel</code>, or "U" if the name is empty.
	 */
	public String getMiniseedOrientation()
	{
		String orientation = "U";
		String  trim = fName.trim();
                if (trim.length() > 0)
                    orientation = trim.substring(trim.length() - 1);

		return orientation;
	}

	public String getDottedName()
	{
		SiteData site = getSite();
		ChannelSet chanSet = getChannelSet();
		String msLoc = "";
			
		if(chanSet != null)
			msLoc = chanSet.getMiniSeedLocation();
		if(msLoc == null)
			msLoc = "";

		String siteName = "";
		String siteMs = "";
	
		if(site != null)
		{
			siteName = site.getName();
			siteMs = site.getMiniSeedNetwork();
		}

		// Empty parts stay in place, e.g. network XX, site ABC, no location and channel HHZ give
		// "XX.ABC..HHZ".
		return siteMs + "." + siteName + "." + msLoc.trim() + "." +getName();
	}

	public double getDisplacementPeak(SeisCalendar start, SeisCalendar end, 
		float hz)
	{

		double peak = -1.0;
		if(fCountConverter != null)
		{
			// Works on a clone so this channel's filter and display units stay as they are.
			Channel clonedChannel = (Channel) clone();
			clonedChannel.setDisplayUnits(1);
			float highest = 50f;
			// Upper band edge is the Nyquist rate, e.g. 10,000 microseconds per sample gives 50
			// Hz; with no samples it stays at 50 Hz.
			if(getMicrosecsPerSample() != 0)
				highest = FMILLION / (2 * getMicrosecsPerSample() );
			clonedChannel.setFilter(hz, highest);

			Waveform wd = clonedChannel.getFilteredWave();
			if(wd != null)
			{
				// Returns -1 when there is no count converter or filtered wave; otherwise the true
				// peak times 1000.
				peak = clonedChannel.getTrueValueM(wd.getPeak(start, end, Waveform.DISPLAYEDZERO)) * 1000.0;
			}
		}
		return peak;
	}
	
	@Override
	public void setSync(double f)
	{
		super.setSync(f);
		double offset = getOffset();
		fWaveforms.setOffset(offset);
		
		if(fFilteredWave != null)
			fFilteredWave.setOffset(offset);
		
		setArrivalOffset(offset);
	}

	public void setArrivalOffset(double offset)
	{
		if(fArrivals != null)
		{
			Iterator iter = fArrivals.iterator();
			while(iter.hasNext())
			{
				Arrival arr = (Arrival)iter.next();
				arr.setOffset(offset);
			}
		}
		if(fExpectedArrivals != null)
		{
			Iterator iter = fExpectedArrivals.iterator();
			while(iter.hasNext())
			{
				Arrival arr = (Arrival)iter.next();
				arr.setOffset(offset);
			}
		}
	}

	/** @return <code>Waveforms</code> associated with this <code>Channel</code>. */
	public Waveforms getWaveforms()
	{
		return fWaveforms;
	}

	@Override
	public SeisCalendar getStartCalendar()
	{
		SeisCalendar cal = null;
		if(fWaveforms != null && !fWaveforms.isEmpty())
		{
			cal = fWaveforms.getStartCalendar();
		}
		// With no waveform data the start falls back to the earliest recorded arrival; expected
		// arrivals are not considered.
		if(cal == null &&
			fArrivals != null)
			cal = getEarliestArrivalCalendar();

		return cal;
	}

	/** Change the starting calendar of all data and waveforms associated
	 *  with this <code>Channel</code>.
	 *  @param cal <code>SeisCalendar</code> to change the start <code>SeisCalendar</code>
	 *		to.
	 */
	public void setStartCalendar(SeisCalendar cal)
	{
		SeisCalendar old = getStartCalendar();
		// Both calendars must be non-null.
		moveTime(cal.getMillisec() - old.getMillisec());
	}

	/** Move all times associated with this <code>Channel</code> by this
	 *  many milliseconds.
	 *  @param millisecs  Number of milliseconds to move all times
	 *		associated with this <code>Channel</code>.
	 */
	@Override
	public void moveTime(long millisecs)
	{
		if(fWaveforms != null)
			fWaveforms.moveTime(millisecs);

		// The filtered wave is moved only when its start differs from the raw start after the raw
		// waves were moved, so a filtered wave already at the new start is not moved again.
		if(fFilteredWave != null &&
				fWaveforms != null &&
				!fFilteredWave.getStartCalendar().equals(fWaveforms.getStartCalendar()))
			fFilteredWave.moveTime(millisecs);

		if(fArrivals != null)
		{
			Iterator e = fArrivals.iterator();
			while(e.hasNext())
			{
				WaveArrival arr = (WaveArrival)e.next();
				arr.moveTime(millisecs);
			}
		}
		if(fExpectedArrivals != null)
		{
			Iterator e = fExpectedArrivals.iterator();
			while(e.hasNext())
			{
				WaveArrival arr = (WaveArrival)e.next();
				arr.moveTime(millisecs);
			}
		}
	}

	/** Set the sample period of all <code>Waveforms</code> of this
	 *  <code>Channel</code>.
	 *  @param mps microseconds per sample
	 */
	public void setMicrosecsPerSample(int mps)
	{
		if(fWaveforms != null)
			fWaveforms.setMicrosecsPerSample(mps);
	}

	/** @return <code>SeisCalendar</code> of the start of this <code>Channel</code>'s
	 *		trace, without offset subtracted.
	 */
	public SeisCalendar getStartCalendarNoOffset()
	{
		SeisCalendar cal = null;
		if(fWaveforms != null && !fWaveforms.isEmpty())
		{
			cal = fWaveforms.getStartCalendarNoOffset();
		}
		else
		{
			if(fArrivals != null)
				cal = getEarliestArrivalCalendarNoOffset();
		}
		return cal;
	}

	/** @return <code>SeisCalendar</code> of the end of this
	 *  <code>Channel</code>'s trace.
	 */
	@Override
	public SeisCalendar getStopCalendar()
	{
		SeisCalendar cal = null;
		if(fWaveforms != null && !fWaveforms.isEmpty())
		{
			cal = fWaveforms.getStopCalendar();
		}
		else
		{
			if(fArrivals != null)
				cal = getLatestArrivalCalendar();
		}
		return cal;
	}

	/** @return <code>SiteData</code> associated with this <code>Channel</code>. */
	@Override
	public SiteData getSite()
	{
		SiteData site = null;
		if(fParent != null)
		{
			site = (SiteData)fParent.getParent();
		}
		return site;
	}

	public String getSiteCode()
	{
		String code = "";
		SiteData s = getSite();
		if(s != null)
			code = s.getName();
		return code;
	}

	public SiteDataSet getSiteDataSet()
	{
		SiteDataSet sds = null;
		// The site data set is the channel set's grandparent.
		if(fParent != null)
			sds = (SiteDataSet)fParent.getParent().getParent();
		return sds;
	}

	/** @return <code>ChannelSet</code> associated with this <code>Channel</code>. */
	public ChannelSet getChannelSet()
	{
		return (ChannelSet)fParent;
	}

	public ArrayList<Channel> getChannelSetWithSameUnits()
	{
		ArrayList<Channel> chans = new ArrayList<Channel>();
		if(fParent == null || !hasWaveforms())
			return chans;

		SortedChannels allChans = fParent.getChannels();

		// Channels match on units and on the first waveform's sample period; this channel is
		// itself included.
		long mps = getWaveforms().get(0).getMicrosecsPerSample();
		Iterator e = allChans.iterator();

		while(e.hasNext())
		{
			Channel chan = (Channel)e.next();
			if( (chan.getUnits() == getUnits()) && chan.hasWaveforms() )
			{
				long chanmps = chan.getWaveforms().get(0).getMicrosecsPerSample();
				if(mps == chanmps)
					chans.add(chan);
			}
		}
		
		return chans;
	}

	/** @return <code>SortedChannels</code>, how convenient. */
	@Override
	public SortedChannels getChannels()
	{
		SortedChannels v = new SortedChannels();
		v.addSorted(this);
		return v;
	}

	@Override
	public ArrayList<Channel> getChannelsNoSort()
	{
		ArrayList<Channel> v = new ArrayList<Channel>();
		v.add(this);
		return v;
	}

	/** @return <code>WaveArrival</code> of the type associated with the input
	 *		of this method.
	 *  @param ph Phase name of the arrival that you're looking for.
	 */
	@Override
	public WaveArrival getArrival(String ph)
	{
		WaveArrival temp = null;
		if(fArrivals != null)
		{
			Iterator iter = fArrivals.iterator();
			// The first arrival whose trimmed phase matches, ignoring case, is returned; ph itself
			// is not trimmed.
			while(iter.hasNext() && temp == null)
			{
				WaveArrival arr = (WaveArrival)iter.next();
				String phase = arr.phase;
				if(phase != null && phase.trim().equalsIgnoreCase(ph))
				{
					temp = arr;
				}
			}
		}
		return temp;
	}

	/** @return list of all <code>WaveArrivals</code>
	 *		associated with this <code>Channel</code>.
	 */
	@Override
	public AbstractList<Arrival> getArrivals()
	{
		return fArrivals;
	}

	@Override
	public AbstractList<Arrival> getExpectedArrivals()
	{
		return fExpectedArrivals;
	}

	public SeisCalendar getEarliestArrivalCalendar()
	{
		SeisCalendar low = null;
		if(fArrivals != null)
		{
			Iterator e = fArrivals.iterator();
			while(e.hasNext())
			{
				WaveArrival arr = (WaveArrival)e.next();
				if(low == null || arr.getTime().before(low))
					low = arr.getTime();
			}
		}
		return low;
	}

	public SeisCalendar getEarliestArrivalCalendarNoOffset()
	{
		SeisCalendar low = null;
		if(fArrivals != null)
		{
			Iterator e = fArrivals.iterator();
			while(e.hasNext())
			{
				WaveArrival arr = (WaveArrival)e.next();
				if(low == null || arr.getTimeNoOffset().before(low))
					low = arr.getTimeNoOffset();
			}
		}
		return low;
	}

	public SeisCalendar getLatestArrivalCalendar()
	{
		SeisCalendar high = null;
		if(fArrivals != null)
		{	
			Iterator e = fArrivals.iterator();
			while(e.hasNext())
			{
				WaveArrival arr = (WaveArrival)e.next();
				if(high == null || arr.getTime().after(high))
					high = arr.getTime();
			}		
		}
		return high;
	}

	public String getSiteDescription()
	{
		return getSite().getDescription();
	}

	public int getPeakIndex()
	{
		int index = 0;
		Waveform w = getFilteredWave();
		if(w != null)
		{
			index = w._peakIndex;
			// A negative index means no peak is stored yet; computing the peak fills it in.
			if(index < 0)
			{
				w.getPeak();
				index = w._peakIndex;
			}
		}
		return index;
	}

	public SeisCalendar getPeakTime()
	{
		// Needs a filtered wave; with none this fails rather than returning null.
		return getFilteredWave().getCalendarAtSample(getPeakIndex());
	}

	@Override
	public float getPeak()
	{
		float peak = 0f;
		Waveform filteredWave = getFilteredWave();
		if(filteredWave != null)
		{
			peak = filteredWave.getPeak();
		}
		return peak;
	}

	public float getFrequency(SeisCalendar cal, int numsamples,
			float highPass, float lowPass, int units)
	{
		// Filter and display units are changed only for this measurement and put back afterwards;
		// putting them back also clears the cached filtered wave.
		float peak = 0f;
		float oldhi = getHighPassHz();
		float oldlo = getLowPassHz();
		int oldunits = getDisplayUnits();
		setDisplayUnits(units);
		setFilter(highPass, lowPass);

		Waveform w = getFilteredAndClippedWave(true);
		if(w != null)
		{
			WaveformFourier wf = new WaveformFourier();
			peak = wf.getPeakFrequency(w, cal, numsamples);
		}
		setDisplayUnits(oldunits);
		setFilter(oldhi, oldlo);
		return peak;
	}

        // Peak with explicitly assigned high- and low-pass bands.
    public float getNaturalPeak(float highPass, float lowPass, int units, SeisCalendar start, SeisCalendar fin)
    {
        float peak = 0f;
        float oldhi = getHighPassHz();
        float oldlo = getLowPassHz();
        int oldunits = getDisplayUnits();
        setDisplayUnits(units);
            setFilter(highPass, lowPass);
            Waveform w = getFilteredWave();
        if (w != null)
        {
            peak = w.getPeak(start, fin, Waveform.DISPLAYEDZERO);
            // The peak is turned into true units only when no unit shift is in effect.
            if (getUnits() == getDisplayUnits())
            {
                CountConverter cc = getCountConverter();
                if (cc != null)
                    peak = cc.getValue(peak);
            }
        }

        // Restore the previous filter and display units.
        setDisplayUnits(oldunits);
        setFilter(oldhi, oldlo);

        return peak;
    }
    
    public float getCrossingFrequency(SeisCalendar cal, float highPass, float lowPass, int units)
    {
        float freq = 0f;
        float oldhi = getHighPassHz();
        float oldlo = getLowPassHz();
        int oldunits = getDisplayUnits();
        setDisplayUnits(units);
        setFilter(highPass, lowPass);
        Waveform w = getFilteredWave();
        if (w != null)
        {
            int n = w.getSampleNumAtCalendar(cal);
            // Sample 0 and anything outside the wave give 0 Hz.
            if (n > 0 && n < w.getNumSamples())
                freq = w.getCrossingFrequency(n);
        }
        
        setDisplayUnits(oldunits);
        setFilter(oldhi, oldlo);
        return freq;
    }

	@Override
	public float getPeak(SeisCalendar startCal, SeisCalendar stopCal, int zeroOffsetType)
	{
		float peak = 0f;
		Waveform w = getFilteredAndClippedWave(false);

		if(w != null)
		{
			peak = w.getPeak(startCal, stopCal, zeroOffsetType);
		}
		return peak;
	}

	public SeisCalendar getPeakCalendar(SeisCalendar startCal, SeisCalendar stopCal)
	{
		SeisCalendar cal = null;
		Waveform w = getFilteredWave();
		if(w != null)
		{
			int sample = w.getPeakSample(startCal, stopCal);
			cal = w.getCalendarAtSample(sample);
		}
		return cal;
	}

	public float getZeroOffset()
	{
		float off = 0f;
		// The filtered wave's offset is preferred; the first raw waveform is used only when
		// nothing is cached.
		if(fFilteredWave != null)
		{
			off = fFilteredWave.getZeroOffset();
		}
		else
		{
			if(!fWaveforms.isEmpty())
			{
				Waveform w = fWaveforms.first();
				off = w.getZeroOffset();
			}
		}
		return off;
	}

	public float getZeroOffset(SeisCalendar startCal,
		SeisCalendar stopCal)
	{
		float off = 0f;
		if(fFilteredWave != null)
		{
			off = fFilteredWave.getZeroOffset(startCal, stopCal);
		}
		else
		{
			if(!fWaveforms.isEmpty())
			{
				Waveform w = fWaveforms.first();
				off = w.getZeroOffset(startCal, stopCal);
			}
		}
		return off;
	}

	/** @return <code>Waveform</code> associated with this <code>Channel</code>.
	 *  Be careful since this method merges all the traces that are part of this
	 *  <code>Channel</code>!
	 */
	public Waveform getWaveform()
	{
		return fWaveforms.merge();
	}

	public boolean isVertical()
	{
		if(getName() == null || getName().length() <= 0)
			return false;
		
		char c = getShortName();
		c = Character.toLowerCase(c);
		
		String name = getName().toLowerCase();

		if(c == 'v' || c == 'u' || c == 'z')
			return true;

		if(name.startsWith("c03"))
			return true;

		if(name.startsWith("c06"))
			return true;

		if(name.startsWith("up"))
			return true;

		if(name.startsWith("v"))
			return true;

		if(name.startsWith("c09") || getName().startsWith("c12"))
			return true;

		if(name.endsWith("z"))
			return true;

		return false;
	}

	/** @return true if this <code>Channel</code> is the northward
	 *		component, judged by its name.
	 */
	public boolean isNorth()
	{
		if(getName() == null || getName().length() <= 0)
			return false;
		
		char c = getShortName();
		c = Character.toLowerCase(c);
		String name = getName().toLowerCase();

		if(c == 'n' || c == 'y' || c == 'l' || c == 'r')
			return true;

		if(name.startsWith("north"))
			return true;

		if(name.startsWith("c02"))
			return true;

		if(name.startsWith("c05"))
			return true;

		if(name.startsWith("c08"))
			return true;

		if(name.startsWith("c11"))
			return true;

		if(name.endsWith("n"))
			return true;

		if(name.endsWith("y"))
			return true;

		if(name.endsWith("2"))
			return true;

		return false;
	}

        public boolean isPressure()
        {
            CountConverter cc = getCountConverter();
            if (cc != null && cc.getUnits() == PRESSURE)
                return true;
            else
                return false;
        }
        
        public int getDirection()
        {
                // Order decides ties: a name that matches both east and north is reported as EAST.
                if(isEast())
                    return EAST;
                else if(isNorth())
                    return NORTH;
                else if(isVertical())
                    return UP;
                else if (isPressure())
                    return NODIRECTION;
                else if (isVectorSum())
                    return VECTORSUM;
                else
                    return NODIRECTION;
        }

        /**
         * We'll just use the name to check.
         */
        public final boolean isVectorSum()
        {
            // Final because the constructor calls it; an override would run before a subclass is
            // set up.
            return getName().equalsIgnoreCase("SUM");
        }
	/** @return true if this <code>Channel</code> is the eastward
	 *		component, judged by its name.
	 */
	public boolean isEast()
	{
		if(getName() == null || getName().length() <= 0)
			return false;
		
		char c = getShortName();
		c = Character.toLowerCase(c);
		String name = getName().toLowerCase();

		if(c == 'e' || c == 'x' || c == 't')
			return true;

		if(name.startsWith("east"))
			return true;

		if(name.startsWith("c01"))
			return true;

		if(name.startsWith("c04"))
			return true;

		if(name.startsWith("c07"))
			return true;

		if(name.startsWith("c10"))
			return true;

		if(name.endsWith("e"))
			return true;

		if(name.endsWith("x"))
			return true;

		if(name.endsWith("1"))
			return true;

		return false;
	}

	/**
	 *  Is this an acceleration channel?
	 *  @return true  Channel contains acceleration data.
	 */
	public boolean isAcceleration()
	{
                // Converter units decide when set; the name rules are used only otherwise, and the
                // "A" suffix check is case-sensitive.
                if (fCountConverter != null && fCountConverter.getUnits() != UNKNOWN) // 0 if CountConverter units were not set
                    return (fCountConverter.getUnits() == ACCELERATION);

		if(getName() == null || getName().length() <= 0)
			return false;
		
		if(getName().endsWith("A"))
			return true;

		if(getName().endsWith("c06"))
			return true;

		if(getName().toLowerCase().contains("acc"))
			return true;

		return false;
	}

	@Override
	public SeisItem clone()
	{
		Channel channel = new Channel(fName, fShortName);
		return cloneGeneric(channel);
	}

	/**
	 * Generic helper that copies the contents of this channel into the given one.
	 * @param channel The channel to be filled
	 * @return the filled channel
	 */
	public final <T extends Channel> SeisItem cloneGeneric(T channel)
	{
		// Waveforms are copied first so that addArrival and addCloneParams work against the new
		// channel's own data and offset.
		channel.fWaveforms = (Waveforms)fWaveforms.clone();

		if(hasCountConverter())
			channel.fCountConverter = (CountConverter)fCountConverter.clone();

		if(fArrivals != null)
		{
			Iterator iter = fArrivals.iterator();
			while(iter.hasNext())
			{
				WaveArrival arrOrig = (WaveArrival)iter.next();
				WaveArrival arrClone = (WaveArrival)arrOrig.clone();
				arrClone.setChannel(channel);
				// Going through addArrival applies its duplicate check and gives each copy this
				// clone's offset.
				channel.addArrival(arrClone);				
			}
		}

		if(fExpectedArrivals != null)
		{
			Iterator iter = fExpectedArrivals.iterator();
			while(iter.hasNext())
			{
				WaveArrival arrOrig = (WaveArrival)iter.next();
				WaveArrival arrClone = (WaveArrival)arrOrig.clone();
				arrClone.setChannel(channel);
				channel.addExpectedArrival(arrClone);				
			}
		}

		addCloneParams(channel);

		return channel;
	}

        /**
         * Let this non-generic method handle cloning common 
         * attributes so I don't need to code them again and again.
         * @param channel
         */
        private void addCloneParams(Channel channel)
        {
            // Display units are set before the filter because changing display units turns
            // filtering off; the setFilter call after it restores the source's filter state.
            channel.setDisplayUnits(fDisplayUnits);
            // This needs the waveforms already copied, because setFilter reads the sample period
            // from them to find the Nyquist rate.
            channel.setFilter(fUseFilter, fHighPassHz, fLowPassHz);
            channel.fUnits = fUnits;
            channel.fZeroPos = fZeroPos;
            channel._info = _info;
            channel._infoTitle = _infoTitle;
        }

	@Override
	public Object minMaxClone(SeisCalendar start, SeisCalendar stop, BandIIRFilter filter)
	{
		Channel channel = (Channel)null;
		try
		{
		channel = new Channel(fName, fShortName);

		channel.fWaveforms = (Waveforms)fWaveforms.minMaxClone(start, stop, filter);

		if(hasCountConverter())
			channel.fCountConverter = (CountConverter)fCountConverter.clone();

		if(fArrivals != null)
		{
			Iterator iter = fArrivals.iterator();
			while(iter.hasNext())
			{
				WaveArrival arrOrig = (WaveArrival)iter.next();
				WaveArrival arrClone = (WaveArrival)arrOrig.clone();
				arrClone.setChannel(channel);
				channel.addArrival(arrClone);				
			}
		}

		if(fExpectedArrivals != null)
		{
			Iterator iter = fExpectedArrivals.iterator();
			while(iter.hasNext())
			{
				WaveArrival arrOrig = (WaveArrival)iter.next();
				WaveArrival arrClone = (WaveArrival)arrOrig.clone();
				arrClone.setChannel(channel);
				channel.addExpectedArrival(arrClone);				
			}
		}

		addCloneParams(channel);

		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace(System.out);
			System.out.println("......");
		}

		return channel;
	}

	@Override
	public Object minMaxCloneSF(SeisCalendar start, SeisCalendar stop, SiteFilters filter)
	{
		Channel channel = (Channel)null;
		try
		{
		channel = new Channel(fName, fShortName);

		// The per-channel filter is looked up by this channel's name.
		BandIIRFilter chanFilter = filter.getChannel(fName);
		channel.fWaveforms = (Waveforms)fWaveforms.minMaxClone(start, stop, chanFilter);

		if(hasCountConverter())
			channel.fCountConverter = (CountConverter)fCountConverter.clone();

		if(fArrivals != null)
		{
			Iterator iter = fArrivals.iterator();
			while(iter.hasNext())
			{
				WaveArrival arrOrig = (WaveArrival)iter.next();
				WaveArrival arrClone = (WaveArrival)arrOrig.clone();
				arrClone.setChannel(channel);
				channel.addArrival(arrClone);				
			}

		}

		if(fExpectedArrivals != null)
		{
			Iterator iter = fExpectedArrivals.iterator();
			while(iter.hasNext())
			{
				WaveArrival arrOrig = (WaveArrival)iter.next();
				WaveArrival arrClone = (WaveArrival)arrOrig.clone();
				arrClone.setChannel(channel);
				channel.addExpectedArrival(arrClone);				
			}
		}

		addCloneParams(channel);

		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace(System.out);
			System.out.println("......");
		}

		return channel;
	}


	/** Create a <code>Channel</code> restricted to the new inner time
	 *  window. Only arrivals inside the window are copied.
	 *  @param start <code>SeisCalendar</code> of the start of the new
	 *  <code>Channel</code>.
	 *  @param stop <code>SeisCalendar</code> of the stop of the
	 *	new <code>Channel</code>.
	 */
	@Override
	public Object clone(SeisCalendar start, SeisCalendar stop)
	{
		Channel channel = new Channel(fName, fShortName);

		channel.fWaveforms = (Waveforms)fWaveforms.clone(start, stop);

		if(hasCountConverter())
			channel.fCountConverter = (CountConverter)fCountConverter.clone();

		if(fArrivals != null)
		{
			for(Arrival arr : fArrivals)
			{
				// Both bounds are inclusive, so arrivals exactly at start or stop are kept.
				if(!arr.getTime().after(stop) &&
					!arr.getTime().before(start))
				{
					WaveArrival arrClone = (WaveArrival)arr.clone();
					arrClone.setChannel(channel);
					channel.addArrival(arrClone);
				}
			}
		}

		if(fExpectedArrivals != null)
		{
			for(Arrival arr : fExpectedArrivals)
			{
				if(!arr.getTime().after(stop) &&
					!arr.getTime().before(start))
				{
					WaveArrival arrClone = (WaveArrival)arr.clone();
					arrClone.setChannel(channel);
					channel.addExpectedArrival(arrClone);
				}
			}
		}

		addCloneParams(channel);

		return channel;
	}

	/**
	 * Insert another set of Waveforms into this channel.
	 * @param waves
	 */
	protected void insertWaveforms(Waveforms waves)
	{
		fWaveforms.insertWaveforms(waves);
	}

	/** Merge another <code>Channel</code>'s waveforms, count converter and
	 *  arrivals into this one.
	 *  @param si <code>Channel</code> to merge with this one.
	 */
	@Override
	public void merge(SeisItem si)
	{
		// Copies the arrivals instead of sharing them, so no arrival ends
		// up in two channels at once.
		Channel channel = (Channel)si;
		insertWaveforms(channel.getWaveforms());
		// The converter is replaced only when the other channel has one.
		if(channel.fCountConverter != null)
			fCountConverter = (CountConverter)channel.fCountConverter.clone();

		AbstractList<Arrival> arrs = channel.getArrivals();
		if(arrs != null)
		{
			Iterator e = arrs.iterator();
			while(e.hasNext())
			{
				Arrival arr = (Arrival)e.next();
				WaveArrival wa = new WaveArrival();
				wa.setPhase(arr.phase);
				wa.setTime(arr.getTime());
				wa.setChannel(this);
				wa.dataSource = arr.dataSource;
				wa.amplitude = arr.amplitude;
				wa.authorityInitials = arr.authorityInitials;
				wa.ampunits = arr.ampunits;
				wa.frequency = arr.frequency;
				wa.network = arr.network;
				wa.path = arr.path;
				wa.trueValue = arr.trueValue;
				wa.pickerInitials = arr.pickerInitials;
				wa.setActive(arr.isActive());
				addArrival(wa);
			}
		}

		// The merged data makes any cached filtered wave stale.
		fFilteredWave = null;
	}

	/** Try to return the next <code>SeisCalendar</code>
	 *  of the earliest sample after the input <code>SeisCalendar</code>
	 *  @param current The input <code>SeisCalendar</code>
	 *  @return The next <code>SeisCalendar</code>
	 *	of the earliest sample after the input <code>SeisCalendar</code>
	 */
	@Override
	public SeisCalendar nextDateWithData(SeisCalendar current)
	{
		SeisCalendar cal = null;
		if(fWaveforms != null)
			cal = fWaveforms.nextDateWithData(current);
		return cal;
	}

	@Override
	public void removeBefore(SeisCalendar cal)
	{
		fWaveforms.removeBefore(cal);
		removeArrivalsBefore(cal);
	}

	@Override
	public void trim(SeisCalendar start, SeisCalendar stop)
	{
		boolean trimmed = fWaveforms.trim(start, stop);

		removeArrivalsBefore(start);
		removeArrivalsAfter(stop);

		// The filtered wave is cleared only when the waveforms were actually trimmed; arrivals
		// outside the window are removed either way.
		if(trimmed)
		{
			fFilteredWave = null;
		}
	}

	/** Add a <code>WaveArrival</code> to this <code>Channel</code>
	 * arrivals are added to either the recorded or expected lists
	 * @param arr <code>WaveArrival</code> to associate with this
	 *		<code>Channel</code>.
	 * @param recordedArrival <code>boolean</code>
	 *                    set to true if the arrival is observed for this channel
	 */
	public void addArrival(WaveArrival arr, boolean recordedArrival)
	{
		AbstractCollection<Arrival> arrs;
		if (recordedArrival)
		{
			if(fArrivals == null)
				fArrivals = new ArrayList<Arrival>();
			arrs = fArrivals;
		}
		else
		{
			if(fExpectedArrivals == null)
				fExpectedArrivals = new ArrayList<Arrival>();
			arrs = fExpectedArrivals;
		}
		boolean existing = false;
		for (Arrival anArr : arrs)
		{
			// A new arrival is dropped when one with the same phase name is less than 1000 ms
			// away, e.g. a second P at 400 ms from the first. At 1000 ms or more both are kept.
			if (anArr.getPhaseName().equals(arr.getPhaseName()))
			{
				SeisCalendar anArrTime = anArr.getTime();
				SeisCalendar arrTime = arr.getTime();
				long delta = Math.abs(anArrTime.getMillisec() - arrTime.getMillisec());
				if (delta < 1000)
				{
					// if an arrival with the same phase already exists
					// (and less than 1000 millisecs away)
					// don't insert the new copy
					existing = true;
					break;
				}
			}
		}
		if(!existing)
		{
			arrs.add(arr);
			// Offset and owner are set only on an arrival that was actually added; a dropped
			// duplicate keeps its old channel.
			arr.setOffset(getOffset());
			arr.setChannel(this);
		}
	}

	/**
	 * add an observed arrival
	 * @param arr WaveArrival
	 */
	public void addArrival(WaveArrival arr)
	{
		addArrival(arr, true);
	}

	/**
	 * add an expected arrival
	 * @param arr WaveArrival
	 */
	public void addExpectedArrival(WaveArrival arr)
	{
		addArrival(arr, false);
	}

	@Override
	public void addArrivals (Collection arrs)
	{
		addArrivals(arrs, true);
	}

	@Override
	public void addExpectedArrivals(Collection arrs)
	{
		addArrivals(arrs, false);
	}

	/**
	 * add either observed or expected arrivals to this station-channel
	 * @param arrs collection of arrivals
	 * @param recordedArr set to true if the arrivals are observed
	 */
	public void addArrivals(Collection arrs, boolean recordedArr)
	{
		if(arrs != null)
		{
			Iterator iter = arrs.iterator();
			SiteData site = getSite();
			if(site != null)
			{
				while(iter.hasNext())
				{
					Arrival arr = (Arrival)iter.next();
					LocationArrival locArr = null;

					if (arr instanceof LocationArrival)
						locArr = (LocationArrival) arr;

					if (arr != null)
					{
						String siteCode = arr.getSiteCode();
						// Only arrivals whose site code equals this channel's site code are taken;
						// all others are skipped without a message.
						if (siteCode != null && siteCode.equals(getSiteCode()))
						{
							WaveArrival waveArr = new WaveArrival();
							waveArr.setTime(arr.getTime());
							waveArr.setPhase(arr.getFirstMotion(), arr.getOnset(), arr.getPhaseName());
							waveArr.setSiteCode(arr.getSiteCode());
							waveArr.amplitude = arr.amplitude;
							waveArr.frequency = arr.frequency;

							// The duplicate check in addArrival still applies here, so repeated
							// calls with the same picks do not grow the list.
							addArrival(waveArr, recordedArr);

							// if this was to a LocationArrival, move the calc'd time into
							// an expected WaveArrival
							if (locArr != null)
							{
								WaveArrival expectedArr = new WaveArrival();
								expectedArr.setTime(locArr.getCalcCal());
								expectedArr.setPhase(locArr.getFirstMotion(), locArr.getOnset(), locArr.getPhaseName());
								expectedArr.setSiteCode(locArr.getSiteCode());
								addArrival(expectedArr, false);
							}
						}
					}
				}
			}
			else
				System.out.println("No Site");
		}
		else
			System.out.println("arrs=null");
	}

	/** Remove this <code>Arrival</code> from this <code>Channel</code>.
	 *  @param arr <code>Arrival</code> to remove.
	 *  @return true if it worked
	 */
	@Override
	public boolean removeArrival(Arrival arr)
	{
		boolean result = false;
		if(fArrivals != null)
			result = fArrivals.remove(arr);
		return result;
	}

	@Override
	public boolean removeExpectedArrival(Arrival arr)
	{
		boolean result = false;
		if(fExpectedArrivals != null)
			result = fExpectedArrivals.remove(arr);
		return result;
	}

	/** Remove an arrival of the specified phase name from this
	 *  <code>Channel</code>.
	 *  @param phase Name of the phase to remove.
	 *  @return true if an arrival was removed
	 */
	public boolean removeArrival(String phase)
	{
		if(fArrivals != null)
		{
			Iterator e = fArrivals.iterator();
			while(e.hasNext())
			{
				Arrival arr = (Arrival)e.next();
				if(phase.trim().equals(arr.getPhaseName().trim()))
				{
					// Returning at once means the iterator is never advanced after the list
					// changes. Only the first match is removed, and the comparison is
					// case-sensitive.
					return fArrivals.remove(arr);
				}
			}
		}
		return false;
	}

	/**remove all arrivals before a certian time
	 * @param cal cutoff value to remove arrivals before
	 */
	public void removeArrivalsBefore(SeisCalendar cal)
	{
		ArrayList<Arrival> remove = new ArrayList<Arrival>();
		if(fArrivals != null)
		{
			// Matches are collected first and removed afterwards, so the list is not changed while
			// being iterated. The same list is reused for expected arrivals after being cleared.
			for(Arrival arr : fArrivals)
			{
				if(arr.getTime().before(cal))
					remove.add(arr);
			}
			fArrivals.removeAll(remove);
			remove.clear();
		}
		if(fExpectedArrivals != null)
		{
			for(Arrival arr : fExpectedArrivals)
			{
				if(arr.getTime().before(cal))
					remove.add(arr);
			}
			fExpectedArrivals.removeAll(remove);
		}
	}

	public void removeArrivalsAfter(SeisCalendar cal)
	{
		if(fArrivals != null)
		{
			ArrayList<Arrival> remove = new ArrayList<Arrival>();
			for(Arrival arr : fArrivals)
			{
				if(arr.getTime().after(cal))
					remove.add(arr);
			}
			fArrivals.removeAll(remove);
		}
		if(fExpectedArrivals != null)
		{
			ArrayList<Arrival> remove = new ArrayList<Arrival>();
			for(Arrival arr : fExpectedArrivals)
			{
				if(arr.getTime().after(cal))
					remove.add(arr);
			}
			fExpectedArrivals.removeAll(remove);
		}
	}

	public boolean removeExpectedArrival(String phase)
	{
		if(fExpectedArrivals != null)
		{
			Iterator e = fExpectedArrivals.iterator();
			while(e.hasNext())
			{
				Arrival arr = (Arrival)e.next();
				if(phase.trim().equals(arr.getPhaseName().trim()))
				{
					return fExpectedArrivals.remove(arr);
				}
			}
		}
		return false;
	}

	/** Remove all <code>WaveArrivals</code> from this
	 *  <code>Channel</code>.
	 */
	@Override
	public void removeArrivals()
	{
		if(fArrivals != null)
			fArrivals.clear();
		// The list becomes null, so getArrivals returns null afterwards rather than an empty list.
		fArrivals = null;
	}

	@Override
	public void removeExpectedArrivals()
	{
		if(fExpectedArrivals != null)
			fExpectedArrivals.clear();
		fExpectedArrivals = null;
	}

	/** Remove all <code>Waveforms</code> from this
	 *  <code>Channel</code>.
	 */
	@Override
	public void removeWaves()
	{
		if(fWaveforms != null)
			fWaveforms.clear();
		fFilteredWave = null;
	}

	/** Remove spikes from all waveforms and the filtered wave.
	 */
	@Override
	public void removeSpikes()
	{
		Iterator e = fWaveforms.iterator();
		while(e.hasNext())
		{
			Waveform wave = (Waveform)e.next();
			wave.removeSpikes();
		}
		if(fFilteredWave != null)
			fFilteredWave.removeSpikes();
	}

	@Override
	public void removeSpikes(int num)
	{
		Iterator e = fWaveforms.iterator();
		while(e.hasNext())
		{
			Waveform wave = (Waveform)e.next();
			wave.removeSpikes(num);
		}
		if(fFilteredWave != null)
			fFilteredWave.removeSpikes(num);
	}

	/** Clip the amplitude of all waveforms and the filtered wave.
	 *  @param m float clipping value
	 */
	@Override
	public void clipAmplitude(float m)
	{
		Iterator e = fWaveforms.iterator();
		while(e.hasNext())
		{
			Waveform wave = (Waveform)e.next();
			wave.clipAmplitude(m);
		}
		if(fFilteredWave != null)
			fFilteredWave.clipAmplitude(m);
	}

	/** Return the SeisCalendar of the sample closest to the input time.
	 *  @param raw time to look up
	 *  @return The nearest SeisCalendar to the input value
	 */
	public SeisCalendar getCalendarOfNearestSample(SeisCalendar raw)
	{
		return fWaveforms.getCalendarOfNearestSample(raw);
	}

	/** Sets a <code>CountConverter</code> up to convert from counts to
	 *  real units and back.
	 *  @param multiplier counts in one <code>units</code>
	 *  @param units units of the true values
	 */
	public void setCountConverter(float multiplier, int units)
	{
		// Converter from a per-unit count, e.g. 400 counts per unit gives 1 / 400 = 0.0025 with
		// volts and gain at 1. A multiplier of 0 gives an infinite factor.
		setCountConverter(1 / multiplier, 1f, 1f, units);
	}

	/** Sets a <code>CountConverter</code> up to convert from counts to
	 *  real units and back.
	 *  @param countsPerVolt counts in one <code>units</code>
	 *  @param voltsPerUnit Volts in one <code>units</code>
	 *  @param flatGain the 1 to 1 gain used in generating these values.
	 *  @param units of the true values we're converting to.
	 */
	public void setCountConverter(float countsPerVolt, float voltsPerUnit,
		float flatGain, int units)
	{
		CountConverter cc = new CountConverter();
		cc.setValues(countsPerVolt, voltsPerUnit, flatGain, units);
		setCountConverter(cc);
	}

	/** Used to convert samples unitsPerCount.
	 *  @param cc <code>CountConverter</code> to set this
	 *		<code>Channel</code>'s <code>CountConverter</code>
	 *		to.
	 */
	public void setCountConverter(CountConverter cc)
	{
		fCountConverter = cc;
	}

	/** @return <code>CountConverter</code> associated with this <code>Channel</code>. */
	public CountConverter getCountConverter()
	{
		return fCountConverter;
	}

	@Override
	public boolean hasCountConverter()
	{
		return (fCountConverter != null);
	}

	public boolean hasTrueValues()
	{
		if(fCountConverter == null)
			return false;
		else
		{
			// A factor of exactly 1 is taken to mean the values are still counts.
			if(fCountConverter.getCountsToUnits() == 1f)
				return false;
			else
				return true;
		}
	}

	public float getUnitsPerCount()
	{
		if(fCountConverter == null)
			return -1f;
		return fCountConverter.getUnitsPerCount();
	}

	public void setUnits(int units)
	{
		fUnits = units;
	}

	public int getUnits()
	{
		// A count converter's units override any value given to setUnits.
		if(fCountConverter != null)
			return fCountConverter.getUnits();
		return fUnits;
	}

	/** Change the units associated with this <code>Channel</code>.
	 *  @param units Units to set the <code>Waveform</code> associated
	 *		with this <code>Channel</code>.
	 *  @param useFilter True if you want to filter out low/high frequencies.
	 */
	public void setDisplayUnits(int units, boolean useFilter)
	{
		if(units != fDisplayUnits)
		{
			// Unlike the one-argument form, this sets the filter before the units and only when
			// the units change.
			setFilter(useFilter);
			fDisplayUnits = units;
			clearFilteredWaves();
		}
	}

	/** Change the units associated with this <code>Channel</code>.
	 *  @param units Units to set the <code>Waveform</code> associated
	 *		with this <code>Channel</code>.
	 */
	public void setDisplayUnits(int units)
	{
		if(units != fDisplayUnits)
		{
			// The cache is cleared and filtering turned off before the new units are stored;
			// unchanged units leave both alone.
			clearFilteredWaves();
			setFilter(false);
		}
		fDisplayUnits = units;
	}

	/** @return Integer representing the current units.
	 */
	public int getDisplayUnits()
	{
                // We also want to reset the display units to raw counts whenever a new
                // data waveform is being plotted.
                if (fDisplayUnits == UNKNOWN || isDataWaveform())
                    fDisplayUnits = getUnits();
		return fDisplayUnits;
	}

	/**
	 * return the station status string for the site
	 */
	public String getStationCommentString()
	{
		String str = "";
		SiteData sd = getSite();
		if(sd != null)
		{
			SiteStatus ss = sd.getSiteStatus();
			if(ss != null)
				str = ss.toString();
		}

		return str;
	}

	/**
	 * return the site status and countconverter comment for displaying
	 */
	public String getCommentString()
	{
		String str = "";		
		SiteData sd = getSite();

		if(sd != null)
		{
			SiteStatus ss = sd.getSiteStatus();
			if(ss != null)
				str = ss.toString();
		}
		
		CountConverter cc = getCountConverter();
		if(cc != null)
			str = str + Channel.NEWLINE + cc.toString();

		if(getWaveforms() != null && !getWaveforms().isEmpty())
		{
			Waveform firstWave = getWaveforms().first();
			if(firstWave != null)
			{
				double sps = firstWave.getDoubleSamplesPerSecond();
				// Rates of 0.98 or more print as an integer; lower ones print with two decimals,
				// e.g. 0.5 prints "0.50".
				if(sps >= .98)
					str = str + Channel.NEWLINE + "Samp/Sec:       " + firstWave.getIntSamplesPerSecond();
				else
					str = str + Channel.NEWLINE + "Samp/Sec:       " + String.format("%.2f", sps);
			}
		}
		if(fRemark != null && fRemark.length() > 0)
			str = str + Channel.NEWLINE + fRemark;
		return str;
	}


	@Override
	public String toString()
	{
		// Needs a site with a parent and a channel set; a detached channel throws here.
		String str = getSite().getParent().getName() + ":";
		str = str + getSiteCode() + ":";
		str = str + getChannelSet().getName() + ":";
		str = str + getName();
		return str;
	}

	@Override
	public String toLongString()
	{
		return toString()+ " "+ filterSettingsString();
	}

	public String getKey()
	{
		return toString();
	}

	/** Use this <code>Channel</code>'s saved settings for filtering.
	 *  @param useFilter turn filtering on?
	 */
	public void setFilter(boolean useFilter)
	{
		setFilter(useFilter, fHighPassHz, fLowPassHz);
	}

	/** Change the low and high-pass frequencies. Filtering is turned off
	 *  when there is no high-pass and no effective low-pass.
	 *  @param hiPass Frequency to <code>use</code> for the high-pass filter.
	 *  @param loPass Frequency to <code>use</code> for the low-pass filter.
	 */
	@Override
	public void setFilter(float hiPass, float loPass)
	{
		// Nyquist rate in Hz, e.g. 10,000 microseconds per sample gives 1e6 / 20,000 = 50 Hz. With
		// no waveforms the period is 0 and this becomes Infinity.
		float highest = MILLION / (getMicrosecsPerSample() * 2f);
		if(Float.isInfinite(loPass) || loPass >= highest)
			loPass = highest;
		// Filtering is off only when there is no high-pass and the low-pass is absent or at
		// Nyquist, e.g. (0, 50) at 50 Hz Nyquist turns it off and (0, 20) turns it on.
		boolean useFilter = (hiPass <= 0f && ((loPass <= 0f) || (loPass >= highest)))
			? false : true;
		
		setFilter(useFilter, hiPass, loPass);
	}

	public void setFilter(boolean useFilter, float hiPass, float loPass)
	{
// Any call here drops the odd filter set by setGeckoFilter or setIIRFilter, so the band and notch
// settings decide the filtered wave again.
_oddFilter = 0;

		float highest = MILLION / (getMicrosecsPerSample() * 2f);

		boolean loEdge = (loPass == 0f || loPass >= highest);
		boolean lowEdge = (fLowPassHz == 0f || fLowPassHz >= highest);

		if(hiPass == 0 && loEdge)
		{
			useFilter = false;
		}

		if(loEdge && lowEdge)
		{ // no low pass for you
			loPass = highest;
			setLowPassHz(highest);
		}

		// Waves are filtered again unless filtering is already on with exactly the same edges;
		// turning it off or changing an edge always clears the cached filtered wave.
		if(!(fUseFilter == useFilter &&
				hiPass == fHighPassHz &&
				loPass == fLowPassHz &&
				fUseFilter))
		{
			clearFilteredWaves();
			Iterator iter = getWaveforms().iterator();
			while(iter.hasNext())
			{
				Waveform w = (Waveform)iter.next();
				w.setFilter(useFilter, hiPass, loPass);
			}
		}
		fUseFilter = useFilter;

		// With filtering off both edges are stored as 0, so later reads of getHighPassHz and
		// getLowPassHz give 0 rather than the requested values.
		if(!fUseFilter)
		{
			setHighPassHz(0);
			setLowPassHz(0);
		}
		else
		{
			setLowPassHz(loPass);
			setHighPassHz(hiPass);
		}
	}

	public void setLowPassHz(float hz)
	{
		fLowPassHz = hz;
		// Infinity stands for no low-pass and is stored as the Nyquist rate.
		if(Float.isInfinite(fLowPassHz)) // Infinity is used for no filtering
		{
			float highest = MILLION / (getMicrosecsPerSample() * 2f);
			fLowPassHz = highest;
		}
	}

	public void setHighPassHz(float hz)
	{
		fHighPassHz = hz;
		// Infinity stands for no high-pass and is stored as 0.
		if(Float.isInfinite(fHighPassHz))
		{
			fHighPassHz = 0f;
		}
	}

	public boolean useFilter()
	{
// Reading has a side effect: data waveforms turn filtering off for good.
if(isDataWaveform())
	fUseFilter = false;
		return fUseFilter;
	}

        // True for BOTTOMZERO and CUSTOMZERO waveforms, which hold data rather than traces
        public boolean isDataWaveform()
        {
                return (fZeroPos == CUSTOMZERO || fZeroPos == BOTTOMZERO);
        }
        
	public float getHighPassHz()
	{
		if(Float.isInfinite(fHighPassHz))
		{ 	// Infinity indicates no filtering.
			setHighPassHz(0);
		}
		return fHighPassHz;
	}

	public float getLowPassHz()
	{
		if(Float.isInfinite(fLowPassHz))
		{	
			// Infinity indicates no filtering.
			setLowPassHz(0);
		}
		return fLowPassHz;
	}

	/** @return <code>Waveform</code> filtered with the current
	 *  parameters. Be nice and don't change these parameters
	 *  unless you set them back when finished, it's best to
	 *  not change things.
	 */
	public Waveform getFilteredWave()
	{
		return getFilteredAndClippedWave(true);
	}

	/** @return <code>Waveform</code> filtered with the current
	 *  parameters. Be nice and don't change these parameters
	 *  unless you set them back when finished, it's best to
	 *  not change things.
	 *  @param zeroCorrected true if we want to remove drift from
	 *		the <code>Waveform</code>.
	 */
	public Waveform getFilteredWave(boolean zeroCorrected)
	{
                // Processed counts, vector sums and data waveforms are not filtered.
                if(getUnits() == 7 || isVectorSum() || isDataWaveform())
                {
                    // A clone is cached here, so changes to the cached wave do not reach the raw
                    // traces.
                    fFilteredWave = (Waveform)getWaveform().clone();
                    return fFilteredWave;
                }

   		if(Waveform.OUTOFMEMORY)
			return null;

		// A cached filtered wave is returned as is, or zero corrected when asked, so filter or
		// unit changes must clear the cache first.
		if(fFilteredWave != null)
		{
			if(zeroCorrected)
			{
				fFilteredWave = fFilteredWave.getZeroCorrected();
			}
			return fFilteredWave;
		}
				
		Waveform wave = getWaveform();		

		if(wave == null)
		{
			return null;
		}

		if(wave.getStartCalendar() == null)
			System.out.println("Null start cal4!");

		// A missing or too-high low-pass edge is clamped to half the integer sample rate, e.g. 100
		// samples per second gives 50 Hz.
		if(fLowPassHz <= 0 || fLowPassHz > (wave.getIntSamplesPerSecond()/2f))
			setLowPassHz(wave.getIntSamplesPerSecond()/2f);

		float loPass = fLowPassHz;

		int units = getUnits();
		int displayUnits = getDisplayUnits();

		if(FOURIER == null)
			FOURIER = new WaveformFourier();

		// Units are converted only when the display units differ from the channel units and lie
		// from 1 to 3; otherwise the raw wave is only zero corrected and filtered.
		if(!(units == displayUnits || displayUnits < 1 || displayUnits > 3))
		{
			wave = getTrueWaveform();

			if(wave != null && wave.getStartCalendar() != null)
			{
				float hi, lo;
			hi = Math.max(0f, fHighPassHz);
			lo = Math.min(loPass, wave.getIntSamplesPerSecond()/2);
			// Number of one-step unit changes, e.g. units 1 shown in display units 3 gives 2 steps
			// up; a negative count steps down.
			int shifts = displayUnits - units;
                        // Shift up or down by one unit at a time to convert the true waveform.
                        switch (_unitShiftMode)
                        {
                            case SIMPLE_SHIFT:
                                for(int i = 0; i < Math.abs(shifts); i++)
                                {
                                    if (shifts < 0)
                                        wave = wave.simpleUnitsDown();
                                    else
                                        wave = wave.simpleUnitsUp();
                                }

                                if(useFilter())
                                {
                                    if((lo < wave.getIntSamplesPerSecond()/2)
                                            || (hi > 0.0)
                                            || (!fNotchFilters.isEmpty()))
                                    {
                                            fFilteredWave = FOURIER.filter(wave, hi, lo, fNotchFilters);
                                    }
                                }
                                else
                                    fFilteredWave = wave;
                                break;
                            case FOURIER_SHIFT:
                                fFilteredWave = FOURIER.convertUnits(wave, units,
                                                        displayUnits, hi, lo, fNotchFilters);
                                break;
                            case INTEGRATE_SHIFT:
                                for(int i = 0; i < Math.abs(shifts); i++)
                                {
                                    if (shifts < 0)
                                        wave = wave.integrateUnitsDown();
                                    else
                                        wave = wave.integrateUnitsUp();
                                }

                                if(useFilter())
                                {
                                    if((lo < wave.getIntSamplesPerSecond()/2)
                                            || (hi > 0.0)
                                            || (!fNotchFilters.isEmpty()))
                                    {
                                            fFilteredWave = FOURIER.filter(wave, hi, lo, fNotchFilters);
                                    }
                                }
                                else
                                    fFilteredWave = wave;
			}

			wave = fFilteredWave;
			}
			else
				System.out.println("Null start cal!");

			if(wave == null || wave.getStartCalendar() == null)
				System.out.println("Null start cal2!");
		}
		else
		{
			if(zeroCorrected)
			{
				wave = wave.getZeroCorrected();
			}

			if(useFilter())
			{
				// Without zero correction the wave is cloned first, because filterNoClone works on
				// the wave it is given.
				if(!zeroCorrected)
					wave = (Waveform)wave.clone();
				fFilteredWave = FOURIER.filterNoClone(wave, fHighPassHz, loPass,
					fNotchFilters);
				wave = fFilteredWave;
			}
		}

		if(wave == null || wave.getStartCalendar() == null)
			System.out.println("Null start cal3!");

		// Whatever wave results is cached, so the next call returns it without filtering again.
		fFilteredWave = wave;

		return wave;
	}
	
	public Waveform getFilteredAndClippedWave(boolean zeroCorrected)
	{
		Waveform wave = getFilteredWave(zeroCorrected);
		if(wave == null)
			return null;

		// When high-pass filtering a wave shown in lower units, cut off
		// the filter's settling time at both ends.
		if(fHighPassHz <= 0f)
			return wave;

		int displayUnits = getDisplayUnits();
		int units = getUnits();		
		if(units - displayUnits <= 0)
			return wave;

		SeisCalendar startCal = wave.getStartCalendar().cloneCal();
		SeisCalendar stopCal = wave.getStopCalendar().cloneCal();

		// Trim time is one high-pass period at the start and half a period at the end, e.g. 0.5 Hz
		// cuts 2 s from the start and 1 s from the end.
		float secs = 1f / fHighPassHz;

		startCal.addSeconds(secs);
		stopCal.addSeconds(-secs / 2f);

		try
		{
		// Both trimmed ends are held inside the wave, so a short wave is clipped to its own
		// bounds, not beyond them.
		if(stopCal.after(wave.fStopCal))
			stopCal = wave.fStopCal;
		if(startCal.before(wave.fStartCal))
			startCal = wave.fStartCal;

		int startIndex = wave.getSampleNumAtCalendar(startCal);
		int finIndex = wave.getSampleNumAtCalendar(stopCal);

		long microsecsPerSample = wave.getMicrosecsPerSample();

		Waveform newWave = new Waveform();
		newWave.insertWaveform(wave._samples, startCal, startIndex, finIndex,
			microsecsPerSample);

		return newWave;
		}
		catch(Exception ex)
		{ System.out.println("getFilteredAndClippedWave exception"); System.out.println(Arrays.toString(ex.getStackTrace()));}

                return wave;
	}

	/** Filter with a <code>BandIIRFilter</code> instead of the Fourier
	 *  method in <code>WaveformFourier</code>.
	 *  @param zeroStart Start of the period to remove a linear trend.
	 *  @param zeroFin End of the period to remove a linear trend.
	 */
	@Override
	public void doIIRFilter(SeisCalendar zeroStart, SeisCalendar zeroFin)
	{
		Waveform wave = getWaveform();
		if(wave == null)
		{
			fFilteredWave = null;
			return;
		}

                if (getUnits() == 7 || isVectorSum() || isDataWaveform())
                {
                    fFilteredWave = (Waveform)wave.clone();
                    return;
                }

		// An existing filtered wave with room for every sample is refilled in place rather than
		// allocated again.
		if(fFilteredWave != null && 
			fFilteredWave.getNumSamples() >= wave.getNumSamples())
		{
			fFilteredWave.insertWaveform(wave._samples, wave.fStartCal,
				wave.getNumSamples(), wave.getMicrosecsPerSample());
		}
		else
			fFilteredWave = (Waveform)wave.clone();

		float correction = fFilteredWave.zeroCorrect(zeroStart, zeroFin);
                System.out.println("doIIRFilter zcorrect = " + correction);

		// The filtered wave includes the zero offset correction,
		// even if we don't correct it.  That's OK.  We just don't
		// remove it.
		int half = wave.getIntSamplesPerSecond()/2;

		if((fHighPassHz > 0f && fHighPassHz < half)
			|| (fLowPassHz > 0f && fLowPassHz < half))
		{
			BandIIRFilter filter = new BandIIRFilter();
			filter.set(fHighPassHz, fLowPassHz, wave.getIntSamplesPerSecond());
			fFilteredWave.IIRfilterWave(filter);
		}
	}

	public double getDoubleSamplesPerSecond()
	{
		if(getWaveforms() != null && !getWaveforms().isEmpty())
		{
			Waveform wave = getWaveforms().first();
			return wave.getDoubleSamplesPerSecond();
		}
		return 0d;
	}


	public int getIntSamplesPerSecond()
	{
		if(getWaveforms() != null && !getWaveforms().isEmpty())
		{
			Waveform wave = getWaveforms().first();
			return wave.getIntSamplesPerSecond();
		}
		return 0;
	}

	public int getIntFilteredSamplesPerSecond()
	{
		int sps = 0;
		if(fFilteredWave != null)
			sps = fFilteredWave.getIntSamplesPerSecond();
		return sps;
	}

	public int getDisplaySamplesPerSecond()
	{
		// A resampled filtered wave's rate comes before the raw rate; 0 means no filtered wave.
		int sps = getIntFilteredSamplesPerSecond();
		if(sps == 0)
			sps = getIntSamplesPerSecond();
		return sps;
	}

	public long getMicrosecsPerSample()
	{
		if(getWaveforms() != null && !getWaveforms().isEmpty())
		{
			Waveform wave = getWaveforms().first();
			return wave.getMicrosecsPerSample();
		}
		return 0;
	}

	/** @return true if this <code>Channel</code> is the same
	 *		moiety as the input one.
	 *  @param chan <code>Channel</code> to compare this one with.
	 */
	public boolean isSameChannel(Channel chan)
	{
		if(chan == null)
		{
			return false;
		}
		if(!getName().equals(chan.getName()))
			return false;
		// Both channels must belong to a channel set.
		if(!getChannelSet().getName().equals(
			chan.getChannelSet().getName()))
		{
			return false;
		}
		if(!getSiteCode().equals(chan.getSiteCode()))
		{
			return false;
		}
		return true;
	}

	public void setRemark(String s)
	{
		fRemark = s;
	}

	public String getRemark()
	{
		return fRemark;
	}

	/** Set the short name used by <code>isEast()</code>,
	 *  <code>isNorth()</code> and <code>isVertical()</code>.
	 *  @param c Shortened name of this <code>Channel</code>'s name.
	 */
	public final void setShortName(char c)
	{
		// Final because the constructor calls it.
		fShortName = c;
	}

	/** Get what the input value would be if it were in counts. Returns the input
	 *  value if there is no <code>CountConverter</code>.
	 *  @param val Value in whatever units you like.
	 *  @return The same number if there is no <code>CountConverter</code> or
	 *			the number in counts.
	 */
	public float getCountsFromValue(float val)
	{
		float counts;
                // Counts are converted only when the display units equal the channel units;
                // shifted units pass through unchanged.
                if (fCountConverter != null && isUnshiftedUnits())
			counts = fCountConverter.getUnitsToCounts() * val;
		else
			counts = val;
		return counts;
	}

	/** Get the true value of the input counts. Returns the input
	 *  value if there is no <code>CountConverter</code> or the units are shifted.
	 *  @param counts Value in counts.
	 *  @return The same number if there is no <code>CountConverter</code> or
	 *			the number in true units.
	 */
	public float getTrueValueM(float counts)
	{
		float value;
                if (fCountConverter != null && isUnshiftedUnits())
			value = fCountConverter.getValue(counts);
		else
			value = counts;
		return value;
	}

	/**
	 * return the string representation of the current value
	 * @param counts value in counts
	 * @return string of the true value with units
	 */
	public String getTrueValueString(float counts)
	{
		float trueValueM = getTrueValueM(counts);
		int u = getDisplayUnits();
		return CountConverter.getTrueValueString(trueValueM, u);
	}

	/** @return <code>Waveform</code> in true units. */
	public Waveform getTrueWaveform()
	{
		return getTrueWaveform(getWaveform(), getZeroOffset());
	}

	/** @param w <code>Waveform</code> that you want converted.
	 *  @return <code>Waveform</code> in true units with the zero offset
	 *		subtracted.
	 */
	private Waveform getTrueWaveform(Waveform w, float zero)
	{
		Waveform trueWave = (Waveform)w.clone();
		if(trueWave != null && fCountConverter != null)
		{
			int n = trueWave.getNumSamples();
			for(int i = 0; i < n; i++)
			{
				float counts = trueWave.getSample(i);
				// The zero offset is removed before scaling, so the drift is not multiplied into
				// the true values.
				counts -= zero;
				float s = fCountConverter.getValue(counts);
				trueWave.setSample(i, s);
			}
		}

		return trueWave;
	}

        /**
         * @return true if the display units are the channel's own units
         */
        public boolean isUnshiftedUnits()
        {
            return (getUnits() == getDisplayUnits());
        }
	public static Channel makeSine(float peak, float hz, int sps, int seconds, int units)
	{
		Channel c = new Channel("v");
		Waveform w = Waveform.makeSine(peak, hz, sps, seconds);
		c.fWaveforms.addWave(w);
		for(int s = 0 ; s < 5; s++)
		{
			w = Waveform.makeSine(peak, s * hz, sps, seconds);
			// getWaveform merges the traces on every call; the loop adds sines at 0, 1, 2, 3 and 4
			// times hz to that result.
			Waveform waveform = c.getWaveform();
			if(waveform != null)
				for(int i = 0; i < waveform.fNumSamples; i++)
					waveform._samples[i] += w._samples[i];
		}
		c.setCountConverter(1f, 1f, 1f, units);
		return c;
	}

        @Override
	public int getNumSamples()
	{
		return fWaveforms.getNumSamples();
	}

	public boolean isSrcChannelName()
	{
		// True unless the name is exactly three characters and does not start with "c", e.g. "HHZ"
		// gives false while "c01" and "Z" give true.
		if(getName().length() != 3)
			return true;
		else
			return getName().startsWith("c");
	}

	@Override
	public void improvePArrival()
	{
		WaveArrival a = getArrival("P");
		improveArrival(a);
	}

	public void improveArrival(WaveArrival a)
	{
		// Only vertical channels with units 2 and an arrival that has a time are changed.
		if(a == null ||
		a.getTime() == null ||
			!isVertical() ||
			getUnits() != VELOCITY)
		{
			return;
		}
		Waveform w = getWaveform();
		if(w != null)
		{
			// The picker works on a 2 to 20 Hz band built from matching low- and high-pass IIR
			// filters at the wave's own rate.
			StaLtaPicker picker = new StaLtaPicker(w.getDoubleSamplesPerSecond(), 2f, 20f, 3f);
			LowIIRFilter lowfilter = new LowIIRFilter();
			HighIIRFilter highfilter = new HighIIRFilter();
			lowfilter.setFrequency(20f, w.getDoubleSamplesPerSecond());
			highfilter.setFrequency(2f, w.getDoubleSamplesPerSecond());
			picker.setHighFilter(highfilter);
			picker.setLowFilter(lowfilter);
			Waveform sl = picker.addWaveform(w);

			SeisCalendar t1 = new SeisCalendar(a.getTime());
			SeisCalendar t2 = new SeisCalendar(a.getTime());
			t2.addMilliseconds(-200);
			try
			{
			// Backward search with steps of -200, -100 and -50 ms; halving -50 gives -25, which
			// ends the loop. The threshold shrinks with the step: 0.05, 0.025, then 0.0125.
			for(int millisecs = -200; millisecs <= -50; millisecs /=2)
			{
			float v1 = sl.getSampleAtCalendar(t1);
			float v2 = sl.getSampleAtCalendar(t2);
			float delta = v1 - v2;
			float dmin = -millisecs / 4000f;
			// Keeps stepping back while the picker output still falls by more than the threshold
			// across the step or the earlier point is above 1.2.
			while(delta > dmin || v2 > 1.2f)
			{
				t1.addMilliseconds(millisecs);
				t2.addMilliseconds(millisecs);
				v1 = sl.getSampleAtCalendar(t1);
				v2 = sl.getSampleAtCalendar(t2);
				delta = v1 - v2;
			}
			}
			// Now go forward 
			int millisecs = 50;
			t2.set(t1);
			t2.addMilliseconds(millisecs);
			float v1 = sl.getSampleAtCalendar(t1);
			float v2 = sl.getSampleAtCalendar(t2);
			float delta = v2 - v1;
			float dmin = (float)millisecs / 6000f;
			while(delta < dmin)
			{
				t1.addMilliseconds(millisecs);
				t2.addMilliseconds(millisecs);
				v1 = sl.getSampleAtCalendar(t1);
				v2 = sl.getSampleAtCalendar(t2);
				delta = v2 - v1;
			}
			// The arrival time changes only when both searches finish; an exception from reading
			// past the wave leaves it as it was.
			a.setTime(t1);
			}
			catch(Exception e)
			{
				System.out.println("ImproveArrival():" + e.getMessage());
			}
		}
		return;
	}

	@Override
	public void zeroFillStart(SeisCalendar start)
	{
		if(fWaveforms.isEmpty())
			return;
		SeisCalendar chanStart = getStartCalendar();
		if(start.before(chanStart))
		{
			// Gap before the channel start in microseconds, e.g. 2,000 ms at 10,000 microseconds
			// per sample gives 200 samples.
			long microsecs = start.deltaMillisecs(chanStart) * 1000;
			int nSamples = (int)(microsecs / getMicrosecsPerSample());
			if(nSamples > 0)
			{
				Waveform wave0 = fWaveforms.get(0);
				if(wave0.getNumSamples() > 0)
				{
					float sample0 = wave0.getSample(0);
					Waveform flatwave = new Waveform(nSamples);
					float samples[] = Prof.newFloat(nSamples);
					// The fill repeats the first real sample rather than zero, so the pad joins
					// the data without a step.
					for(int i = 0; i < nSamples; i++)
						samples[i] = sample0;
					flatwave.insertWaveform(samples, start, nSamples,
						wave0.getMicrosecsPerSample());
					// The pad goes first in the list and the cached filtered wave is dropped so
					// the next filter call sees it.
					fWaveforms.add(0, flatwave);
					fFilteredWave = null;
				}
			}
		}
	}

	@Override
	public void clearFilteredWaves()
	{
		fFilteredWave = null;
		if(getChannelSet() != null)
		{
			getChannelSet().fRotationHorizonalDegrees = new HashMap<Integer, Integer>();
			getChannelSet().fRotationVerticalDegrees = new HashMap<Integer, Integer>();
                        getChannelSet().fVectorSum = new HashMap<Integer, Waveform>();
		}
	}

	@Override
	public boolean hasWaveforms()
	{
		if(!getWaveforms().isEmpty())
		{
			Iterator e = getWaveforms().iterator();
			while(e.hasNext())
			{
				Waveform w = (Waveform)e.next();
				// At least one waveform must hold samples; an empty list or only empty waves gives
				// false.
				if(w != null && w.getNumSamples() > 0)
					return true;
			}
		}

		return false;
	}

	/** Put a filter in this work.
	 *  @param minHz  Lower limit to filter out.
	 *  @param maxHz  Upper limit to filter out.
	 */
	public void addNotchFilter(float minHz, float maxHz)
	{
		float freqs[] = new float[2];
		freqs[0] = minHz;
		freqs[1] = maxHz;
		// Adding a notch turns filtering on directly and drops the cached wave without calling
		// setFilter.
		fNotchFilters.add(freqs);
		fUseFilter = true;
		fFilteredWave = null;
	}

	public void clearNotchFilters()
	{
		// Clearing notches also drops the odd filter and the cached wave.
		fNotchFilters = new LinkedList<float[]>();
		_oddFilter = 0;
		fFilteredWave = null;
	}

	public LinkedList<float[]> getNotchFilters()
	{
		return fNotchFilters;
	}

	public String filterSettingsString()
	{
		return "use=" + fUseFilter + " high=" + fHighPassHz + " low=" + fLowPassHz;
	}

	public void changeMicrosecsPerSample(long mps)
	{
		fWaveforms.changeMicrosecsPerSample(mps);
	}

	/** @return <code>int</code> rotation degrees of
	 *  this <code>Channel</code> in reference to its <code>ChannelSet</code>,
	 *  horizontal for north and east channels, vertical for vertical ones.
	 */
	public int getRotationDegrees()
	{
		if(isNorth() || isEast())
			return getChannelSet().getHorizontalDegrees(getUnits());
		else if(isVertical())
			return getChannelSet().getVerticalDegrees(getUnits());

		return 0;
	}

        public void setArrivalPeaks1(SeisCalendar pTime, SeisCalendar sTime)
        {
            if(fFilteredWave != null)
            {
                    // Is this broken if peak is on P but it's only 25% of a
                    // low frequency larger S?
                    int delta = (int)Math.abs(pTime.deltaMillisecs(sTime));

                    SeisCalendar pEnd = new SeisCalendar(pTime);
                    pEnd.addMilliseconds(delta);
                    SeisCalendar sEnd = new SeisCalendar(sTime);
                    sEnd.addMilliseconds(delta);

                    fPeakP = fFilteredWave.getPeak(pTime, pEnd, Waveform.ALLZERO);
                    fPeakS = fFilteredWave.getPeak(sTime, sEnd, Waveform.ALLZERO);

                    fAvgP = fFilteredWave.getAbsoluteAvgValue(pTime, pEnd);
                    fAvgS = fFilteredWave.getAbsoluteAvgValue(sTime, sEnd);
            }
        }

	public void setArrivalPeaks(SeisCalendar pTime, SeisCalendar sTime)
	{
		if(getChannelSet() != null && fFilteredWave != null)
		{
                    Waveform vsWave = getChannelSet().getVectorSum(fUnits, getDisplayUnits());
                        if(vsWave != null)
			{
				// Is this broken if peak is on P but it's only 25% of a
				// low frequency larger S?
				int delta = (int)Math.abs(pTime.deltaMillisecs(sTime));

				SeisCalendar pEnd = new SeisCalendar(pTime);
				pEnd.addMilliseconds(delta);
				SeisCalendar sEnd = new SeisCalendar(sTime);
				sEnd.addMilliseconds(delta);

                                float vsPeakP = vsWave.getPeak(pTime, pEnd, Waveform.NOZERO);
                                float vsPeakS = vsWave.getPeak(sTime, sEnd, Waveform.NOZERO);

                                // Peaks in percent of the vector sum peaks
                                fPeakP = (fFilteredWave.getPeak(pTime, pEnd, Waveform.DISPLAYEDZERO) / vsPeakP) * 100;
                                fPeakS = (fFilteredWave.getPeak(sTime, sEnd, Waveform.DISPLAYEDZERO) / vsPeakS) * 100;
			}
		}
	}

	public float getPeakP()
	{
		return fPeakP;
	}

	public float getPeakS()
	{
		return fPeakS;
	}

	public float getAvgP()
	{
		return fAvgP;
	}

	public float getAvgS()
	{
		return fAvgS;
	}

	public String getRotationText()
	{
		return getChannelSet().getRotationText(this);
	}

	public void clearVectorSum()
	{
		ChannelSet channelSet = getChannelSet();
		if(channelSet != null)
			channelSet.fVectorSum.remove(Integer.valueOf(fUnits));
	}

        public int getZeroPosition()
        {
            return fZeroPos;
        }

        public void setZeroPosition(int zeroPos)
        {
            fZeroPos = zeroPos;
        }

    public void removeZeroValuesFromWaveform()
    {
        Iterator iter = fWaveforms.iterator();
        while (iter.hasNext())
        {
            Waveform w = (Waveform)iter.next();
            float prev = w._samples[0];
            // Each zero sample takes the last non-zero value before it, e.g. 3, 0, 0, 5 becomes 3,
            // 3, 3, 5. Zeros at the very start stay zero. Each waveform must hold at least one
            // sample.
            for (int i = 0; i < w._samples.length; i++)
            {
                if (w._samples[i] == 0)
                    w._samples[i] = prev;
                else
                    prev = w._samples[i];
            }
        }
}
   public boolean isGecko()
   {
           if(getSite() != null)
                   return getSite().isGecko();
       return false;
   }

    @Override
    public void setName(String n)
    {
        super.setName(n);
    }

    /**
     * Return whether this has been flipped or not.
     * @return true if the polarity has been flipped
     */
    public boolean isFlippedPolarity()
    {
        return polarityHasBeenFlipped;
    }

    public void flipPolarity()
    {
        Iterator iter = getWaveforms().iterator();
        while (iter.hasNext())
        {
            Waveform w = (Waveform)iter.next();
            w.flipPolarity();
            w.resetZeroOffset();
        }
        // The filtered wave is flipped separately only when it does not use the same sample array
        // as getWaveform() returns, so those samples are not flipped twice.
        if (fFilteredWave != null && fFilteredWave._samples != getWaveform()._samples)
            fFilteredWave.flipPolarity();
        if (fFilteredWave != null)
            fFilteredWave.resetZeroOffset();
        // The flag toggles, so two flips report unflipped again.
        polarityHasBeenFlipped = (polarityHasBeenFlipped) ? false : true;
    }
    public static int _oddFilterDecimateSps = 100;

    public Waveform getResampledWave(int sps)
    {
        return Decimator.getResampledWave(getWaveform(), sps);
    }

    /**
     * Resample the waveform and filter it with a <code>PreTrig02Filter</code>.
     */
    public void setGeckoFilter()
    {
        PreTrig02Filter f = new PreTrig02Filter();
        Waveform wave = getResampledWave(f.getSps());
        fFilteredWave = wave;
        // These odd filters skip the band and notch settings; _oddFilter records which one is
        // active, matching the cases in setOddFilter.
        fFilteredWave = f.filter(wave);
        _oddFilter = 4;
        fUseFilter = true;
    }

    public void setIIRFilter()
    {
        Waveform wave = getResampledWave(_oddFilterDecimateSps);
        BandIIRFilter f = new BandIIRFilter();
        // Fixed 5 to 20 Hz band on the wave resampled to _oddFilterDecimateSps.
        f.set(5.0f, 20.0f, wave.getIntSamplesPerSecond());
        fFilteredWave = f.filter(wave);
        _oddFilter = 5;
        fUseFilter = true;
    }

    public int getOddFilter()
    {
        return _oddFilter;
    }

    public void setOddFilter(int index)
    {
        // Indexes other than 4 and 5 are ignored and change nothing.
        switch (index)
        {
            case 4:
                setGeckoFilter();
                break;
            case 5:
                setIIRFilter();
                break;
        }
    }

    @Override
    public void simpleDecimate(int sps)
    {
        fWaveforms.simpleDecimate(sps);
    }
    
   	public void setAzimuthAndDip(short azi, short dip)
	{
		fAzimuth = azi;
		fDip = dip;
	}

    public String getSerialId()
    {
        if (getSite() != null)
            return getSite().getSerialNo();
        return "";
    }


}
