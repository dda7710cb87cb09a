/*
 * Holds the waveform segments of one channel, kept in start-time order through compare, and works
 * over them as a group: time bounds, peaks, trimming, deep and min/max copies, and joining
 * segments into one continuous waveform. Segments are expected to share one sample rate. addWave
 * clears the list when a different rate arrives, and both merge methods skip segments at other
 * rates. To merge, each method fills a buffer with Float.MIN_VALUE as a "no sample" marker, copies
 * each segment in at its rounded sample offset, and then replaces leftover markers with a running
 * mean of the real samples.
 */
package com.garderel.wave;

import com.garderel.util.SeisCalendar;
import com.garderel.util.SortedArrayList;
import com.garderel.wave.filter.BandIIRFilter;

import java.util.Arrays;
import java.util.Iterator;

/**
 * 
 * A SortedArrayList of Waveform;
 * 
 */
public class Waveforms extends SortedArrayList<Waveform>
{
    /**
     * Cleared by the methods that add, remove or trim waves.
     */
    private boolean      _startCalced = false;
    private boolean      _stopCalced = false;

    public Waveforms( int initialCapacity )
    {
        super(initialCapacity);    
    }
    
    public Waveforms()
    {
        
    }
    
    public void setOffset(double f)
    {   for(Waveform wave : this)
        {   wave.setOffset(f);
        }
    }
    
    public void setSampleSize( int size )
    {
        Iterator<Waveform> iter = iterator();
        while(iter.hasNext())
        {   Waveform wave = iter.next();
            wave.setOriginalSampleSize(size);
        }
    }
    
    public void setMicrosecsPerSample( int mps )
    {
        Iterator<Waveform> iter = iterator();
        while(iter.hasNext())
        {   Waveform wave = iter.next();
            wave.setMicrosecsPerSample(mps);
        }
    }
    
    /**
     * Because the list is sorted by start, the first wave's start is the earliest; an empty list
     * gives null.
     */
    public SeisCalendar getStartCalendar()
    {
        if(!isEmpty())
            return this.get(0).getStartCalendar();
        return null;
    }
    
    /**
     * Scans every wave, because the earliest start without offset need not belong to the first
     * wave. A wave that throws is reported and skipped. The result is a new calendar built from
     * the earliest start, or null if none is found.
     */
    public SeisCalendar getStartCalendarNoOffset()
    {   SeisCalendar cal = null;
        int n = this.size();
        for(int i=0; i<n; i++)
        {  try{       
           Waveform wave = get(i);
           if(cal == null) cal = wave.getStartCalendarNoOffset();
           else if(wave.getStartCalendarNoOffset().before(cal))
                    cal = wave.getStartCalendarNoOffset();
        }  catch(Exception e) { System.out.println(e.getMessage() + " getStartCalendar index=" + i); } 
        }
        if(cal != null)
        {   cal = new SeisCalendar(cal);
        }
        return cal;
     
    }
    
    
     /**
      * Gives the last-starting wave's stop, which is the overall latest stop only when that wave
      * also ends last.
      */
     public SeisCalendar getStopCalendar()
  {
        if(!isEmpty())
            return this.get(size()-1).getStopCalendar();
        return null;
    }
  
  /**
   * The peak starts at 0, so an empty list gives 0 and the result is never negative.
   */
  public float getPeak()
  {   float peak = 0F;
      Iterator<Waveform> wxs = iterator();
      while(wxs.hasNext())
      {    Waveform w = wxs.next();
           float thisPeak = w.getPeak();
           if(thisPeak > peak)
              peak = thisPeak;
      }
      return peak;

  }
  
  /**
   * Uses the first wave whose span holds raw, with both ends inclusive; if no wave holds it, raw
   * is returned unchanged.
   */
  public SeisCalendar getCalendarOfNearestSample(SeisCalendar raw)
  {   
      Iterator<Waveform> wxs = iterator();
      while(wxs.hasNext())
      {    Waveform w = wxs.next();
         if(!w.getStartCalendar().after(raw) && !w.getStopCalendar().before(raw))
         {   return w.getCalendarOfNearestSample(raw);
         }

      }
      return raw;
  }
  
  /**
   * Same as getPeak(), but each wave measures only inside the window, using the given zero-offset
   * type.
   */
  public float getPeak(SeisCalendar startCal, SeisCalendar stopCal, int zeroOffsetType)
  {   float peak = 0F;
  	  Iterator<Waveform> wxs = iterator();
      while(wxs.hasNext())
      {    Waveform w = wxs.next();
           float thisPeak = w.getPeak(startCal, stopCal, zeroOffsetType);
           if(thisPeak > peak)
           {
            peak = thisPeak;
           }
      }
  	  return peak;
  }
 
    /**
     * Consumes the list: each segment is removed as it is copied in, and the merged wave is then
     * added back as the only member. A single wave is returned as it is.
     */
    public Waveform merge()
    {   if(size() == 1)
        {  if(this.get(0).getStartCalendar() == null) System.out.println("Null startCalendar");
           return get(0);
        }
        if(size() > 1)
        {   SeisCalendar startCal = getStartCalendar();
            if(startCal == null)
            {  System.out.println("Null startCal");
               return null;
            }
            SeisCalendar stopCal = getStopCalendar();
            long mps = get(0).getMicrosecsPerSample();
            float sps = Waveform.FMILLION / (float)mps;
            long  stopMicrosec = stopCal.getMicrosec();
            long  startMicrosec = startCal.getMicrosec();
            long  totalMicrosecs = stopMicrosec - startMicrosec;
            // Adding .499 before truncation rounds the count. At 10,000 µs per sample, a span of
            // 1,005,000 µs gives 100.999, so 100 samples; a span of 1,006,000 µs gives 101.099, so
            // 101 samples.
            long  numSamples  = (long) (.499 + (double)totalMicrosecs / (double)mps); 
            int   intNumSamples = (int)numSamples;
            // A negative count means the last stop is before the first start; the first wave is
            // returned and the list is left as it is.
            if(intNumSamples < 0)
            {
                return get(0);
            }
            Waveform bigWave = new Waveform(intNumSamples);
            
            if(size() <= 0)
                return null;
            if(Waveform.OUTOFMEMORY)
                return get(0);
            Arrays.fill(bigWave.getSamples(), Float.MIN_VALUE);  //MIN_VALUE signifies no sample here yet.
            
            Waveform wave0 = get(0);
            if(wave0 == null)
            {
                return null;
            }
            
            int origSize = wave0.getOriginalSampleSize();
            
            if(bigWave.getNumSamples() == 0)
            {
                return null;
            }
            // Always takes the head, because every path in the loop removes it; segments with
            // another sample rate are dropped without being copied.
            while(!isEmpty())
            {
                Waveform wave = get(0);
                if(wave.getMicrosecsPerSample() != mps)
                {   
                	remove(wave);
                    continue;
                }
                SeisCalendar waveStart = wave.getStartCalendar();
                // The segment's position in samples from the merged start, rounded the same way as
                // the total count.
                long waveOffset = (long) (.499 + (double)(waveStart.getMicrosec() - startCal.getMicrosec()) / mps); 
                int  waveSamples = wave.getNumSamples();
                long totalSamples = waveOffset+waveSamples;
                
                // A segment reaching past 270,000,000 samples is dropped instead of growing the
                // buffer.
                if(totalSamples > 270000000L)
                {   remove(wave);
                    continue;
                }
                
                // The buffer grows when a segment ends past it, for example when an
                // earlier-starting segment stops later than the last one. Existing samples are
                // copied over, and the new tail is marked as gap.
                if(totalSamples > bigWave.getSamples().length)
                {
                    Waveform biggerWave = new Waveform( (int) (totalSamples));
                    Arrays.fill(biggerWave.getSamples(), Float.MIN_VALUE);  //MIN_VALUE signifies no sample here yet.
                    System.arraycopy(bigWave.getSamples(), 0, biggerWave.getSamples(), 0, bigWave.getSamples().length);
                    bigWave = biggerWave;
                }

                // Later segments overwrite any overlapping samples from earlier ones.
                System.arraycopy(wave.getSamples(),0, bigWave.getSamples(),(int)waveOffset,waveSamples);
                
                if(wave.getOriginalSampleSize() > origSize)
                {   origSize = wave.getOriginalSampleSize();
                }
                
                removeWave(wave);
            }
               
            float[] samples = bigWave.getSamples();
            if(samples == null)
            {
                return null;
            }
            
            // fill gaps with a running mean of the preceding samples
            float mean  = samples[0];
            // Weight of each real sample in the running mean. At 100 samples per second, m2 is
            // 0.02 and m1 is 0.98, so each sample moves the mean 2% toward itself; at 2 samples
            // per second or fewer, m2 is 1, and gaps take the last real sample.
            float m2 = Math.min(1.0F, 2.F/sps);
            float m1 = 1.F-m2;
           
            for(int i=0; i<samples.length; i++)
            {
                if(samples[i] == Float.MIN_VALUE)
                    samples[i] = mean;
                else
                {
                    mean = (mean * (m1)) + (samples[i] * m2);
                   
                }
            }
            
        // The header uses the final buffer length, which may exceed the first estimate if the
        // buffer grew.
        bigWave.insertWaveformInfo(startCal,bigWave.getNumSamples(),mps);
        
        bigWave.setOriginalSampleSize(origSize);
        
        // The list was emptied by the loop, so the merged wave is now its only member.
        addSorted(bigWave);
        
        if(bigWave.getStartCalendar() == null) System.out.println("Null startCalendar");
        
        return bigWave;
        }

        return null;
    }
    
    // waves are not merged by this method!
    //we may not use recycledWave.
    public Waveform getMergedWave(Waveform recycledWave) 
    {
        // Uses the waves' own start and fills gaps.
        return getMergedWave(recycledWave, null, true);
    }
    
    //if start is null we use the waves' start
    //we may not use recycledWave
    public Waveform getMergedWave(Waveform recycledWave, SeisCalendar start, boolean adjustFlatline) 
    {
        if(isEmpty())
        {   return null;
        }
        if(size() == 1)
        {   Waveform w0 = get(0); 
        	if(get(0).getStartCalendar() == null) System.out.println("Null startCalendar");
        	// One wave is copied into the recycled buffer if it fits, or else cloned, so the
        	// caller never receives the list's own wave.
        	if(recycledWave != null && recycledWave.getSamples().length >= w0.getNumSamples())
                recycledWave.insertWaveform(w0.getSamples(),
                                            w0.getStartCalendar(),
                                            w0.getNumSamples(),
                                            w0.getMicrosecsPerSample());
            else recycledWave = (Waveform)w0.clone();
            
            return recycledWave;
        }
        SeisCalendar startCal;
        // When start is given, any wave that starts before it is skipped entirely, not clipped.
        if(start == null)
            startCal = getStartCalendar();
        else startCal = start;
        
        if(startCal == null)
        {
            System.out.println("Null startCal");
            return null;
        }
        SeisCalendar stopCal = getStopCalendar();
        long mps = get(0).getMicrosecsPerSample();
        float sps = Waveform.FMILLION / (float)mps;
        long  stopMicrosec = stopCal.getMicrosec();
        long  startMicrosec = startCal.getMicrosec();
        long  totalMicrosecs = stopMicrosec - startMicrosec;
        long  numSamples  = (long) (.499 + (double)totalMicrosecs / (double)mps); 
        int   intNumSamples = (int)numSamples;
        // A negative count (stop before start) returns a clone of the first wave.
        if(intNumSamples < 0)
        {
            return (Waveform) get(0).clone();
        }
        Waveform bigWave;
        // A recycled array can be longer than needed; only the first intNumSamples entries are
        // filled with meaning, and the header records that count.
        if(recycledWave != null && recycledWave.getSamples().length >= intNumSamples)            
            bigWave = recycledWave;
        else bigWave = new Waveform(intNumSamples);
        
        if(size() <= 0)
            return null;

        if(Waveform.OUTOFMEMORY)
            return null;
        
        Waveform wave0 = get(0);
        if(wave0 == null)
        {
            return null;
        }
        
        int origSize = wave0.getOriginalSampleSize();
        
        float [] bigSamples;
        int bigNumSamples;
        
        bigSamples = bigWave.getSamples();
        if(bigSamples == null)
        {
            return null;
        }
        bigNumSamples = bigSamples.length;
        if(bigNumSamples == 0)
        {
            return null;
        }
        // The whole array is marked, including any extra length in a recycled buffer, so stale
        // data from earlier use cannot show through.
        Arrays.fill(bigSamples, Float.MIN_VALUE);  //MIN_VALUE signifies no sample here yet.
        double roundingOffset = .499;
        double invmps = 1.0/mps;
        float  mean = Float.MIN_VALUE;
        Iterator<Waveform> iter = iterator();
        while(iter.hasNext())
        {   Waveform wave = iter.next();
            if(wave.getMicrosecsPerSample() == mps &&
               wave.getNumSamples() > 0)
            { 
                SeisCalendar waveStart = wave.getStartCalendar();
                long microDelta = waveStart.getMicrosec() - startMicrosec; 
                if(microDelta < 0)
                    continue;
                // With adjustFlatline, the fill level starts at the zero offset of the first wave
                // that is used.
                if(mean == Float.MIN_VALUE && adjustFlatline)
                       mean = wave.getZeroOffset();
                long waveOffset = (long) (roundingOffset + ((double)microDelta * invmps));
                             
                int  waveSamples = wave.getNumSamples();
                // Segments are clipped at the buffer end rather than growing it. Example: a
                // 1000-sample buffer, offset 950 and 100 samples gives 50 copied.
                if((waveOffset+waveSamples) > bigNumSamples)
                {
                    waveSamples = bigNumSamples - (int)waveOffset;
                }
                
                // An offset at or past the buffer end leaves a zero or negative length; the
                // exception this raises is caught, and that segment adds nothing.
                try
                {
                     System.arraycopy(wave.getSamples(),0, bigSamples,(int)waveOffset,waveSamples);
                }
                catch(Exception exe)
                {
                    System.out.println("huh??");
                    
                }
                
                if(wave.getOriginalSampleSize() > origSize)
                {   origSize = wave.getOriginalSampleSize();
                }
            }  //wave is the right sample rate
           
        }
               
        // Without adjustFlatline, gaps keep the Float.MIN_VALUE markers in the returned wave.
        if(adjustFlatline)
        {
           if(mean == Float.MIN_VALUE)
               mean = 0F;
           float m2 = Math.min(1.0F, 2.F/sps);
           float m1 = 1.F-m2;
           int nn = 0;
           for(int i=0; i<intNumSamples; i++)
           {
               if(bigSamples[i] == Float.MIN_VALUE)
                   bigSamples[i] = mean;
               else
               {
               // The mean adapts only over the first 1000 real samples; after that, gaps are
               // filled with that settled level.
               if(nn < 1000)
               {
                   mean = (mean * (m1)) + (bigSamples[i] * m2);
                   nn++;
               }
               }
           }
        }
        if(bigWave.getSamples() == null)
        {
            return null;
        }
        
        bigWave.insertWaveformInfo(startCal,intNumSamples,mps);
        
        bigWave.setOriginalSampleSize(origSize);
        
        if(bigWave.getStartCalendar() == null) System.out.println("Null startCalendar2");
        
        return bigWave;
    }
    
    /**
     * 
     * @param c
     * @return true if any Waveforms changed
     */
    public boolean removeBefore(SeisCalendar c)
    {   _stopCalced = false;
        _startCalced = false;

        int n = this.size();
        boolean bigger = n > 0;
        boolean removed = false;
        Waveform wave;
        int i = 0;
        for(int k=0; k<n && bigger; k++) 
        try{       
           wave = get(i);
           SeisCalendar stopCal = wave.getStopCalendar();
           
           // Not ending after c means the whole wave lies at or before the cut.
           if(!stopCal.after(c))
           {   removeWave(wave);//not in range, remove
               bigger = true;
               removed = true;
           }
           else
           {   bigger = wave.trim(c,stopCal);
               i++;
           }
       } catch(Exception e)  {return bigger || removed;  }
       return bigger || removed;
    }
   
    /**
     * Walks from the back, removing waves that start at or after c and trimming the first one that
     * starts before it; only the stop flag is cleared here.
     */
    public boolean removeAfter(SeisCalendar c)
    {   _stopCalced = false;
        int n = size();
        boolean bigger = n > 0;
        boolean removed = false;
        Waveform wave;
        for(int k=n-1; k>=0 && bigger; k--) 
        try{       
           wave = get(k);
           SeisCalendar startCal = wave.getStartCalendar();
           
           if(!startCal.before(c))
           {   removeWave(wave); //not in range, remove
               bigger = true;
               removed = true;
           }
           else
           {   bigger = wave.trim(startCal, c);
               
           }
       } catch(Exception e)  { return bigger || removed;  }
       return bigger || removed;

    }
    
    /**
     * Both calls are separate statements, so the tail is trimmed even when the head trim reports a
     * change.
     */
    public boolean trim(SeisCalendar start, SeisCalendar stop)
    {
        boolean buf = removeBefore(start);
        boolean buf2= removeAfter(stop);
        buf = buf || buf2;
        return buf;
    }
    
    public void removeWave(Waveform wave)
    {   _stopCalced = false;
        _startCalced = false;
        remove(wave);
    }
      
    /**
     * Drops the earliest-starting waves until numToKeep remain; a value of 0 or less empties the
     * list.
     */
    public void removeOldest( int numToKeep )
    {
        _startCalced = false;
        _stopCalced = false;
        while(size() > numToKeep)
        {
            Waveform wave = get(0);
            removeWave(wave);
        }
    }
    

    /**
     * Compares only with the first wave's rate; a new rate discards every wave held so far.
     */
    public void addWave(Waveform wave)
    {
        _stopCalced = false;
        _startCalced = false;
        
        if(isEmpty())
            addSorted(wave);
        else
        {
            Waveform wave0 = get(0);
            long oldMps = wave0.getMicrosecsPerSample();
            long newMps = wave.getMicrosecsPerSample();
            if(oldMps == newMps)
            {   addSorted(wave);
            }
            else
            {
                System.out.println("CHANGE Sample Rate! old = " + wave0.getIntSamplesPerSecond() +
                                    "  new=" + wave.getIntSamplesPerSecond());
                clear();
                addSorted(wave);
            }
        }

    }
    
    /**
     * Add each of the given waves without merging them.
     * @param waves
     */
    public void insertWaveforms(Waveforms waves)
    {
        Iterator<Waveform> iter = waves.iterator();
        while(iter.hasNext())
        {
            addWave(iter.next());
        }
    }
    
    /**
     * Deep copy: each wave is cloned and added through addWave, so the copy keeps start order.
     */
    public synchronized Object clone()
    {   Waveforms wfv = new Waveforms(this.size());
        Iterator<Waveform> iter = iterator();
        while(iter.hasNext())
        {   Waveform w = iter.next();
            Waveform wc = (Waveform)w.clone();
            wfv.addWave(wc);
        }
        return wfv;
    }
    
    public synchronized Object minMaxClone()
    {
        return minMaxClone(null,null,null);
    }
    
    public synchronized Object minMaxClone(SeisCalendar start, SeisCalendar stop)
    {
        return minMaxClone(start,stop,null);
    }
    
    public synchronized Object minMaxClone(BandIIRFilter filter)
    {
        return minMaxClone(null,null,filter);
    }
    
    /**
     * Filtering applies only if either cutoff is non-zero. Waves above 4 samples per second are
     * filtered when the low-pass cutoff is below half their integer rate (for example, below 50 at
     * 100 per second) or when a high pass is set. They are then reduced to min/max form and, with
     * a window, trimmed. Waves at 4 per second or fewer are added unchanged.
     */
    public synchronized Object minMaxClone(SeisCalendar start, SeisCalendar stop, BandIIRFilter filter)
    {   Waveforms wfv = new Waveforms(this.size());
        if(filter != null && (filter.getHighPassFrequency() != 0.0F  || filter.getLowPassFrequency() != 0.F) )
        {   // really is filtered.
            for( Waveform w : this)
            {   if(w != null && w.getIntSamplesPerSecond() > 4)
                {   if(filter.getLowPassFrequency()  < (w.getIntSamplesPerSecond() / 2) ||
                       filter.getHighPassFrequency() > 0.F)
                       w = filter.filter(w);
                     if(start == null || stop == null)
                     {
                     	 Waveform wc = w.getMinMaxWave();
                         wfv.addWave(wc);
                     }
                     else
                     {
                     	// Keeps a wave only if it overlaps the window: it starts before stop and
                     	// does not end before start.
                     	if(w.getStartCalendar().before(stop) &&
                            w.getStopCalendar().compareTo(start) >= 0)
                        {   Waveform wc = w.getMinMaxWave(); //MinMax
                            wc.trim(start, stop);
                            wfv.addWave(wc);
                        }
                     }
                }
                else if(w != null)
                {
                    wfv.addWave(w);
                }

            }          
            
        }
        else  // not filtered
        {   
                for( Waveform w : this)
                {
                     if(start == null || stop == null)
                     {
                     	Waveform wc = w.getMinMaxWave();
                        wfv.addWave(wc);
                     }
                     else
                     {if(w.getStartCalendar().before(stop) &&
                        w.getStopCalendar().compareTo(start)>=0)
                        {   Waveform wc = w.getMinMaxWave(); //MinMax
                            wc.trim(start, stop);
                            wfv.addWave(wc);
                        }
                      }
                }
        }
        
        return wfv;
    }
    
    /**
     * A full deep copy is made first and then trimmed, so the original waves are never cut.
     */
    public synchronized Object clone(SeisCalendar start, SeisCalendar stop)
    {
        Waveforms wfv = (Waveforms)clone();
        wfv.trim(start, stop);
        return wfv;
    }
    
    /**
     * Find the first date that is in the given window or is after.
     * @param current
     * @return  -the needed date
     */
    public SeisCalendar nextDateWithData(SeisCalendar current)
    {
        // The list is in start order, so the first wave that starts after current, or that holds
        // current, gives the answer; results are rebuilt from milliseconds, which drops any
        // sub-millisecond part.
        for(Waveform w : this )
        {
            if(w.getStartCalendar().after(current))
            {   SeisCalendar c = new SeisCalendar(w.getStartCalendar().getMillisec() );
                return c;
            }
            if(!w.getStartCalendar().after(current) &&
               !w.getStopCalendar().before(current))
            {
                return new SeisCalendar(current.getMillisec() );
            }
        }
        return null;
    }
    
    /**
     * SortableArrayList
     */
    protected int compare( Object obj1, Object obj2 )
    {
        // Null entries sort before all waves; otherwise waves are ordered only by start time, and
        // equal starts compare as 0.
        if( (obj1 == null) && (obj2 == null) )   return 0;
        if(obj1 == null)   return -1;                   
        if(obj2 == null)   return +1;  

        Waveform w1 = (Waveform)obj1;
        Waveform w2 = (Waveform)obj2;
      
        if(w1.getStartCalendar().before(w2.getStartCalendar()))
        {   return -1;
        }
        if(w1.getStartCalendar().after(w2.getStartCalendar()))
        {   return 1;
        }
        return 0;

    }
    
    public void moveTime(long millisec)
    {
        for(java.util.Iterator<Waveform> i = iterator(); i.hasNext();)
        {
           Waveform w = i.next();
           w.moveTime(millisec);
        }
    }
    
    public void setFilter(boolean useFilter, float hiPass, float loPass)
    {
        for(java.util.Iterator<Waveform> i = iterator(); i.hasNext();)
        {
           Waveform w = i.next();
           w.setFilter(useFilter, hiPass, loPass);
        }
    }

    public int getNumSamples()
    {  int s = 0;
       for(java.util.Iterator<Waveform> i = iterator(); i.hasNext();)
       {
           Waveform w = i.next();
           // Overlapping segments are counted once for each segment, so this can exceed the length
           // of a merged wave.
           s += w.getNumSamples();
       }
       return s;   
    }
    

    // Recompute the sample interval from the spacing of the first two waves when they overlap.
    public void repairSampleRate()
    {
        // Needs more than two waves and acts only when the first two overlap. Example: a second
        // start 1,000,000 µs after the first, with 100 samples in the first, gives 10,000 µs per
        // sample; a result that is not a multiple of 100 µs, such as 10,050, is rejected.
        if(this.size() > 2)
        {   Waveform wave0 = get(0);
            Waveform wave1 = get(1);
            if(wave0.getStopCalendar().after(wave1.getStartCalendar()) )
            {
                wave0.getMicrosecsPerSample();
                long delta = wave1.getStartCalendar().getMicrosec() - wave0.getStartCalendar().getMicrosec();
                long actualMps = (delta/wave0.getNumSamples());
                long rounded = (actualMps/100L) * 100L;
                if(rounded != actualMps) 
                {
                    return;
                }
  
                // The derived interval is written to every wave, not just the first two.
                for(java.util.Iterator<Waveform> i = iterator(); i.hasNext();)
                {
                    Waveform w = i.next();
                    w.setMicrosecsPerSample(actualMps);
                }
                
            }
        }
    }

    
    public void changeMicrosecsPerSample(long mps)
    {   Iterator i = iterator();
        while( i.hasNext() )
        {   Waveform wave = (Waveform)i.next();
            wave.changeMicrosecsPerSample(mps);
        }
    }
    
    public void simpleDecimate(int sps)
    {
        Iterator i = iterator();
       
        while( i.hasNext() )
        {   Waveform wave = (Waveform)i.next();
            wave.simpleDecimate(sps);
        }
      
 
    }
    
    public Waveform contains(Waveform w)
    {   
        long ms = w.getStartCalendar().getMillisec();
        size();
       
        boolean bigger = true;
        
        // Scans from the latest start backward and returns the wave whose start matches w to the
        // millisecond; the scan stops at the first wave that starts earlier than w.
        for(int i=size()-1; i>=0 && bigger; i--)
        {
            Waveform wave = get(i);
            long delta = wave.getStartCalendar().getMillisec() - ms;
            if(delta == 0)
                return wave;
            bigger = delta > 0;
            if(bigger)
                System.out.println("Not Bigger");
        }       
        return null;
        
    }
    
    /**
     * Merge the last two waveforms if they do not overlap and together span less than microsecs.
     */
    void mergeLastWaves(long microsecs)
    {   int sz = this.size();
        if(sz >= 2)
        {   Waveform wx = get(sz-1);
            Waveform wy = get(sz-2);
            long duration = wx.getStopCalendar().getMicrosec() - wy.getStartCalendar().getMicrosec();
            long gap = wx.getStartCalendar().getMicrosec() - wy.getStopCalendar().getMicrosec();
            if(duration > 0 && duration < microsecs && gap >= 0)
            {
                // The later index is removed first, so sz-2 still names the earlier wave; add
                // appends the result at the end, where both parts had been.
                Waveform wz = Waveform.merge(wy, wx);
                remove(sz-1);
                remove(sz-2);
                add(wz);
            }
        }
    }

}
