package com.garderel.fileformat.googleearth;

import java.awt.geom.Point2D;
import java.io.FileOutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Class to handle making Google Earth KML files
 */
public class Kml
{

	/**
	 * Default camera distance in metres for LookAt elements, and the default tilt in degrees,
	 * where 0 looks straight down.
	 */
	static final double DEFAULT_RANGE = 10000;
	static final double DEFAULT_TILT = 0;
	static final String DEFAULT_CIRCLE_WIDTH = "1";
	/**
	 * Colours are KML hex strings in AABBGGRR order. The first byte is alpha, so RED puts its
	 * dominant FF last and BLUE puts it right after the alpha.
	 */
	static final String WHITE = "FFFFFFFF";
	static final String BLACK = "FF000000";
	static final String RED = "FF2222FF";
	static final String GREEN = "FF00FF00";
	static final String BLUE = "FFFF0000";
	static final String ORANGE = "FF22AAFF";
	/**
	 * The transparent variants keep ORANGE's colour bytes and lower only the leading alpha byte.
	 * TRANSPARENT_ORANGE40 has alpha 0x66, which is 102 of 255, about 40 percent opaque.
	 */
	static final String TRANSPARENT_ORANGE = "5422AAFF";
	static final String TRANSPARENT_ORANGE40 = "6622AAFF";
	static final String TRANSPARENT_ORANGE20 = "4D22AAFF";
	static final String TRANSPARENT_ORANGE10 = "3322AAFF";

	/**
	 * Geometry kinds for makePlacemark. Only LINE and POLYGON change its output.
	 */
	static final int POINT = 0;
	static final int LINE = 1;
	static final int POLYGON = 2;
	
	/**
	 * Icon numbers index ICON_URL, so they must stay in 0..3 and match its order. makeStyle throws
	 * ArrayIndexOutOfBoundsException for a larger number.
	 */
	static final int BULLEYE_ICON = 0;
	static final int HOUSE_ICON = 1;
	static final int DOT_ICON = 2;
	static final int BOX_ICON = 3;

	static final String[] ICON_URL_old = 
		{
		"root://icons/palette-3.png",
		"root://icons/palette-3.png",
		"root://icons/palette-4.png",
		"root://icons/palette-4.png"
		};
	
	static final String[] ICON_URL = 
		{
		"http://maps.google.com/mapfiles/kml/shapes/target.png",    // Bulleye
		"http://maps.google.com/mapfiles/kml/shapes/homegardenbusiness.png", //House
		"http://maps.google.com/mapfiles/kml/shapes/donut.png",	//Dot
		"http://maps.google.com/mapfiles/kml/shapes/square.png"		//Box
		};
	
	static final String[] ICON_X = { "0", "192", "32", "64"};
	static final String[] ICON_Y = { "64", "64", "128", "128"};
	static final String ICON_W = "32";
	static final String ICON_H = "32";
	

	/** Create a DOM document for adding KML stuff into
	 * 
	 * @return the new document
	 * @throws Exception if failure
	 */
	public static Document makeDocument() throws Exception
	{	
		// A new builder is made on each call. The document is not namespace aware, so elements are
		// created with plain names.
		DocumentBuilderFactory factory
		= DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.newDocument();
	}
	
	/** Add initial KML header
	 * 
	 * @param doc the document
	 * @return the root element of the document
	 */
	public static Element insertKmlHeader(Document doc)
	{

		// The namespace is written as an ordinary xmlns attribute because elements are created
		// without a namespace. Call this once per document: DOM rejects a second root element.
		Element kmlElement = doc.createElement("kml");
		kmlElement.setAttribute("xmlns", "http://earth.google.com/kml/2.0");
		doc.appendChild(kmlElement);
		return kmlElement;
	}

	/** Create Folder
	 * 
	 * @param doc the document
	 * @param name the folder name
	 * @param description the folder description, or null for none
	 * @param latitude latitude
	 * @param longitude longitude
	 * @param heading = initial bearing of camera in degrees
	 * @param range = distance from camera to mapped location in metres
	 * @param tilt = direction to look in degrees from vertical  
	 *      (i.e. 0 =looking directly down 90 = horizon)
	 *      
	 * @return the new folder
	 * @throws Exception if failure
	 * 
	 */
	public static Element makeFolder(
		Document doc,
		String name,
		String description, 
		double latitude, double longitude,
		double heading, double range, double tilt
		) throws Exception
	{
		Element folderElement = doc.createElement("Folder");
		insertTextField(doc, folderElement, "name", name);

		// A null description writes no element, but an empty string still writes an empty one.
		if (description != null)
			insertTextField(doc, folderElement, "description", description);

		folderElement.appendChild(
			makeLookat(doc, latitude, longitude, heading, range, tilt));
		return folderElement;
	}

	
	/** Create Placemark with a point location
	 * 
	 * @param doc the document
	 * @param name name
	 * @param description html description
	 * @param latitude latitude
	 * @param longitude longitude
	 * @param heading = initial bearing of camera in degrees
	 * @param range = distance from camera to location in metres
	 * @param tilt = direction to look in degrees from vertical 
	 *      (i.e. 0 =looking directly down 90 = horizon)
	 * @param iconStyle icon number 0 ... ICON_URL.length
	 * @param iconColour KML format AABBGGRR eg FFFF0000
	 * @param labelColour KML format AABBGGRR eg FF00FF00
	 * @param visible false to mark the placemark as hidden
	 * @return the new place mark
	 * @throws Exception if failure
	 */
	public static Element makePointPlacemark( 
		Document doc, 
		String name,
		String description, 
		double latitude, double longitude,
		double heading, double range, double tilt,
		int iconStyle,
		String iconColour,
		String labelColour,
		boolean visible
	) throws Exception
	{
		// Points pass no line or fill colour, so makeStyle writes no LineStyle or PolyStyle for
		// them. The icon is placed at the LookAt position.
		return makePlacemark(doc, name, description, 
			latitude, longitude, heading, range, tilt,
			iconStyle, null, null,
			iconColour, labelColour, null, DEFAULT_CIRCLE_WIDTH, POINT,
			visible
		);
	}

	
	/** Create Placemark with a line locations
	 * 
	 * @param doc the document
	 * @param name name
	 * @param description html description
	 * @param latitude latitude
	 * @param longitude longitude
	 * @param heading   = initial bearing of camera in degrees
	 * @param range     = distance from camera to location in metres
	 * @param tilt      = direction to look in degrees from vertical 
	 *      (i.e. 0 =looking directly down 90 = horizon)
	 * @param polyline list of points as (longitude, latitude)
	 * @param lineColour KML format AABBGGRR eg FFFF0000
	 * @param lineWidth width of the line
	 * @param visible false to mark the placemark as hidden
	 * @return the new place mark
	 * @throws Exception if failure
	 */
	public static Element makeLinePlacemark( 
		Document doc, 
		String name,
		String description, 
		double latitude, double longitude,
		double heading, double range, double tilt,
		Point2D[] polyline, 
		String lineColour, 
		String lineWidth,
		boolean visible
		) throws Exception
	{
		// Passing -1 as the icon suppresses both the IconStyle and the Point, leaving the
		// LineString as the only geometry.
		return makePlacemark(doc, 
				name, description,
				latitude, longitude, 
				heading, range, tilt,
				-1, 
				polyline,
				lineColour, null, null, null,
				lineWidth,
				LINE,
				visible
				);
	}

	
	/** Create Placemark with a polygon locations
	 * 
	 * @param doc the document
	 * @param name name
	 * @param description html description
	 * @param latitude latitude
	 * @param longitude longitude
	 * @param heading   = initial bearing of camera in degrees
	 * @param range     = distance from camera to location in metres
	 * @param tilt      = direction to look in degrees from vertical 
	 *      (i.e. 0 =looking directly down 90 = horizon)
	 * @param polyline list of points as (longitude, latitude)
	 * @param lineColour KML format AABBGGRR eg FFFF0000
	 * @param fillColour KML format AABBGGRR, or null for no fill
	 * @param lineWidth width of the outline
	 * @return the new place mark
	 * @throws Exception if failure
	 */
	public static Element makePolygonPlacemark( 
		Document doc, 
		String name,
		String description, 
		double latitude, double longitude,
		double heading, double range, double tilt,
		Point2D[] polyline, 
		String lineColour, 
		String fillColour, 
		String lineWidth
		) throws Exception
	{
		// Polygons are always visible. They follow the same -1 icon rule, so no Point is written.
		return makePlacemark(doc,
				name, description,
				latitude, longitude,
				heading, range, tilt,
				-1,
				polyline,
				lineColour, null, null, fillColour,
				lineWidth,
				POLYGON,
				true
				);
	}
	
	/** Create Placemark with a location
	 * 
	 * @param doc the document
	 * @param name name
	 * @param description html description
	 * @param latitude latitude
	 * @param longitude longitude
	 * @param heading = initial bearing of camera in degrees
	 * @param range = distance from camera to location in metres
	 * @param tilt = direction to look in degrees from vertical 
	 *      (i.e. 0 =looking directly down 90 = horizon)
	 * @param iconStyle   icon number 0 ... ICON_URL.length, -1 for no icon.
	 * @param iconColour KML format AABBGGRR eg FFFF0000
	 * @param labelColour KML format AABBGGRR eg FF00FF00
	 * 
	 * @return the new place mark
	 * @throws Exception if failure
	 */
	protected static Element makePlacemark( 
		Document doc, 
		String name,
		String description, 
		double latitude, double longitude,
		double heading, double range, double tilt,
		int iconStyle,
		Point2D[] linePolygon, 
		String lineColour, 
		String iconColour,
		String labelColour,
		String fillColour,
		String lineWidth,
		int type,
		boolean visible
	) throws Exception
	{
		
		// Builds name, optional description and visibility, then LookAt, Style and geometry. One
		// Placemark can hold both a Point and a path when iconStyle >= 0 and a path is given.
		Element placemarkElement = doc.createElement("Placemark");
		insertTextField(doc, placemarkElement, "name", name);

		if (description != null)
			insertTextField(doc, placemarkElement, "description", description);
		
		// Visibility is written only when hidden; an absent element means shown.
		if (!visible)
			insertTextField(doc, placemarkElement, "visibility", "0");
		
		Element lookatElement = makeLookat(doc, 
				latitude,  longitude, heading, range, tilt);
		placemarkElement.appendChild(lookatElement);	

		Element styleElement = makeStyle(doc, iconStyle,
				lineColour, iconColour, labelColour, fillColour, lineWidth);
		placemarkElement.appendChild(styleElement);		

		// The Point uses the LookAt position, in longitude,latitude,altitude order with altitude
		// 0.
		if (iconStyle >= 0)
		{
		
			Element pointElement = makeChild(doc, placemarkElement, "Point");
			insertTextField(doc, pointElement, "coordinates", 
				(longitude+ "," + latitude + ",0"));
		}
			
		// A path needs at least two points. Shorter or null arrays write no path and raise no
		// error. A type of POINT ignores linePolygon.
		if (type == POLYGON && linePolygon != null 
				&& linePolygon.length > 1)
		{
			Element lineStringElement = makePolyString(doc, linePolygon);
			placemarkElement.appendChild(lineStringElement);
		}

		if (type == LINE && linePolygon != null 
				&& linePolygon.length > 1)
		{
			Element lineStringElement = makeLineString(doc, linePolygon);
			placemarkElement.appendChild(lineStringElement);
		}

		return placemarkElement;

	}

	
	/** Create LineString/coordinates elements for a list of points
	 * 
	 * @param doc the document
	 * @param polyline list of points as (longitude, latitude)
	 * @return the new LineString element
	 */
	public static Element makeLineString(Document doc, Point2D[] polyline) 
		throws Exception
	{
		// altitudeMode clampToGround with tessellate 1 makes the line follow the terrain between
		// vertices.
		Element lineStringElement = doc.createElement("LineString");

		insertTextField(doc, lineStringElement, "altitudeMode", "clampToGround");
		insertTextField(doc, lineStringElement, "tessellate", "1");

		// Points are (x = longitude, y = latitude), one tuple per line with altitude 0, e.g.
		// "144.0,-37.0,0.". An empty array writes an empty coordinates element.
		String str = "";
		for (Point2D polyPoint : polyline)
			str += (polyPoint.getX() + "," + polyPoint.getY() + ",0.\n");

		insertTextField(doc, lineStringElement, "coordinates", str);

		return lineStringElement;
	}

	/** Create Polygon/outerboundary/LinearRing
	 * elements for a list of points
	 * 
	 * @param doc the document
	 * @param polyline list of points as (longitude, latitude)
	 * @return the new Polygon element
	 */
	public static Element makePolyString(Document doc, Point2D[] polyline) 
		throws Exception
	{
			
		Element polygonElement = doc.createElement("Polygon");
		insertTextField(doc, polygonElement, "altitudeMode", "clampToGround");
		insertTextField(doc, polygonElement, "tessellate", "1");
		
		Element outerBoundary = doc.createElement("outerBoundaryIs");
		Element linearRingElement = doc.createElement("LinearRing");
		outerBoundary.appendChild(linearRingElement);
		polygonElement.appendChild(outerBoundary);
		
		// The ring is written exactly as given. Callers close it by repeating the first point
		// last, as makeCirclePolyline and the five-point test square do.
		String str = "";
		for (Point2D polyPoint : polyline)
			str += (polyPoint.getX() + "," + polyPoint.getY() + ",0.\n");
		insertTextField(doc, linearRingElement, "coordinates", str);

		return polygonElement;
	}

	
	/** Create LookAt elements
	 * 
	 * @param doc the document
	 * @param latitude latitude
	 * @param longitude longitude
	 * @param heading initial bearing of camera in degrees 0-360
	 * @param range distance from camera to mapped location in metres
	 * @param tilt direction to look in degrees from vertical  
	 *      (i.e. 0 =looking directly down 90 = horizon
	 * @return the new element
	 * @throws Exception if failure
	 */
	public static Element makeLookat(Document doc,
		double latitude, double longitude,
		double heading, double range, double tilt
	 	) throws Exception
	{
		// Values use Java's double-to-string conversion, so 10000 becomes "10000.0" and very small
		// or large numbers may use exponent notation.
		Element lookatElement = doc.createElement("LookAt");
		insertTextField(doc, lookatElement, "longitude", "" + longitude);
		insertTextField(doc, lookatElement, "latitude", "" + latitude);
		insertTextField(doc, lookatElement, "range", "" + range);
		insertTextField(doc, lookatElement, "tilt", "" + tilt);
		insertTextField(doc, lookatElement, "heading", "" + heading);
		return lookatElement;
	}

	/** Convert a document to text
	 * 
	 * @param doc the document to be converted
	 * @return the text for  the document
	 */
	public static String getText(Document doc)
	{

		try
		{
			Source domSource = new DOMSource(doc);

			Transformer transformer = 
				TransformerFactory.newInstance().newTransformer();

			// "indent" only turns line breaks on; the Xalan-namespaced indent-amount sets the
			// two-space width.
			transformer.setOutputProperty("indent", "yes");
				transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount","2");
				
			StringWriter writer = new StringWriter();

			Result result = new StreamResult(writer);

			transformer.transform(domSource, result);

			return writer.toString();
		}
		catch (TransformerException e)
		{
			// Failures are not thrown. The returned text starts with "Error:", and callers write
			// that text out as the file.
			e.printStackTrace(System.out);
			return "Error:" + e.getMessage();
		}

	}

	/** Create a style element
	 * 
	 * @param doc the document
	 * @param iconStyle icon number 0 ... ICON_URL.length, -1 for no icon
	 * @param lineColour KML colour AABBGGRR eg FF0000FF is red
	 * @param iconColour KML colour AABBGGRR eg FF0000FF is red
	 * @param labelColour KML colour AABBGGRR eg FF0000FF is red
	 * @param fillColour KML colour AABBGGRR, or null for no fill
	 * @param lineWidth width of lines, or null for default
	 * @return the new style element
	 * 
	 * @throws Exception if failure
	 * 
	 */
	public static Element makeStyle(
			Document doc, 
			int iconStyle,
			String lineColour, 
			String iconColour, 
			String labelColour,
			String fillColour,
			String lineWidth
			)
			throws Exception
	{
		Element styleElement = doc.createElement("Style");
		
		// Icon elements appear only for non-negative icon numbers; otherwise iconColour is
		// ignored.
		if (iconStyle >= 0)
		{
			Element iconStyleElement = makeChild(doc, styleElement, "IconStyle");
			Element iconElement = makeChild(doc, iconStyleElement, "Icon");
			insertTextField(doc, iconElement, "href", ICON_URL[iconStyle]);	
			
			if (iconColour != null)
				insertTextField(doc, iconStyleElement, "color", iconColour);
		}
		
		// PolyStyle and widths exist only alongside a non-empty lineColour, so a fill colour given
		// without a line colour is dropped.
		if (lineColour != null && lineColour.length() > 0)
		{
			Element lineStyleElement = 
				makeChild(doc, styleElement, "LineStyle");
			insertTextField(doc, lineStyleElement, "color", lineColour);
			
			Element polyStyleElement = makeChild(doc, styleElement, "PolyStyle");
			// With no fill colour the polygon is drawn as an outline only.
			if (fillColour != null)
			{
				insertTextField(doc, polyStyleElement, "color", fillColour);
				insertTextField(doc, polyStyleElement, "fill", "1");
				insertTextField(doc, polyStyleElement, "outline", "1");
				
			}
			else
				insertTextField(doc, polyStyleElement, "fill", "0");

			
			// The same width string goes on both styles. A null width leaves the viewer default.
			if (lineWidth != null)
			{
				insertTextField(doc, lineStyleElement, "width", lineWidth);
				insertTextField(doc, polyStyleElement, "width", lineWidth);
				
			}
		}
		
		if (labelColour != null)
		{
			Element labelStyleElement = 
				makeChild(doc, styleElement, "LabelStyle");
			insertTextField(doc, labelStyleElement, "color", labelColour);
		}
		
		return styleElement;
	}

	
	/** Create a child element 
	 * 
	 * @param doc - the document containing both
	 * @param parent the parent element to link the node to
	 * @param childName the name to use for the new child
	 * @return the new child
	 * 
	 */
	public static Element makeChild(Document doc, Element parent, String childName)
		throws Exception
	{
			Element child = doc.createElement(childName);
			parent.appendChild(child);
			return child;
	}
	
	
	/** Convert a circle to a polyline
	 * 
	 * @param radiusKm radius in km 
	 * @param centreLat in degrees, -ve south
	 * @param centreLng in degrees, -ve west
	 * @return polyline of points as (longitude, latitude) in degrees
	 * 
	 */ 
	public static Point2D[] makeCirclePolyline(
		double radiusKm,
		double centreLat,
		double centreLng
 	) throws Exception
	{ 
		
		// Convert to radians
		centreLat = Math.toRadians(centreLat);
		centreLng = Math.toRadians(centreLng);
		
		// Get angular distance
		double dist = radiusKm/6371;
		
		// Construct polyline
		Point2D[]  polyline = new Point2D[361];
		
		// Dividing by the mean Earth radius of 6371 km gives the radius as an angle in radians;
		// e.g. 100 km is about 0.0157 rad, or 0.9 degrees. The loop runs from 0 to 360 inclusive,
		// giving 361 points, so the last point repeats the first and closes the ring.
		for (int i = 0; i<=360; i++)
		{
		    final double brng = Math.toRadians(i);  // -0 - 360 degrees
		    
		    // Great-circle destination point at angular distance dist along bearing brng from the
		    // centre, on a spherical Earth.
		    double latitude = 
		    	Math.asin( 
		    		Math.sin(centreLat) * Math.cos(dist) 
		        	+ Math.cos(centreLat) * Math.sin(dist) * Math.cos(brng) );
		    
		    double longitude = centreLng + Math.atan2(
		    		Math.sin(brng) * Math.sin(dist) * Math.cos(centreLat), 
		            Math.cos(dist) - Math.sin(centreLat) * Math.sin(latitude)
		            );
		    
		    // Pulls a longitude above +180 degrees back into range; e.g. 181 degrees becomes -179.
		    longitude = ((longitude + Math.PI) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI) - Math.PI;  // wrap longitudes beyond +/-180 degrees
		    
		    // Stored as (longitude, latitude) in degrees to match the order makeLineString and
		    // makePolyString expect.
		    Point2D.Double point = new Point2D.Double(
			    Math.toDegrees(longitude),
			    Math.toDegrees(latitude)			    		
			);
		   
		    polyline[i] = point;
		}
        
		return polyline;       
        
	}
	
	
	/** Create Polygon circle
	 * 
	 * @param doc the document
	 * @param name circle name
	 * @param centreLat in degrees, -ve south
	 * @param centreLng in degrees, -ve west
	 * @param radius in km 
	 * @param range distance from camera to location in metres
	 * @param tilt direction to look in degrees from vertical
	 * @param circleColor KML colour AABBGGRR of the outline
	 * @param fillColour KML colour AABBGGRR, or null for no fill
	 * @param lineWidth width of the outline
	 * @return the new place mark
	 */ 
	public static Element makeCircle(
		Document doc, 
		String name,
		
		double centreLat, 
		double centreLng,
		double radius,
		double range,
		double tilt,
		
		String circleColor,
		String fillColour,
		String lineWidth
 	) throws Exception
	{ 
 		
		// The circle becomes a polygon placemark with no description, viewed from its centre with
		// heading 0.
		Point2D[] circleLine = makeCirclePolyline(radius, centreLat, centreLng);
		
		return makePolygonPlacemark( 
			doc, 
			name, 
			null,
			centreLat, centreLng,
			0.0, range, tilt, 
			circleLine, 
			circleColor, fillColour, lineWidth
		
			);
	}
	
	
	/** Insert a text field 
	 * 
	 * @param doc the document
	 * @param parent the parent
	 * @param field the intended name of the field
	 * @param value the intended value of the field
	 * @throws Exception if failure
	 */
	public static void insertTextField(
		Document doc,
		Element parent,
		String field,
		String value ) throws Exception
	{
			// The value becomes a text node, so characters such as < and & are escaped on output
			// rather than parsed as markup.
			Element element = doc.createElement(field);
			Text txt = doc.createTextNode(value);
			element.appendChild(txt);
			parent.appendChild(element);
	}

	// ================================ Testing
	
	
	/** Main program (for unit test only)
	 * 
	 * @param args command line arguments
	 */
	public static void main(String[] args)
	{

		try
		{

			// Test run only: builds sample points, lines, a circle and a folder, prints the KML
			// and writes it to a fixed path.
			Document doc = makeDocument();
			
			Element kml = insertKmlHeader(doc);

			Point2D[] lines1 = new Point2D.Double[3];
			lines1[0] = new Point2D.Double(144.0, -37.0);
			lines1[1] = new Point2D.Double(144.2, -37.4);
			lines1[2] = new Point2D.Double(144.25, -37.25);

			Element place1 = 
				makePointPlacemark(doc, "FRED", "http://www.vendor.example", 
						-37.0, 144.0, 0.0, DEFAULT_RANGE, 60, Kml.BULLEYE_ICON, null, null, true);

			Element place4 = makeLinePlacemark(doc, 
				"FREDLINE", null, 
				-37.0, 144.0, 
				0.0, DEFAULT_RANGE, 60, 
				lines1, ORANGE, "1", true);

			Element place2 = 
				makePointPlacemark(doc, "MARY", "http://www.partner.example", 
					-37.5, 144.5,
					180, DEFAULT_RANGE, 45, Kml.HOUSE_ICON, null, null, true);

			Element circle =
				makeCircle(doc, "CIRCLE", -38.0, 144.0, 100, DEFAULT_RANGE, 60, 
					ORANGE, null, "1");
			
			Point2D[] lines2 = new Point2D.Double[5];
			lines2[0] = new Point2D.Double(144.55, -37.55);
			lines2[1] = new Point2D.Double(144.60, -37.55);
			lines2[2] = new Point2D.Double(144.60, -37.60);
			lines2[3] = new Point2D.Double(144.55, -37.60);
			lines2[4] = new Point2D.Double(144.55, -37.55);

			Element place3 = 
				makeLinePlacemark(doc, "GLEN", "http://www.partner.example", 
					-37.575, 144.575, 90, DEFAULT_RANGE, 70, 
					lines2, RED, "1", true);

			Element folder = makeFolder(doc, "Sites", "http://src.products.example", 
					-37.25, 144.25, 0, DEFAULT_RANGE * 12.0, 0.0 );
			kml.appendChild(folder);
			
			folder.appendChild(place1);
			folder.appendChild(place2);
			folder.appendChild(place3);
			folder.appendChild(place4);
			folder.appendChild(circle);

			String str = getText(doc);

			System.out.println(str);
			
            FileOutputStream fos = new FileOutputStream("/home/user/test.kml");
            fos.write(str.getBytes());

		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
		
	}
}
