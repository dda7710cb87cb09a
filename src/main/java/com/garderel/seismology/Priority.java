package com.garderel.seismology;

import java.util.ArrayList;

/**
 * Defines a named threshold level carrying a list of assets. compareTo orders higher thresholds
 * first, so sorting a list of priorities gives descending thresholds.
 */
public class Priority implements Comparable {

	public static final String SIGNIFICANT = "SIGNIFICANT PRIORITY";
	public static final String MODERATE = "MODERATE PRIORITY";
	public static final String LOW = "LOW PRIORITY";

	private final String name;
	private final String rating;
	private final String title;
	private float threshold;
	private ArrayList<Asset> assets = new ArrayList<Asset>();

	
	/**
	 * The integer limit is stored as a float threshold, and the title is taken from the rating.
	 */
	public Priority(String name, String rating, int limit) {
		super();

		this.name = name;
		this.rating = rating;
		title = rating;
		threshold = limit;
	}

	/**
	 * The name equals the title, and the rating defaults to SIGNIFICANT.
	 */
	public Priority(String title, float limit) {
		this.title = title;
		threshold = limit;
		name=title;
		rating=SIGNIFICANT;
		
	}

	/**
	 * The comparison is inclusive: a value equal to the threshold counts as above it.
	 */
	public boolean isAboveLimit(float value) {
		return (value >= threshold);
	}

	public ArrayList<Asset> getAssets() {
		return assets;
	}

	public void addAsset(Asset asset) {
		assets.add(asset);
	}

	public String getTitle() {
		return title;
	}

	public float getThreshold() {
		return threshold;
	}

	/**
	 * Casts without a check, so comparing with a non-Priority throws ClassCastException; NaN
	 * thresholds compare equal to everything.
	 */
	@Override
	public int compareTo(Object o) {
		Priority other = (Priority) o;
		float otherThreshold = other.getThreshold();
		if(getThreshold()>otherThreshold) return -1;
		if(getThreshold()<otherThreshold) return 1;
		return 0;
	}
	
	
}
