/*
 * Holds one intensity level (mmi) with a maximum distance, a fixed damage text chosen from the
 * level, and the assets and outcomes gathered for it. Callers fill assets with addAsset, and
 * Group.setIntensities marks its group above threshold as soon as any intensity has at least one
 * asset. compareTo sorts the strongest level first.
 */
package com.garderel.seismology;

import java.util.ArrayList;

public class LocationIntensity implements Comparable<LocationIntensity> {
	
	/**
	 * These fields are package-private, so classes in this package can change them without going
	 * through the setters.
	 */
	int mmi=0;
	int maxDistance=0;
	String description="";
	ArrayList<Asset> assets=new ArrayList<Asset>();
	ArrayList<Outcome> outcomes = new ArrayList<Outcome>();

	public LocationIntensity(int mmi, int maxDistance) {
		this.mmi = mmi;
		this.maxDistance=maxDistance;
		// Only levels 1 to 12 get a text, and neighbours such as 9 to 12 share one; any other mmi,
		// such as 0 or 13, keeps the empty description.
		if (mmi == 1)
			description = "Vibrations felt by persons at rest, on upper floors, or favourable places.";
		else if (mmi == 2)
			description = "Vibrations felt by persons at rest, on upper floors, or favourable places.";
		else if (mmi == 3)
			description = "(Vibrations felt by some) Damage highly unlikely.";
		else if (mmi == 4)
			description = "Probability of damage extremely low.";
		else if (mmi == 5)
			description = "Damage to well built structures unlikely.";
		else if (mmi == 6)
			description = "Damage to vulnerable structures possible.";
		else if (mmi == 7)
			description = "Damage to vulnerable structures likely.";
		else if (mmi == 8)
			description = "Damage to vulnerable structures likely.";
		else if (mmi == 9)
			description = "Vulnerable structures destroyed.";
		else if (mmi == 10)
			description = "Vulnerable structures destroyed.";
		else if (mmi == 11)
			description = "Vulnerable structures destroyed.";
		else if (mmi == 12)
			description = "Vulnerable structures destroyed.";
	}

	/**
	 * @return the mmi
	 */
	public int getMmi() {
		return mmi;
	}

	/**
	 * @return the maxDistance
	 */
	public int getMaxDistance() {
		return maxDistance;
	}

	/**
	 * @param maxDistance the maxDistance to set
	 */
	public void setMaxDistance(int maxDistance) {
		this.maxDistance = maxDistance;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the assets
	 */
	public ArrayList<Asset> getAssets() {
		return assets;
	}
	
	/**
	 * Appends with no null or duplicate check to the same list that getAssets returns.
	 */
	public void addAsset(Asset asset) {
		this.assets.add(asset);
	}

	/**
	 * @return the outcomes
	 */
	public ArrayList<Outcome> getOutcomes() {
		return outcomes;
	}

	/**
	 * @param outcome the outcome to add to the list
	 */
	public void addOutcome(Outcome outcome) {
		this.outcomes.add(outcome);
	}

	@Override
	public int compareTo(LocationIntensity other) {
		// Subtracting this level from the other gives descending order: comparing 7 with 3 gives 3
		// - 7 = -4, so the level 7 entry sorts first.
		return other.getMmi() - this.getMmi();
	}

}
