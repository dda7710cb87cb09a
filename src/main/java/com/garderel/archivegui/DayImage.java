/*
 * Renders one day of a single site's seismic record as a 24-row drum image, one row per hour, and
 * can save it as PNG. make first loads the day's best event locations from the database. Then, for
 * each hour, it extracts continuous data through one LocalArchiveExtractor, adding triggered
 * records when a trigger archive path is given. It filters and trims that data to the hour, picks
 * a channel via getChannel and draws it with WaveImage. Three calendars advance by one hour per
 * row, keeping the extraction start, the drawn window and the row index in step. makeFile wraps
 * make and writes the result to a file, and main runs make with fixed arguments.
 */
package com.garderel.archivegui;

import com.garderel.archive.LocalArchiveExtractor;
import com.garderel.archive.OutputPath;
import com.garderel.database.LocationDB;
import com.garderel.database.SeisDB;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.util.FileUtil;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;
import com.garderel.webgui.WaveImage;
import com.garderel.webgui.WaveImageColours;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class DayImage 
{
   /**
    * Pixel margin around the image and between hour rows; it is also subtracted from each row's
    * height.
    */
   public static int GAP = 5;
   
   
   /**
    * Rows with no usable channel still get their two-digit hour label. The amplitude scale comes
    * from the first hour that has a channel and is reused for every later row, so all rows share
    * one scale.
    */
   public static BufferedImage make ( int pixelsX, int pixelsY, int year, int month, int day, 
                                      String site, String channelName, 
                                      float peakMultiplier,
                                      float highpass, float lowpass,
                                      String archivePath, String trigArchivePath,
                                      SeisDB db, WaveImageColours colours )
   {
      System.out.println ( "dayimage: " + site ) ;
      System.out.println ( year + "/" +month + "/" + day ) ;
      
      float peak = 0.0f;
      Font hourFont = new Font ( "Sans Serif",Font.BOLD,14);

      // The background is filled before anything else is drawn, so timeline, waves and labels sit
      // on top of it.
      BufferedImage img = new BufferedImage ( pixelsX, pixelsY, BufferedImage.TYPE_4BYTE_ABGR );

      Graphics2D g = img.createGraphics();
      g.setColor ( colours.background );
      g.fillRect(0, 0,pixelsX, pixelsY );

      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      
      int x = GAP;
      int w = pixelsX - GAP*2;
      // Row height keeps 46 pixels for the timeline and splits the rest into 24 rows less the gap.
      // For pixelsY 1000: (1000-46)/24 = 39 by integer division, minus 5 gives h = 34, so each row
      // steps 39 pixels.
      int h = ( pixelsY - 46) / 24 - GAP;
      
      // Left offset handed to the drawing calls, leaving room for the hour labels drawn at x 4.
      int xStart = 32;

      SiteDataSet contSds = null;
      new OutputPath( archivePath );

      LinkedList<SiteDataSet> trigs = null;
      
      // Midnight of the requested day; startCal and endCal frame the hour currently being drawn.
      SeisCalendar startCal = new SeisCalendar();
      startCal.setYear( year ) ;
      startCal.setMonth( month ) ;
      startCal.setDay( day ) ;
      startCal.setHour( 0) ;
      startCal.setMinute( 0) ;
      startCal.setSecond( 0.0) ;

      SeisCalendar endCal = new SeisCalendar( startCal );
      endCal.addHours( 1 );
      
      SeisCalendar startExtract = new SeisCalendar( startCal );

      // The timeline is drawn once, using the bounds of the first hour.
      WaveImage.drawTimelineDay ( g, startCal, endCal, pixelsX, pixelsY, xStart, colours );
      AbstractList<Location> locs = null;
      
      // Locations are fetched once for the whole day and passed to every row. On SQLException locs
      // stays null and rows are drawn without them, and disconnect in finally releases the
      // connection on both paths.
      SeisCalendar dayEndCal = new SeisCalendar( startCal );
      dayEndCal.addDays(1);
      try {
         Connection conn = db.connect();
         locs = LocationDB.getBestLocations( startCal, dayEndCal, false, conn );
         } 
      catch ( SQLException ex ) {
         Logger.getLogger(DayImage.class.getName()).log(Level.SEVERE, null, ex);
         } 
      finally {
         db.disconnect();
         }
      
      
      // One extractor, limited to the requested site, serves all 24 hours.
      LocalArchiveExtractor extractor  = new LocalArchiveExtractor();
      extractor.setSitenameFilter( site );
      extractor.setDatabase(db);
   
      for ( int i = 0; i<24; i++ ) {
         
         // Reset each hour so a previous hour's triggered records are not merged again.
         trigs = null;
         try {
            // Extraction errors are caught and ignored, so one failing hour does not stop the rest
            // of the day.
            contSds = extractor.extractContinuous(startExtract, 60, archivePath, "continuous", site);
            if ( trigArchivePath != null ) trigs = extractor.extractTriggersList(startExtract, 60, site, trigArchivePath);
            }
         catch  (Exception e) { /* ignore */ }
         // Triggered records of the hour are drawn with the continuous data.
         if ( trigs != null && !trigs.isEmpty() ) {
            // When only triggered records exist, an empty set named Day receives them.
            if ( contSds == null ) contSds = new SiteDataSet("Day");
            for ( SiteDataSet trig : trigs ) contSds.merge( trig );
            }

         if ( contSds != null ) {
            // Spikes are removed and the filter set before minMaxClone; the clone's filter is then
            // cleared and reapplied, and the data trimmed to the current hour.
            contSds.removeSpikes(2);
            contSds.setFilter(highpass, lowpass);
            Waveform.setMinMaxNum(10);
            contSds = (SiteDataSet) contSds.minMaxClone();
            contSds.setFilter(0.0f, 0.0f);
            contSds.setFilter(highpass,lowpass);
            contSds.trim(startCal, endCal);
            }
         
         // An empty set gives getChannel something to search; it then finds no channel, and only
         // the hour label is drawn.
         if ( contSds == null ) contSds = new SiteDataSet("Day");
         Channel chan = getChannel( channelName, contSds );
         // Row top and label baseline: with h 34, row 2 starts at 78 and its label sits at 78+17+7
         // = 102.
         int y = (GAP+h) * i;
         int timeY = (y + h/2 )+7;

         if (chan != null) {
            Waveform wave = chan.getFilteredWave();
            // A peak of 0 means no scale has been set yet, so peakMultiplier is applied only once.
            if ( peak == 0.0f )peak = WaveImage.getNiceDisplayPeak( wave, h ) * peakMultiplier;
            WaveImage.drawChannel(g, chan, wave, false, null, locs, startCal, endCal, pixelsX, h, y, i, xStart, 
                    null, peak, WaveImage.NICEPEAK, false, true, colours, true );
         
            }
            
         g.setColor ( colours.text );
         g.setFont(hourFont);
         g.drawString( String.format("%02d",i), 4, timeY);
   	
         // All three calendars move together so the next row draws and extracts the following
         // hour.
         startCal.addHours(1);
         startExtract.addHours(1);
         endCal.addHours(1);
         }
      
      
      return img;
      }
 
   /**
    * A null, empty or "vertical" (any case) name selects the first vertical channel that has
    * waveforms; any other name is looked up directly in the set.
    */
   private static Channel getChannel(String channelName, SiteDataSet contSds)
      {
      Channel chan;
      if ( channelName ==null || channelName.equals("") || channelName.equalsIgnoreCase("vertical") ) 
         chan = getVerticalChannel ( contSds );
      else
         chan = contSds.getChannel(channelName);
         
      return chan;
      }

   /**
    * Returns the first vertical channel that has waveforms, or null when there is none.
    */
   private static Channel getVerticalChannel( SiteDataSet contSds )
      {
      ArrayList<Channel> chans = contSds.getVerticalChannels();
      if ( chans == null || chans.size() <=0 ) return null;
      for ( Channel chan : chans )
          {
          if ( chan.hasWaveforms() )
             return chan;
          }
      return null;
      }

   /**
    * Renders with make and writes PNG through a stream closed by try-with-resources. It then sets
    * mode 666 so every user can read and write the file; write errors propagate to the caller.
    */
   public static void makeFile ( int pixelsX, int pixelsY, int year, int month, int day, 
                                       String site, String channelName, 
                                       float peakMultiplier, float highpass, float lowpass,
                                       String archivePath, String trigArchivePath,
                                       SeisDB db,
                                       File imageFile, WaveImageColours colours )
                                throws Exception
      {
      BufferedImage img = make ( pixelsX, pixelsY, year, month, day, site, channelName, 
                                 peakMultiplier, highpass, lowpass, archivePath, trigArchivePath, 
                                 db, colours );

      try ( FileOutputStream fos = new FileOutputStream( imageFile ) ) {
         ImageIO.write ( img, "png", fos ) ;
         }
      FileUtil.chmod( imageFile, "666" );
      }

 
   /**
    * Renders one fixed site and day with a 2 to 20 filter band and writes it as PNG, printing a
    * write error instead of throwing it.
    */
   public static void main ( String[] args )
      {
      SeisDB db = new SeisDB("com.mysql.jdbc.Driver", "jdbc:mysql://db.example:3306/eqsuite", "DB_USER", "DB_PASSWORD");
      BufferedImage img = make( 1000, 1000,
                                 2020,9,23,
                               "GOGM","",
                               1.0f,2.0f,20.0f, 
                               "/home/user/mel/archive","/home/user/mel/archive",
                               db , new WaveImageColours());
      try { 
         ImageIO.write(img, "png", new File("/home/user/testing/oneday/Wiggle0824.png"));
         }
      catch ( IOException ex ) 
         {
         System.out.println ( "Well, that sucks: " + ex.getMessage());
         }
      
      
      }
}
