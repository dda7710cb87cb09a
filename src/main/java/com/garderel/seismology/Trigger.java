/*
 * Holds the settings for one station code: type, sta, lta and threshold values, a display and a
 * trigger frequency pair, weight, flags, display mode, network code, position and trigger channel.
 * The constructors differ in what they fill: the code-only one applies setDefaults, the position
 * one applies it only on request, the code/trigger/display one leaves the rest at Java field
 * defaults, and the long ones copy their arguments. No value is range-checked, and every field can
 * later be read and replaced through plain getters and setters.
 */
package com.garderel.seismology;

import com.garderel.geo.GeoPosition;

public class Trigger {
    private String code;
	/**
	 * The initializer runs before every constructor body, so constructors that never assign type,
	 * including the code/trigger/display one, keep "continuous".
	 */
	private String type="continuous";
	private float sta;
	private float lta;
	private float threshold;
	private float displayLowFreq;
	private float displayHighFreq;
	private float trigLowFreq;
	private float trigHighFreq;
	private float weight;
	private boolean trigger;
	private String triggerChannel;
	/**
	 * Expected to hold one of the DISPLAY_* values below; setDefaults stores 1, which equals
	 * DISPLAY_VERTICAL, and no setter or constructor checks the range.
	 */
	private int display;
	private int networkCode;
	private float longitude;
	private float latitude;
	private boolean use;
	// display types
	public static int DISPLAY_OFF=0;
	public static int DISPLAY_VERTICAL=1;
	public static int DISPLAY_FIRST3=2;
	public static int DISPLAY_ALL=3;
	
	// types
	public static final String CONTINUOUS = "continuous";
	public static final String TRIGGERED = "triggered";
	
	public Trigger(String code) {
		this.code=code;
		setDefaults();
	}
	
	/**
	 * Sets only three fields; the rest keep Java defaults, so sta, lta, threshold and frequencies
	 * are 0, use is false, triggerChannel is null and type stays "continuous".
	 */
	public Trigger(String code, boolean trigger, int display) {
		this.code = code;
		this.trigger=trigger;
		this.display=display;
	}
	
	/**
	 * Coordinates are narrowed from double to float. setDefaults runs after them and does not
	 * touch longitude or latitude, so the position survives either way; with useDefaults false the
	 * other numbers stay 0 and triggerChannel stays null.
	 */
	public Trigger(String code, GeoPosition position, boolean useDefaults) {
		this.code = code;
		this.longitude=(float)position.getLongitude();
		this.latitude=(float)position.getLatitude();
		if (useDefaults) {
			setDefaults();
		}
	}
	
	public Trigger(String code, String type, float sta, float lta, float threshold, float lowdispFreq,
			float highdispFreq, float lowtrigFreq, float hightrigFreq, 
			float weight, boolean trigger, int display, int networkCode, float longitude, float latitude, 
			boolean use, String triggerChannel) {
		this.code = code;
		// A null type becomes "continuous", so isContinuous needs no null check for objects built
		// here.
		this.type = type==null?"continuous":type;
		this.sta = sta;
		this.lta = lta;
		this.threshold = threshold;
		this.displayLowFreq = lowdispFreq;
		this.displayHighFreq = highdispFreq;
		this.trigLowFreq = lowtrigFreq;
		this.trigHighFreq = hightrigFreq;
		this.weight=weight;
		this.trigger=trigger;
		this.triggerChannel=triggerChannel;
		this.display=display;
		this.networkCode=networkCode;
		this.longitude=longitude;
		this.latitude=latitude;
		this.use=use;
	}
	
	public Trigger(String code, String type, float sta, float lta, float threshold,
            float lowdispFreq,
            float highdispFreq, float lowtrigFreq, float hightrigFreq, 
			float weight, boolean trigger, int display, int networkCode, 
			float longitude, float latitude, boolean use) {
	    
	    this.code = code;
	    this.type = type==null?"continuous":type;
	    this.sta = sta;
	    this.lta = lta;
	    this.threshold = threshold;
	    this.displayLowFreq = lowdispFreq;
	    this.displayHighFreq = highdispFreq;
	    this.trigLowFreq = lowtrigFreq;
	    this.trigHighFreq = hightrigFreq;
	    this.weight=weight;
	    this.trigger=trigger;
	    // Same as the constructor above except the trigger channel, which is set to an empty
	    // string instead of taken as an argument.
	    this.triggerChannel="";
	    this.display=display;
	    this.networkCode=networkCode;
	    this.longitude=longitude;
	    this.latitude=latitude;
	    this.use=use;
        
    }
	
	/**
	 * Takes networkCode before weight, unlike the other long constructors, and delegates with
	 * longitude and latitude 0, use true and an empty trigger channel.
	 */
	public Trigger(String code, String type, float sta, float lta, float threshold, float lowdispFreq,
			float highdispFreq, float lowtrigFreq, float hightrigFreq, 
			int networkCode,
			float weight, boolean trigger, int display) {
		this(code, type, sta, lta, threshold, lowdispFreq, highdispFreq, lowtrigFreq, hightrigFreq, weight, trigger, display, networkCode, 0, 0, true, "");
	}

	/**
	 * Declared final, so the calls from constructors cannot reach a subclass override. Code,
	 * longitude and latitude are left as they are.
	 */
	public final void setDefaults() {
		networkCode=0;
		type="continuous";
		sta=2;
		lta=30;
		threshold=3;
		displayLowFreq=20;
		displayHighFreq=1;
		trigLowFreq=20;
		trigHighFreq=5;
		weight=1;
		trigger=true;
		display=1;
		this.use=true;
		triggerChannel="";
	}
	
	public String getCode() {
		return code;
	}


	public void setCode(String code) {
		this.code = code;
	}


	public String getType() {
		return type;
	}



	public void setType(String type) {
		this.type = type;
	}



	public float getSta() {
		return sta;
	}



	public void setSta(float sta) {
		this.sta = sta;
	}



	public float getLta() {
		return lta;
	}



	public void setLta(float lta) {
		this.lta = lta;
	}



	public float getThreshold() {
		return threshold;
	}



	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}



	public float getDisplayLowFreq() {
		return displayLowFreq;
	}



	public void setDisplayLowFreq(float displayLowFreq) {
		this.displayLowFreq = displayLowFreq;
	}



	public float getDisplayHighFreq() {
		return displayHighFreq;
	}



	public void setDisplayHighFreq(float displayHighFreq) {
		this.displayHighFreq = displayHighFreq;
	}
	
	public boolean isUse() {
		return use;
	}

	public void setUse(boolean use) {
		this.use = use;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public boolean isTrigger() {
		return trigger;
	}

	public void setTrigger(boolean trigger) {
		this.trigger = trigger;
	}

	public int getDisplay() {
		return display;
	}

	public void setDisplay(int display) {
		this.display = display;
	}

	public int getNetworkCode() {
		return networkCode;
	}

	public void setNetworkCode(int networkCode) {
		this.networkCode = networkCode;
	}
	
	/**
	 * Exact, case-sensitive match with CONTINUOUS, so "Continuous" counts as not continuous; a
	 * type set to null through setType makes this throw NullPointerException.
	 */
	public boolean isContinuous() {
		return type.equals(CONTINUOUS);
	}

	public float getTrigLowFreq() {
		return trigLowFreq;
	}

	public float getTrigHighFreq() {
		return trigHighFreq;
	}

	public void setTrigLowFreq(float trigLowFreq) {
		this.trigLowFreq = trigLowFreq;
	}

	public void setTrigHighFreq(float trigHighFreq) {
		this.trigHighFreq = trigHighFreq;
	}
	
	public String getTriggerChannel() {
		return triggerChannel;
	}

	public void setTriggerChannel(String triggerChannel) {
		this.triggerChannel = triggerChannel;
	}
}
