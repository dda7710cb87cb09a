/*
 * Holds an intensity and a maximum intensity together with a description and an id; the only
 * setting of any field is in the constructor.
 */
package com.garderel.seismology;

public class Outcome {

	private final float intensity;
	private final float maxIntensity;
	private int id;
	private final String description;

	public Outcome(float intensity, float maxIntensity,String description, int id) {
		super();
		this.intensity = intensity;
		this.description = description;
		this.maxIntensity = maxIntensity;
		this.id = id;
	}

	public float getIntensity() {
		return intensity;
	}

	
	public float getMaxIntensity() {
		return maxIntensity;
	}

	public String getDescription() {
		return description;
	}

	public int getId() {
		return id;
	}

	
}
