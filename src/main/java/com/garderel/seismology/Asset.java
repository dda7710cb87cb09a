/*
 * Holds the shared state of a seismic asset: its cleaned-up name and authority, group, region,
 * risk and type code, plus per-event values that callers fill in through setMmi, setDistance and
 * setAboveThreshold. Subclasses supply the geometry through getDistanceTo and
 * isWithinTaskThreshold. Priority is derived only when setPriority is called, after the MMI has
 * been set. compareTo then orders assets highest priority first, while AssetDistanceComparator
 * orders them nearest first by the stored distance.
 */
package com.garderel.seismology;

import com.garderel.geo.GeoPosition;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Base class for the various types of assets.
 * Assets have a position (or multiple positions for the various subclasses).
 * Assets belong to a group, carry a risk value and a type (site, line or area).
 * Each asset keeps its computed MMI, distance and priority, and a list of Outcomes.
 */
public abstract class Asset implements Comparable<Asset> {
	protected static final String SITE_TYPE		=	"S";
	protected static final String LINE_TYPE		=	"L";
	protected static final String AREA_TYPE		=	"A";

	protected static final String INTENTSITY_TYPE		=	"I";
	protected static final String MAGNITUDE_TYPE			=	"M";

	protected static final String NO_TYPE			=	"N";

	private String fName				=	"";	// name of asset
	private String fAuthShortName 		=	""; // authority short name
	private int fGroup					=	0;	// group of the asset
	private float fRisk					=	0.0f;	// risk offset value
	private int fRegion					=	0; // region of the asset
	/**
	 * isLine and isArea compare against the type constants, so the default S or any other code
	 * counts as neither.
	 */
	private String fType				=	"S";	// S=site,  L=linear,  A=area

	// computed values

	private int   mmi					=	0;
	private double minMmi				=	0.0d;
	private double distance				=	(double) 0;
	private boolean aboveThreshold		= 	false;
	private float priority				=	(float) 0;
	private boolean showOnTemplate;

	private ArrayList<Outcome> outcomes = new ArrayList<>();

	public Asset() { }

	public Asset(String name, String authName, int group, float risk, String type,int region, boolean showOnTemplate, double minMmi) {
		super();
		// Only the constructor passes names through cleanup; setName and setAuthorityShortName
		// store their argument unchanged, apart from turning null into an empty string.
		this.fName 				= cleanup(name);
		this.fAuthShortName 	= cleanup(authName);
		this.fGroup 			= group;
		this.fRisk = risk;
		this.fType = type;
		this.fRegion = region;
		this.showOnTemplate = showOnTemplate;
		this.minMmi = minMmi;
	}

	/*
	 * cleanup replaces apostrophes with backticks and maps characters from code 192 upward
	 * to plain ASCII letters using ASCII_REPLACE; characters beyond the table become spaces.
	 */
	final static int EXTENDED_ASCII_BASE = 192;
	final static String ASCII_REPLACE = "AAAAAAACEEEEIIIIDNOOOOOxOUUUUYPBaaaaaaaceeeeiiiionooooo-ouuuuypyAaAaCcCcCcCcDdDdEeEeEeEeEeHhHhIiIi";
	final static int N_EXTENDED_ASCII = (ASCII_REPLACE).length();
	public static String cleanup(String s) {
		if (s == null) return null;
		s = s.replace('\'', '`');
		StringBuilder ss = new StringBuilder();
		for (char c : s.toCharArray()) {
			int i =  (int) c;
			// The table index is the character code minus 192, so a character of code 200 takes
			// ASCII_REPLACE.charAt(8).
			if (i >= EXTENDED_ASCII_BASE) {
				if (i < EXTENDED_ASCII_BASE + N_EXTENDED_ASCII) 
					c = ASCII_REPLACE.charAt(i-EXTENDED_ASCII_BASE);
				else
					c = ' ';
			}
			ss.append(c);
		}
		s = ss.toString();
		return s;
	}

	public String getName() {
		// Normalises the field itself, so after the first call fName is never null and has no
		// outer whitespace.
		if (fName == null) fName = "";
		fName = fName.trim();
		return fName;
	}
	public int getGroup() {
		return fGroup;
	}
	public String getAuthorityShortName() {
		if (fAuthShortName == null) fAuthShortName = "";
		fAuthShortName = fAuthShortName.trim();
		return fAuthShortName;
	}
	public float getRisk() {
		return fRisk;
	}

	public void setName(String name) {
		if (name == null) name = "";
		fName = name;
	}
	public void setGroup(int group) {
		fGroup = group;
	}
	public void setAuthorityShortName(String authShortName) {
		if (authShortName == null) authShortName = "";
		fAuthShortName = authShortName;
	}

	public double getMmi() {
		return mmi;
	}
	public String getType() {
		return fType;
	}
	public int getMmiInt() {
		return Math.round(mmi);
	}

	public void setMmi(double mmi) {
		this.mmi = (int) Math.round(mmi);
	}
	public double getDistance() {
		return distance;
	}
	public int getDistanceInt() {
		return (int) Math.round(distance);
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String toString() {
		String authority = "";
		// A null authority, which the constructor can store when given null, drops the comma part
		// entirely, so the output reads just name and group.
		if (fAuthShortName != null) authority = ", " + fAuthShortName;
		String group = "";
		group = ", " + fGroup;
		String s =
				(fName == null ? "" : fName.trim()) + authority + group;
		return s;
	}
	public boolean isLine() {
		return fType.equals(LINE_TYPE);
	}
	public boolean isArea() {
		return fType.equals(AREA_TYPE);
	}
	public boolean isAboveThreshold() {
		return aboveThreshold;
	}
	public void setAboveThreshold(boolean aboveThreshold) {
		this.aboveThreshold = aboveThreshold;
	}

	/**
	 * Must follow setMmi. For example, MMI 6 and risk 1.5 give sqrt(9) = 3, which is cached in
	 * priority and returned.
	 */
	public float setPriority() {
		priority = (float) Math.sqrt(mmi*fRisk);
		return priority;
	}

	public float getPriority() {
		return priority;
	}
	public ArrayList<Outcome> getOutcomes() {
		return outcomes;
	}
	public void setOutcomes(ArrayList<Outcome> outcomes) {
		this.outcomes = outcomes;
	}
	public int getRegion() {
		return fRegion;
	}

	public boolean isShowOnTemplate() {
		return showOnTemplate;
	}
	public abstract double getDistanceTo(GeoPosition eq);
	public double getMinMmi() {
		return minMmi;
	}
	public abstract boolean isWithinTaskThreshold(Task task, double mmi,
			GeoPosition eq);
	public int compareTo(Asset other) {
		// Sorts descending: if this priority is 2 and the other's is 3, signum(1) = 1 puts this
		// asset after the other.
		return (int) Math.signum(other.getPriority() - getPriority());
	}

	public boolean isAboveMinMmi() {
		// Uses the rounded MMI, so a value set as 4.6 passes a minimum of 5.0.
		return mmi >= minMmi;
	}
	public static Comparator<Asset> AssetDistanceComparator() {
		Comparator<Asset> comp = new Comparator<Asset>() {
			@Override
			public int compare(Asset a1, Asset a2) {
				// Taking signum before the int cast keeps small gaps such as 0.2 against 0.7 from
				// truncating to 0 and reading as equal.
				return (int) Math.signum(a1.distance - a2.distance);
			}	 
		} ;
		return comp;
	}

}
