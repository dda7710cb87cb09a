/*
 * Stores per-site trigger and display settings in a property file, under keys formed as
 * "stalta.<site number>.<field>", plus a few global keys without a site number. A current site
 * number, held in fNum and fKeyBase, picks which site the plain getters and setters read or write,
 * so setNum or useSite must come before them. Site lookups (getNum, nextNum, getPrefix,
 * getChannels, getDisplaySiteNames) scan slots 0 to 199 by calling setNum on each, so they move
 * the current site as a side effect. addSite creates or updates a slot and fills in default
 * values.
 */
package com.garderel.wave;

import com.garderel.util.LogFile;
import com.garderel.util.PropertyFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SiteProps
extends PropertyFile
{
    private int     fNum;
    private static final String BASE = "stalta.";
    /**
     * Until setNum is called, keys carry no site number, e.g. "stalta.sta".
     */
    private String  fKeyBase = BASE;

    /** The string for finishing a list */
    public static final String  FINISHWORD = "finish";

    /** The number of channels to show in various modes. */
    public static int           DISPLAY_OFF=0, DISPLAY_VERTICAL=1, DISPLAY_FIRST3=2, DISPLAY_ALL=3;
    /**
     * Indexed by the DISPLAY_* mode values, e.g. DISPLAY_FIRST3 (2) gives 3 channels; DISPLAY_ALL
     * uses 9999 to mean no practical limit.
     */
    public static int[]         DISPLAY_COUNT = { 0, 1, 3, 9999 };

    public SiteProps(PropertyFile master)
    {
	super(master);
    }


    public SiteProps(String url, int num)
    {
	super(url);
	setNum(num);
    }

    public SiteProps(PropertyFile master, int num)
    {
	super(master);
	setNum(num);
    }

    public SiteProps(String url)
    {
	super(url);
    	try {
	    // Only this constructor loads the file; a failed load is logged and the object keeps
	    // whatever properties it has.
	    load();
	} catch(IOException ex) {
	    Logger.getLogger(SiteProps.class.getName()).log(Level.SEVERE, null, ex);
	}
    }

    public final void useSite(String sitename)
    {
	// If the site is not found, num is -1 and the key base becomes "stalta.-1.".
	int     num = getNum(sitename);
	setNum(num);
    }

    public final void setNum(int num)
    {
            fNum = num;
	    // Every keyed accessor reads this prefix, so it must be rebuilt whenever fNum changes.
	    fKeyBase = BASE + fNum + ".";
    }

    public String getPrefix(String sitename)
    {
        // getNum leaves the current site set to the match (or to 199 when none matches), so
        // callers that rely on the current site must reset it.
        int num = getNum(sitename);
        return BASE + num + ".";
    }

    public void setSta(float sta)
    {
	put(fKeyBase + "sta", "" + sta);
    }

    public void setLta(float lta)
    {
	put(fKeyBase + "lta", "" + lta);
    }

    public void setThreshold(float threshold)
    {
	put(fKeyBase + "threshold", "" + threshold);
    }

    public void setDamping(float damping)
    {
	put(fKeyBase + "damping", "" + damping);
    }

    public void setSite(String sitename)
    {
	put(fKeyBase + "site", sitename);
    }

    public void setShowStaLta(boolean showStaLta)
    {
	// Global key, shared by all sites.
	put("showStaLta", "" + showStaLta);
    }

    public void setFilterStaLta(boolean filterStaLta)
    {
	put("filterstalta", "" + filterStaLta);
    }

    public void setZeroCorrectStaLta(boolean zeroCorrectStaLta)
    {
	put("zerocorrectstalta", "" + zeroCorrectStaLta);
    }

    public void setActive(boolean active)
    {
	 put(fKeyBase + "active", "" + active);
    }

    public void setHighFilterFreq(float hp)
    {
	put(fKeyBase + "highfilterfreq", "" + hp);
    }

    public void setLowFilterFreq(float lp)
    {
	put(fKeyBase + "lowfilterfreq", "" + lp);
    }

    public float getSta()
    {
	float   value = getFloat(fKeyBase + "sta", 2f);
	return(value);
    }

    public float getLta()
    {
	float   value = getFloat(fKeyBase + "lta", 20f);
	return(value);
    }

    public float getThreshold()
    {
	float   value = getFloat(fKeyBase + "threshold", 3f);
	return(value);
    }

    public float getDamping()
    {
	float   value = getFloat(fKeyBase + "damping", .2f);
	return(value);
    }

    public boolean getFilterStaLta()
    {
	boolean value = getBoolean("filterstalta", false);
	return(value);
    }

    public boolean getZeroCorrectStaLta()
    {
	boolean value = getBoolean("zerocorrectstalta", true);
	return(value);
    }

    public String getSite()
    {
	String    site  = getStr(fKeyBase + "site", "");
	return(site);
    }

    public boolean getShowStaLta()
    {
	return(getBoolean("showStaLta", false));
    }

    public boolean getTriggersActive()
    {
	boolean value = getBoolean(fKeyBase + "active", true);
	return(value);
    }

    public boolean getTriggersActive(String sitename)
    {
	String	prefix = getPrefix(sitename);
	boolean value = getBoolean(prefix + "active", true);
	return(value);
    }

    public float getTriggerHighFilterFreq()
    {
	float   value = getFloat(fKeyBase + "highfilterfreq", 2f);
	return(value);
    }

    public float getTriggerLowFilterFreq()
    {
	float   value = getFloat(fKeyBase + "lowfilterfreq", 20f);
	return(value);
    }

    public float getDisplayHighFilterFreq()
    {
	float   value = getFloat(fKeyBase + "displayhighfilterfreq", 0);
	return(value);
    }

    public float getDisplayLowFilterFreq()
    {
	float   value = getFloat(fKeyBase + "displaylowfilterfreq", 0);
	return(value);
    }

    /**
     * Splits the stored list on commas and drops blank tokens, so ",HHZ, ,HHN" gives [HHZ, HHN];
     * an empty property gives an empty list.
     */
    public LinkedList<String> getDisplayChannels()
    {
        String dispChans = getStr(fKeyBase + "displaychans", "");
        LinkedList<String> chans = new LinkedList<String>();
        String[] array = dispChans.split(",");
        for (String s : array) {
            String value = s.trim();
            if (value.length() > 0) {
                chans.add(value);
            }
        }
        return chans;
    }

    public LinkedList<String> getChannels(String sitename)
    {
	// Switches the current site to sitename, so later keyed calls act on that site.
	this.useSite(sitename);
        String chansStr = getStr(fKeyBase + "chans", "");
        LinkedList<String> chans = new LinkedList<>();
        String[] array = chansStr.split(",");
        for (String s : array) {
            String value = s.trim();
            if (value.length() > 0) {
                chans.add(value);
            }
        }
        return chans;
    }

    /**
     * Writes names sorted by channel name with a trailing comma, for example "HHE,HHN,HHZ,".
     * getChannels skips the empty last token. A name is skipped when it is already in the built
     * string.
     */
    public void setChannels(List<Channel> chans)
    {
	// turn the list into a comma-separated channel name string and put it in the properties.
	SortedChannels	sortedChans = new SortedChannels();
	sortedChans.setSort(SortedChannels.SORT_BY_CHANNEL_NAME);
	sortedChans.addAll(chans);
	sortedChans.resort();
	StringBuilder	sb = new StringBuilder();
	for (Object obj : sortedChans) {
	    String name = ((Channel)obj).getName();
	    // Names already written are skipped, so duplicates in chans appear once.
	    if (!hasName(sb, name)) {
		sb.append(name);
		sb.append(",");
	    }
	}
        put(fKeyBase + "chans", sb.toString());
    }

    /**
     * Example: oldChans "HHZ" plus channels HHE and HHN gives "HHZ,HHE,HHN". The trailing comma is
     * dropped by the length check. Names not already in the display list are appended to it.
     */
    public void appendAndDisplayChannels(List<Channel> chans, String oldChans)
    {
	// append the new channel names to the old ones and put them in the properties.
	SortedChannels	sortedChans = new SortedChannels();
	sortedChans.setSort(SortedChannels.SORT_BY_CHANNEL_NAME);
	sortedChans.addAll(chans);
	sortedChans.resort();
        StringBuilder	sb = new StringBuilder(oldChans);
	// The comma ends the last old name so hasName can match it as a whole token.
	sb.append(",");
	for (Object obj : sortedChans) {
	    String name = ((Channel)obj).getName();
	    if (!hasName(sb, name)) {
		sb.append(name);
		sb.append(",");
	    }
	}
        String newChans = "";
        // Drops the trailing comma; a builder holding only "," becomes "".
        if (sb.length() > 1) {
            newChans = sb.substring(0, sb.length()-1);
        }
        put(fKeyBase + "chans", newChans);
        // The display list keeps its existing order, and new stored names are added after it
        // without repeats.
        LinkedList<String> dispList = getDisplayChannels();
        for (String s : newChans.split(",")) {
            String name = s.trim();
            if (name.length() > 0 && !dispList.contains(name)) {
                dispList.add(name);
            }
        }
	setDisplayChannels(String.join(",", dispList));
    }

    public void setDisplayChannels(List<Channel> chans)
    {
	// turn the list into a comma-separated channel name string and put it in the properties.
	StringBuilder	sb = new StringBuilder();
	// Unlike setChannels, keeps the caller's order without sorting.
	for (Channel chan : chans) {
	    if (!hasName(sb, chan.getName())) {
		sb.append(chan.getName());
		sb.append(",");
	    }
	}
        String newChans = "";
        if (sb.length() > 1) {
            newChans = sb.substring(0, sb.length() - 1);
        }
        put(fKeyBase + "displaychans", newChans);
    }

    public void setDisplayChannels(String channels)
    {
        put(fKeyBase + "displaychans", channels);
    }

    public void setChannels(String channels)
    {
        put(fKeyBase + "chans", channels);
    }

    public void setSps(int sps)
    {
	put(fKeyBase + "sps", "" + sps);
    }

    public int getSps()
    {
	return getInt(fKeyBase + "sps", 0);
    }

    /**
     * A value of -1 marks a cache that has not yet been read from the properties.
     */
    private float   _fixedampother = -1, _fixedampmms = -1;
    private float   _fixedampmms2 = -1;
    public void setFixedDisplayAmplitude(float amp, int units)
    {
	// Units 2 and 3 each have their own key; all other units share "fixedampother".
	switch(units) {
	    case 2:
	    _fixedampmms = amp;
		put("fixedampmms", "" + amp);
		break;
	    case 3:
	    _fixedampmms2 = amp;
		put("fixedampmms2", "" + amp);
		break;
	    default:
	    _fixedampother = amp;
		put("fixedampother", "" + amp);
		break;
	}
    }

    /**
     * Tri-state cache: -1 not yet read, 0 false, 1 true.
     */
    private int _fixeampenabled = -1;
    public void setIsFixedDisplayAmplitude(boolean enabled)
    {
	_fixeampenabled = enabled ? 1 : 0;
	put("fixedampenabled", "" + enabled);
    }

    public boolean isFixedDisplayAmplitude()
    {
	// The property is read once; after that, only setIsFixedDisplayAmplitude changes the answer.
	if (_fixeampenabled < 0) {
	    _fixeampenabled = getBoolean("fixedampenabled", false) ? 1 : 0;
	}
	return _fixeampenabled == 1;
    }

    public float getFixedDisplayAmplitude(int units)
    {
	float   amp = 0;
	switch(units) {
	    case 2:
		// A negative amplitude counts as not loaded, so a stored negative value is read again on
		// each call.
		if (_fixedampmms < 0) {
		    _fixedampmms = getFloat("fixedampmms", 15f);
		}
		amp = _fixedampmms;
		break;
	    case 3:
		if (_fixedampmms2 < 0) {
		    _fixedampmms2 = getFloat("fixedampmms2", 1470.9976f);	// default 150 milli-G
		}
		amp = _fixedampmms2;
		break;

	    default:
		if (_fixedampother < 0) {
		    _fixedampother = getFloat("fixedampother", 1f);
		}
		amp = _fixedampother;
		break;
	}
	return amp;
    }


    public int getDisplay()
    {
	// Besides the DISPLAY_* numbers, the old boolean text is accepted: "false" maps to DISPLAY_OFF
	// and "true" to DISPLAY_VERTICAL. Any other text that does not parse also gives
	// DISPLAY_VERTICAL.
	String   dispText = getStr(fKeyBase + "display", "" + DISPLAY_VERTICAL);
	int	val;
	if (dispText.equalsIgnoreCase("false")) {
	    val = DISPLAY_OFF;
	} else if (dispText.equalsIgnoreCase("true")) {
	    val = DISPLAY_VERTICAL;
	} else {
	    try {
		val = Integer.parseInt(dispText);
	    } catch(NumberFormatException e) {
		val = DISPLAY_VERTICAL;
	    }
	}
	return(val);
    }

    public void setDisplay(int display)
    {
	put(fKeyBase + "display", "" + display);
    }

    public int getNum(String sitename)
    {
	// Linear scan that leaves the current site at the match, which callers such as addSite rely
	// on.
	for (int i = 0; i < 200; i ++) {
	    setNum(i); // base on i
	    String  foundName = getSite();
	    if ((foundName != null) && foundName.equals(sitename)) {
	    	return(i);
	    }
	}
	return(-1);
    }

    public int getNum()
    {
	return(fNum);
    }

    /** Returns a number that is not being used, or -1. */
    public int nextNum()
    {
	for (int i = 0; i < 200; i ++) {
	    setNum(i); // base on i
	    String  foundName = getSite();
	    // A slot is free when it has no site name; the scan leaves the current site at the free
	    // slot it returns.
	    if (foundName == null || foundName.length() == 0) {
	    	return(i);
	    }
	}
	return(-1);
    }

    /** Returns an index number of the site number. */
    public int addSite(String sitename)
    {
	// Returns -1 both when the site already exists and when all 200 slots are taken.
	int found, i = -1;
	found = getNum(sitename);
	if (found < 0) {
	    i = nextNum();
	    if (i < 0) {
		// cant add
	    } else {
		// The new slot must be current before the setters below, since they all write under
		// fKeyBase.
		setNum(i); // set it
		setSite(sitename);
            	setActive(false);
            	setDisplayChannels("");
		setChannels("");
		setDamping(.2f);
		setSta(1f);
		setLta(20f);
		setThreshold(3.5f);
		setHighFilterFreq(2f);
		setLowFilterFreq(20f);
		setSps(0);
	    }
	} else {
	    // already there!
	}
	return(i);
    }

    /** Returns an index number of the site number. */
    public int addSite(String sitename, ArrayList<Channel> chans, int sps)
    {
	int found, i = -1;
        found = this.getNum(sitename);
        if (found < 0) {
            // Picked before nextNum moves the current site; it becomes the single display channel
            // of the new site, or "" when no channel is vertical.
            String	vertical = getVerticalChannelName(chans); // a clue to the real channel name...
            i = nextNum();
            if (i < 0) {
                // cant add
            } else {
		LogFile.add("Adding new... " + sitename + ":" + vertical + " " + i);
                this.setNum(i); // set it
                this.setSite(sitename);
                this.setActive(false);
                this.setDisplayChannels(vertical);
                this.setChannels(chans);
                this.setDamping(.2f);
                this.setSta(1f);
                this.setLta(20f);
                this.setThreshold(3.5f);
                this.setHighFilterFreq(2f);
                this.setLowFilterFreq(20f);
                this.setSps(sps);
            }
        } else {
                // getNum has just made the found site current, so getSps reads that site's rate; a
                // zero sps never overwrites it.
                if (sps != 0) {
                    if (getSps() != sps) {
                            this.setSps(sps);
                            System.out.println("Setting sps for " + sitename + " " + sps);
                            i = found; // mark it as changed.
                    }
                }
	    // already there
		LinkedList<String>	channelsSettings = getChannels(sitename);
		if (!sitename.equals("HTT")) {
		    for (Channel chan : chans) {
			if (chan.getName().equals("")) {
			    continue;		// toss invalid channel names.
			}
			// The first unknown channel triggers one append of the whole list; hasName inside the
			// append skips names already stored.
			if (!channelsSettings.contains(chan.getName())) {
			    System.out.println("Adding channels for " + sitename + " " + chan.getName());
			    this.appendAndDisplayChannels(chans, getStr(fKeyBase + "chans", ""));
			    return(found);
			}
		    }
		}
        }
	// Returns -1 when an existing site needed no change, otherwise the slot that was added or
	// whose rate changed.
	return(i);
    }


    private static boolean hasName(StringBuilder sb, String name)
    {
        // Prepending a comma makes every name bounded by commas, so "HHZ" matches in "HHE,HHZ,"
        // but not in "XHHZ,".
        return ("," + sb).indexOf("," + name + ",") >= 0;
    }

    private String getVerticalChannelName(ArrayList<Channel> chans)
    {
        String vertical = "";
        for (Channel chan : chans) {
            // A vertical channel that is not an acceleration channel is preferred; the second loop
            // falls back to any vertical one.
            if (chan.isVertical() && !chan.isAcceleration()) {
                return chan.getName();
            }
        }
        for (Channel chan : chans) {
            if (chan.isVertical()) {
                return chan.getName();
            }
        }
	// no clue...
        return(vertical);
    }

    /** Returns a list of all the site names who have the display property set. */
    public LinkedList<String> getDisplaySiteNames()
    {
	LinkedList<String>    names = new LinkedList<>();
	for (int i = 0; i < 200; i ++) {
	    setNum(i); // base on i
	    // A site is listed only when its display-channel list is non-blank; the scan leaves the
	    // current site at 199.
	    String   foundName = getStr(fKeyBase + "displaychans", "").trim();
	    if (foundName.length() > 0) {
		foundName = getSite();
		names.add(foundName);
	    }
	}
	return(names);
    }

}
