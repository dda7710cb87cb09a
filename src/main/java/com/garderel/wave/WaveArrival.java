/*
 * Couples an arrival pick with the channel it was read from; setting the channel also copies the
 * component letter, the site code and the operator from the channel and its site. Cloning copies
 * each pick field by hand. The copy shares the channel reference but gets its own cloned
 * seismograph. parseMultiLine turns text into a list of arrivals, keeping only the lines that
 * parse, and getShortString builds a one-line summary of time, site, phase, amplitude and
 * frequency.
 */
package com.garderel.wave;

import com.garderel.seismology.Arrival;
import com.garderel.seismology.Seismograph;
import com.garderel.util.SeisFormat;

import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * 
 * An Arrival annotated with the channel on which it was found at a given 
 * seismographic station.
 */
public class WaveArrival extends Arrival implements Cloneable
{   private Channel fChannel = null;  //The channel on which arrival was found.


    public WaveArrival()
    {
    }
    
    
    /**
     * Set link to Channel from which Arrival comes.
     * @param chan
     */
    public void setChannel( Channel chan )
    {
        fChannel = chan;
        
        // chan must be non-null with a non-empty name, since the component letter is the first
        // character of that name.
        component = chan.fName.charAt(0);
      
        SiteData site = chan.getSite();
        // Without a site, the site code and operator keep whatever values they had before; without
        // a site parent, only the operator is left unchanged.
        if(site != null)
        {
            setSiteCode(site.fName);
            if(site.getParent() != null)
            {
                setOperator(site.getParent().fName);
            }
        }
        
    }
    
    /**
     * 
     * @return Channel that is associated with this Arrival.
     */
    public Channel getChannel()
    {
        return fChannel;
    }
    
    public Object clone() 
    {
        WaveArrival arr = new WaveArrival();
        
        // The channel is shared by reference, but the seismograph is cloned, so changes to the
        // copy's seismograph do not reach the original.
        arr.fChannel = fChannel;
        arr.setSeismograph((Seismograph) seis.clone());
        arr.component = component;
        arr.phase = phase;
        arr.setOnset(getOnset());
        arr.setFirstMotion(getFirstMotion());
        arr.signalNoise = signalNoise;
        arr.dataSource = dataSource;
        arr.gainRange = gainRange;
        arr.setActive(isActive()); 
        arr.setTimeUnc(getTimeUnc());
        arr.amplitude = amplitude;
        arr.ampUnc = ampUnc;
        arr.ampunits = ampunits;
        arr.frequency = frequency;
        arr.freqUnc = freqUnc;
        // The pick time is copied into the copy's own time object rather than sharing this one.
        arr.fTimeOfPick.set(fTimeOfPick);
        arr.authorityInitials = authorityInitials;
        arr.pickerInitials = pickerInitials;
        
        arr.setTime(getTime());
        arr.setOffset(getOffset());
        arr.path = path;
        
        return arr;
    }
    
    public void removeSelf()
    {
        if(fChannel != null)
        {
            // Detaching goes through the channel's list; an arrival with no channel is left as is.
            fChannel.removeArrival(this);
            
        }
        
    }
    
    /**
     * Parse a multi-line message into a LinkedList of WaveArrivals, one per parsable line.
     */
    public static LinkedList<WaveArrival> parseMultiLine(String str)
    {
        LinkedList<WaveArrival> arrs = new LinkedList<WaveArrival>();
        if(str != null)
        {
            // Both CR and LF are delimiters, so CRLF line ends and blank lines produce no empty
            // tokens; each line gets a fresh arrival, and lines whose parse returns false are
            // dropped.
            StringTokenizer toker = new StringTokenizer(str, "\n\r");
            while(toker.hasMoreTokens())
            {
                String line = toker.nextToken();
                WaveArrival arr = new WaveArrival( );
                if(arr.parse(line))
                    arrs.add(arr);
            }
            
        }
        return arrs;
    }
    
    /**
     * @return a formatted short string describing this Arrival
     */
    public String getShortString()
    {   
        SeisFormat f5s = new SeisFormat("%5s");
        String str = getTime().getDateTimeText("-",true,2); 

        str = str + " " + f5s.form(getSiteCode());
        str = str + " " + f5s.form(getOnsetMotionPhase());
        str = str + " ";

        
        // The amplitude-unit letter is matched in either case: 'a' is formatted by CountConverter
        // with argument 3, 'v' with argument 2, and any other unit as a plain number.
        switch(ampunits)
        {
        case 'a':
        case 'A':
            CountConverter sc = new CountConverter();
            str = str + sc.getValueString(amplitude,3);
            break;
        case 'v':
        case 'V':
            CountConverter cc = new CountConverter();
            str = str + cc.getValueString(amplitude,2);
            break;

        default:
            // Amplitudes below 0.1 print as seven blanks so the columns stay aligned; for example
            // 12.34 prints as "   12.3".
            if(amplitude < .1F)
                str = str + "       ";
            else
            {
                SeisFormat f = new SeisFormat("%7.1f");
                str = str + f.form(amplitude);
            }
            break;
        }
        
        // A frequency below 0.1 is also blanked; 5.0 becomes "  5.0Hz".
        if(frequency < .1F)
            str = str + "       ";
        else
        {
            SeisFormat f = new SeisFormat("%.1f");
            str = str + "  " + f.form(frequency) + "Hz";
        }
 
        
        return str;
    }
    

}
