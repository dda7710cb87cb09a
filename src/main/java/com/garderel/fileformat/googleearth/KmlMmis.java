package com.garderel.fileformat.googleearth;

import com.garderel.geo.GeoPosition;
import com.garderel.seismology.LocationIntensity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KmlMmis {
	/**
	 * Indexed by mmi-1, so every mmi must lie between 1 and 12 or the lookup throws.
	 */
	private static final String colours[] = { 
		"7FF7DA8D", // MMI 1
		"7FB4CA71", // MMI 2 
		"7F14F0A0", // MMI 3
		"7F78FFF0", // MMI 4		
		"7F14F0FF", // MMI 5 
		"7F148EFF", // MMI 6
		"7F1450FF", // MMI 7
		"7F0000FF", // MMI 8
		"7F1400AA", // MMI 9		red
		"7F1400AA", // MMI 10 
		"7F1400AA", // MMI 11
		"7F1400AA"  // MMI 12 
	};

	private static final String CIRCLE_WIDTH = "5";

	/* find min mmi of the list
	 * to show colour shading only for the bands within 3 of it
	 */
	public static String makeString(GeoPosition pos, ArrayList<LocationIntensity> mmis, String title) throws Exception {
		// An empty list yields an empty string rather than a KML document.
		if (mmis.isEmpty()) return "";
		Document doc = Kml.makeDocument();
		Element kml = Kml.insertKmlHeader(doc);
		// Both min and max rely on the natural ordering of LocationIntensity.
		int maxMmi = Collections.min(mmis).getMmi();	// max intensity is the minimum mmi value!
		// Max distance times 2000 sets the view range; a distance of 300 gives 600000.
		double range = Collections.max(mmis).getMaxDistance()*2000;
		Element folder = Kml.makeFolder(doc, title, null, pos.getLatitude(), pos.getLongitude(), 0.0, range, 0.0); 
		kml.appendChild(folder);
		
		// Add epicentre
		Element siteElement = Kml.makePointPlacemark(doc, "Epicentre", null, pos.getLatitude(), pos.getLongitude(), 0, Kml.DEFAULT_RANGE, 0.0, Kml.DOT_ICON, Kml.ORANGE, Kml.ORANGE, true);
		folder.appendChild(siteElement);
		// Add lines for each mmi level, partly transparent fill
		String shading = colours[maxMmi-1];
		// This swaps the alpha byte for 33, giving a fainter fill in the strongest band's colour;
		// "7F1400AA" becomes "331400AA".
		String shadingDefault = "33" + shading.substring(2,shading.length()); // colour of maxMmi with transparent alpha 33
		for (LocationIntensity i : mmis) {
			int mmi = i.getMmi();
			// Rings three or more below maxMmi get no fill. With maxMmi 6, rings 4 to 6 are filled
			// in that one colour, and ring 3 and below are drawn as outlines only.
			if (mmi <= maxMmi-3) shading = null; else shading=shadingDefault;
			Element circle = Kml.makeCircle(doc, "MMI: "+mmi, pos.getLatitude(), pos.getLongitude(), i.getMaxDistance(), Kml.DEFAULT_RANGE, 0.0, colours[mmi-1], shading, CIRCLE_WIDTH);
			folder.appendChild(circle);
		}
		return Kml.getText(doc);
	}
	
	public static void makeKmlFile(File file, GeoPosition pos, ArrayList<LocationIntensity> mmis, String title) throws Exception {
		String str = makeString(pos, mmis, title);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(str.getBytes());
		fos.close();
	}
	
	public static void main(String[] args) throws Exception {
		double[] dists = {10, 50, 100, 300};
	}
}
