/*
 * Extends a linked list of LocationArrival with the queries a location run needs: counts of
 * arrivals and distinct sites by active and PS state, site code lists, a residual mean, the widest
 * azimuth gap and nearest or farthest distances. Site-level methods deduplicate through a scratch
 * ArrivalList and findArrival(Seismograph), which matches on site code. Methods that sort work on
 * a copy, so the list's own order is kept. calculateTimesAndWeight changes the arrivals
 * themselves: it deactivates non-PS entries and refreshes time and weights on the rest.
 */
package com.garderel.seismology.hypocenter;

import com.garderel.geo.GeoPosition;
import com.garderel.seismology.Seismograph;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Specialised list for LocationArrival objects
 */
public class ArrivalList extends LinkedList<LocationArrival> {
	public ArrivalList() {
		super();
	}
	/**
	 * Copies references, not arrivals, so a change made to an arrival through either list is seen
	 * by both.
	 */
	public ArrivalList(LinkedList<LocationArrival> l) {
		super(l);
	}

    /**
     * Number of active arrivals
     */
	public int getNumActiveArrivals() {
		int n=0;
		for (Iterator<LocationArrival> iter = iterator(); iter.hasNext(); ) {
			LocationArrival arr = iter.next();
			if (arr.isActive() && arr.isPS()) n++;
		}
		return n;
	}
	
	/**
     * Number of deferred arrivals
     */
	public int getNumDeferredArrivals() {
		int n=0;
		for (Iterator<LocationArrival> iter = iterator(); iter.hasNext(); ) {
			LocationArrival arr = iter.next();
			if (!arr.isActive() && arr.isPS()) n++;
		}
		return n;
	}
	
	/**
     * Number of P and S arrivals
     */
	public int getNumPSArrivals() {
		int n=0;
		for (Iterator<LocationArrival> iter = iterator(); iter.hasNext(); ) {
			LocationArrival arr = iter.next();
			if (arr.isPS()) n++;
		}
		return n;
	}

    /**
     * Get the real location of the earliest arriving seismograph
     */
	public GeoPosition getFirstSeisPos() {
        // Sorting a copy leaves this list's order unchanged. The first arrival in ArrivalOrder
        // that is not S-minus-P wins; if all are S-minus-P the first sorted one is used, and an
        // empty list makes getFirst throw NoSuchElementException.
        ArrivalList tempList = new ArrivalList(this);
        Collections.sort(tempList, new LocationArrival.ArrivalOrder());
        Iterator iter = tempList.iterator();
        LocationArrival arr;
        while (iter.hasNext()) {
            arr = (LocationArrival)iter.next();
            if (!arr.isSMinusP()) return arr.getSeismograph().getPosition();
        }
        arr = tempList.getFirst();
        return arr.getSeismograph().getPosition();
	}

    /**
     * Number of active sites
     */
	public int getNumActiveSites() {
		// The bucket keeps one arrival per site because findArrival(Seismograph) matches on site
		// code ignoring case; P and S at site A plus P at site B give 2.
		ArrivalList bucket = new ArrivalList();
		int n=0;
		for (Iterator<LocationArrival> iter = iterator(); iter.hasNext(); ) {
			LocationArrival arr = iter.next();
			if (arr.isActive() && arr.isPS() && bucket.findArrival(arr.getSeismograph())==null) {
				n++;
				bucket.add(arr);
			}
		}
		return n;
	}
	
	/**
     * Number of sites
     */
	public int getNumSites() {
		ArrivalList bucket = new ArrivalList();
		int n=0;
		for (Iterator<LocationArrival> iter = iterator(); iter.hasNext(); ) {
			LocationArrival arr = iter.next();
			if (arr.isPS() && bucket.findArrival(arr.getSeismograph())==null) {
				n++;
				bucket.add(arr);
			}
		}
		return n;
	}

    /**
     * List of active sites (using public site code)
     */
	public LinkedList<String> getActiveSites() {
		LinkedList<String> sites = new LinkedList<String>();
		ArrivalList bucket = new ArrivalList();
		for (Iterator<LocationArrival> iter = iterator(); iter.hasNext(); ) {
			LocationArrival arr = iter.next();
			if (arr.isActive() && arr.isPS() && bucket.findArrival(arr.getSeismograph())==null) {
				bucket.add(arr);
				sites.addLast(arr.getSiteCode());
			}
		}
		return sites;
	}

    /**
     * List of sites (using public site code)
     */
	public LinkedList<String> getSites() {
		LinkedList<String> sites = new LinkedList<String>();
		ArrivalList bucket = new ArrivalList();
		for (Iterator<LocationArrival> iter = iterator(); iter.hasNext(); ) {
			LocationArrival arr = iter.next();
			// Unlike getActiveSites, only P arrivals are considered here, whatever their active
			// flag, and codes are trimmed.
			if (arr.isP() && bucket.findArrival(arr.getSeismograph())==null) {
				bucket.add(arr);
				sites.addLast(arr.getSiteCode().trim());
			}
		}
		return sites;
	}
	
    /**
     * Check if an arrival exists
     */
	public boolean searchArrivalList(String siteCode, String arrivalCode){

		Iterator iterator = iterator();
		while(iterator.hasNext()) {
			LocationArrival obj = (LocationArrival)(iterator.next());

			// Compares the seismograph code, not the site code, and the phase name, both trimmed
			// and ignoring case; the first match returns true.
			if(obj.getSeismograph().getCode().trim().equalsIgnoreCase(siteCode.trim())) {
				if(obj.getPhaseName().trim().equalsIgnoreCase(arrivalCode.trim())) {
					return true;				
				}
			}		
		}
		return false;		
	}
	
    /**
     * Get the average residual
     */
	public float arrivalResidualMean() {
		// S-minus-P residuals are added to the sum but not counted: active residuals 1.0 and 2.0
		// plus an S-minus-P 0.6 give (3.0 + 0.6) / 2 = 1.8. With no other active PS arrival the
		// result is 0.
		float sum = (float) 0.0;
		int count = 0;
		float sMinusP = (float) 0.0;

		for(int i = 0; i < size(); i++) {
			LocationArrival arr = get(i);
			if (arr.isPS() && arr.isActive()) {
				if (arr.isSMinusP()) {
					sMinusP+=arr.getResidual();
				} else {
					sum+=arr.getResidual();
					count++;
				}
			}
		}

		float result = (float) 0.0;
		if (count > 0) {
			result = (sum + sMinusP)/count;
		}

		return result;
	}
	
    /**
     * Calculate times and weights
     */
	public void calculateTimesAndWeight() {
		// The first pass deactivates non-PS arrivals and, for PS ones, clears the up-to-date flag,
		// recomputes time and weight and sums the weights. With no PS arrival n is 0 and avg is
		// NaN, since float division does not throw, but the second pass then assigns nothing.
		float temp = 0;
		int n=0;
		for (Iterator<LocationArrival> iter = iterator(); iter.hasNext(); ) {
			LocationArrival arr = iter.next();
			if (!arr.isPS()) arr.setActive(false);
			if (!arr.isPS()) continue;
			arr.setUpToDate(false);
			arr.calcTime();
			arr.calcWeight();
			
			temp+=arr.getWeight();
			n++;
		}
		float avg = temp/n;
		
		for (Iterator<LocationArrival> iter = iterator(); iter.hasNext(); ) {
			LocationArrival arr = iter.next();
			if (arr.isPS()) {
				// Relative weight is weight over the mean, normalised weight is weight over the
				// total: weights 1, 2, 3 give mean 2 and total 6, so 0.5, 1, 1.5 and 1/6, 1/3,
				// 1/2.
				arr.setRelativeWeight(arr.getWeight()/avg);
				arr.setNormaliseWeight(arr.getWeight()/temp);
			}
		}
	}
	
    /**
     * Find an arrival of a particular phase at a seismograph
     */
	public LocationArrival findArrival(Seismograph theSeis, String phaseName) {
		for (Iterator<LocationArrival> iter = iterator(); iter.hasNext(); ) {
			LocationArrival arr = iter.next();
			if (!arr.getSeismograph().getCode().equalsIgnoreCase(theSeis.getCode())) continue;
			// Phase names must match exactly, case included, while seismograph codes ignore case;
			// the first match is returned, otherwise null.
			if (!(arr.getPhaseName().compareTo(phaseName)==0)) continue;
			return arr;
		}
		return null;
	}
	
    /**
     * Find an arrival at a seismograph
     */
	public LocationArrival findArrival(Seismograph theSeis) {
		for (Iterator<LocationArrival> iter = iterator(); iter.hasNext(); ) {
			LocationArrival arr = iter.next();
			// Matches any phase at the same site code, ignoring case, and returns the first such
			// arrival or null.
			if (!arr.getSeismograph().getSiteCode().equalsIgnoreCase(theSeis.getSiteCode())) continue;
			return arr;
		}
		return null;
	}
	
    /**
     * Find the biggest gap in seismograph locations viewed from the location
     */
	public float calcGap() {
		String seen="";
		float[] temp = new float[size()];
		int j = 0;
		for (Iterator<LocationArrival> iter=iterator(); iter.hasNext();) {
			LocationArrival arr = iter.next();
			if (!arr.isPS()) continue;
			if (!arr.isActive()) continue;
			// seen is a colon-joined list of site codes such as ":A:B"; searching in seen plus ':'
			// lets ":B:" match the last code too, so each site is counted once.
			if ((seen + ":").indexOf(":" + arr.getSiteCode() + ":")>=0) continue;
			seen+=":";
			seen+=arr.getSiteCode();
			temp[j]=arr.getAzimuth();
			j++;
		}
		float[] azimuth = new float[j];
		System.arraycopy(temp, 0, azimuth, 0, j);
		Arrays.sort(azimuth);
		// Starts with the wrap-around gap between last and first azimuth, treated as radians, then
		// keeps the widest neighbour gap: 0.5, 2.0 and 5.0 give 0.5 + 2π − 5.0 ≈ 1.78 and gaps 1.5
		// and 3.0, so 3.0. One site gives 2π; none makes azimuth[0] throw
		// ArrayIndexOutOfBoundsException.
		float result = (float)(azimuth[0] + 2*Math.PI - azimuth[azimuth.length-1]);
		for (int i = 0; i < azimuth.length-1; i++) {
			if ((azimuth[i+1] - azimuth[i]) > result) result = azimuth[i+1] - azimuth[i];
		}
		return result;
	}
	
	/**
     * Calculate the closest distance
     */
	public float calcNearest() {
		// Returns -1 without an active PS arrival. The sorted copy holds every arrival, inactive
		// or non-PS included; the nearest one's site code is also written into its location's
		// nearestSgSite.
		float nearest = (float)-1.0;
		if (getNumActiveArrivals() > 0) {
			LinkedList<LocationArrival> tempList = new LinkedList(this);
			Collections.sort(tempList, new LocationArrival.DistanceOrder());
			LocationArrival arr = tempList.getFirst();
			nearest = arr.getDistance();
			arr.getLocation().nearestSgSite=arr.getSeismograph().getSiteCode();
		}
		return nearest;
	}

    /**
     * Calculate the closest distance based on travel time
     */
	public float calcNearestTravelTimeDist() {
		float dist = (float)-1.0;
		if (getNumActiveArrivals() > 0) {
			LinkedList<LocationArrival> tempList = new LinkedList(this);
			Collections.sort(tempList, new LocationArrival.DistanceOrder());
			LocationArrival arr = tempList.getFirst();
			float time = arr.getTravelTime();
			// The result is the nearest arrival's travel time unchanged, since the factor is 1.00.
			dist = time*(float)1.00;
		}
		return dist;
	}

    /**
     * Calculate the furtherest distance
     */
	public float calcFurtherest() {
		float furtherest = (float)-1.0;
		if (getNumActiveArrivals() > 0) {
			LinkedList<LocationArrival> tempList = new LinkedList(this);
			Collections.sort(tempList, new LocationArrival.DistanceOrder());
			// The last entry in DistanceOrder has the largest distance; -1 is returned when no
			// arrival is both active and PS.
			LocationArrival arr = tempList.getLast();
			furtherest = arr.getDistance();
		}
		return furtherest;
	}
}
