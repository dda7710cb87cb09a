package com.garderel.fileformat.googleearth;

import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Seismograph;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.util.SeisFormat;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KmlLocation
{
	/** KML version of a location and associated seismographs
	 * 
	 * @param loc the Location to write data from
	 * @param locUrl URL used as the description of the location
	 * @param eqSuiteUrl base URL for sites, the site code is appended
	 * @return the KML string
	 * @throws Exception 
	 */
	public static String makeString(
		Location loc, 
		String locUrl,
		String eqSuiteUrl) throws Exception
	{
		   
		Document doc = Kml.makeDocument();
        Element kml = Kml.insertKmlHeader(doc);
    	// Hypocentre label: event date and time, magnitude type, then magnitude to one decimal.
    	String locStr = loc.getCalcedEventDate().getDateTimeText(0) 
    		+ " " + loc._locMagType + " " + SeisFormat.f1.form(loc._locationMag);
    	
    	// The outer folder is named by the event date and time and views the epicentre from 50 km.
    	Element outerfolder = Kml.makeFolder(doc, 
     		loc.getCalcedEventDate().getDateTimeText(0), 
        	locUrl, 
        	loc.getPosition().getLatitude(), loc.getPosition().getLongitude(),
        	0.0, 50000, 0.0);
        
        kml.appendChild(outerfolder);
        
        Element hypo = Kml.makePointPlacemark(
        	doc, locStr, 
        	locUrl, 
	      	loc.getPosition().getLatitude(),
				loc.getPosition().getLongitude(), 
				0.0, Kml.DEFAULT_RANGE, 0.0, 
				Kml.BULLEYE_ICON, Kml.RED, null,
				true
			);
    	outerfolder.appendChild(hypo);
		 
		
    	// An empty description is not null, so this folder gets an empty description element.
    	Element stationsFolder = Kml.makeFolder(doc, "Stations", "",
    			loc.getPosition().getLatitude(),
    			loc.getPosition().getLongitude(),
    			0, 50000, 0.0);
        outerfolder.appendChild(stationsFolder);
    		
    	Point2D[] lines = new Point2D.Double[loc._seisList.size() * 3];

    	Iterator iter = loc._seisList.iterator();
    	int i = 0;
		while (iter.hasNext())
		{
			Seismograph seis = (Seismograph) iter.next();
			GeoPosition pos = seis.getPosition();
            String sitecode = seis.getCode();

    		// Add a line from the station to epicentre and back again
    		lines[i * 3] = new Point2D.Double(
    			loc.getPosition().getLongitude(),
    			loc.getPosition().getLatitude());
    		lines[i * 3 + 1] = new Point2D.Double(pos.getLongitude(), pos.getLatitude());
    		lines[i * 3 + 2] = new Point2D.Double(
    			loc.getPosition().getLongitude(),
    			loc.getPosition().getLatitude());

            String siteUrl = null;
            // The site code is appended directly to the base URL with no separator. A null base
            // gives the station no description.
            if (eqSuiteUrl != null)   // link to the site page
            	siteUrl = eqSuiteUrl + sitecode;

            // Station placemarks are written hidden, with visibility 0, unlike the hypocentre.
            Element siteElement = Kml.makePointPlacemark(
    			doc, 
           		sitecode, 
           		siteUrl,
            	pos.getLatitude(), pos.getLongitude(),
            	0.0, Kml.DEFAULT_RANGE, 0.0, 
            	Kml.HOUSE_ICON, Kml.GREEN, null,
            	false
            );
            stationsFolder.appendChild(siteElement);
           
           i++;
		}
		return Kml.getText(doc);
		
	}
	
	public static void write(String filename, Location loc, String locUrl,
		String siteUrl) throws Exception
	{
		// Each overload opens a new stream, which the four-argument write then closes.
		write(new FileOutputStream(filename), loc, locUrl, siteUrl);
	}
	
	public static void write(File file, Location loc, String locUrl,
		String siteUrl) throws Exception
	{
		write( new FileOutputStream(file), loc, locUrl, siteUrl);
	}
	
	public static void write(File file, Location loc) throws Exception
	{
		write(new FileOutputStream(file), loc, null, null);
	}
	
	public static void write(
		FileOutputStream fos, 
		Location loc, 
		String locUrl,
		String siteUrl) throws Exception
	{
		// Takes ownership of fos: it is closed after the write, whether or not it succeeds, so
		// callers must not reuse it.
		try
		{
			String str = makeString(loc, locUrl, siteUrl);	
		    fos.write(str.getBytes());
		}
		finally
		{
		    fos.close();
		}
	}
}
