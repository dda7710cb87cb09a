/*
 * Represents an authority with its comma-separated SMS numbers and email addresses and the groups
 * and tasks it owns. After an event, setMaxPriority takes the highest priority among its
 * above-threshold tasks, and setDistanceToClosestAsset records the distance to its nearest asset.
 * compareTo then orders authorities nearest first by that whole-number distance.
 */
package com.garderel.seismology;

import com.garderel.geo.GeoPosition;

import java.util.ArrayList;

public class Authority implements Comparable<Authority>{

	private String fName				=	"";
	private String fShortName 			=	"";
	private boolean aboveThreshold 		= 	false;
	private String[] smsNums;
	private String[] emails;
	private String timezone;

	private float priority;

	private int closestDist				= 0;
	private ArrayList<Group> groups 	= new ArrayList<Group>();
	private ArrayList<Task> tasks 	= new ArrayList<Task>();

	public Authority(String name, String shortName, String smsNum, String email,
			String timezone) {

		fName 				= name;
		fShortName 			= shortName;
		// Splitting on commas keeps a null input as null, which getSmsNumString and getEmailString
		// then turn into an empty string.
		if (smsNum == null) this.smsNums = null;
		else this.smsNums 	= smsNum.split(",");
		if (email == null) this.emails = null;
		else this.emails 	= email.split(",");
		this.timezone 		= timezone;
	}
	
	/**
	 * Stays 0 when no task is above threshold; tasks below threshold are ignored even if their
	 * priority is higher.
	 */
	public void setMaxPriority() { 
		float max = 0;
		for (Task t : tasks) {
			if (t.isAboveThreshold() && t.getPriority() > max) max = t.getPriority();
		}
		priority = max;
	}


	public void setDistanceToClosestAsset(Asset closest, GeoPosition eq) {
		if (closest == null) {
			// A missing asset counts as 1000 units away.
			closestDist = 1000;
			return;
		}
		closestDist = (int) closest.getDistanceTo(eq);
	}
	
	public void setDistanceToClosestAsset() {
		// Authorities with no groups, or with the short name src in any case, get distance 0 and
		// so sort first in compareTo.
		if (groups == null || groups.isEmpty() || fShortName.equalsIgnoreCase("src")) {
			closestDist = 0; 
			return;
		}
		boolean found = false;
		double min = 10000;
		
		for (Group group : groups) {
			for (Asset a : group.getAssets()) {
				// The first pass skips Area assets, so point and line assets decide the distance
				// whenever any of them is nearer than 10000.
				if (a instanceof Area) continue;
				double distance = a.getDistance();
				if (distance < min) {
					min = distance;
					found = true;
				}
			}
		}
		// Areas are included only when no other asset came in under 10000; if none does,
		// closestDist stays 10000. For example, a single area at 42.7 gives 42.
		if (!found) {
			for (Group group : groups) {
				for (Asset a : group.getAssets()) {
					double distance = a.getDistance();
					if (distance < min) {
						min = distance;
						found = true;
					}
				}
			}
		}

		closestDist =  (int) min;
	}

	public double getClosestDist() {
		return closestDist;
	}

	public String getName() {
		return fName;
	}
	public String getShortName() {
		return fShortName;
	}
	public ArrayList<Group> getGroups() {
		return groups;
	}
	public void setGroups(ArrayList<Group> groups) {
		this.groups = groups;
	}
	public boolean isAboveThreshold() {
		return aboveThreshold;
	}
	public void setAboveThreshold(boolean aboveThreshold) {
		this.aboveThreshold = aboveThreshold;
	}

	public String[] getSmsNums() {
		return smsNums;
	}
	public String[] getEmails() {
		return emails;
	}
	public String getSmsNumString() {
		if (smsNums == null || smsNums.length == 0) 
			return "";
		else {
			StringBuilder sb = new StringBuilder();
			int i;
			// Appends every number but the last with a trailing comma, then adds the last one, so
			// {a, b} becomes a,b.
			for (i=0; i<smsNums.length -1; i++) {
				sb.append(smsNums[i]);
				sb.append(",");
			}
			return sb.toString() + smsNums[i];
		}
	}
	public String getEmailString() {
		if (emails == null || emails.length == 0) 
			return "";
		else {
			StringBuilder sb = new StringBuilder();
			int i;
			for (i=0; i<emails.length -1; i++) {
				sb.append(emails[i]);
				sb.append(",");
			}
			return sb.toString() + emails[i];
		}
	}
	public String getTimezone() {
		return timezone;
	}
	public ArrayList<Task> getTasks() {
		return tasks;
	}
	public void setTasks(ArrayList<Task> tasks) {
		this.tasks = tasks;
	}

	public float getPriority() {
		return priority;
	}

	public int compareTo(Authority other) {
		// Int subtraction orders ascending: 12 against 40 gives -28, so the nearer authority comes
		// first.
		return this.closestDist - other.closestDist;
	}


}
