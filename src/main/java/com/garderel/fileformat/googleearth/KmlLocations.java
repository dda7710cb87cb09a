/*
 * Builds a KML document of earthquake locations as a string or file, with each location as a
 * styled, timestamped point placemark. Locations are sorted into five folders, either by magnitude
 * or by depth, under one parent folder that also holds a legend overlay, a logo overlay and a
 * LookAt view centred on a given position. The same category index picks each placemark's folder,
 * its folder title and its icon colour. The grouping, icon scaling and altitude options are fixed
 * when the object is constructed and read on every call.
 */
package com.garderel.fileformat.googleearth;

import com.garderel.geo.GeoPosition;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.util.SeisCalendar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedList;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KmlLocations {
	private static final String TARGET_ICON = "https://maps.example/dot.png";
	public static int GROUP_BY_MAGNITUDE = 0;
	public static int GROUP_BY_DEPTH = 1;
	public static int SCALE_BY_MAGNITUDE = 0;
	public static int SCALE_FIXED = 1;
	public static int NO_OFFSET = 0;
	public static int OFFSET_BY_ALTITUDE = 1;
	public static int TILT_DEGREES = 30;
	
	private String HREF_DEPTH = "https://maps.example/Legend-Depth.png";
	private String HREF_MAG = "https://maps.example/Legend-Magnitude.png";
	private String HREF_LOGO = "https://maps.example/Acme-logo-coral-500px.png";

	/**
	 * The default of 0 equals GROUP_BY_MAGNITUDE, so the no-argument constructor groups by
	 * magnitude, scales icons by magnitude and clamps points to the ground.
	 */
	private int groupBy=0; 	// GROUP_BY_DEPTH or GROUP_BY_MAGNITUDE
	private int scaleBy=0; 	// SCALE_BY_MAGNITUDE or SCALE_FIXED
	private int offsetBy=0; 			// NO_OFFSET or OFFSET_BY_ALTITUDE
	private float scale=1.0f;
	/**
	 * Height in metres at which a zero-depth event is drawn when OFFSET_BY_ALTITUDE is set; each
	 * kilometre of depth lowers the point by 1000 m.
	 */
	private float altitudeOffset=20000.0f;
	
	/**
	 * Indexed by getCategory, so each array must keep exactly five entries in matching order.
	 * Index 0 is the deepest band for depth and the largest band for magnitude. Colours are hex
	 * strings in KML's alpha-blue-green-red order.
	 */
	private static final String[] coloursDepth = {"FFF7DA8D", "FF14F0A0", "FF14F0FF", "FF1450FF", "FF1400AA"};
	private static final String[] titlesDepth = {"Depth >20km", "Depth 10km - 20km", "Depth 5km - 10km", "Depth 2km - 5km", "Depth <2km"};
	private static final String[] coloursMag = {"FF1400AA", "FF1450FF", "FF14F0FF", "FF14F0A0", "FFF7DA8D"};
	private static final String[] titlesMag = {"Magnitude 4+", "Magnitude 3+", "Magnitude 2+", "Magnitude 1+", "Magnitude <1"};
	
	public KmlLocations() {
	}
	
	/**
	 * Values are not checked. Any groupBy other than GROUP_BY_DEPTH acts as magnitude grouping,
	 * and any scaleBy other than SCALE_BY_MAGNITUDE acts as a fixed scale.
	 */
	public KmlLocations(int groupBy, int offsetBy, float altitudeOffset, int scaleBy, float scale) {
		this.groupBy=groupBy;
		this.offsetBy=offsetBy;
		this.scaleBy=scaleBy;
		this.scale=scale;
		this.altitudeOffset = altitudeOffset;
	}
	
	/**
	 * An empty list returns an empty string, with no KML header at all. Null entries are skipped.
	 * A category folder is created only when its first location appears, so folders follow the
	 * order of the list, not the category order. For example, magnitudes 3.3, 3.0 and 4.0 give
	 * "Magnitude 3+" holding two placemarks, followed by "Magnitude 4+".
	 */
	public String makeString(LinkedList<Location> locs, SeisCalendar start, SeisCalendar finish, GeoPosition centre, double rangeKm) throws Exception {
		if (locs.isEmpty()) return "";
		Document doc = Kml.makeDocument();
		Element kml = Kml.insertKmlHeader(doc);

		String title = String.format("Earthquakes %s to %s", start.getDateText("-"), finish.getDateText("-"));
		// The view range is converted from kilometres to metres, with heading 0 and the class-wide
		// tilt.
		Element parentFolder = makeFolder(doc, title, centre.getLatitude(), centre.getLongitude(), 0d, rangeKm*1000, TILT_DEGREES);
		kml.appendChild(parentFolder);
		Element categoryFolder = null; 
		HashMap<Integer,Element> categories = new HashMap<Integer,Element>();
		for (Location loc : locs) {
			if (loc==null) continue;
			int category = getCategory(loc);
			categoryFolder = categories.get(category);
			if (categoryFolder == null) { // first location of this category: create its folder
				categoryFolder = doc.createElement("Folder"); 
				Kml.insertTextField(doc, categoryFolder, "name", getCategoryTitle(loc));
				categories.put(category, categoryFolder);
				parentFolder.appendChild(categoryFolder);
			}
			Element siteElement = makePlacemark(doc, loc);	// create single site
			categoryFolder.appendChild(siteElement);
		}
		// These two placemarks carry only the start and finish timestamps and no geometry, so a
		// time slider spans the whole requested period even if the events fall inside it.
		Element timeFolder = doc.createElement("Folder"); 
		Kml.insertTextField(doc, timeFolder, "name", "Time Frame");
		timeFolder.appendChild(makeTimePlacemark(doc, start));
		timeFolder.appendChild(makeTimePlacemark(doc, finish));
		parentFolder.appendChild(timeFolder);
		return Kml.getText(doc);
	}
	
	/**
	 * The range is in kilometres, as makeString expects. The text is encoded with the platform
	 * default charset. If makeString throws, no file is opened. An empty list writes an empty
	 * file.
	 */
	public void makeKmlFile(File file, LinkedList<Location> locs, SeisCalendar start, SeisCalendar finish, GeoPosition centre, double range) throws Exception {
		String str = makeString(locs, start, finish, centre, range);
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(str.getBytes());
		} finally {
			fos.close();
		}
	}
	

	/**
	* main for testing
	* @param args
	* @throws Exception 
	*/

	public static void main(String[] args) throws Exception {
		// date range of search = 2 days ago - now
		SeisCalendar cal = new SeisCalendar();
		SeisCalendar s = new SeisCalendar(); s.addDays(-2);
		SeisCalendar f = new SeisCalendar(); cal.addDays(-1);
		
		// Build some locations
		LinkedList<Location> locs = new LinkedList<Location>();
		// Test events: magnitudes 3.3, 3.0 and 4.0, depths 10, 4 and 10 km, three hours apart.
		// Under magnitude grouping they fall in categories 1, 1 and 0.
		Location l = new Location(null, null);
		l._param.depth=10.0f;
		l._locationMag=3.3f;
		l.setTime(cal.getUtcTime());
		l.setPosition(-38.0f, 144.0f);

		locs.add(l);
		l = new Location(null, null);
		cal.addHours(3);
		l._param.depth=4.0f;
		l._locationMag=3.0f;
		l.setTime(cal.getUtcTime());
		l.setPosition(-37.0f, 144.5f);
		locs.add(l);
		l = new Location(null, null);
		cal.addHours(3);
		l._param.depth=10.0f;
		l._locationMag=4.0f;
		l.setTime(cal.getUtcTime());
		l.setPosition(-38.0f, 145.0f);
		locs.add(l);
 
		// Make object to build output
		KmlLocations k = new KmlLocations();
		
		// Write KML file
		k.makeKmlFile(new File("/home/jdoe/mel/test.kml"), locs, s, f, new GeoPosition(-38.0d, 145.0d), 500d);
	}	

	
	
	/**
	 * The label scale is set to 0, so the name shows in lists and balloons but not beside the icon
	 * on the map.
	 */
	protected Element makePlacemark(Document doc, Location loc) throws Exception {
		Element placemarkElement = doc.createElement("Placemark");	
		String name = String.format("%.1f MLv",  loc.getMagnitude());
		Kml.insertTextField(doc, placemarkElement, "name", name);
		
		// Style & point coords
		Element styleElement = doc.createElement("Style"); 	
		Element labelStyleElement = Kml.makeChild(doc, styleElement, "LabelStyle"); 
		Kml.insertTextField(doc, labelStyleElement, "scale", "0");
		Element iconStyleElement = Kml.makeChild(doc, styleElement, "IconStyle");
		Element iconElement = Kml.makeChild(doc, iconStyleElement, "Icon");
		Kml.insertTextField(doc, iconElement, "href", TARGET_ICON);
		// With scale 1, magnitude 3.3 gives "3.3". Magnitude 0.1, or any negative value, is raised
		// to the 0.2 floor, so small events stay visible.
		if (scaleBy == SCALE_BY_MAGNITUDE)
			Kml.insertTextField(doc, iconStyleElement, "scale", String.format("%.1f", Math.max(0.2d, loc.getMagnitude()*scale)));
		else 
			Kml.insertTextField(doc, iconStyleElement, "scale", String.format("%.1f",  scale));
			
		Kml.insertTextField(doc, iconStyleElement, "color", getIconColour(loc));
		placemarkElement.appendChild(styleElement);
		
		Element pointElement = Kml.makeChild(doc, placemarkElement, "Point");
		String altitude = "0";
		String altitudeMode = "clampToGround";
		if (offsetBy == OFFSET_BY_ALTITUDE) {
			// Example: offset 20000 and depth 10 km gives 20000 - 10000 = "10000.0". A depth
			// beyond the offset, such as 25 km, is clamped to 0 while the mode stays absolute.
			altitude = String.format("%.1f", Math.max(0.0d, this.altitudeOffset-loc._param.depth*1000d));
			altitudeMode = "absolute";
		}
		// KML coordinates must be in longitude, latitude, altitude order.
		Kml.insertTextField(doc, pointElement, "coordinates", loc.getPosition().getLongitude()+"," + loc.getPosition().getLatitude() + "," + altitude);
		Kml.insertTextField(doc, pointElement, "altitudeMode", altitudeMode);
		// The description is wrapped in CDATA so its HTML markup reaches the viewer unescaped
		// inside the XML.
		CDATASection cdata = doc.createCDATASection(makeDescriptionHTMLTable(loc));
		Element descNode = doc.createElement("description");
		descNode.appendChild(cdata);
		placemarkElement.appendChild(descNode);	

		loc.getTime();
		// Joins date and time with "T" and appends "Z" to form the UTC dateTime that KML's
		// TimeStamp "when" expects.
		String timestamp = loc.getTime().getDateText("-") + "T" + loc.getTime().getTimeText(":", true, 0) + "Z";
		Element timeElement = Kml.makeChild(doc, placemarkElement, "TimeStamp");
		Kml.insertTextField(doc, timeElement, "when", timestamp);

		return placemarkElement;
	}
	
	/**
	 * Rows alternate between the green "trb" class and no class to stripe the table. Latitude and
	 * longitude use four decimals, depth two, and magnitude one, after its type.
	 */
	public String makeDescriptionHTMLTable(Location loc) {
		String lat = String.format("%.4f", loc.getPosition().getLatitude());
		String lon = String.format("%.4f", loc.getPosition().getLongitude());
		String depth = String.format("%.2fkm", loc._param.depth);
		String mag = String.format("%s %.1f", loc.getMagnitudeType(), loc.getMagnitude());
		
		String html = "<style type='text/css'>" +
    			"*{font-family:Verdana,Arial,Helvetica,Sans-Serif;box-sizing:border-box;padding:0px;margin:0px}" +
    			"table{border-collapse:collapse;border-spacing:0px;margin:2px}" +
    			".trb{background-color:#ddffdd}" + 
    			".ch{vertical-align:top;padding-left:10px;white-space:nowrap}" +		// column header
    			".cv{vertical-align:top;padding-left:6px;padding-right:10px;white-space:nowrap}" +		// column value
    			".cw{vertical-align:top;padding-left:6px;padding-right:10px;width:600px}" +		// width of column 
    			"</style>" +
    			"<table>" +
    			"<tr class='trb'><td class='ch'><b>Place</b></td><td class='cv'>"+loc._place+"</td></tr>" + 
    			"<tr><td class='ch'><b>Date</b></td><td class='cv'>"+loc.getTime().getDateText("-")+"</td></tr>" + 
				"<tr class='trb'><td class='ch'><b>Time</b></td><td class='cv'>"+loc.getTime().getTimeText(true,1)+"</td></tr>" + 
				"<tr><td class='ch'><b>Latitude</b></td><td class='cv'>"+lat+"</td></tr>" + 
				"<tr class='trb'><td class='ch'><b>Longitude</b></td><td class='cv'>"+lon+"</td></tr>" + 
				"<tr><td class='ch'><b>Depth</b></td><td class='cv'>"+depth+"</td></tr>" + 
				"<tr class='trb'><td class='ch'><b>Magnitude</b></td><td class='cv'>"+mag+"</td></tr>" +
				"<tr><td class='ch'><b>Initials</b></td><td class='cv'>"+loc._initials+"</td></tr>" + 
				"<tr class='trb'><td class='ch'><b>Accuracy</b></td><td class='cv'>"+loc._accuracyCode+"</td></tr>" + 
				"</table>";
		return html;
	}
	
	/**
	 * Uses the same timestamp format as makePlacemark, so event times and range end points compare
	 * consistently.
	 */
	protected static Element makeTimePlacemark(Document doc, SeisCalendar cal) throws Exception {
		Element placemarkElement = doc.createElement("Placemark");	
		String timestamp = cal.getDateText("-") + "T" + cal.getTimeText(":", true, 0) + "Z";
		Element timeElement = Kml.makeChild(doc, placemarkElement, "TimeStamp");
		Kml.insertTextField(doc, timeElement, "when", timestamp);
		return placemarkElement;
	}

	/**
	 * Shares getCategory with getCategoryTitle, so a placemark's colour always matches the folder
	 * it was filed in.
	 */
	private String getIconColour(Location loc) {
		if (groupBy == GROUP_BY_DEPTH) return coloursDepth[getCategory(loc)];
		return coloursMag[getCategory(loc)];	
	}
	private String getCategoryTitle(Location loc) {
		if (groupBy == GROUP_BY_DEPTH) return titlesDepth[getCategory(loc)];
		return titlesMag[getCategory(loc)];	
	}

	
	/**
	 * Each threshold is an inclusive lower bound. A depth of exactly 10.0 km gives 1 ("Depth 10km
	 * - 20km") and 4.0 km gives 3. A magnitude of 4.0 gives 0 and 3.3 gives 1. NaN fails every
	 * comparison and lands in 4.
	 */
	private int getCategory(Location loc) { 
		if (groupBy == GROUP_BY_DEPTH) {
			float depth = loc._param.depth;
			if (depth >= 20) return 0;
			if (depth >= 10) return 1;
			if (depth >= 5) return 2;
			if (depth >= 2) return 3;
			return 4;
		} 
		float mag = loc.getMagnitude();
		if (mag >= 4) return 0;
		if (mag >= 3) return 1;
		if (mag >= 2) return 2;
		if (mag >= 1) return 3;
		return 4;
	}
	/**
	 * The overlays are appended before the LookAt, so both are children of this folder.
	 */
	public Element makeFolder(Document doc, String name, double latitude, double longitude, double heading, double range, double tilt) throws Exception {
		Element folderElement = doc.createElement("Folder");
		Kml.insertTextField(doc, folderElement,  "name", name); 		
		// Legend 
		insertOverlays(doc, folderElement);
		folderElement.appendChild(Kml.makeLookat(doc, latitude, longitude, heading, range, tilt));
		return folderElement;
	}
	
	/**
	 * The legend's bottom-left corner is pinned 1% in from the screen's bottom-left, 150 pixels
	 * wide. Its image follows the grouping mode so that it matches the folder colours.
	 */
	private void insertOverlays(Document doc, Element folder) throws Exception {
		// Legend
		Element legend = doc.createElement("ScreenOverlay");
		Kml.insertTextField(doc, legend,  "name", "Legend");
		Element icon = doc.createElement("Icon");
	    String href = HREF_MAG;
	    if (groupBy == GROUP_BY_DEPTH) href = HREF_DEPTH;
		Kml.insertTextField(doc, icon,  "href", href);
	    legend.appendChild(icon);
	     Element overlayXY = doc.createElement("overlayXY");
	     overlayXY.setAttribute("x", "0");
	     overlayXY.setAttribute("y", "0");
	     overlayXY.setAttribute("xunits", "fraction");
	     overlayXY.setAttribute("yunits", "fraction");
	     legend.appendChild(overlayXY);
	     Element screenXY = doc.createElement("screenXY");
	     screenXY.setAttribute("x", "0.01");
	     screenXY.setAttribute("y", "0.01");
	     screenXY.setAttribute("xunits", "fraction");
	     screenXY.setAttribute("yunits", "fraction");
	     legend.appendChild(screenXY);
	     Element size = doc.createElement("size");
	     size.setAttribute("x", "150");
	     size.setAttribute("xunits", "pixels");
	     legend.appendChild(size);
	     folder.appendChild(legend);
	     // Logo
	     Element logo = doc.createElement("ScreenOverlay");
		Kml.insertTextField(doc, logo,  "name", "Acme Logo");
		icon = doc.createElement("Icon");
		Kml.insertTextField(doc, icon,  "href", HREF_LOGO);
		logo.appendChild(icon);
	     overlayXY = doc.createElement("overlayXY");
	     overlayXY.setAttribute("x", "1");
	     overlayXY.setAttribute("y", "0");
	     overlayXY.setAttribute("xunits", "fraction");
	     overlayXY.setAttribute("yunits", "fraction");
	     logo.appendChild(overlayXY);
	     screenXY = doc.createElement("screenXY");
	     screenXY.setAttribute("x", "0.99");
	     screenXY.setAttribute("y", "110");
	     screenXY.setAttribute("xunits", "fraction");
	     screenXY.setAttribute("yunits", "pixels");
	     logo.appendChild(screenXY);
	     Element rotationXY = doc.createElement("rotationXY");
	     rotationXY.setAttribute("x", "0");
	     rotationXY.setAttribute("y", "0");
	     rotationXY.setAttribute("xunits", "fraction");
	     rotationXY.setAttribute("yunits", "pixels");
	     logo.appendChild(rotationXY);
	     size = doc.createElement("size");
	     size.setAttribute("x", "0.16");
	     size.setAttribute("xunits", "fraction");
	     logo.appendChild(size);
	     folder.appendChild(logo);
	}

}
