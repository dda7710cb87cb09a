/*
 * Asks KelunjiMetaFetcherAndSender to backfill one file per site for each minute of a timespan,
 * tracks the downloads through files in the archive, and hands the merged waveforms to a listener.
 * request builds the FileRequest list and starts a SwingWorker that issues every backfill, then
 * polls every two seconds and publishes HTML progress from getDisplayText to the displayer.
 * Callers and the worker share the _halt and _openWaves flags and the _swingworker reference,
 * which the worker checks to know it is still current. setListener must be called before request,
 * because progress and results go to that listener.
 */
package com.garderel.kh;

import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.kelunjimeta.KelunjiMetaFetcherAndSender;
import com.garderel.props.HubProps;
import com.garderel.util.FileUtil;
import com.garderel.util.SeisCalendar;
import com.garderel.util.TextDisplayer;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SiteDataSetUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

/**
* TimespanRequester - all requested timespans are here
* 
* @see com.garderel.props.HubProps
* @see KelunjiMetaFetcherAndSender
*/
public class TimespanRequester 
{
  /**
   * Built by request: for each site, one entry per minute, from the last minute back to the first.
   */
  ArrayList<FileRequest> _requests = new ArrayList<>();
  int _numRequests = 0;
  String _status = "";
  boolean _backfilling = false;
  ArrayList<SiteData> _sites = null;
  KelunjiMetaFetcherAndSender _requester = null;
  HubProps _props = null;
  SwingWorker<String,String> _swingworker = null;
  TextDisplayer _displayer = null;
  SiteDataSetUser _user = null;
  Activity _activity = null;
  /**
   * Set by halt, by an interrupted worker, or when every request has finished; it ends the
   * worker's request and polling loops.
   */
  boolean _halt = false;
  /**
   * When set as the worker leaves its loop, the downloaded files are merged and passed to the
   * listener.
   */
  boolean _openWaves = false;
  /**
   * Archive files modified before this are not counted as new downloads.
   */
  private long _startTime = 0;
  private int _minutes;
  
  /**
   * Setup is done before the constructor returns, since request() and the worker use _props and
   * _requester.
   */
  public TimespanRequester( String khPath )
  {
    Thread t = new Thread( "TimespanRequester init") {
      @Override
      public void run() {
        _requester = new KelunjiMetaFetcherAndSender( khPath );
        _activity = new Activity( khPath );
        // A failed load is only logged; the HubProps object is still kept and used for archive
        // paths.
        String hubPath = khPath + "settings/kelunjihub.props";
        _props = new HubProps( hubPath );
        try
        {
          _props.load();
        }
        catch( IOException ex )
        {
          System.out.println( "FAILED to load HubProps in "  + hubPath  );
        }
      }
    };
    t.run();
  }
  
  public <I extends TextDisplayer & SiteDataSetUser> void setListener( I listener )
  {
    _displayer = listener;
    // The one listener fills both roles: progress text goes to the displayer and the merged waves
    // to the user.
    _user = (SiteDataSetUser)listener;
  }
  
  public void halt()
  {
    _halt = true;
    // Waits up to 12 × 500 ms, six seconds, for the worker to clear _swingworker as it exits,
    // returning sooner once it does.
    int counter = 0;
    while(( _swingworker != null ) && 
          ( counter++ < 12 ))
    {
      try
      {
        Thread.sleep( 500 );
      }
      catch( InterruptedException ex )
      {
        _swingworker = null;
      }
    }
  }
  
  public void requestOpenWaves()
  {
    // Set before halting so the worker, on leaving its loop, opens whatever has already been
    // downloaded.
    _openWaves = true;
    this.halt();
    
  }
  
  public SiteDataSet getWave()
  {
    SiteDataSet large = null;
    for( FileRequest r : _requests )
    {
      if( r._filepath != null )
      {
        SiteDataSet small = null;
        try
        {
          small = WaveFormat.findSiteDataSet( r._filepath );
          // The first readable set becomes the accumulator and later ones are merged into it;
          // files that cannot be read or do not fit in memory are skipped, and null means none
          // could be read.
          if( large == null )
          {
            large = small;
          }
          else
          {
            large.merge( small );
          }
        }
        catch( IOException | OutOfMemoryError ioe )
        {
          System.out.println( "Cannot read " + r._filepath );
        }
      }
    }
    return large;
  }
  
  public void request( SeisCalendar start, int minutes, SeisItem si )
  {
    ArrayList<SiteData> sites = si.getSites();
    request( start, minutes, sites );  
  }

  public void request( SeisCalendar start, final int minutes, ArrayList<SiteData> sites )
  {
    _sites = sites;
    // A worker from an earlier request stops once it no longer owns _swingworker.
    _swingworker = null;
    _requests = new ArrayList<>();
    _status = "";
    _startTime = System.currentTimeMillis();
    _minutes = minutes;
    
    for( SiteData site : _sites )
    {
      // With minutes 3 the offsets are 2, 1, 0; sites with an empty serial number get no requests.
      for( int min = minutes - 1; min >= 0; --min )
      {
        if( site.getSerialNo().length() > 0 )
        {
          FileRequest req = new FileRequest();
          req._stn = site.getName();
          req._id = site.getSerialNo();
          req._network = site.getMiniSeedNetwork();
          req._status = FileRequest.STATUS.UNSENT;
          req._percent = 0;      
          req._time = start.cloneCal();
          req._time.addMinutes( min );
          _requests.add( req );
        }
      }
    }
    
    _halt = false;
    _openWaves = false;
    
    _swingworker = new SwingWorker<String,String>() {
      
      @Override
      public String doInBackground() throws Exception
      {
        _numRequests = _requests.size();
        for( FileRequest r : _requests )
        {
          String base = _props.getArchivePath( 1, r._time, r._stn, r._network, r._id );
          String oldname = base + ".ms.zip";
          File f = new File( oldname );
          if( f.exists())
          {
            // An archive already under the target name is moved to .1.ms.zip, so the .ms.zip name
            // that numFinishedFiles checks no longer holds the earlier file.
            File newfile = new File( base + ".1.ms.zip" );
            f.renameTo( newfile );
          }
          _requester.backfill( r.stnId(), r._time );
          // Stops issuing backfills once halted or once a newer request has replaced this worker.
          if( _halt || _swingworker != this ) break;
        }
        
        String s = getDisplayText();
        publish( s );
        while( !_halt && _swingworker == this )
        {
          try
          {
            Thread.sleep( 2000 );
          }
          catch( InterruptedException ex )
          {
            // The rethrown exception leaves doInBackground at once, so no waves are opened.
            _halt = true;
            throw ex;
          }
          s = getDisplayText();
          // getDisplayText has just recounted the finished files, so this is a fresh total.
          _numFinished = getTotalFinished();
          publish( s );
          // Every request is finished, by success or failure, so polling ends and the waves are
          // opened.
          if( _numFinished == _numRequests )
          {
            _halt = true;
            _openWaves = true;
          }
        }
        if( _openWaves && _swingworker == this )
        {
          openWaves();
        }
        // Only the current worker clears the reference, so halt stops waiting while a newer
        // worker's reference stays in place.
        if( _swingworker == this ) _swingworker = null;
        return "done";
      }
      
      @Override
      protected void process( List<String> lines )
      {
        for( String txt : lines )
        {
          // SwingWorker runs process on the Swing event thread, so the displayer is updated there.
          _displayer.displayText( txt );
        }
      }
    };
    _swingworker.execute();
  }
    
  /**
   * Updated only by the worker's polling loop.
   */
  private int _numFinished = 0;
 
  public int numFinishedFiles()
  {
    return _numFinished;
  }
  
  /**
   * Counts this site's requests, matched by name and serial number, that need no more waiting,
   * updating their status and file path along the way. A request counts when its .ms.zip is newer
   * than the start, when a .trig.ms.zip exists at any age, or when its .backfill.txt reports
   * failure: text containing "Fail" or starting with "no ", such as "no data", marks it FAILED yet
   * counts it so polling can end. Any other report marks it REQUESTED and keeps the text for
   * getProgress.
   */
  public int numFinishedFiles( SiteData sd )
  {
    int n = 0;
    
    for( FileRequest fr : _requests )
    {
      if( !sd.getName().equals( fr._stn )) continue;
      if( !sd.getSerialNo().equals( fr._id )) continue;
      {
        String base = _props.getArchivePath( 1, fr._time, fr._stn, fr._network, fr._id );
        if( fr._filepath == null )
        {
          // Until a trig file is found, the request points at the plain archive name, which
          // getWave later reads.
          fr._filepath = base + ".ms.zip";
        }
        File f = new File( fr._filepath );
        if( f.exists())
        {
          if( f.lastModified() > _startTime || fr._filepath.endsWith( ".trig.ms.zip" ))
          {
            fr._status = FileRequest.STATUS.COMPLETE;
            ++n;
          }
        }
        else
        {
          String trigname = base + ".trig.ms.zip";
          f = new File( trigname );
          if( f.exists())
          {
            fr._filepath = trigname;
            fr._status = FileRequest.STATUS.COMPLETE;
            ++n;
          }
          else
          {
            f = new File( base + ".backfill.txt" );
            if( f.exists() )
            {
              try
              {
                fr._progressText = FileUtil.readFile( f );
              }
              catch( IOException ioe )
              {
                fr._progressText = "Fail. Problem with Archive? " + ioe.getMessage();
              }
              if( !fr._progressText.contains( "Fail") &&
                  !fr._progressText.startsWith( "no ") )
              {
                fr._status = FileRequest.STATUS.REQUESTED;
                System.out.println( "REQUESTED" );
              }
              else
              {
                ++n;
                fr._status = FileRequest.STATUS.FAILED;
              }
            }
            else
            {
              System.out.println( f.getPath() + " Not found" );
            }
          }
        }
      }
    }
    return n;
  }
  
  private int _totalFinished = 0;
  /**
   * With 2 sites and 5 minutes, and three finished files at the first site, this builds "<html>( 3
   * / 10 ) Total<br>( 3 / 5 ) …<br>( 0 / 5 ) …</html>"; each call also refreshes every request's
   * status and _totalFinished.
   */
  public String getDisplayText()
  {
    String s = "";
    int total = _minutes * _sites.size();
    _totalFinished = 0;
    String siteStr = "";
    if( _sites != null )
    {
      for( SiteData sd : _sites )
      {
        int siteFin = numFinishedFiles( sd );
        _totalFinished += siteFin;
        siteStr += "<br>( " + siteFin + " / " + _minutes + " ) ";
        if( siteFin < _minutes )
        {
          siteStr += getProgress( sd );
        }
        else
        {
          siteStr += sd.getStationWithId() + " complete";
        }
      }
    }
    s = "<html>( " + _totalFinished + " / " + total + " ) Total" + siteStr + "</html>";
    return s;
  }
  
  /**
   * Only as current as the last getDisplayText call.
   */
  public int getTotalFinished()
  {
    return _totalFinished;
  }
  
  private void openWaves()
  {
    SiteDataSet sds = getWave();
    // A missing result or one without waveforms is reported with a message and an alert instead of
    // being passed to the user.
    if(( sds != null ) && sds.hasWaveforms())
    {
      _user.use( sds );
      _displayer.displayText( "done");
    }
    else
    {
      _displayer.displayText( "no waveforms downloaded" );
      _displayer.displayAlert( "Download Failed", "No Waveforms downloaded" );
    }
  }
  
  /**
   * Returns the progress text, station and time of the first request for this site still in
   * REQUESTED state, or just the site name when there is none.
   */
  private String getProgress( SiteData sd )
  {
    for( FileRequest fr : _requests )
    {
      for( long m = 0; m < ( _minutes * 60000L ); m += 60000L )
      {
        if( fr._status != FileRequest.STATUS.REQUESTED ) continue;
        if( !fr._stn.equals( sd.getName()) ) continue;
        if( !fr._id.equals( sd.getSerialNo()) ) continue;
        return fr._progressText + " " + fr._stn + " " + 
                   fr._time.getDateTimeText( "-", false, 0 );
      }
    }
    return sd.getName();
  }
}
