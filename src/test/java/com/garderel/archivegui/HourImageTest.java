/*
 * The test writes 20 minutes of archive for one site with ArchiveTest.writeArchive, draws that
 * hour with HourImage.make, and reads the resulting PNG back. count() tallies pixels of a given
 * colour over a range of columns. The test checks that the channel colour appears only where there
 * is data and the no-data colour appears where there is none.
 */
package com.garderel.archivegui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garderel.archive.ArchiveTest;
import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.SiteProps;
import com.garderel.webgui.WaveImageColours;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HourImageTest
{
   @TempDir File dir;

   @Test
   void hourImageIsAPngOfTheArchiveSizeWithTheChannelDrawn() throws Exception
   {
      File archive = new File( dir, "archive" );
      SeisCalendar hour = new SeisCalendar( "2021-03-04 10:00" );
      ArchiveTest.writeArchive( archive, hour, 20, "AAA" );
      WaveImageColours colours = new WaveImageColours();
      // A fixed channel colour so that its pixels can be counted exactly.
      colours.line1 = Color.GREEN;

      HourImage.make( hour, archive.getPath(), dir.getPath() + "/images", new SiteProps( new PropertyFile() ),
                      true, colours, false, 1.0f );

      BufferedImage img = ImageIO.read( new File( dir, "images/2021/03/04/2021-03-04 1000 00 3840.png" ) );
      assertEquals( ImageArchive.WAVE_WIDTHS[0], img.getWidth() );
      assertEquals( ImageArchive.WAVE_HEIGHTS[0], img.getHeight() );
      // the data fill the first 20 minutes of the hour, and the no-data line the rest
      assertTrue( count( img, Color.GREEN, 0, img.getWidth() / 3 ) > 2000 );
      assertEquals( 0, count( img, Color.GREEN, img.getWidth() / 2, img.getWidth() ) );
      assertTrue( count( img, colours.noData, img.getWidth() / 2, img.getWidth() ) > 1000 );
   }

   /**
    * Counts pixels in columns x1 to x2 - 1 over every row whose ARGB value equals the colour
    * exactly, alpha included.
    */
   static int count( BufferedImage img, Color colour, int x1, int x2 )
   {
      int n = 0;
      for ( int x = x1; x < x2; x++ )
         for ( int y = 0; y < img.getHeight(); y++ )
            if ( img.getRGB( x, y ) == colour.getRGB() ) n++;
      return n;
   }
}
