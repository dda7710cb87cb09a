package com.garderel.webgui;

import com.garderel.seismology.Arrival;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import javax.imageio.ImageIO;

/**
 * Renders channel strips under a time axis into an image: the "logger" PNGs of the image archive,
 * and the hour strips of a day image. As on the wave panels, time maps linearly to x from xStart,
 * and amplitude about the zero offset to y, with the peak at the strip's edge.
 */
public class WaveImage
{
   /**
    * Peak mode of drawChannel: the given peak scales the strip. Any other mode scales the strip to
    * the nice peak of its own wave.
    */
   public static final int NICEPEAK = 1;

   /**
    * Height of the time axis under the strips, width of the name column of the logger images, and
    * the gap right of the strips.
    */
   static final int AXIS_HEIGHT = 46, NAME_WIDTH = 120, RIGHT_GAP = 8;
   static final Font FONT = new Font("SansSerif", Font.PLAIN, 12);
   static final Font BOLDFONT = new Font("SansSerif", Font.BOLD, 14);
   static final float[] NICE_STEPS = {1f, 2f, 5f, 10f};

   HashMap<String, LinkedList<String>> fDisplayChans = new HashMap<>();
   WaveImageColours fColours = new WaveImageColours();
   float fAmplitudeMultiplier = 1.0f;
   boolean fDrawArrivals = false;

   /**
    * The channels drawn for the site, in this order. An empty list, or a site never set, draws all
    * its channels.
    */
   public void setDisplayValues( String sitename, LinkedList<String> chans )
      {
      fDisplayChans.put( sitename, chans );
      }

   public void setColours( WaveImageColours colours )
      {
      fColours = colours;
      }

   /**
    * Scales every strip's nice peak: 2 halves the drawn amplitudes.
    */
   public void setAmplitudeMultiplier( float multi )
      {
      fAmplitudeMultiplier = multi;
      }

   public void setDrawArrivals( boolean draw )
      {
      fDrawArrivals = draw;
      }

   /**
    * Draws the display channels of every site, in display order, one strip each, over the seconds
    * from start, and writes a w x h PNG to path, adding ".png" unless the name ends in it. drawAmps
    * writes each strip's peak at its right end; transparent leaves the background clear.
    */
   public void saveLoggerFile( int w, int h, SiteDataSet sds, SeisCalendar start, int seconds, String path,
                               boolean drawAmps, boolean transparent ) throws IOException
      {
      SeisCalendar end = new SeisCalendar( start );
      end.addSeconds( seconds );
      ArrayList<Channel> chans = getDisplayChannels( sds );

      BufferedImage img = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
      Graphics2D g = img.createGraphics();
      if ( !transparent ) {
         g.setColor( fColours.background );
         g.fillRect( 0, 0, w, h );
         }
      int top = BOLDFONT.getSize();
      drawTimeline( g, start, end, w, top, h - AXIS_HEIGHT, NAME_WIDTH, fColours, false );
      int stripH = ( h - AXIS_HEIGHT - top ) / Math.max( 1, chans.size() );
      for ( int i = 0; i < chans.size(); i++ ) {
         Channel chan = chans.get( i );
         Waveform wave = chan.getFilteredWave();
         if ( wave == null || wave.getNumSamples() == 0 ) continue;
         float peak = getNiceDisplayPeak( wave, stripH ) * fAmplitudeMultiplier;
         drawChannel( g, chan, wave, drawAmps, chan.getSiteCode() + " " + chan.getName(), null, start, end,
                      w, stripH, top + i * stripH, i, NAME_WIDTH, fDrawArrivals ? chan.getArrivals() : null,
                      peak, NICEPEAK, true, true, fColours, true );
         }
      g.dispose();

      File file = new File( path.endsWith( ".png" ) ? path : path + ".png" );
      if ( file.getParentFile() != null ) file.getParentFile().mkdirs();
      ImageIO.write( img, "png", file );
      }

   /**
    * Sites by display order, then name; each with its display channels that hold waveforms.
    */
   ArrayList<Channel> getDisplayChannels( SiteDataSet sds )
      {
      ArrayList<Channel> chans = new ArrayList<>();
      ArrayList<SiteData> sites = sds.getSites();
      sites.sort( Comparator.comparingInt( ( SiteData s ) -> s._displayOrder ).thenComparing( SiteData::getName ) );
      for ( SiteData site : sites ) {
         LinkedList<String> names = fDisplayChans.get( site.getName() );
         if ( names == null || names.isEmpty() ) {
            for ( Channel chan : site.getChannels() )
               if ( chan.hasWaveforms() ) chans.add( chan );
            }
         else {
            for ( String name : names ) {
               Channel chan = site.getChannel( name );
               if ( chan != null && chan.hasWaveforms() ) chans.add( chan );
               }
            }
         }
      return chans;
      }

   /**
    * The day image's time axis: the minute grid of the hour from start to end over the strips,
    * from the top down to pixelsY less the axis height, labelled with minutes from the start
    * every ten minutes, and the date under it.
    */
   public static void drawTimelineDay( Graphics2D g, SeisCalendar start, SeisCalendar end,
                                       int pixelsX, int pixelsY, int xStart, WaveImageColours colours )
      {
      drawTimeline( g, start, end, pixelsX, 0, pixelsY - AXIS_HEIGHT, xStart, colours, true );
      }

   /**
    * Vertical lines each minute (each ten minutes over three hours) from top to bottom, coloured
    * for the hour, the ten minutes or the minute, then the axis line at bottom, its labels
    * ("HH:MM", or minutes from start) and the date of start under them.
    */
   static void drawTimeline( Graphics2D g, SeisCalendar start, SeisCalendar end, int pixelsX,
                             int top, int bottom, int xStart, WaveImageColours colours, boolean minutesFromStart )
      {
      g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
      g.setFont( FONT );
      int xEnd = pixelsX - RIGHT_GAP;
      long startMicros = start.getMicrosec();
      long span = end.getMicrosec() - startMicros;
      int step = span > 3 * 3600 * 1000000L ? 10 : 1;
      int labelStep = span > 3 * 3600 * 1000000L ? 60 : span > 20 * 60 * 1000000L ? 10 : 1;

      SeisCalendar tick = new SeisCalendar( start );
      tick.setSecond( 0.0 );
      if ( tick.before( start ) ) tick.addMinutes( 1 );
      for ( ; !tick.after( end ); tick.addMinutes( 1 ) ) {
         int minute = tick.getMinute();
         if ( minute % step != 0 ) continue;
         int x = xStart + (int) ( ( tick.getMicrosec() - startMicros ) * ( xEnd - xStart ) / span );
         g.setColor( minute == 0 ? colours.hourLine : minute % 10 == 0 ? colours.tenMinuteLine : colours.minuteLine );
         g.drawLine( x, top, x, bottom );
         if ( ( tick.getHour() * 60 + minute ) % labelStep == 0 ) {
            String label = minutesFromStart ? "" + ( tick.getMicrosec() - startMicros ) / 60000000L
                                            : String.format( "%02d:%02d", tick.getHour(), minute );
            g.setColor( colours.text );
            g.drawString( label, x - g.getFontMetrics().stringWidth( label ) / 2, bottom + 18 );
            }
         }
      g.setColor( colours.axis );
      g.drawLine( xStart, bottom, xEnd, bottom );
      g.setColor( colours.text );
      g.setFont( BOLDFONT );
      g.drawString( start.getDateText( "-" ), xStart, bottom + 38 );
      }

   /**
    * The peak of the wave about its zero offset, at least one count per pixel of half the height,
    * rounded up to 1, 2 or 5 times a power of ten: 730 gives 1000 and 0.031 gives 0.05.
    */
   public static float getNiceDisplayPeak( Waveform wave, int heightPx )
      {
      float peak = wave.getPeak( wave.getStartCalendar(), wave.getStopCalendar(), Waveform.DISPLAYEDZERO );
      peak = Math.max( peak, Math.max( 1, heightPx / 2f ) );
      float decade = (float) Math.pow( 10, Math.floor( Math.log10( peak ) ) );
      for ( float nice : NICE_STEPS ) {
         if ( nice * decade >= peak ) return nice * decade;
         }
      return 10 * decade;
      }

   /**
    * Draws one strip, h pixels high from y, of the wave from start to end between xStart and
    * pixelsX less the right gap, clipped to the strip.
    * @param drawAmps write "+-peak" in the channel's units, or counts, at the right end
    * @param label the strip's name at the left edge, or null
    * @param locs locations (may be null) marked at their origin times, in the location colour
    *             once checked and in the automatic-location colour before, with their magnitude
    * @param index the strip's number; odd strips take the second line colour when alternate
    * @param arrivals arrivals (may be null) marked with their phase
    * @param peak the amplitude at the strip's edge, used in peakMode NICEPEAK
    * @param drawAxis a line in the axis colour under the strip
    * @param drawNoData a line in the no-data colour at zero where the wave has no samples
    */
   public static void drawChannel( Graphics2D g, Channel chan, Waveform wave, boolean drawAmps, String label,
                                   AbstractList<Location> locs, SeisCalendar start, SeisCalendar end,
                                   int pixelsX, int h, int y, int index, int xStart, AbstractList<Arrival> arrivals,
                                   float peak, int peakMode, boolean drawAxis, boolean drawNoData,
                                   WaveImageColours colours, boolean alternate )
      {
      int xEnd = pixelsX - RIGHT_GAP;
      long startMicros = start.getMicrosec();
      double pixelsPerMicro = (double) ( xEnd - xStart ) / ( end.getMicrosec() - startMicros );
      int zeroY = y + h / 2;
      if ( peakMode != NICEPEAK || peak <= 0 ) peak = getNiceDisplayPeak( wave, h );
      float yPerCount = h / 2f / peak;
      float zero = wave.getZeroOffset( start, end );

      Shape oldClip = g.getClip();
      g.clipRect( xStart, y, xEnd - xStart + 1, h );
      int first = Math.max( 0, wave.getSampleNumAtCalendar( start ) - 1 );
      int last = Math.min( wave.getNumSamples() - 1, wave.getSampleNumAtCalendar( end ) + 1 );
      float[] samples = wave.getSamples();
      int[] xs = new int[Math.max( 0, last - first + 1 )];
      int[] ys = new int[xs.length];
      int n = 0, gapX = -1;
      int x = xStart;
      Color lineColour = alternate && index % 2 == 1 ? colours.line2 : colours.line1;
      g.setColor( lineColour );
      for ( int i = first; i <= last; i++ ) {
         x = xStart + (int) ( ( wave.getMicrosecAtSample( i ) - startMicros ) * pixelsPerMicro );
         if ( samples[i] == Float.MIN_VALUE ) {
            // A gap in the merged wave ends the line; the next sample starts a new one.
            g.drawPolyline( xs, ys, n );
            n = 0;
            if ( gapX < 0 ) gapX = x;
            continue;
            }
         if ( gapX >= 0 ) {
            drawNoData( g, drawNoData, gapX, x, zeroY, colours );
            g.setColor( lineColour );
            gapX = -1;
            }
         xs[n] = x;
         ys[n++] = (int) ( zeroY - ( samples[i] - zero ) * yPerCount );
         }
      g.drawPolyline( xs, ys, n );
      drawNoData( g, drawNoData, gapX >= 0 ? gapX : x, xEnd, zeroY, colours );
      if ( first <= last )
         drawNoData( g, drawNoData, xStart, xStart + (int) ( ( wave.getMicrosecAtSample( first ) - startMicros ) * pixelsPerMicro ),
                     zeroY, colours );

      g.setFont( FONT );
      for ( int i = 0; locs != null && i < locs.size(); i++ ) {
         Location loc = locs.get( i );
         String mag = loc.getMagnitude() > 0 ? String.format( "M%.1f", loc.getMagnitude() ) : "";
         drawMark( g, loc.getTime(), mag, startMicros, pixelsPerMicro, xStart, y, h,
                   loc._checked ? colours.location : colours.autoLocation );
         }
      for ( int i = 0; arrivals != null && i < arrivals.size(); i++ ) {
         Arrival arr = arrivals.get( i );
         drawMark( g, arr.getTime(), arr.getPhaseName(), startMicros, pixelsPerMicro, xStart, y, h, colours.arrival );
         }
      g.setClip( oldClip );

      g.setColor( colours.text );
      if ( label != null ) g.drawString( label, 4, zeroY + 5 );
      if ( drawAmps ) {
         String amp = chan.getTrueValueString( peak );
         amp = "+-" + ( amp.isEmpty() ? (int) peak + " counts" : amp );
         g.drawString( amp, xEnd - g.getFontMetrics().stringWidth( amp ), y + 12 );
         }
      if ( drawAxis ) {
         g.setColor( colours.axis );
         g.drawLine( xStart, y + h - 1, xEnd, y + h - 1 );
         }
      }

   static void drawNoData( Graphics2D g, boolean draw, int x1, int x2, int zeroY, WaveImageColours colours )
      {
      if ( !draw || x2 <= x1 ) return;
      g.setColor( colours.noData );
      g.drawLine( x1, zeroY, x2, zeroY );
      }

   /**
    * A line across the strip at time, with its text at the top right of the line.
    */
   static void drawMark( Graphics2D g, SeisCalendar time, String text, long startMicros, double pixelsPerMicro,
                         int xStart, int y, int h, Color colour )
      {
      if ( time == null ) return;
      int x = xStart + (int) ( ( time.getMicrosec() - startMicros ) * pixelsPerMicro );
      g.setColor( colour );
      g.drawLine( x, y, x, y + h );
      g.drawString( text, x + 2, y + 12 );
      }
}
