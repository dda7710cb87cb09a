package com.garderel.seismology;

import java.util.ArrayList;

/**
 * Holds one group's name, authority short name, id, outcome id string and its lists of assets,
 * priorities, regions, intensities and outcomes. Every field starts non-null (empty strings, 0,
 * empty lists), so a group made with the no-argument constructor can be read without null checks.
 */
public class Group {
	private String fName = "";
	private String fAuthShortName = "";
	private int fGroupId = 0;
	private String fOutcomeIds = "";
	private boolean aboveThreshold=false;
	private ArrayList<Asset> assets = new ArrayList<Asset>();
	private ArrayList<Priority> priorities = new ArrayList<Priority>();
	private ArrayList<Region> regions = new ArrayList<Region>();
	private ArrayList<LocationIntensity> intensities = new ArrayList<LocationIntensity>();
	private ArrayList<Outcome> outcomes = new ArrayList<Outcome>();

	public Group() {
		
	}
	
	public Group(String name, String authShortName, int groupId, String outcomeIds){
		this.fName=name;
		this.fAuthShortName=authShortName;
		this.fGroupId=groupId;
		this.fOutcomeIds=outcomeIds;
	}
	
	/**
	 * The group id stays 0 with this constructor.
	 */
	public Group(String name, String authShortName, String outcomeIds){
		this.fName=name;
		this.fAuthShortName=authShortName;
		this.fOutcomeIds=outcomeIds;
	}

	/**
	 * @return the fName
	 */
	public String getName() {
		return fName;
	}

	/**
	 * @param Assets the Assets to set
	 */
	public void setAssets(ArrayList<Asset> Assets) {
		this.assets = Assets;
	}

	/**
	 * @return the Assets
	 */
	public ArrayList<Asset> getAssets() {
		return assets;
	}

	/**
	 * @param intensities the intensities to set
	 */
	public void setIntensities(ArrayList<LocationIntensity> intensities) {
		// Sets the flag to true as soon as one intensity has at least one asset. The flag is never
		// reset to false here, so an empty list or a list without assets leaves an earlier true in
		// place.
		for(LocationIntensity i:intensities){
			if (i.getAssets().size() > 0){
				this.setAboveThreshold(true);
				break;
			}
		}
		
		// The given list itself is stored, so later changes made by the caller show through this
		// group.
		this.intensities = intensities;
	}

	/**
	 * @return the intensities
	 */
	public ArrayList<LocationIntensity> getIntensities() {
		return intensities;
	}

	/**
	 * @return the fAuthShortName
	 */
	public String getAuthShortName() {
		return fAuthShortName;
	}

	/**
	 * @return the fGroupId
	 */
	public int getGroupId() {
		return fGroupId;
	}

	/**
	 * @return the aboveThreshold
	 */
	public boolean isAboveThreshold() {
		return aboveThreshold;
	}

	/**
	 * @param aboveThreshold the aboveThreshold to set
	 */
	public void setAboveThreshold(boolean aboveThreshold) {
		this.aboveThreshold = aboveThreshold;
	}

	/**
	 * @return the Priorities
	 */
	public ArrayList<Priority> getPriorities() {
		return priorities;
	}

	/**
	 * @param Priorities the Priorities to set
	 */
	public void setPriorities(ArrayList<Priority> Priorities) {
		this.priorities = Priorities;
	}

	/**
	 * @return the regions
	 */
	public ArrayList<Region> getRegions() {
		return regions;
	}

	/**
	 * @param regions the regions to set
	 */
	public void setRegions(ArrayList<Region> regions) {
		this.regions = regions;
	}

	/**
	 * @return the fOutcomeIds
	 */
	public String getOutcomeIds() {
		return fOutcomeIds;
	}

	/**
	 * @return the outcomes
	 */
	public ArrayList<Outcome> getOutcomes() {
		return outcomes;
	}

	/**
	 * @param outcomes the outcomes to set
	 */
	public void setOutcomes(ArrayList<Outcome> outcomes) {
		this.outcomes = outcomes;
	}
}
