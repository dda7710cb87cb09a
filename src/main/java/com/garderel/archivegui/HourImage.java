/*
 * Produces one hourly waveform image from the local continuous archive, either for all sites or
 * for the sites of a network. Each entry point extracts the data and copies per-site display
 * filters and channel choices into it through a sitePropsIntoWave variant. It then registers each
 * site's display channels with an ImageArchive and lets ImageArchive.writeFiles write the picture
 * under the image base path. Both entry points return early, writing nothing, when extraction
 * yields no data or no sites.
 */
package com.garderel.archivegui;

import com.garderel.archive.LocalArchiveExtractor;
import com.garderel.archive.OutputPath;
import com.garderel.seismology.Network;
import com.garderel.seismology.Trigger;
import com.garderel.util.LogFile;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.SeisHash;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SiteProps;
import com.garderel.webgui.WaveImageColours;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class HourImage 
{


    /**
     * Extracts 3600 seconds from cal for all sites (null site list) and draws exactly that hour.
     * The arrival flag and amplitude multiplier are set on the archive before writeFiles.
     */
    public static void make( SeisCalendar cal, String archiveBase, String imageBase, 
        SiteProps siteProps, boolean displayAmps, WaveImageColours colours, boolean drawArivals, float ampMultiplier ) throws IOException
    {
        LogFile.add("HourImage "+cal.getDateTimeText("-", false, 0));
        ImageArchive imageArchive = new ImageArchive ( colours );
        OutputPath op = new OutputPath( archiveBase );
        SiteDataSet sds = LocalArchiveExtractor.extractor( cal, 3600, op, "continuous", null, 0);
        // A set with no start calendar holds no data, so nothing is written.
        if (sds == null || sds.getStartCalendar() == null ) return;
        sitePropsIntoWave(sds, siteProps);
        SiteDataSet hour = sds; 
        SeisHash siteHash = hour.getChildren();

        if ( siteHash == null || siteHash.size() == 0 ) {
            LogFile.add("HourImage.make null fin");
            return;
            }

        for (SeisItem item : siteHash.values() ) {
            SiteData site = (SiteData) item;
            String sitename = site.getName();
            // Each site's chosen display channels must be registered before writeFiles, which
            // draws from the same WaveImage.
            imageArchive.setDisplayValues(sitename, site._displayChans);
            }
        imageArchive.setDrawArrivals(drawArivals);
        imageArchive.setAmplitudeMultiplier(ampMultiplier);
        imageArchive.writeFiles( hour, cal, 3600, imageBase, displayAmps, 0 );
        }
    
    /**
     * Extraction starts 2 minutes before cal and runs 3840 seconds (64 minutes), ending 2 minutes
     * past the hour, while the image still covers the 3600 seconds from cal. Filters come from the
     * network's per-site settings, and the network code goes into the file name.
     */
    public static void makeSubnetwork ( SeisCalendar cal, String archiveBase, String imageBase, 
       SiteProps siteProps, boolean displayAmps, WaveImageColours colours, Network network, boolean drawArrs ) throws IOException
    {
       LogFile.add("HourImage "+network.getName()+" "+cal.getDateTimeText("-", false, 0));
       ImageArchive imageArchive = new ImageArchive ( colours );
       OutputPath op = new OutputPath( archiveBase );
       SeisCalendar startExtract = new SeisCalendar ( cal ) ;
       startExtract.addMinutes(-2);
       SiteDataSet sds = LocalArchiveExtractor.extractor(startExtract, 3840, op, "continuous", network.getSiteCodes(), 0);
       if (sds == null || sds.getStartCalendar() == null ) return;
       sitePropsIntoWave(sds, siteProps, network.getSites() );
       SeisHash siteHash = sds.getChildren();
  
       if ( siteHash == null || siteHash.size() == 0 ) {
          LogFile.add("Subnetwork HourImage.make null fin");
          return;
          }
       
       for (Iterator<SeisItem> iter = siteHash.values().iterator(); iter.hasNext();) {
          SiteData site = (SiteData) iter.next();
          String sitename = site.getName();
          imageArchive.setDisplayValues(sitename, site._displayChans);
          }
       imageArchive.setDrawArrivals(drawArrs);
       imageArchive.writeFiles( sds, cal, 3600, imageBase, displayAmps, network.getNetworkCode() );
       }
    
   /**
    * props.useSite selects the site whose values the following getters return, so it must come
    * first for each site. Each site then receives that site's display filter band, display
    * channels and order number.
    */
   public static void sitePropsIntoWave ( SiteDataSet sds, SiteProps props) {
      if ( sds == null ) return;
      SeisHash sites = sds.getChildren();
      if ( sites == null ) return;
      SiteData site;
      for ( SeisItem item : sites.values()) {
         site = (SiteData)item;
         props.useSite(site.getName());
         float hiPass = props.getDisplayHighFilterFreq();
         float loPass = props.getDisplayLowFilterFreq();
         site.setFilter(hiPass, loPass);
     
         site._displayChans = props.getDisplayChannels();
         site._displayOrder = props.getNum(site.getName());
         }
     
      }
   
   /**
    * Like the two-argument form, but the filter band comes from the site's entry in settings.
    * Sites without an entry get an empty display-channel list, and their filter and order are left
    * as they were.
    */
   public static void sitePropsIntoWave ( SiteDataSet sds, SiteProps props, HashMap<String, com.garderel.seismology.Trigger> settings) {
      if ( sds == null ) return;
      SeisHash sites = sds.getChildren();
      if ( sites == null ) return;
      SiteData site;
      Trigger siteSettings;
      for ( SeisItem item : sites.values()) {
         site = (SiteData)item;
         siteSettings = settings.get( site.getName() );
         props.useSite ( site.getName() );
         if ( siteSettings != null ) {
            site._displayChans = props.getDisplayChannels();
            site._displayOrder = props.getNum(site.getName());
            
            float hiPass = siteSettings.getDisplayHighFreq();
            float loPass = siteSettings.getDisplayLowFreq();
            site.setFilter(hiPass, loPass);
            }
         else 
            site._displayChans = new LinkedList<>();
         }
     
      }
}
