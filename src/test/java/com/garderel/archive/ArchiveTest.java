/*
 * writeArchive builds a synthetic archive of SUDS files in which every sample value can be
 * predicted. It is public and static so the image tests can use it too. The tests cut windows from
 * that archive through LocalArchiveExtractor and through an FTP server, and check the start time,
 * the sample count and the sample values against the formula. The deleter test creates empty day
 * folders and compares what is left with the day lists built by days() and remainingDays(). Every
 * test gets its own root through @TempDir.
 */
package com.garderel.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.sud.SUDS;
import com.garderel.ftpserver.SeisFtpServer;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ArchiveTest
{
   /**
    * Samples per second, so each 5 minute file holds 5 * 60 * 50 = 15000 samples.
    */
   static final int SPS = 50;
   @TempDir File root;

   /**
    * Writes 5 minute SUDS files of channel HHZ for each site from start, the second one gzipped, in
    * the archive layout. Sample i from start of site k holds k * 1000 + i % 499.
    */
   public static void writeArchive( File root, SeisCalendar start, int minutes, String... sites ) throws IOException
   {
      for ( int k = 0; k < sites.length; k++ ) {
         OutputPath op = new OutputPath( root.getPath() );
         op.setSitename( sites[k] );
         // One file per 5 minutes. A count that is not a multiple of 5 still gets a whole last
         // file: minutes = 7 writes the files at m = 0 and m = 5.
         for ( int m = 0; m < minutes; m += 5 ) {
            SeisCalendar cal = new SeisCalendar( start );
            cal.addMinutes( m );
            float[] samples = new float[5 * 60 * SPS];
            // The index counts from the start of the archive, not the file, so values carry on
            // across file boundaries. For m = 5, i = 0 the value is 15000 % 499 = 30, plus k *
            // 1000.
            for ( int i = 0; i < samples.length; i++ ) samples[i] = k * 1000 + ( m * 60 * SPS + i ) % 499;
            Waveform wave = new Waveform();
            // The sample period is passed as 1000000 / SPS = 20000.
            wave.insertWaveform( samples, cal, samples.length, 1000000 / SPS );
            SiteDataSet sds = new SiteDataSet();
            sds.makeChannel( null, sites[k], null, "HHZ" ).fWaveforms.addWave( wave );
            File file = new File( op.makePathWithDateContinuous( cal ), op.filename( cal ) );
            new SUDS().write( sds, file.getPath() );
            // Only the file at m == 5 is gzipped. It is copied into a .gz next to itself and the
            // plain file is then deleted, so only the compressed copy is left.
            if ( m == 5 ) {
               try ( GZIPOutputStream gz = new GZIPOutputStream( new FileOutputStream( file.getPath() + ".gz" ) ) ) {
                  Files.copy( file.toPath(), gz );
                  }
               file.delete();
               }
            }
         }
   }

   @Test
   void waveextractorCutsTheAskedWindowOfTheAskedSites() throws Exception
   {
      // 20 minutes gives four files per site, at 10:00, 10:05 (gzipped), 10:10 and 10:15.
      writeArchive( root, new SeisCalendar( "2021-03-04 10:00" ), 20, "AAA", "BBB" );
      // SUDS across the gzipped file of 10:05 into the file of 10:10; MiniSeedZip (any other
      // format name) within the file of 10:10
      String[][] cuts = { { "suds", "07", "300" }, { "mseed", "11", "120" } };
      for ( String[] cut : cuts ) {
         int minute = Integer.parseInt( cut[1] ), seconds = Integer.parseInt( cut[2] );
         File out = new File( root, "cut." + cut[0] );
         // The arguments are start time, length in seconds, archive root, format name, site and
         // output file. Only AAA is asked for.
         LocalArchiveExtractor.main( new String[] { "2021-03-04 10:" + cut[1], cut[2], root.getPath(), cut[0], "AAA", out.getPath() } );

         SiteDataSet sds = WaveFormat.findSiteDataSet( out );
         assertNull( sds.getSite( "BBB" ) );
         Waveform wave = sds.getChannel( "AAA", "HHZ" ).getWaveform();
         assertEquals( new SeisCalendar( "2021-03-04 10:" + cut[1] ).getMillisec(), wave.getStartCalendar().getMillisec() );
         // One sample of slack: 300 s must give 15000 samples, plus or minus one.
         assertEquals( seconds * SPS, wave.getNumSamples(), 1 );
         // Every 97th sample is checked. AAA is site 0, so there is no 1000 offset. For minute 7
         // and j = 0 the expected value is 21000 % 499 = 42.
         for ( int j = 0; j < wave.getNumSamples(); j += 97 )
            assertEquals( ( minute * 60 * SPS + j ) % 499, wave.getSample( j ), 0.0 );
         }
   }

   @Test
   void extractionFromInsideAMinuteReachesTheEndOfTheWindow() throws Exception
   {
      // 15 minutes writes the files at 10:00, 10:05 (gzipped) and 10:10.
      writeArchive( root, new SeisCalendar( "2021-03-04 10:00" ), 15, "AAA" );
      // 10:07:30 for 180 s ends at 10:10:30, inside the file of 10:10
      SeisCalendar start = new SeisCalendar( "2021-03-04 10:07:30" );
      SiteDataSet sds = LocalArchiveExtractor.extractor( start, 180, new OutputPath( root.getPath() ), "continuous", 0, "AAA" );
      Waveform wave = sds.getChannel( "AAA", "HHZ" ).getWaveform();
      assertEquals( start.getMillisec(), wave.getStartCalendar().getMillisec() );
      assertEquals( 180 * SPS, wave.getNumSamples(), 1 );
      // The index is 8998 rather than 8999 so that it still exists when the count is one short,
      // which the count check allows. The start is 450 s after 10:00, so the expected value is
      // (22500 + 8998) % 499 = 61.
      int last = 180 * SPS - 2;
      assertEquals( ( 450 * SPS + last ) % 499, wave.getSample( last ), 0.0 );
   }

   @Test
   void ftpExtractionGivesTheSamplesOfLocalExtraction() throws Exception
   {
      SeisCalendar start = new SeisCalendar( "2021-03-04 10:03" );
      writeArchive( root, new SeisCalendar( "2021-03-04 10:00" ), 15, "AAA", "BBB" );
      // The length here is 5 minutes, as the check of 5 * 60 * SPS samples on the FTP result
      // shows.
      SiteDataSet local = LocalArchiveExtractor.openExtractCloseContinuous( root.getPath(), "continuous", start, 5, "AAA" );

      SeisFtpServer server = new SeisFtpServer();
      server.init( true, root.getPath(), SeisFtpServer.FTP_PORT, "archive", "secret", 60, 5 );
      server.start();
      SiteDataSet ftp;
      // The finally block stops the server even when the FTP extraction throws.
      try {
         ftp = FtpArchiveExtractor.openExtractCloseContinuous( "localhost", "archive", "secret", "/", "continuous", start, 5, "AAA" );
         }
      finally {
         server.stop();
         }
      Channel chan = ftp.getChannel( "AAA", "HHZ" );
      assertNotNull( chan );
      assertNull( ftp.getSite( "BBB" ) );
      assertEquals( 5 * 60 * SPS, chan.getWaveform().getNumSamples(), 1 );
      // The samples must match exactly, not just the counts.
      assertArrayEquals( local.getChannel( "AAA", "HHZ" ).getWaveform().getSamples(), chan.getWaveform().getSamples() );
   }

   @Test
   void deleterRemovesOnlyTheOldDays() throws Exception
   {
      SeisCalendar today = new SeisCalendar();
      // Eleven days, today back to 10 days ago, each with an empty file in its day folder for AAA.
      for ( int d = 0; d <= 10; d++ ) {
         SeisCalendar cal = new SeisCalendar( today );
         cal.addDays( -d );
         OutputPath op = new OutputPath( root.getPath() );
         op.setSitename( "AAA" );
         new File( op.makePathWithDateContinuous( cal ), "data" ).createNewFile();
         }
      File site = new File( root, "AAA/continuous" );

      ArchiveDeleter.deleteFilesOlderThan( 5, root );
      // Keeping 5 days leaves today and the 5 days before it, six folders in all.
      assertEquals( days( today, 5 ), remainingDays( site ) );

      // any use is over -1 percent, so the oldest days go until the two most recent days are left
      ArchiveDeleter.deleteOverPercent( root, -1, -1, 2 );
      assertEquals( days( today, 2 ), remainingDays( site ) );
   }

   /**
    * Date texts with a "/" separator for today and each of the back days before it, inclusive.
    * back = 2 gives three dates.
    */
   static TreeSet<String> days( SeisCalendar today, int back )
   {
      TreeSet<String> days = new TreeSet<>();
      for ( int d = 0; d <= back; d++ ) {
         SeisCalendar cal = new SeisCalendar( today );
         cal.addDays( -d );
         days.add( cal.getDateText( "/" ) );
         }
      return days;
   }

   static TreeSet<String> remainingDays( File site ) throws IOException
   {
      TreeSet<String> days = new TreeSet<>();
      try ( var paths = Files.walk( site.toPath() ) ) {
         // Only entries exactly three names below site are kept, and their relative paths are
         // compared with the date texts from days().
         paths.filter( p -> p.getNameCount() - site.toPath().getNameCount() == 3 )
              .forEach( p -> days.add( site.toPath().relativize( p ).toString() ) );
         }
      return days;
   }
}
