/*
 * Writes waveform images through one shared WaveImage: a latest image, an hourly archive image on
 * a minute-based schedule, and single images at a given path. Display options passed to the
 * setters are forwarded to that WaveImage and apply to every later write. addSiteDataSet remembers
 * the time of its previous call to decide when to write the hourly image. It needs an output path
 * set first through setPathRoot or setOutputPath.
 */
package com.garderel.archivegui;

import com.garderel.archive.OutputPath;
import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SiteProps;
import com.garderel.wave.SortedChannels;
import com.garderel.wave.Waveform;
import com.garderel.webgui.WaveImage;
import com.garderel.webgui.WaveImageColours;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public class ImageArchive 
{
  /**
   * Root for addSiteDataSet's files; null until setPathRoot or setOutputPath is called.
   */
  OutputPath fOutputPath = null;
  /**
   * Wall-clock time of the previous addSiteDataSet call, null before the first one.
   */
  SeisCalendar fPreviousCal = null;
    
  WaveImage   fWaveImage = new WaveImage();
  
  /**
   * Size used by addSiteDataSet's saves, overwritten by setImageSize from the width and height
   * arrays.
   */
  int fX     = 1250;
  int fY     =  700;
  
  /**
   * Paired by index: 3840×2160 and 2000×1120.
   */
  public final static int[] WAVE_WIDTHS  = { 3840, 2000};
  public final static int[] WAVE_HEIGHTS = { 2160, 1120};
  
  public ImageArchive()
     {    
     }

  public ImageArchive( WaveImageColours colours )
  {
    setDisplayColours( colours );
  }

  
  /**
   * Scans from the last index down and returns the first width that exceeds the request: 1000
   * gives 1 (2000) and 2500 gives 0 (3840). A request of 5000, which exceeds every width, also
   * falls back to 0.
   */
  public static int getClosestWidthIndex ( int width ) {
     for (int i = (WAVE_WIDTHS.length-1); i>=0; i--) {
        if (WAVE_WIDTHS[i] > width) return i;
        }
     return 0;
     }
  
  public void setImageSize ( int x, int y )
     {
     fX = x;
     fY = y;
     }
 
  public void setDisplayValues( String sitename, LinkedList<String> chans ) {
     fWaveImage.setDisplayValues(sitename, chans );
     }
  
  public final void setDisplayColours( WaveImageColours colours )
     {
     fWaveImage.setColours ( colours );
     }
  
  public final void setAmplitudeMultiplier( float multi  )
     {
     fWaveImage.setAmplitudeMultiplier( multi );
     }
  
  public final void setDrawArrivals( boolean draw  )
     {
     fWaveImage.setDrawArrivals( draw );
     }
  
  /**
   * Creates a root path with no site name.
   */
  public void setPathRoot ( String path )
     {
     fOutputPath = new OutputPath( path );
     fOutputPath.setSitename(null);
     }
     
     
  public void setOutputPath ( OutputPath op )
     {
     fOutputPath = op;
     }
     
  /**
   * Returns a copy of the latest channel stop time that is still before now plus 12 hours,
   * ignoring stop times further ahead; it returns null when no channel has a qualifying stop.
   */
  private SeisCalendar getGoodStopCalendar( SiteDataSet sds )
     {
     SeisCalendar cal = null;
     
     SeisCalendar latest = new SeisCalendar();
     latest.addHours(12);
     
     SortedChannels chans = sds.getChannels();
     for ( Iterator<Channel> iter=chans.iterator(); iter.hasNext(); )
        {
        Channel chan = iter.next();
        SeisCalendar stop = chan.getStopCalendar();
        if ( stop != null && stop.before( latest ) && 
                ( cal == null ||  cal.before(chan.getStopCalendar())) )
           {
           cal = new SeisCalendar( chan.getStopCalendar());
           }
        }
     return cal;
     }
   
   /**
    * Draws the last displayMinutes ending at the chosen stop time into the latest-image path, then
    * possibly the previous whole hour into the dated archive. It returns the path of the last file
    * attempted, or null with nothing drawn when no stop time qualifies. Write errors are printed,
    * not thrown.
    */
   public String addSiteDataSet ( SiteDataSet sds, int[] waveWidths, int[] waveHeights, boolean forceCreate, boolean drawAmps, int displayMinutes, SiteProps siteProps )
      {
      String fullPath = null;
      
      SeisCalendar stop = getGoodStopCalendar ( sds );
      if ( stop == null ) return null;
      SeisCalendar start = new SeisCalendar(stop);
      
      start.addMinutes(-displayMinutes);
     
      String latestPath = fOutputPath.makePathLatest( "image" );
      Waveform.setMinMaxNum( 50 );
      // Both images are drawn from a minMaxClone copy with its filter cleared.
      SiteDataSet latest = (SiteDataSet) sds.minMaxClone(); 
      latest.setFilter( 0.0f, 0.0f );
      
      // Only the first width and height pair is used here, and the file is named drum followed by
      // that width.
      for (int i=0; i<1; i++ )
         {
         setImageSize( waveWidths[i], waveHeights[i] );
         
         String filename = "drum"+ waveWidths[i];
         fullPath = latestPath + File.separator + filename ;
         try 
            {  
            fWaveImage.saveLoggerFile( fX, fY, latest, start, displayMinutes*60, fullPath,drawAmps, false);
            }
         catch (IOException ioe) 
            { 
            System.out.println ( "Cant write Latest Image to " + fullPath + "   " + ioe.getMessage() );
            }
         
         }
 
      // write the previous hour's archive image when forced, or once the
      // minute moves past 5 after the previous call was at or before minute 5
      SeisCalendar now = new SeisCalendar();
      
      int nowMinute = now.getMinute();
      // The very first call has no previous time, so it writes only when forced. Calls at minute 4
      // and then 6 write the hour once, while calls at minutes 6 and then 7 write nothing.
      if ( forceCreate || (fPreviousCal != null && nowMinute > 5 && fPreviousCal.getMinute() <=5 ) )
         {   
         // Start of the previous whole hour relative to stop: a stop at 14:07:30 gives 13:00:00,
         // and the image covers 3600 seconds from there.
         SeisCalendar roundStart = new SeisCalendar(stop);
         roundStart.addHours(-1);
         roundStart.setMinute(0);
         roundStart.setSecond(0.0);
     
         String archivePath = fOutputPath.makePathWithDateImage( roundStart );
         LogFile.add ( "Make hourly eqLogger image: " + archivePath);
   
         String dateText = roundStart.getDateTimeText("-", true, 0);
   
         setImageSize( waveWidths[0], waveHeights[0] );
  
         String filename = dateText+""+" "+waveWidths[0];
         fullPath = archivePath + File.separator + filename;
         
         try {
            fWaveImage.saveLoggerFile( fX, fY, latest, roundStart, 3600, fullPath,drawAmps, false);
            }
         catch ( IOException ex ) {
            System.out.println ( "Cant write saveLoggerFile to " +fullPath);
            }
         }
      
      // Updated on every call, whether or not an archive image was written.
      fPreviousCal = now;
      
      
      return fullPath;
      }
      
   /**
    * Rejects a null set, a set without a start time or a null start by printing the reason and
    * throwing IOException; otherwise it saves and returns filePath unchanged.
    */
   public String writeFile( SiteDataSet sds, SeisCalendar start, int seconds, int waveWidth, int waveHeight, String filePath, boolean drawAmps ) throws IOException
      {
       if ( sds == null ) {
          System.out.println("writeFile sds==NULL" ) ;
          throw new IOException ("writeFile sds==NULL");
       }
       if ( sds.getStartCalendar()==null )  {
         System.out.println("writeFile sds.getStartCalendar()==NULL" ) ;
         throw new IOException ("writeFile sds.getStartCalendar()==NULL");
       }
      if ( start== null  )  {
         System.out.println("writeFile start==NULL" ) ;
         throw new IOException ("writeFile start==NULL");
       }       
      fWaveImage.saveLoggerFile( waveWidth, waveHeight, sds, start, seconds, filePath, drawAmps, false);
      return filePath;
      }
      
   
   /**
    * Writes only the largest size, 3840×2160, to the path from getImagePath; a null set writes
    * nothing.
    */
   public void writeFiles ( SiteDataSet sds, SeisCalendar start, int seconds, String basePath, boolean drawAmps, int networkId ) throws IOException
      {
     
      if ( sds != null  ) 
         {
         
         int w = WAVE_WIDTHS[0];
         int h = WAVE_HEIGHTS[0];
         
         String path = getImagePath( basePath, start, w, networkId);
           
         writeFile( sds, start, seconds, w, h, path,drawAmps);
         }
      }

    /**
     * Builds basePath/YYYY/MM/DD/YYYY-MM-DD HH00 00, then the width (or networkId_width when
     * networkId is positive), then .png. For hour 7, width 3840 and network 3 the name ends "0700
     * 00 3_3840.png"; with networkId 0 it ends "0700 00 3840.png".
     */
    public static String getImagePath( String basePath, SeisCalendar cal, int width, int networkId) {
        String subPath;
        if ( networkId > 0 )
            subPath = String.format("/%4d/%02d/%02d/%04d-%02d-%02d %02d00 00 %d_%d.png", 
                            cal.getYear(), cal.getMonth(), cal.getDay(), 
                            cal.getYear(), cal.getMonth(), cal.getDay(), cal.getHour(), 
                            networkId, width );
        else
            subPath = String.format("/%4d/%02d/%02d/%04d-%02d-%02d %02d00 00 %d.png", 
                            cal.getYear(), cal.getMonth(), cal.getDay(), 
                            cal.getYear(), cal.getMonth(), cal.getDay(), cal.getHour(), 
                            width );
        return basePath + subPath;
    }
   }
