/*
 * Groups the records that make up one channel in a SUD file and converts between them and the
 * program's Channel model. When reading, insert files each record by its type and takes the
 * channel identity from the first record it receives. makeChannel then turns the collected traces,
 * features, instrument, station component and comment into a Channel with waveforms, arrivals,
 * units and gain. When writing, the Channel constructor builds every record from a Channel and its
 * site, and write sends them to a stream in a fixed order.
 */
package com.garderel.fileformat.sud;

import com.garderel.util.SeisCalendar;
import com.garderel.seismology.Arrival;
import com.garderel.seismology.MotionUnits;
import com.garderel.wave.Channel;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteData;
import com.garderel.wave.WaveArrival;
import com.garderel.wave.Waveform;

import java.io.IOException;
import java.io.OutputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class SudsChannel
{
    public SUDS_STATIDENT fStatident = null;
    public SUDS_LONGIDENT fLongident = null;
    /**
     * insert keeps this list sorted, so the first entry supplies the start time.
     */
    public ArrayList<SUDS_DESCRIPTRACE> fDescriptraces = new ArrayList<SUDS_DESCRIPTRACE>();
    public SUDS_STATIONCOMP fStationcomp = null;
    public SUDS_INSTRUMENT fInstrument = null;
    public SUDS_TIMECORRECTION fTimeCorrection = null;
    public SUDS_COMMENT fComment = null;
    public SUDS_CHANSET fChanset = null;
    public SUDS_EVENTSETTING fSudsEventsetting = null;
    public ArrayList<SUDS_FEATURE> fFeatures = new ArrayList<SUDS_FEATURE>();
    String fGroupName=" "; //this is the channel-set number

    public SudsChannel()
    {}

    /**
     * Builds every SUD record for one channel. index becomes the instrument's channel number, and
     * makeLongIdent decides whether the long identity receives the network, station and full
     * component name.
     */
    public SudsChannel(Channel chan, boolean makeLongIdent, int index)
    {
        fStatident    = new SUDS_STATIDENT();
        fLongident    = new SUDS_LONGIDENT();
        SiteData site = chan.getSite();
        fStatident.network = site.getMiniSeedNetwork();
        fStatident.st_name = site.getName();
        // A zero or blank short name falls back to the first letter of the full name, so "BHZ"
        // gives 'B'. A short name 'm' on a three-letter name such as "HHz" gives 'z'. Any other
        // short name is used as it is.
        if ((chan.getShortName() == (char)0) || (chan.getShortName() == ' ')){
            fStatident.component = chan.getName().charAt(0);
        } else{ //Fix for guralp-output cases: if 3-chars, return the final low case.
            if ((chan.getName().length() == 3) && (chan.getShortName() == 'm')){
                fStatident.component = chan.getName().charAt(2);
            }
            else fStatident.component = chan.getShortName();
        }
        if (makeLongIdent == true)
        {
            fLongident.network = fStatident.network;
            fLongident.station = fStatident.st_name;
            fLongident.component = chan.getName();
        }
        SeisItem group = chan.getParent();
        // inst_type stays 1 unless the channel has a parent group.
        fStatident.inst_type = 1;
        if (group != null)
        {
            fGroupName = group.getName();
            // A null or empty group name is replaced by "_" both here and on the group, so the
            // charAt(0) below always has a character.
            if (fGroupName == null || fGroupName.length() == 0)
            {
                fGroupName = "_";
                group.setName(fGroupName);
            }
            char firstChar = Character.toLowerCase(fGroupName.charAt(0));
            // A numeric group name is stored as its value, so "3" gives 3. Otherwise the code of
            // the lowercased first character is used: "Vault" gives 118 and "_" gives 95. A number
            // too large for a short, such as "40000", also falls back, giving 52 for '4'.
            try {
                fStatident.inst_type = Short.parseShort(fGroupName);
            } catch(NumberFormatException nfe) {
                fStatident.inst_type = (short) firstChar;
            }
        }
        fStationcomp = new SUDS_STATIONCOMP();
        fStationcomp.fStatIdent = fStatident;
        fStationcomp.fLongIdent = fLongident;

        // merge yields a single Waveform for the channel, or null, in which case no trace record
        // is built.
        Waveform w = chan.fWaveforms.merge();
        // The units index selects a letter from UNITS, so 2 gives 'v'. The index must lie in 0..6
        // or charAt throws.
        fStationcomp.sensor_type = UNITS.charAt(chan.getUnits());

        if (w != null)
        {
            SUDS_DESCRIPTRACE descriptrace = new SUDS_DESCRIPTRACE();
            fDescriptraces.add(descriptrace);
            // Each record gets a clone of the identities rather than the shared objects.
            descriptrace.fStatIdent = (SUDS_STATIDENT) fStatident.clone();
            descriptrace.fLongIdent = (SUDS_LONGIDENT) fLongident.clone();
            descriptrace.begintime =
                    new MS_TIME(chan.getStartCalendarNoOffset().getMicrosec());
            descriptrace.length = w.getNumSamples();
            descriptrace.rate = (float) w.getDoubleSamplesPerSecond();
            descriptrace.ydata = w.getSamples();
            descriptrace.datatype = w.getSudsSampleSize();
            fStationcomp.data_type = descriptrace.datatype;
            fStationcomp.effective = new ST_TIME();
            fStationcomp.effective.setMillisec(
                    descriptrace.begintime.getMillisec());
            fStationcomp.effective.value = (int) descriptrace.begintime.value;
            // atod_gain is the converter's flat gain rounded to a short, so 1234.6 gives 1235.
            // Without a converter it is 1.
            if (chan.hasCountConverter())
            {
                fStationcomp.atod_gain = (short)Math.round(chan.getCountConverter().getFlatGain());
            } else fStationcomp.atod_gain = 1;
            descriptrace.avenoise = 0;
            switch(w.getOriginalSampleSize())
            {
            case 1:
                descriptrace.mindata = -128f;
                descriptrace.maxdata = 127f;
                break;
            case 2:
                descriptrace.mindata = -32768f;
                descriptrace.maxdata = 32767f;
                break;
            case 3:
                descriptrace.mindata = -9223372036854775808f;  //: -9,223,372,036,854,775,808
                descriptrace.maxdata =  9223372036854775808f;//: 9,223,372,036,854,775,808
                break;
            case 4:
                descriptrace.mindata = -3.4028235E38f;      // (2-2**-23)*(2**127) largest number
                descriptrace.maxdata =  3.4028235E38f;
                break;
            default:
                descriptrace.mindata = -9223372036854775808f;  //: -9,223,372,036,854,775,808
                descriptrace.maxdata =  9223372036854775808f;//: 9,223,372,036,854,775,808
            }
            descriptrace.mindata = w.getMin();
            descriptrace.maxdata = w.getMax();
            descriptrace.avenoise = w.getAvgNoise();
        }
        fInstrument = null;

        CountConverter cc;
        // Without a converter on the channel, a default one is built from the channel units, so
        // getInstrument always has one to read.
        if (chan.hasCountConverter())
        {
            cc = chan.getCountConverter();
        }
        else
        {
            cc = new CountConverter();
            cc.setValues(0f, 0f, 1f, chan.getUnits());
        }
        fInstrument = SUDS_INSTRUMENT.getInstrument(fStatident, fLongident, cc);
        // comps counts the site's children, and channel is the caller's index.
        fInstrument.comps = (short) site.getChildren().size();
        fInstrument.channel = (short)index;
        if (w != null)
        {
            fInstrument.datatype = w.getSudsSampleSize();
        }
        // The instrument takes the station component's effective time, which keeps its constructor
        // default when there is no waveform.
        fInstrument.effective =
                fStationcomp.effective.value;

        fTimeCorrection = null;
        // The correction is the negated site offset, so an offset of 3.5 is written as -3.5. A
        // zero offset produces no correction record.
        double offset = -site.getOffset();

        if (offset != 0.0)
        {
            fTimeCorrection = new SUDS_TIMECORRECTION();
            fTimeCorrection.fStatIdent = (SUDS_STATIDENT)fStatident.clone();
            fTimeCorrection.fLongIdent = (SUDS_LONGIDENT) fLongident.clone();
            fTimeCorrection.time_correct = offset;
        }

        // The comment record carries the site status, remark and channel set, and also the high-
        // and low-pass corners when filtering is on.
        if (chan.getSite() != null)
        {
            fComment = new SUDS_COMMENT();
            fComment.setSiteStatus(chan.getSite().getSiteStatus());
            if (chan.useFilter())
            {
                fComment.setFilter(chan.getHighPassHz(),
                                   chan.getLowPassHz());
            }
            fComment.setRemark(chan.getRemark());
            fComment.setSensorResponse(chan.getChannelSet());
        }

        // Each arrival becomes a feature record. Every element must be a WaveArrival, or the cast
        // throws ClassCastException.
        AbstractCollection<Arrival> arrs = chan.getArrivals();
        if (arrs != null)
        {
            Iterator<Arrival> iter = arrs.iterator();
            while (iter.hasNext())
            {
                WaveArrival arr = (WaveArrival) iter.next();
                SUDS_FEATURE feat = new SUDS_FEATURE(arr);
                feat.fStatIdent = (SUDS_STATIDENT) fStatident.clone();
                feat.fLongIdent = (SUDS_LONGIDENT) fLongident.clone();
                feat.setNetwork("" + arr.network);
                fFeatures.add(feat);
            }
        }
    } //end of Constructor


    /**
     * Returns the station component's channel number boxed as a Short, or null when no station
     * component has been inserted.
     */
    public Object getKey()
    {
        if (fStationcomp == null) return null;
        short channelNumber = fStationcomp.channel;
        return channelNumber;
    }

    public SUDS_COMMENT getComment(){return fComment;}

    /**
     * Takes the begin time of the first trace in sorted order, or null when there are no traces.
     */
    public SeisCalendar getStartCalendar()
    {
         SeisCalendar cal=null;

         if (fDescriptraces.size() > 0)
         {
             cal=fDescriptraces.get(0).begintime;
         }

         return cal;
    }

    /**
     * The long identity is used when it has a network. fLongident must not be null here, or a
     * NullPointerException follows.
     */
    public String getNetwork()
    {
        if (fLongident.network != null) return fLongident.network;
        else return fStatident.network;
    }

    public String getSitename()
    {
        // An empty long station name counts as absent, so the short st_name is used instead.
        if (fLongident.station != null &&
            fLongident.station.equalsIgnoreCase("") == false) return fLongident.station;
        else return fStatident.st_name;
    }

    public String getComponent()
    {
        if (fLongident.component != null) return fLongident.component;
        else return "" + fStatident.component;

    }

    public String getShortComponent()
    {
        return "" + fStatident.component;
    }

    public String getInstument()
    {return "" + fStatident.inst_type;}

    /**
     * Each instanceof test runs on its own, so an item is filed under every type it matches. The
     * identity comes from the first item inserted, and later items leave it unchanged.
     */
    public void insert(NamedSuds item)
    {

        if (item instanceof SUDS_DESCRIPTRACE)
        {
            {
                fDescriptraces.add((SUDS_DESCRIPTRACE) item);
                // The list is sorted again after every insertion, which requires SUDS_DESCRIPTRACE
                // to be Comparable.
                Collections.sort(fDescriptraces);
            }
        }
        if (item instanceof SUDS_STATIONCOMP)
        { fStationcomp = (SUDS_STATIONCOMP) item; }

        if (item instanceof SUDS_INSTRUMENT)
        { fInstrument = (SUDS_INSTRUMENT) item; }

        if (item instanceof SUDS_TIMECORRECTION)
        { fTimeCorrection = (SUDS_TIMECORRECTION) item; }

        if (item instanceof SUDS_FEATURE)
        { fFeatures.add((SUDS_FEATURE) item); }

        if (fStatident == null)
        {
            fStatident = item.fStatIdent;
            fLongident = item.fLongIdent;
        }
    } //end of insert(named_suds)

    public void insert(SUDS_COMMENT item)
    { fComment = item ; }

    public void insert(SUDS_CHANSET item)
    {fChanset = item;}

    /**
     * Builds a Channel from the collected records and adds it to group when one is given. comment,
     * when present, supplies the filter, remark and info text.
     */
    public Channel makeChannel(SeisItem group, SUDS_COMMENT comment)
    {
        Channel c = new Channel(getComponent(), fStatident.component); 
        Iterator<SUDS_DESCRIPTRACE> iter = fDescriptraces.iterator();
        while (iter.hasNext())
        {
            SUDS_DESCRIPTRACE t = iter.next();
            // Traces of zero length produce no waveform.
            if (t.length > 0)
            {
                Waveform wf = new Waveform();
                // The sample interval in microseconds is 1e6 divided by the rate, truncated. For
                // example, 100 samples per second gives 10000, and 3 gives 333333.
                wf.insertShareWaveform(t.ydata, t.begintime, (long)(1.0e6f / t.rate));
                int origSize; // 3 is used for unknown data types
                switch (t.datatype)
                {
                case 'i':
                    origSize = 2;
                    break;
                case 'f':
                case '4':
                    origSize = 4;
                    break;
                case '2':
                case 'l':
                default :
                    origSize = 3;
                    break;
                }
                wf.setOriginalSampleSize(origSize);
                c.getWaveforms().addWave(wf);
            }

        }  //end of Waveform while

        if (group != null) group.addChild(c);
        Iterator<SUDS_FEATURE> itr = fFeatures.iterator();
        while (itr.hasNext())
        {
            SUDS_FEATURE feat = itr.next();
            WaveArrival arr = feat.makeArrival();
            c.addArrival(arr);
        }
        // The instrument supplies the converter. When that converter is null, units come from the
        // instrument's sensor type instead.
        if (fInstrument != null)
        {
            CountConverter cc = fInstrument.getCountConverter();
            c.setCountConverter(cc);
            if (cc == null)
            {
                c.setUnits(fInstrument.getUnitsFromSensType());
            }
        }
        if (fStationcomp != null)
        {
            // The station component's sensor letter overrides the units set above. For example,
            // 'a' gives index 3, while a letter not found in UNITS gives -1, which becomes 0.
            int index = UNITS.indexOf(fStationcomp.sensor_type);
            if (index<0 || index >6) index = 0;
            c.setUnits(index);
            if (c.getCountConverter() != null) c.getCountConverter().setUnits(index);
            // The station-component gain replaces the converter's flat gain only when it is known
            // (neither -32767 nor 0), a converter exists, and the instrument is missing or its
            // gaindb is below -100.
            if (
                    (fStationcomp.atod_gain != -32767) && // unknown
                    (fStationcomp.atod_gain != 0) && //  unknown (WIN)
                    (c.getCountConverter() != null) && //countconvertor already exists
                    (fInstrument == null || //no instruments
                     fInstrument != null && fInstrument.gaindb < -100f)
               ) // gain not set in instrument
            {
                c.getCountConverter().setFlatGain(fStationcomp.atod_gain);
                }
             }

        // With no converter, a name containing "trans" sets velocity and one containing "acc" sets
        // acceleration. A name containing both ends up as acceleration because that test runs
        // second.
        if (c.getCountConverter() == null && c.getName() != null) {
          if (c.getName().toLowerCase().contains("trans")) c.setUnits(MotionUnits.VELOCITY);
          if (c.getName().toLowerCase().contains("acc")) c.setUnits(MotionUnits.ACCELERATION);
            }
        if (comment != null)
        {
            c.setFilter(comment.getHighPassHz(), comment.getLowPassHz());
            c.setRemark(comment.getRemark());
            c._info = comment.getComment();
            c._infoTitle = "SUDS Comment";
        }
       c.setShortName(fStatident.component);
        return c;
    } //end of makeChannel

    /**
     * Writes each record with its tag in this order: station component, instrument, traces, time
     * correction, comment, event setting, features. The identities and the channel set are not
     * written here.
     */
    public void write(OutputStream os)  throws IOException
    {
        if (fStationcomp != null) fStationcomp.writeWithTag(os);
        if (fInstrument != null) fInstrument.writeWithTag(os);
        Iterator<SUDS_DESCRIPTRACE> itr = fDescriptraces.iterator();
        while (itr.hasNext())
        {
            SUDS_DESCRIPTRACE trace = itr.next();
            trace.writeWithTag(os);
        }
        if (fTimeCorrection != null) fTimeCorrection.writeWithTag(os);
        if (fComment != null) fComment.writeWithTag(os);
        if (fSudsEventsetting != null) fSudsEventsetting.writeWithTag(os);
        Iterator<SUDS_FEATURE> iter = fFeatures.iterator();
        while (iter.hasNext())
        {
            SUDS_FEATURE feat = iter.next();
            feat.writeWithTag(os);
        }

    } //end of write

    public String getGroupName() {return fGroupName;}

    /**
     * Lists each record that is present on its own labelled line and skips the null ones.
     */
    @Override
    public String toString()
    {
        String str = "";
        if (fStatident != null)
        {
            str += "StationIdent  " + fStatident.toString() + "\n";
        }
        if (fLongident != null)
        {
            str += "LongIdent     " + fLongident.toString() + "\n";
        }
        Iterator<SUDS_DESCRIPTRACE> iter = fDescriptraces.iterator();
        while (iter.hasNext())
        {
            SUDS_DESCRIPTRACE trace = iter.next();
            str += "DescriptTrace " + trace.toString() + "\n";
        }
        if (fStationcomp != null)
        {
            str += "StationComp   " + fStationcomp.toString() + "\n";
        }
        if (fInstrument != null)
        {
            str += "Instrument    " + fInstrument.toString() + "\n";
        }
        if (fTimeCorrection != null)
        {
            str += "TimeCorrection" + fTimeCorrection.toString() + "\n";
        }
        if (fComment != null)
        {
            str += "Comment       " + fComment.toString() + "\n";
        }
        if (fChanset != null)
        {
            str += "Chanset       " + fChanset.toString() + "\n";
        }
        if (fSudsEventsetting != null)
        {
            str += "EventSetting  " + fSudsEventsetting.toString();
        }
        return str;
    }

    /**
     * Position in this string is the units index: '_' 0, 'd' 1, 'v' 2, 'a' 3, 'p' 4, 'r' 5, 'V' 6.
     * The constructor maps an index to its letter, and makeChannel maps the letter back to the
     * index.
     */
    public static final String UNITS = "_dvaprV";
    //# Codes for Sensor Type.# Count_ Displacement_velocity_acceleration_pressure' and rotation speed
} //end of SUDSChannel
