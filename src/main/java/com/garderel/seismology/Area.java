package com.garderel.seismology;

import com.garderel.geo.GeoPosition;

import java.util.ArrayList;

/**
 * The Area object represents an arbitrary polygon identified by a list of coordinates (lat-lon).
 * 
 */
public class Area extends Asset {

	// array positions to be interpreted as a polygon.
	private ArrayList<GeoPosition> positions;
	private final int areaId;

	public Area(String areaName, ArrayList<GeoPosition> positions, String authShortName, int areaId, int groupId, float risk, String type,
			int region, boolean showOnTemplate, double minMmi) {
		super(areaName, authShortName, groupId, risk, type, region, showOnTemplate, minMmi);
		this.areaId = areaId;

		// If the first and last points differ, the first point is appended to the caller's own
		// list to close the ring. An empty list is left as it is.
		if (positions.size() > 0 && positions.get(0).getDistance(positions.get(positions.size() - 1)) > 0) // close the polygon
			positions.add(positions.get(0));

		this.positions = positions;
	}

	/**
	 * Returns the list of coordinates (polygon) for this area
	 * 
	 * @return list of coordinates
	 */
	public ArrayList<GeoPosition> getPositions() {
		return positions;
	}

	public void setPositions(ArrayList<GeoPosition> positions) {
		this.positions = positions;
	}

	@Override
	public double getDistanceTo(GeoPosition location) {
		// A location inside the polygon counts as distance 0. Otherwise the distance is measured
		// to the polygon itself.
		if (isArea() && location.isInArea(positions)) {
			setDistance(0.0);
		} else {
			setDistance(location.distanceToArea(positions));
		}
		return getDistance();
	}

	public int getAreaId() {
		return areaId;
	}

	@Override
	public boolean isWithinTaskThreshold(Task task, double magnitude, GeoPosition eqPos) {
		if (task.isIntensity()) {
			// Both thresholds form a half-open range: the value must be at least the threshold and
			// below the maximum.
			if (getMmiInt() >= task.getThreshold() && getMmiInt() < task.getMaxThreshold()) {
				setAboveThreshold(true);
				return true;
			}
		} else if (task.isMagnitude()) {
			// Magnitude tasks also require the epicentre to lie inside this polygon.
			if (magnitude >= task.getThreshold() && magnitude < task.getMaxThreshold() && eqPos.isInArea(positions)) {
				setAboveThreshold(true);
				return true;
			}
		}

		return false;
	}
}
