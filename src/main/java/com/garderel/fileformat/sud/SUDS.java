/*
 * Converts between PC-SUDS "dmx" byte streams and the SiteDataSet model used by the rest of the
 * program. read walks tagged structures into an SudsHash of per-channel records, and
 * getSiteDataSet turns that hash into sites, channel sets and channels. configFromSiteDataSet
 * rebuilds the hash from a SiteDataSet, and write serializes it. fEventSetting and fDetector hold
 * the last such structure read. constructFilename and isThisFormat peek at a stream without
 * building the full model.
 */
package com.garderel.fileformat.sud;

import com.garderel.fileformat.WaveFormat;
import com.garderel.sitestatus.SiteStatus;
import com.garderel.util.BadFormatException;
import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;
import com.garderel.wave.SeisHash;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SortedChannels;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;

public  class SUDS extends WaveFormat
{
  /**
   * Marker for an unset field. The event-setting check in getSiteDataSet compares against it.
   */
  private static final int NO_VALUE = -32767;

  public static final short NO_STRUCT = 0;
  public static final short STATIDENT = 1;
  public static final short STRUCTTAG = 2;
  public static final short TERMINATOR = 3;
  public static final short EQUIPMENT = 4;
  public static final short STATIONCOMP = 5;
  public static final short MUXDATA = 6;
  public static final short DESCRIPTRACE = 7;
  public static final short LOCTRACE = 8;
  public static final short CALIBRATION = 9;
  public static final short FEATURE = 10;
  public static final short RESIDUAL = 11;
  public static final short EVENT = 12;
  public static final short EV_DESCRIPT = 13;
  public static final short ORIGIN = 14;
  public static final short ERROR = 15;
  public static final short FOCALMECH = 16;
  public static final short MOMENT = 17;
  public static final short VELMODEL = 18;
  public static final short LAYERS = 19;
  public static final short COMMENT = 20;
  public static final short PROFILE = 21;
  public static final short SHOTGATHER = 22;
  public static final short CALIB = 23;
  public static final short COMPLEX = 24;
  public static final short TRIGGERS = 25;
  public static final short TRIGSETTING = 26;
  public static final short EVENTSETTING = 27;
  public static final short DETECTOR = 28;
  public static final short ATODINFO = 29;
  public static final short TIMECORRECTION = 30;
  public static final short INSTRUMENT = 31;
  public static final short CHANSET = 32;

  static final int LENGTH_STRUCTAG = 12;
  private static final boolean DEBUG = false;

  /**
   * Per-channel SUDS records keyed by channel. read fills it; configFromSiteDataSet replaces it;
   * getSiteDataSet and write create an empty one when null.
   */
  public SudsHash fHashes = null;
  public SUDS_EVENTSETTING fEventSetting = null;
  public SUDS_DETECTOR fDetector = null;
  private static final long WRNO_FIX_MS = 619315200000L;
  /**
   * Counts DESCRIPTRACE structures seen by read; never reset, so repeated reads accumulate.
   */
  public int fNumTraces = 0;

  public static final String SUDS_OLD_FORMAT = "PC-SUDS";
  public static final String SUDS_151_FORMAT = "PC-SUDS 151";

  public SUDS()
  {
    fFormatName = SUDS_151_FORMAT;
    fExtension = "dmx";
  }

  public SUDS(InputStream is) throws IOException
  {
    this();
    read(is);
  }

  public boolean isMine( InputStream is )
  {
    return true;
  }

  /**
   * Builds a fresh SiteDataSet on each call from the current hash. Each SudsChannel is merged into
   * the site of the same name, then into a ChannelSet within that site. After the loop, gains are
   * adjusted and the older-logger time shift is applied, in that order.
   */
  public SiteDataSet getSiteDataSet()
  {
    SudsChannel sc;
    SiteDataSet siteSet = new SiteDataSet();
    String groupName;
        
    // Make sure fHashes is initialized.
    if ( fHashes == null )
      fHashes = new SudsHash();

    // Go through the various channels.
    Collection<SudsChannel> col = fHashes.values();

    for( Iterator<SudsChannel> itc = col.iterator(); itc.hasNext(); )
    {
      sc = itc.next();
      SiteData site = new SiteData(sc.getSitename());
      site.setNetwork(sc.getNetwork());
      // addChildIfNew keeps an existing site of that name, so the lookup that follows gets the
      // shared instance; later channels of the same site add to it rather than replace it.
      siteSet.addChildIfNew(site);
      site = (SiteData)siteSet.getChild(sc.getSitename());

      // Find possible Channel Set
      if (sc.fChanset != null)
      {
        // Chanset names are remapped to the group names used by instrument type; e.g. "A" or "B"
        // with inst_type 6 becomes "6", and then components c04 to c06 move back to "B".
        groupName = sc.fChanset.getName().trim();
        if (groupName.equalsIgnoreCase("tran") && sc.fStatident.inst_type == 5)
          groupName = "5";
        if (groupName.equalsIgnoreCase("A") && sc.fStatident.inst_type == 6)
          groupName = "6";
        if (groupName.equalsIgnoreCase("B") && sc.fStatident.inst_type == 6)
          groupName = "6";
        if (groupName.equalsIgnoreCase("6") &&
            ( sc.getComponent().equalsIgnoreCase("c04") ||
              sc.getComponent().equalsIgnoreCase("c05") ||
              sc.getComponent().equalsIgnoreCase("c06")))
          groupName = "B";
      }
      else if( sc.fStatident.inst_type >= 32 && sc.fStatident.inst_type <= 255 )
        groupName = ""+(char)sc.fStatident.inst_type;
      else
        groupName = ""+sc.fStatident.inst_type;


      if (sc.fComment != null)
      {
        SiteStatus ss = sc.fComment.getSiteStatus();
        site.putSiteStatus( ss );
      }

      if( sc.fStationcomp != null )
        site.setLocation(sc.fStationcomp.st_lat.value,
                         sc.fStationcomp.st_long.value, 
                         sc.fStationcomp.elev );

      if (sc.fComment != null)
      {
        // STA/LTA settings are applied only when all three stored values are set; they are kept in
        // hundredths, so a threshold of 250 becomes 2.5.
        if( fEventSetting != null && fEventSetting.threshold != NO_VALUE &&
                                     fEventSetting.const1 != NO_VALUE &&
                                     fEventSetting.const2 != NO_VALUE )
        {
          site._staLtaSettings.fThreshold = fEventSetting.threshold/100.0;
          site._staLtaSettings.fHighFrequency =  fEventSetting.const2/100.0;
          site._staLtaSettings.fLowFrequency =  fEventSetting.const1/100.0;
          site._staLtaSettings.fUseStaLta = true;
        }
      }

      ChannelSet group = new ChannelSet(groupName);
      site.addChildIfNew(group);
      // Reuses an existing channel set of the same name so that all channels of one group share
      // it.
      group = (ChannelSet)site.getChild(group.getName());

      Channel channel = sc.makeChannel(group, sc.fComment);

      if ( sc.fStationcomp != null )
        channel.setAzimuthAndDip(sc.fStationcomp.azim, sc.fStationcomp.incid);

      // Add sensor info
      if (sc.fComment != null)
        sc.fComment.getSensorResponseInfo(group);

      if (sc.fTimeCorrection != null)
      {
        double correct = sc.fTimeCorrection.time_correct;
        // The stored correction is negated unless program is '_', where the two negations cancel;
        // e.g. 0.25 with program 'x' gives an offset of -0.25.
        correct = -correct;
        if (sc.fTimeCorrection.program == '_')
          correct = -correct;

        site.setOffset(correct);
      }
    }

    // Fix gain numbers
    fixGain(siteSet);
    fixWrno(siteSet);
    return siteSet;
  }

  /**
   * Reads tagged structures while at least one 24-byte tag can still be available. An invalid tag
   * is logged and ends the loop without an exception, so a partly read file keeps what was parsed
   * before it.
   */
  public final void read(InputStream is) throws IOException
  {
    if( is == null )
      throw new BadFormatException(is, "No File");

    SUDS_STRUCTAG tag = new SUDS_STRUCTAG();
    int ipSize = is.available();
    if( ipSize < 24 )
      throw new BadFormatException(is, "No Data");

    if( fHashes == null )
      fHashes = new SudsHash();

    // Carries the component name from the most recent STATIONCOMP to later DESCRIPTRACEs; it stays
    // null if no STATIONCOMP came first.
    String longComponentName = null;
    Object obj = null;
    boolean ok = true;

    while (is.available() >= 24 && ok)
    {
      tag.read(is);
      debug("tag: " + tag);
      if( !tag.isValid() )
      {
        LogFile.add("SUDS format error.  Invalid Tag.");
        ok = false;
      }
      else
      {

        switch (tag.id_struct)
        {
          case DESCRIPTRACE:
                SUDS_DESCRIPTRACE sdc = new SUDS_DESCRIPTRACE(is, tag);
                // A trace with no long station and at most one character of long component gets a
                // long ident built from its short ident and the pending component name.
                if( sdc.fLongIdent.station == null && 
                     ( sdc.fLongIdent.component == null || 
                        sdc.fLongIdent.component.trim().length() <= 1 ) )
                { // need to fake a long ident!
                  sdc.fLongIdent = createLongIdent(sdc.fStatIdent.network,
                                                   sdc.fStatIdent.st_name,
                                                   longComponentName);
                }
                fHashes.insert( sdc);
                obj = sdc;
                fNumTraces++;

                debug(obj);
                break;

          case STATIONCOMP:
                SUDS_STATIONCOMP ssc = new SUDS_STATIONCOMP(is, tag);
                // E.g. component "Z" with sensor type 'v' gives "Z Trans"; any other sensor type
                // gives "Z Acc".
                longComponentName = ssc.fStatIdent.component + " ";
                if (ssc.sensor_type == 'v' || ssc.sensor_type == 'V')
                  longComponentName += "Trans";
                else
                  longComponentName += "Acc";

                fHashes.insert( ssc);
                obj = ssc;
                debug(obj);
                break;
          case FEATURE:
                SUDS_FEATURE sf = new SUDS_FEATURE(is, tag);
                fHashes.insert( sf );
                obj = sf;
                break;

          case INSTRUMENT:
                SUDS_INSTRUMENT si = new SUDS_INSTRUMENT(is, tag);
                fHashes.insert( si );
                obj = si;
                debug(obj);
                break;

          case TIMECORRECTION:
                SUDS_TIMECORRECTION stc = new SUDS_TIMECORRECTION(is, tag);
                obj = stc;
                debug(obj);
                fHashes.insert( stc );
                break;
          case CHANSET:
                SUDS_CHANSET chanset = new SUDS_CHANSET(is, tag);
                fHashes.insert(chanset);
                break;
          case COMMENT:
                SUDS_COMMENT scom = new SUDS_COMMENT(is, tag);
                fHashes.insert( scom );
                break;
          case EVENTSETTING:
                // Only one event setting is kept; a later EVENTSETTING replaces an earlier one,
                // and the same holds for DETECTOR.
                fEventSetting = new SUDS_EVENTSETTING(is, tag);
                debug(fEventSetting);
                break;

          case DETECTOR:
                fDetector = new SUDS_DETECTOR(is, tag);
                debug(fDetector);
                break;

          default: // Need to skip.
                // Unhandled structures are skipped by their header plus data length to reach the
                // next tag.
                is.skip( tag.len_struct + tag.len_data );
                break;

       }
      }
    }
  }
  private SUDS_LONGIDENT createLongIdent(
      String network, String name, String longName)
  {
    SUDS_LONGIDENT ident = new SUDS_LONGIDENT();
    ident.network = network;
    ident.station = name;
    ident.component = longName;
    return ident;
  }


  public void write(OutputStream os) throws IOException
  {
    if( fHashes == null )
      fHashes = new SudsHash();

    fHashes.write( os );
  }

  /**
   * Replaces the current hash with one built from sds before writing, so earlier read data is not
   * written.
   */
  public void write( SiteDataSet sds, OutputStream os) throws IOException
  {
    configFromSiteDataSet( sds );
    write( os );
  }

  // Fill the Seis structure with the SiteDataSet.
  public void configFromSiteDataSet(SiteDataSet sg)
  {
    SUDS_COMMENT sc;

    // Starts from an empty hash; each included channel is stored under chan.getKey(), so channels
    // with the same key overwrite each other.
    fHashes = new SudsHash();

    String key;
    Channel chan;

    SortedChannels chans = sg.getChannels();
    short counter = 1;

    for (int i = 0; i < chans.size(); i++)
    {
      chan = chans.get(i);

      sc = null;

      SiteData site = chan.getSite();
      if (site == null)
      { // Should Not Happen
      }
      else
      {
        SiteStatus ss = site.getSiteStatus();
        if (ss != null)
        {
          // A status comment is only built when a positive battery voltage is present.
          if ( ss.fBatteryVoltage > 0.0 ) // No Stats for older versions
          {
            sc = new SUDS_COMMENT();
            sc.setSiteStatus( ss );
          }
        }
      }


      AbstractList arrs = chan.getArrivals();
      int numArrs = 0;
      if (arrs != null)
        numArrs = arrs.size();
      
      // Channels with no waveforms, no arrivals and no status comment are left out and get no
      // channel number.
      if (!chan.getWaveforms().isEmpty() || numArrs > 0 || sc != null)
      {
        SudsChannel sudsChan = new SudsChannel(chan,
              fFormatName.equals( SUDS.SUDS_151_FORMAT), i);

        if (sc != null)
        {
          // Setup the SUDS DMXCOMMENT.
          SUDS_COMMENT chanComment = new SUDS_COMMENT();

          String aComment = sc.getComment();
          if ( chan.getSite()._staLtaSettings.fUseStaLta )
          {
            aComment = aComment + "\n" + "STA time=" + chan.getSite()._staLtaSettings.fSta + "\n" +
                      "LTA time=" +chan.getSite()._staLtaSettings.fLta + "\n";
          }
          chanComment.setComment(aComment);

          chanComment.setFilter(chan.getHighPassHz(),
                                chan.getLowPassHz());
          chanComment.setRemark(chan.getRemark());
          chanComment.setSensorResponse(chan.getChannelSet());

          sudsChan.insert(chanComment);
        }

        if( chan.getSite().isLocationOK() )
        {
          sudsChan.fStationcomp.st_lat.value = chan.getSite().getLatitude();
          sudsChan.fStationcomp.st_long.value = chan.getSite().getLongitude();
          sudsChan.fStationcomp.elev = (float )chan.getSite().getElevation();
        }
        sudsChan.fStationcomp.azim = chan.fAzimuth;
        sudsChan.fStationcomp.incid = chan.fDip;

        if ( chan.getSite()._staLtaSettings.fUseStaLta )
        {
          SUDS_EVENTSETTING eventSetting = new SUDS_EVENTSETTING();
          // Values are stored in hundredths and truncated, the inverse of getSiteDataSet; e.g. a
          // threshold of 2.5 becomes 250.
          eventSetting.threshold = (short )(int )(chan.getSite()._staLtaSettings.fThreshold*100);
          eventSetting.const2 = (short )(int )(chan.getSite()._staLtaSettings.fHighFrequency*100);
          eventSetting.const1 = (short )(int )(chan.getSite()._staLtaSettings.fLowFrequency*100);
          sudsChan.fSudsEventsetting = eventSetting;
        }

        // counter numbers only included channels 1, 2, 3..., while i passed to SudsChannel counts
        // every channel in the sorted list.
        sudsChan.fStationcomp.channel = counter;
        counter++;
        key = chan.getKey();
        fHashes.put(key, sudsChan);
      }
    }
  }

  /**
   * Derives a default file name by scanning tags. The first DESCRIPTRACE ends the scan with its
   * begin time and station. Otherwise the last FEATURE read gives time, station and phase, and a
   * STATIONCOMP alone gives the current time and station. An invalid tag throws here, unlike in
   * read.
   */
  protected String constructFilename(InputStream is) throws IOException
  {
    String name = "Unknown.dmx";

    SUDS_FEATURE sf = null;

    if( is == null )
      throw new BadFormatException(is, "No File");

    is.mark( 2000 );

    SUDS_STRUCTAG tag = new SUDS_STRUCTAG();
    int ipSize = is.available();
    if( ipSize < 24 )
      throw new BadFormatException(is, "No Data");

    boolean finish = false;
    SUDS_STATIONCOMP sc = null;

    while( is.available() >= 24 && !finish)
    {
      tag.read( is );
      debug(tag);
      if( !tag.isValid() )
      {
        throw new BadFormatException(is, "SUDS.constructFilename Bad Tag. ");
      }
      else switch (tag.id_struct)
      {
        case DESCRIPTRACE:
              SUDS_DESCRIPTRACE sdc = new SUDS_DESCRIPTRACE();
              sdc.readStruct( is, tag );
              name = sdc.begintime.getDateTimeText("-", false, 0) + " " + sdc.fStatIdent.st_name + ".dmx";

              debug(sdc);
              return name;

        case STATIONCOMP:
              sc = new SUDS_STATIONCOMP();
              debug(sc);
              sc.read(is, tag);
              break;

        case FEATURE:
              sf = new SUDS_FEATURE();
              sf.read( is, tag, false );
              debug(sf);

              // A feature with this phase value stops the scan, so later features cannot replace
              // it in the name.
              if( sf.obs_phase == 13907 )
                finish = true;
              break;

        default: // Skip unknown structures.
              is.skip( tag.len_struct + tag.len_data );
              debug("Skipping length:"+(tag.len_struct + tag.len_data));
              break;
      }
    }

    if( sf != null )
      name = sf.getArrivalTime().getDateTimeText("-", false, 0) + " " + sf.fStatIdent.st_name + sf.getPhase() + ".dmx";

    if( sc != null && sf == null )
    {
      SeisCalendar cal = new SeisCalendar();
      name = cal.getDateTimeText("-", false, 0) + " " + sc.fStatIdent.st_name + ".dmx";
    }

    return name;
  }

  private void debug( Object obj )
  {
    if( DEBUG )
      LogFile.add(String.valueOf(obj));
  }

  /**
   * Reads two characters after marking the stream and resets it, so the caller's position is
   * unchanged; only the pair 'S','6' is accepted.
   */
  public static boolean isThisFormat(InputStream is) throws IOException
  {
    boolean okay = false;
    is.mark(2);
    char c1, c2;

    c1 = getChar(is);
    c2 = getChar(is);
    is.reset();

    if (c1 == 'S' && c2 == '6')
      okay = true;
    
    return okay;
  }

  /**
   * For "Echo" and "Echo Pro" sites starting before 2004, shifts the site and status times and
   * strips zero samples from each channel. The logger is then renamed, so a second call no longer
   * matches the site, and isWrnoFixed can detect the change.
   */
  private void fixWrno( SiteDataSet sds )
  {
    SeisHash sites = sds.getChildren();
    if( sites != null )
    {
      for( SeisItem item : sites.values() )
      {
        SiteData site = (SiteData )item;
        SiteStatus ss = site.getSiteStatus();
        if( ss != null )
        {
          if( ( ss.fDataLogger.equals("Echo") || 
              ss.fDataLogger.equals("Echo Pro") ) &&
              site.getStartCalendar() != null &&
              site.getStartCalendar().getYear() < 2004 )
          {
            // Site data and both status times are moved by the same WRNO_FIX_MS so they stay
            // aligned with each other.
            site.moveTime( WRNO_FIX_MS );
            if( ss.fSyncTime != null )
              ss.fSyncTime.addMilliseconds( WRNO_FIX_MS );
            if( ss.fTime != null )
              ss.fTime.addMilliseconds( WRNO_FIX_MS );
            ss.fDataLogger = SiteStatus.ECHO_WRNO_FIXED;

            for( Channel c : site.getChannelsNoSort() )
            {
              c.removeZeroValuesFromWaveform();

            }
          }

        }
      }
    }
  }
  /**
   * Returns true as soon as any site carries the fixed-logger marker; false when there are no
   * sites or no status.
   */
  public static boolean isWrnoFixed(SiteDataSet sds)
  {
    SeisHash sites = sds.getChildren();
    if( sites != null )
    {
      for( SeisItem item : sites.values() )
      {
        SiteData site = (SiteData)item;
        SiteStatus ss = site.getSiteStatus();
        if( ss != null )
        {
          if( ss.fDataLogger.equals(SiteStatus.ECHO_WRNO_FIXED) )
          {
            return true;
          }
        }
      }
    }
    return false;
  }

}
