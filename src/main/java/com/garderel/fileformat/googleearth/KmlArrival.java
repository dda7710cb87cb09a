package com.garderel.fileformat.googleearth;

import com.garderel.fileformat.WaveFormat;
import com.garderel.geo.GeoPosition;
import com.garderel.seismology.MagnitudeMLv;
import com.garderel.wave.SeisHash;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.WaveArrival;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KmlArrival extends WaveFormat
{

	/**
	 * Assumed hypocentre depth in km, used by the instance write. The static write takes the depth
	 * as an argument instead.
	 */
	private float _depth = 10;
	
	/**
	 * Create an KMLArrival.
	 */
	public KmlArrival()
	{
		fFormatName = "kml";  
		fExtension = "kml";
	}
	/** Return the SiteData object of the write format
	 * 
	 * @return the SiteDataset object of the write format 
	 */
	public SiteDataSet getSiteDataSet()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	
    /** Write the KML data to a file.
    *
    * @param sds the SiteDataset to write data from
    * @param file the file to write data to
    * @param title the name of the top folder
    * @param depth the assumed hypocentre depth in km
    * @exception IOException
    */
   public static void write(SiteDataSet sds, File file, String title, double depth) throws IOException, Exception
   {
       // When there is no data set or it has no children, nothing is written and no file is
       // created.
       if ((sds == null) || (sds.getChildren() == null))
               return;
       
       String str = makeString(sds, title, depth);
       FileOutputStream fos = new FileOutputStream(file);
       try {
           fos.write(str.getBytes());
       } finally {
           fos.close();
       }
   }

    /** Write the KML data.
    *
    * @param sds the SiteDataset to write data from
    * @param os the OutputStream to write data to
    * @exception IOException
    */
   public void write(SiteDataSet sds, OutputStream os) throws IOException
   {
       // Write the xml to the stream

       String title = getKmlFileName(sds);
       
       // The title is taken before this check; getKmlFileName returns an empty string for a null
       // data set.
       if ((sds == null) || (sds.getChildren() == null))
               return;
       
       String str;
	try {
		str = makeString(sds, title, _depth);
	} catch (Exception ex) {
              // Any failure while building the KML surfaces as a bare IOException.
              throw new IOException();
	}
       
       os.write(str.getBytes());
       
   }
   
   /** make KML string
    * 
    * @param sds the SiteDataSet where Arrivals will be obtained
    * @param title the name of the top folder
    * @param depth the assumed hypocentre depth in km
    * @return the KML string
    * @throws Exception 
    */
   public static String makeString(SiteDataSet sds, String title, double depth) throws Exception
   {

   	  Document doc = Kml.makeDocument();
      Element kml = Kml.insertKmlHeader(doc);
      
        	
	   // First pass: range becomes the largest hypocentral distance, at least 50 km. The camera
	   // looks down on the nearest site that has a magnitude value; with no such site it stays at
	   // latitude 0, longitude 0.
	   double range = 50;  // min range to look down
	   double closestDistance = 1000000;
	   double latitude = 0;	// latitude to look down from
	   double longitude = 0; // longitude to look down from
   
	   SeisHash children = sds.getChildren();
	   Iterator e = children.values().iterator();
	   
	   ArrayList<SiteData> sites = new ArrayList<SiteData>();
	   
	   while (e.hasNext())
	   {
		   SiteData site = (SiteData) e.next();
		   if ((site == null) || (site.getMagnitudeMLv() == null))
			   continue;
		   
		   MagnitudeMLv magnitude = site.getMagnitudeMLv();
		   // Only sites farther away than the depth can give a surface distance, so only they are
		   // ranked for shading.
		   if (magnitude.hasValue() && magnitude.getHypocentralDist() > depth)
			   sites.add(site);
		   
		   if (magnitude.getHypocentralDist() > range)
			   range = magnitude.getHypocentralDist();
		   
		   if (magnitude.hasValue() && magnitude.getHypocentralDist() < closestDistance)
		   {
			   closestDistance = magnitude.getHypocentralDist();
			   latitude = site.getLatitude();
			   longitude = site.getLongitude();
		   }
	   }
	   
		   // Nearest first, so the first three entries decide the shading below.
		   Collections.sort(sites, new Comparator<SiteData>(){  
		   public int compare(SiteData s1, SiteData s2) {  
			   return Double.compare(s1.getMagnitudeMLv().getHypocentralDist(), s2.getMagnitudeMLv().getHypocentralDist());
		   }
	   });  
		   
	   // Four times the farthest distance, converted from km to metres; e.g. 120 km gives a 480000
	   // m range.
	   range = range * 4 * 1000;  // meters 
        
      Element folder = Kml.makeFolder(doc, 
    		  title, 
    		  null,
    		  latitude, longitude,
    		  0.0, range, 0.0);
      
      kml.appendChild(folder);

      
	   
        // Cycle through each site
      
      e = children.values().iterator();
      while (e.hasNext())
      {
    	   SiteData site = (SiteData) e.next();
    	   if ((site == null) || (site.getMagnitudeMLv() == null))
    		   continue;
    	   
    	   MagnitudeMLv magnitude = site.getMagnitudeMLv();
    	   GeoPosition pos = site.getPosition();
           String sitecode = site.getName();
           
           String siteUrl = null;
           
           Element siteElement = Kml.makePointPlacemark(doc, 
                               sitecode, 
                               siteUrl,
                               pos.getLatitude(), 
                               pos.getLongitude(),
                               0.0, Kml.DEFAULT_RANGE, 0.0, 
                               Kml.DOT_ICON, Kml.ORANGE,
                               Kml.ORANGE,
                               true);

           folder.appendChild(siteElement);
           
           // Every site gets a dot. Only sites with a value and a distance beyond the depth also
           // get a circle.
           if (!magnitude.hasValue() || magnitude.getHypocentralDist() <= depth)
        	   continue;
           
           // Epicentral distance from hypocentral distance and depth by Pythagoras; e.g. 50 km at
           // 10 km depth gives about 48.99 km.
           double distance = Math.sqrt(Math.abs(magnitude.getHypocentralDist() * magnitude.getHypocentralDist()
        		   - (depth * depth) ));
           
           
           String shading = null;
           // Compares by identity against the sorted list. The nearest three sites get decreasing
           // fill, and all others get an outline only.
           if (sites.size() > 0 && sites.get(0) == site)
        	   shading = Kml.TRANSPARENT_ORANGE40;
           if (sites.size() > 1 && sites.get(1) == site)
        	   shading = Kml.TRANSPARENT_ORANGE20;
           if (sites.size() > 2 && sites.get(2) == site)
        	   shading = Kml.TRANSPARENT_ORANGE10;
           
           
           Element circle = Kml.makeCircle(doc, sitecode + " Circle", 
            		   pos.getLatitude(), pos.getLongitude(), 
            		   distance, Kml.DEFAULT_RANGE, 0.0,
            		   Kml.ORANGE,
            		   shading,
            		   "1");
             
           folder.appendChild(circle);
          
           
       }
      return Kml.getText(doc);
   	
   }
   
   
   /** Make a KML filename inc. date and time of first P arrival and average magnitude
    * 
    * @param sds the SiteDataSet to write data from
    * @return the KML filename
    */
   public static String getKmlFileName(SiteDataSet sds)
   {
	   
	   if (sds == null)
			return "";
		
		SiteData earliestPSite = sds.getEarliestPSite();

		WaveArrival pArr = earliestPSite.getArrival("P");
		StringBuilder sb = new StringBuilder();
		
		
	    // The title is the earliest P arrival time followed by the average ML to one decimal; e.g.
	    // 3.46 shows as 3.5. The decimal mark follows the default locale.
	    sb.append(pArr.getTime().getDateTimeText("-", false, 0));
	    sb.append(" MLv ");
	    sb.append(String.format("%.1f", sds.getAvgMagnitudeML()));
	    
	    return sb.toString();

   }



	
protected String constructFilename(InputStream is) throws IOException
   {
        throw new UnsupportedOperationException("Not supported yet.");
    }
	public void setDepth(float _depth) {
		this._depth = _depth;
	}



	
}
