/*
 * Holds a rectangular geographic area given by two corner points, event trigger parameters (event
 * window, minimum trigger count, wait time) and the sites that belong to it. Bounds are computed
 * on demand from the corners, whatever order they are in. expandBoundary moves the corners outward
 * to take in a position, and getJson serializes every field. Sites live in a map and, separately,
 * in a list of codes: setSites rebuilds the list from the map, setSiteCodes replaces only the
 * list, and containsSite consults only the list.
 */
package com.garderel.seismology;

import com.garderel.geo.GeoPosition;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.LinkedList;

public class Network {

	private String name;
	/**
	 * The corners may be given in either order; getBounds, getWidth, getHeight and the top-left
	 * getters normalize them with min, max and abs.
	 */
	private double longitude1;
	private double latitude1;
	private double longitude2;
	private double latitude2;
	private int eventWindow;
	private int minTriggers;
	private int waitTime;
	private int networkCode = 0;
	private HashMap<String,Trigger> sites = new HashMap<String,Trigger>();
	private LinkedList<String> siteCodes = new LinkedList<String>();
	public final static String AUTOMATIC_NETWORK_NAME="Automatic";
	
	public Network(String name, double longitude1, double latitude1,
			double longitude2, double latitude2, int eventWindow, int minTriggers,
			int waitTime) {
		this(name,longitude1, latitude1, longitude2, latitude2,  eventWindow,  minTriggers,  waitTime,0);
	}
	
	/**
	 * The rectangle's minimum corner becomes corner 1 and its maximum corner becomes corner 2,
	 * with the default trigger settings.
	 */
	public Network(String name, Rectangle2D.Double bounds) {
		this(name,bounds.getMinX(),bounds.getMinY(),bounds.getMaxX(),bounds.getMaxY());
	}
	
	public Network(String name, double longitude1, double latitude1,	double longitude2, double latitude2) {
		// Defaults are an event window of 30, a minimum of 3 triggers, a wait time of 30 and
		// network code 0.
		this(name, longitude1, latitude1, longitude2, latitude2, 30, 3, 30, 0);
	}

	public Network(String name, double longitude1, double latitude1,
			double longitude2, double latitude2, int eventWindow, int minTriggers,
			int waitTime, int networkCode) {
		super();
		this.name = name;
		this.longitude1 = longitude1;
		this.latitude1 = latitude1;
		this.longitude2 = longitude2;
		this.latitude2 = latitude2;
		this.eventWindow = eventWindow;
		this.minTriggers = minTriggers;
		this.waitTime = waitTime;
		this.networkCode = networkCode;
	}
	
	public Rectangle2D.Double getBounds() {
		double x=Math.min(longitude1, longitude2);
		double y=Math.min(latitude1, latitude2);
		double w=Math.abs(longitude2-longitude1);
		double h=Math.abs(latitude2-latitude1);
		
		return new Rectangle2D.Double(x,y,w,h);
	}
	
	/**
	 * Scales the box about its centre, for example a width of 20 at scale 2 moves x left by
	 * (40-20)/2 = 10 and gives a width of 40; scale 1 matches getBounds and scale 0 collapses the
	 * box to its centre point.
	 */
	public Rectangle2D.Double getBounds(int scale) {
		double w=Math.abs(longitude2-longitude1);
		double h=Math.abs(latitude2-latitude1);
		double x=Math.min(longitude1, longitude2);
		double y=Math.min(latitude1, latitude2);
		x-=(((w*scale) - w) / 2.);
		y-=(((h*scale) - h) / 2.);
		w*=scale;
		h*=scale;
		return new Rectangle2D.Double(x,y,w,h);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLongitude1() {
		return longitude1;
	}

	public void setLongitude1(double longitude1) {
		this.longitude1 = longitude1;
	}

	public double getLatitude1() {
		return latitude1;
	}

	public void setLatitude1(double latitude1) {
		this.latitude1 = latitude1;
	}

	public double getLongitude2() {
		return longitude2;
	}

	public void setLongitude2(double longitude2) {
		this.longitude2 = longitude2;
	}

	public double getLatitude2() {
		return latitude2;
	}

	public void setLatitude2(double latitude2) {
		this.latitude2 = latitude2;
	}

	public int getEventWindow() {
		return eventWindow;
	}

	public void setEventWindow(int eventWindow) {
		this.eventWindow = eventWindow;
	}

	public int getMinTriggers() {
		return minTriggers;
	}

	public void setMinTriggers(int minTriggers) {
		this.minTriggers = minTriggers;
	}

	public int getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}

	public int getNetworkCode() {
		return networkCode;
	}

	public void setNetworkCode(int networkCode) {
		this.networkCode = networkCode;
	}


	public double getWidth() {
		return Math.abs(longitude2-longitude1);
		
	}

	public double getHeight() {
		return Math.abs(latitude1-latitude2);
	}

	public double getTopLeftX() {
		return Math.min(longitude1,longitude2);
	}

	/**
	 * "Top" is the larger latitude, so this is the north-west corner.
	 */
	public double getTopLeftY() {
		return Math.max(latitude1,latitude2);
	}

	/**
	 * Returns the live map; entries added through it are not added to siteCodes.
	 */
	public HashMap<String,Trigger> getSites() {
		return sites;
	}

	public void setSites(HashMap<String,Trigger> sites) {
		this.sites = sites;
		
		// Starts a fresh list, so earlier codes are dropped; the order follows HashMap iteration
		// and is unspecified.
		siteCodes = new LinkedList<String>();
		for (Trigger site : sites.values()) {
			siteCodes.add(site.getCode());
		}
	}
	
	@Override
	public String toString() {
		return name;
	}

	public Trigger getSite(String sitename) {
		return sites.get(sitename);
	}

	public void setSiteCodes(LinkedList<String> siteCodes) {
		this.siteCodes = siteCodes;
	}

	public LinkedList<String> getSiteCodes() {
		return siteCodes;
	}

	public boolean containsSite(String siteCode) {
		return siteCodes.contains(siteCode);
	}

	/**
	 * Rectangle2D.contains excludes the maximum edges, so a point on the east or north edge falls
	 * through to the union; with a zero buffer that union leaves the extent unchanged.
	 */
	public void expandBoundary(GeoPosition position, double buffer) {
		if (getBounds().contains(position.getLongitude(),position.getLatitude())) {	
			return;
		}
		double x=(position.getLongitude()-buffer);
		double y=(position.getLatitude()-buffer);
		double w=(buffer*2.);
		double h=(buffer*2.);
		
		// Square of half-side buffer centred on the position, merged with the current bounds.
		Rectangle2D.Double additionalBounds = new Rectangle2D.Double(x,y,w,h);
		Rectangle2D  newBounds = additionalBounds.createUnion(getBounds());
		// After expansion corner 1 is always north-west and corner 2 south-east; for example, a
		// box from -5 to 15 in both axes, a point at longitude 20 and latitude 0, and buffer 1
		// give longitude1 -5, latitude1 15, longitude2 21, latitude2 -5.
		latitude1 = newBounds.getMaxY();
		longitude1 = newBounds.getMinX();
		latitude2 = newBounds.getMinY();
		longitude2 = newBounds.getMaxX();
	}

	/**
	 * Produces object members without enclosing braces, so the caller must wrap them; the name and
	 * site codes are inserted as given, and position lists corner 1 then corner 2 as longitude,
	 * latitude pairs.
	 */
	public String getJson() {
		String j = "\"name\":\""+name+"\",\"networkcode\":"+networkCode+",\"position\":[" +longitude1+","+latitude1+","+ longitude2+","+latitude2 + "],"+
						"\"eventwindow\":"+eventWindow+","+"\"mintriggers\":"+minTriggers+","+"\"waitTime\":"+waitTime+","+
				"\"sitecodes\":[";
		// The flag puts commas only between codes, so an empty list yields "[]".
		boolean first=true;
		for (String siteCode : siteCodes) {
			if (!first) { j+=","; }
			j+="\""+siteCode+"\"";
			first=false;
		}
		j+="]";
		return j;
	}

	public static void main(String[] args) {
		Network n = new Network("test",-5,-5,15,15);
		n.getBounds();
		n.expandBoundary(new GeoPosition(33.2,33),0);
		n.getBounds();
		n.expandBoundary(new GeoPosition(-20,-30),0);
		
		
	}

}
