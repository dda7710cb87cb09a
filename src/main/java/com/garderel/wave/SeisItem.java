/*
 * Builds a named tree of seismic data items. Each item has an optional parent and a children
 * SeisHash that is created on demand, and most queries and edits recurse down through the
 * children. At an item with no children the recursion stops, and this class returns empty lists,
 * null or zero there. Channel-level work first flattens the subtree with getChannelsNoSort, then
 * either combines per-channel values (peaks, sample counts, arrivals) or forwards an operation to
 * each channel. Sync, offset, the changed flag and channel-cache clearing are passed up the parent
 * chain to the root, whose parent is null. Structural edits such as addChild, merge, trim and
 * removeChannel call clearCachedChannels before changing the tree, and the clone variants rebuild
 * the subtree through reflection.
 */
package com.garderel.wave;

import com.garderel.seismology.Arrival;
import com.garderel.seismology.MotionUnits;
import com.garderel.sitestatus.HistogramStatus;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.filter.BandIIRFilter;
import com.garderel.wave.filter.Decimator;
import com.garderel.wave.filter.SiteFilters;

import java.lang.reflect.InvocationTargetException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * SeisItem is a node in a tree of seismic data items.
 *
 */
public class SeisItem extends MotionUnits implements Cloneable {

    /**
     * Platform line separator, read once when the class loads.
     */
    static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Counts every SeisItem constructed through the no-argument constructor, across all subclasses
     * and clones; it is shared by all instances and never decremented, so it counts creations, not
     * live items.
     */
    private static int fObjectCounter = 0;

    /**
     * The fParent is the parent. That is, the item that owns this SeisItem. It
     * forms a tree structure. The ROOT object has no parent. It will equal
     * null.
     */
    SeisItem fParent = null;

    /**
     * The fChildren are a SeisHash. The method createChildren creates it when
     * it does not exist yet.
     */
    SeisHash fChildren = null;

    /**
     * the fName is the name of the SeisItem.
     */
    String fName = "_";

    /**
     * Item type: no specific type.
     */
    public final static int NOTHING = 0;

    /**
     * Item type: Channel.
     */
    public final static int CHANNEL = 1;

    /**
     * Item type: a set of channels.
     */
    public final static int CHANNELSET = 2;

    /**
     * Item type: site data.
     */
    public final static int SITEDATA = 3;

    /**
     * Item type: a set of site data.
     */
    public final static int SITEDATASET = 4;

    /**
     * The other constructor chains here, so this is where the shared counter is bumped; the name
     * keeps its default "_" until setName is called.
     */
    public SeisItem() {
        super();
        fObjectCounter++;
    }
    
    /**
     * Chains to the no-argument constructor first so the counter is bumped exactly once, then
     * normalizes the name through setName.
     */
    public SeisItem(String name) {
        this();
        setName(name);
    }
    
    /**
     * Replaces the children map wholesale; unlike addChild it neither sets each child's parent nor
     * clears cached channels.
     */
    public void setChildren(SeisHash kids) {
        fChildren = kids;
    }

    /**
     * Stores the trimmed name, e.g. "  BHZ " becomes "BHZ"; an empty string becomes "_", while a
     * whitespace-only name is stored as "" and later turned into "_" by getName. A null name
     * throws NullPointerException at the trim call.
     */
    public void setName(String n) {
        fName = n.trim();
        if (fName.length() == 0) {
            if (n.length() > 0) {
                fName = n.trim();
            } else {
                fName = "_";
            }
        }
    }

    /**
     * Only sets the upward link; it does not add this item to the parent's children.
     */
    public void setParent(SeisItem p) {
        fParent = p;
    }

    /**
     * Sync is not stored at this level; the value is forwarded up the parent chain, and at the
     * root this class simply drops it.
     */
    public void setSync(double f) {
        if (fParent != null) {
            fParent.setSync(f);
        }
    }

    /**
     * Hands the same corner values to every child, so the whole subtree receives them; an item
     * without children does nothing.
     */
    public void setFilter(float hiPass, float loPass) {
        SeisHash kids = getChildren();
        if (kids != null) {
            for (SeisItem item : kids.values()) {
                item.setFilter(hiPass, loPass);
            }
        }
    }

    /**
     * The children are a SeisHash... which is a hash. The children can be
     * either leaf nodes or other nodes.
     *
     * @return SeisHash of SeisItems contained in this SeisItem
     */
    public SeisHash getChildren() {
        return fChildren;
    }

    /**
     * Gets the direct child with the given name.
     *
     * @param name The desired SeisItem name.
     * @return SeisItem The SeisItem that was found with the desired name.
     */
    public SeisItem getChild(String name) {
        // Returns null both when no children map exists yet and when no child is stored under that
        // key.
        SeisItem child = null;
        if (fChildren != null) {
            child = fChildren.get(name);
        }
        return child;
    }

    /**
     * Same lookup as getChild(String): null when there is no children map or no entry for the
     * name.
     */
    public SeisItem getExactChild(String name) {
        SeisItem child = null;
        if (fChildren != null) {
            child = fChildren.get(name);
        }
        return child;
    }

    /**
     * "First" means the first value produced by the SeisHash values iterator, so which child is
     * returned depends on that map's ordering; one iterator tests for a value and a second one
     * fetches it.
     */
    public SeisItem getFirstChild() {
        SeisItem child = null;
        if (fChildren != null && fChildren.values().iterator().hasNext()) {
            child = fChildren.values().iterator().next();
        }
        return child;
    }

    /**
     * Builds the full sorted channel list and takes index 0, so the result is the lowest channel
     * in SortedChannels order, not necessarily from the first child; null when the subtree has no
     * channels.
     */
    public Channel getFirstChannel() {
        SortedChannels chans = getChannels();
        if (!chans.isEmpty()) {
            return chans.getChannel(0);
        } else {
            return null;
        }
    }

    /**
     * A single character is looked up as a one-character string, e.g. 'Z' becomes "Z".
     */
    public SeisItem getChild(char name) {
        String str = "" + name;
        return getChild(str);
    }

    /**
     * Repairs an empty stored name to "_" before returning, so callers never receive an empty
     * name.
     */
    public String getName() {
        if (fName.length() == 0) {
            fName = "_";
        }
        return fName;
    }

    public SeisItem getParent() {
        return fParent;
    }

    /**
     * Never returns null: a missing description becomes the empty string.
     */
    public String getDescription() {
        if (_description == null) {
            return "";
        }
        return _description;
    }

    /**
     * Milliseconds between the subtree's earliest start and latest stop, as computed by
     * start.deltaMillisecs(stop); -1 signals that either end is unknown.
     */
    public long getDuration() {
        long duration = -1;
        SeisCalendar start = getStartCalendar();
        if (start != null) {
            SeisCalendar stop = getStopCalendar();
            if (stop != null) {
                duration = start.deltaMillisecs(stop);
            }
        }
        return duration;
    }

    /**
     * Earliest start over all children, found recursively; children reporting null are skipped,
     * e.g. children at 10:00, null and 09:30 give 09:30, and the result is null when no child has
     * a start.
     */
    public SeisCalendar getStartCalendar() {
        SeisCalendar early = null;
        if (getChildren() != null) {
            Iterator e = getChildren().values().iterator();
            while (e.hasNext()) {
                SeisItem ourChild = (SeisItem) e.next();
                SeisCalendar thisTime = ourChild.getStartCalendar();
                if (early == null && thisTime != null) {
                    early = thisTime;
                } else if (thisTime != null && thisTime.before(early)) {
                    early = thisTime;
                }
            }
        }
        return early;
    }

    /**
     * Mirror of getStartCalendar: the latest non-null stop among all children, or null when none
     * reports one.
     */
    public SeisCalendar getStopCalendar() {
        SeisCalendar late = null;
        if (getChildren() != null) {
            Iterator e = getChildren().values().iterator();
            while (e.hasNext()) {
                SeisItem ourChild = (SeisItem) e.next();
                SeisCalendar thisTime = ourChild.getStopCalendar();
                if (late == null && thisTime != null) {
                    late = thisTime;
                } else if (thisTime != null && thisTime.after(late)) {
                    late = thisTime;
                }
            }
        }
        return late;
    }

    /**
     * Gets an AbstractList of arrivals associated with this SeisItem.
     *
     * @return A ArrayList containing the desired WaveArrivals
     */
    public AbstractList<Arrival> getArrivals() {
        // Concatenates the recorded arrivals of every channel in getChannelsNoSort order without
        // sorting; channels returning null lists are skipped and a new, possibly empty list is
        // always returned.
        ArrayList<Arrival> allArrs = new ArrayList<Arrival>();
        ArrayList<Channel> chans = getChannelsNoSort();
        for (Channel chan : chans) {
            AbstractList<Arrival> arrs = chan.getArrivals();
            if (arrs != null) {
                allArrs.addAll(arrs);
            }
        }
        return allArrs;
    }

    /**
     * Gets an AbstractList of expected arrivals associated with this SeisItem.
     *
     * @return WaveArrivals A Java ArrayList containing the desired WaveArrivals
     */
    public AbstractList<Arrival> getExpectedArrivals() {
        // Same gathering as getArrivals but from each channel's expected arrivals.
        ArrayList<Arrival> allArrs = new ArrayList<Arrival>();
        ArrayList<Channel> chans = getChannelsNoSort();
        for (Channel chan : chans) {
            AbstractList<Arrival> arrs = chan.getExpectedArrivals();
            if (arrs != null) {
                allArrs.addAll(arrs);
            }
        }
        return allArrs;
    }

    /**
     * Gets a desired WaveArrival out of the vector of all WaveArrivals
     * contained by this SeisItem.
     *
     * @param phase
     * @return WaveArrival of the desired phase
     */
    public WaveArrival getArrival(String phase) {
        // Shortcut that searches recorded arrivals; the third argument is passed but not
        // consulted.
        return getArrival(phase, true, false);
    }

    /**
     * Gets a desired WaveArrival out of the vector of all WaveArrivals
     * contained by this SeisItem.
     *
     * @param phase the phase of the desired arrival
     * @param recordedArrival If true, look for a recorded arrival, if false,
     * look for an expected arrival
     * @param afterWaveStart not used
     * @return the earliest WaveArrival of the desired phase
     */
    public WaveArrival getArrival(String phase, boolean recordedArrival, boolean afterWaveStart) {
        // Gathers the subtree's recorded or expected arrivals, sorts them with Arrival.DateOrder
        // and returns the first whose phase matches ignoring case, i.e. the earliest by that
        // order. Example: "P" at 12:00:05 and "p" at 12:00:03 both match "P", and the 12:00:03 one
        // is returned. In this class the list is a new ArrayList, so sorting it leaves each
        // channel's own list untouched; every element must be a WaveArrival or the cast fails.
        AbstractList<Arrival> arrs = null;
        if (recordedArrival == true) {
            arrs = getArrivals();
        } else {
            arrs = getExpectedArrivals();
        }
        Collections.sort(arrs, new Arrival.DateOrder());
        if (arrs != null) {
            Iterator iter = arrs.iterator();
            while (iter.hasNext()) {
                WaveArrival arr = (WaveArrival) iter.next();
                if (arr.phase.equalsIgnoreCase(phase)) {
                    return arr;
                }
            }
        }
        return null;
    }

    /**
     * Expected-arrival counterpart of getArrival(String).
     */
    public WaveArrival getExpectedArrival(String phase) {
        return getArrival(phase, false, false);
    }

    /**
     * Inserts each unsorted channel with addSorted, so ordering is whatever SortedChannels
     * defines; a new list is built and sorted on every call.
     */
    public SortedChannels getChannels() {
        SortedChannels bigVector = new SortedChannels();
        ArrayList<Channel> siteChans = getChannelsNoSort();
        if (siteChans != null) {
            for (Channel chan : siteChans) {
                bigVector.addSorted(chan);
            }
        }
        return bigVector;
    }

    /**
     * Clears cachedChannels. The request is passed up to the top SeisItem,
     * the one with a parent of null.
     */
    public void clearCachedChannels() {
        // Walks up to the root, where the chain stops; in this class no level holds a cache, so
        // only overriding items clear anything.
        if (fParent != null) {
            fParent.clearCachedChannels();
        }
    }

    /**
     * A plain item is not a site, so this returns null and getSites yields an empty list unless a
     * subclass overrides it.
     */
    public SiteData getSite() {
        return null;
    }

    /**
     * Holds at most one entry: this item's own site, when getSite returns one.
     */
    public ArrayList<SiteData> getSites() {
        ArrayList<SiteData> sites = new ArrayList<SiteData>();
        SiteData sd = getSite();
        if (sd != null) {
            sites.add(getSite());
        }
        return sites;
    }

    /**
     * Depth-first flattening: each child's channels are appended in child iteration order, and an
     * item without children returns an empty list, never null.
     */
    public ArrayList<Channel> getChannelsNoSort() {
        ArrayList<Channel> bigVector = new ArrayList<Channel>();
        SeisHash kids = getChildren();
        if (kids != null) {
            Iterator e = kids.values().iterator();
            while (e.hasNext()) {
                SeisItem item = (SeisItem) e.next();
                ArrayList<Channel> itemVector = item.getChannelsNoSort();
                for (Channel itemChan : itemVector) {
                    bigVector.add(itemChan);
                }
            }
        }
        return bigVector;
    }

    /**
     * Keeps only vertical channels, preserving the unsorted depth-first order.
     */
    public ArrayList<Channel> getVerticalChannelsNoSort() {
        Collection<Channel> chans = getChannelsNoSort();
        ArrayList<Channel> verts = new ArrayList<Channel>();
        for (Channel chan : chans) {
            if (chan.isVertical()) {
                verts.add(chan);
            }
        }
        return verts;
    }

    /**
     * Same filter as getVerticalChannelsNoSort but applied to the sorted channel list, so the
     * result is in SortedChannels order.
     */
    public ArrayList<Channel> getVerticalChannels() {
        Collection<Channel> chans = getChannels();
        ArrayList<Channel> verts = new ArrayList<Channel>();
        for (Channel chan : chans) {
            if (chan.isVertical()) {
                verts.add(chan);
            }
        }
        return verts;
    }

    /**
     * First vertical channel, in sorted order, whose integer unit code equals units (codes as in
     * MotionUnits, e.g. ACCELERATION); null when none matches.
     */
    public Channel getVerticalChannel(int units) {
        Collection<Channel> chans = getChannels();
        for (Channel chan : chans) {
            if (chan.isVertical() && chan.getUnits() == units) {
                return chan;
            }
        }
        return null;
    }

    /**
     * Defaults to requiring waveforms, so a matching channel with no data is passed over.
     */
    public Channel getChannel(String name) {
        return getChannel(name, true);
    }

    /**
     * Matches names ignoring case and skips channels with null names; when needsWaveforms is true
     * a name match without waveforms is passed over, so a later same-named channel that has
     * waveforms may be returned instead.
     */
    public Channel getChannel(String name, boolean needsWaveforms) {
        Collection<Channel> chans = getChannels();
        for (Channel chan : chans) {
            boolean wavesok = !needsWaveforms || chan.hasWaveforms();
            if (chan.getName() != null && chan.getName().equalsIgnoreCase(name) && wavesok) {
                return chan;
            }
        }
        return null;
    }

    /**
     * The offset is inherited from the root; in this class the root contributes 0.0.
     */
    public double getOffset() {
        double off = 0.0;
        if (fParent != null) {
            off = fParent.getOffset();
        }
        return off;
    }

    /**
     * Read from the root like getOffset; in this class the root reports 0.
     */
    public double getSync() {
        double sync = 0;
        if (fParent != null) {
            sync = fParent.getSync();
        }
        return sync;
    }

    /**
     * Largest sample interval among all channels, i.e. the slowest rate; e.g. channels at 10000
     * and 50000 microseconds per sample give 50000, and no channels gives 0.
     */
    public long getMaxMicrosecsPerSample() {
        long mps = 0;
        ArrayList<Channel> chans = getChannelsNoSort();
        for (Channel chan : chans) {
            long s = chan.getMicrosecsPerSample();
            if (s > mps) {
                mps = s;
            }
        }
        return mps;
    }

    /**
     * get the peak value of the data for all child channels
     *
     * @return peak value
     */
    public float getPeak() {
        // Largest channel peak, starting from 0F, so the result is never below zero and is 0 for a
        // subtree without channels.
        ArrayList<Channel> v = getChannelsNoSort();
        Iterator<Channel> iter = v.iterator();
        float peak = 0F;
        while (iter.hasNext()) {
            Channel chan = iter.next();
            float aPeak = chan.getPeak();
            if (aPeak > peak) {
                peak = aPeak;
            }
        }
        return peak;
    }

    /**
     * get the peak value of the channel
     *
     * @param startCal start of peak reading
     * @param stopCal stop of readings
     * @param zeroOffsetType constant indicating how to subtract first value
     * @return peak value
     */
    public float getPeak(SeisCalendar startCal, SeisCalendar stopCal, int zeroOffsetType) {
        // Same maximum as getPeak() but over the given time window, with zeroOffsetType passed to
        // each channel unchanged.
        ArrayList<Channel> v = getChannelsNoSort();
        Iterator<Channel> iter = v.iterator();
        float peak = 0F;
        while (iter.hasNext()) {
            Channel chan = iter.next();
            float aPeak = chan.getPeak(startCal, stopCal, zeroOffsetType);
            if (aPeak > peak) {
                peak = aPeak;
            }
        }
        return peak;
    }

    /**
     * Considers only channels whose unit code equals units and whose hasTrueValues flag equals the
     * argument; each windowed raw peak is converted with getTrueValueM before comparison, and the
     * floor stays 0F.
     */
    public float getTruePeak(SeisCalendar startCal, SeisCalendar stopCal, int zeroOffsetType, int units, boolean hasTrueValues) {
        ArrayList<Channel> v = getChannelsNoSort();
        Iterator<Channel> iter = v.iterator();
        float peak = 0F;
        while (iter.hasNext()) {
            Channel chan = iter.next();
            if (chan.getUnits() == units &&
                    hasTrueValues == chan.hasTrueValues()) {
                float aPeak = chan.getPeak(startCal, stopCal, zeroOffsetType);
                aPeak = chan.getTrueValueM(aPeak);
                if (aPeak > peak) {
                    peak = aPeak;
                }
            }
        }
        return peak;
    }

    /**
     * Clears cached channels even when the map already exists; a new map is created with this item
     * as its owner.
     */
    public void createChildren() {
        clearCachedChannels();
        if (fChildren == null) {
            fChildren = new SeisHash(this);
        }
    }

    /**
     * Adds a SeisItem as a child of this SeisItem.
     */
    public void addChild(SeisItem si) {
        // Makes sure the children map exists, then links the child upward by setting its fParent
        // directly; the child is not removed from any previous parent's children. A null child is
        // reported on standard output with a stack trace and otherwise ignored.
        clearCachedChannels();
        createChildren();
        if (si != null) {
            fChildren.addItem(si);
            si.fParent = this;
        } else {
            Exception e = new Exception("addChild si==null");
            System.out.println(e.getMessage());
            e.printStackTrace(System.out);
        }
    }

    /**
     * Returns the existing child with the same name, discarding si, or si itself after adding it,
     * so callers must use the returned item; a null si throws at getName.
     */
    public SeisItem addChildIfNew(SeisItem si) {
        clearCachedChannels();
        SeisItem sj = getChild(si.getName());
        if (sj == null) {
            addChild(si);
            sj = si;
        }
        return sj;
    }

    /**
     * Copies everything below the existing SeisItem to a new SeisItem.
     *
     * @return the cloned entity
     */
    @Override
    public SeisItem clone() {
        // Instantiates the runtime class through its public no-argument constructor so subclasses
        // keep their type, copies the name and the _info/_infoTitle references, and clones every
        // child recursively, re-parenting each copy through addChild. _description and any
        // subclass fields are not copied here. On any reflection failure it prints the message and
        // returns null.
        SeisItem thisClone = null;
        try {
            String classStr = this.getClass().getName();
            Class<?> thisClass = Class.forName(classStr);
            
            thisClone = (SeisItem) thisClass.getConstructor().newInstance();
            thisClone.setName(fName);
            thisClone._info = this._info;
            thisClone._infoTitle = this._infoTitle;
            if (fChildren != null) {
                Iterator e = fChildren.values().iterator();
                while (e.hasNext()) {
                    SeisItem childOrig = (SeisItem) e.next();
                    SeisItem childClone = childOrig.clone();
                    thisClone.addChild(childClone);
                }
            }
        } catch (java.lang.ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InstantiationException
                | NoSuchMethodException | SecurityException | InvocationTargetException e) {
            System.out.println("SeisItem.clone:" + e.getMessage());
        }
        return thisClone;
    }

    /**
     * Copies everything below the existing SeisItem to a new SeisItem.
     *
     * @return the cloned entity
     */
    public Object minMaxClone() {
        // All three shortcuts fill the missing window bounds or filter with null and pass them
        // down unchanged.
        return minMaxClone(null, null, null);
    }

    public Object minMaxClone(SeisCalendar start, SeisCalendar stop) {
        return minMaxClone(start, stop, null);
    }

    public Object minMaxClone(BandIIRFilter filter) {
        return minMaxClone(null, null, filter);
    }

    /**
     * Same reflective copy as clone(), but each child is copied through its own minMaxClone with
     * the same window and filter; at this level only the name and info fields are copied. A child
     * copy that comes back null is logged and skipped by addChild, and a reflection failure makes
     * the whole result null.
     */
    public Object minMaxClone(SeisCalendar start, SeisCalendar stop, BandIIRFilter filter) {
        String classStr = this.getClass().getName();
        SeisItem thisClone;
        try {
            Class<?> thisClass = Class.forName(classStr);
            
            thisClone = (SeisItem) thisClass.getConstructor().newInstance();
            thisClone.setName(fName);
            thisClone._info = this._info;
            thisClone._infoTitle = this._infoTitle;
            if (fChildren != null) {
                Iterator e = fChildren.values().iterator();
                while (e.hasNext()) {
                    SeisItem childOrig = (SeisItem) e.next();
                    SeisItem childClone = (SeisItem) childOrig.minMaxClone(start, stop, filter);
                    thisClone.addChild(childClone);
                }
            }
        } catch (java.lang.ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InstantiationException
                | NoSuchMethodException | SecurityException | InvocationTargetException e) {
            System.out.println("Full WTF???  " + e);
            e.printStackTrace(System.out);
            thisClone = null;
        }
        return thisClone;
    }

    /**
     * Copies everything below the existing SeisItem to a new SeisItem.
     *
     * @return the cloned entity
     */
    public Object minMaxCloneSF(SiteFilters filter) {
        // Shortcut with no time window, so null bounds reach every child.
        return minMaxCloneSF(null, null, filter);
    }

    /**
     * Counterpart of minMaxClone that carries SiteFilters instead of a BandIIRFilter; failures are
     * handled the same way, returning null.
     */
    public Object minMaxCloneSF(SeisCalendar start, SeisCalendar stop, SiteFilters filter) {
        String classStr = this.getClass().getName();
        SeisItem thisClone;
        try {
            Class<?> thisClass = Class.forName(classStr);
            
            thisClone = (SeisItem) thisClass.getConstructor().newInstance();
            thisClone.setName(fName);
            thisClone._info = this._info;
            thisClone._infoTitle = this._infoTitle;
            if (fChildren != null) {
                Iterator e = fChildren.values().iterator();
                while (e.hasNext()) {
                    SeisItem childOrig = (SeisItem) e.next();
                    SeisItem childClone = (SeisItem) childOrig.minMaxCloneSF(start, stop, filter);
                    thisClone.addChild(childClone);
                }
            }
        } catch (java.lang.ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InstantiationException
                | NoSuchMethodException | SecurityException | InvocationTargetException e) {
            System.out.println("Full WTF???  " + e);
            e.printStackTrace(System.out);
            thisClone = null;
        }
        return thisClone;
    }

    /**
     * Copies everything between select dates from the existing SeisItem to a
     * new SeisItem.
     *
     * @return the cloned entity
     */
    public Object clone(SeisCalendar start, SeisCalendar stop) {
        // Same reflective copy, with each child copied through clone(start, stop); null entries in
        // the children map are reported and skipped, and a reflection failure returns null. The
        // result is typed Object and needs a cast.
        String classStr = this.getClass().getName();
        SeisItem thisClone;
        try {
            Class<?> thisClass = Class.forName(classStr);
            
            thisClone = (SeisItem) thisClass.getConstructor().newInstance();
            thisClone.setName(fName);
            thisClone._info = this._info;
            thisClone._infoTitle = this._infoTitle;
            if (fChildren != null) {
                for (SeisItem original : fChildren.values()) {
                    if (original != null) {
                        SeisItem childClone = (SeisItem) original.clone(start, stop);
                        thisClone.addChild(childClone);
                    } else {
                        System.out.println("original == null!");
                    }
                }
            }
        } catch (java.lang.ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InstantiationException
                | NoSuchMethodException | SecurityException | InvocationTargetException cnfe) {
            System.out.println("Partial Clone WTF???  " + cnfe);
            cnfe.printStackTrace(System.out);
            thisClone = null;
        }
        return thisClone;
    }

    /**
     * Merges the children of a SeisItem into this SeisItem.
     *
     * @param si is the SeisItem to be merged.
     */
    public void merge(SeisItem si) {
        // Merges by child name: a child missing here is moved, not copied, so it is re-parented to
        // this item while still listed under si; a child present on both sides is merged
        // recursively. Example: this {A{x}} merged with si {A{y}, B} gives {A{x, y}, B}. A null si
        // is ignored.
        if (si != null) {
            clearCachedChannels();
            if (si.getChildren() != null) {
                Iterator e = si.getChildren().values().iterator();
                while (e.hasNext()) {
                    SeisItem siChild = (SeisItem) e.next();
                    String childname = siChild.getName();
                    SeisItem ourChild = getChild(childname);
                    if (ourChild == null) {
                        addChild(siChild);
                    } else {
                        ourChild.merge(siChild);
                    }
                }
            }
        }
    }

    /**
     * Each channel runs its own IIR filter, with the zeroStart/zeroFin range passed through
     * unchanged.
     */
    public void doIIRFilter(SeisCalendar zeroStart, SeisCalendar zeroFin) {
        ArrayList<Channel> chans = getChannelsNoSort();
        for (Channel chan : chans) {
            chan.doIIRFilter(zeroStart, zeroFin);
        }
    }

    /**
     * remove waveforms, arrivals and children before a certain date
     *
     * @param cal cutoff date
     */
    public void removeBefore(SeisCalendar cal) {
        // Only recurses; unlike trim, it removes no child at this level even when that child ends
        // up empty.
        clearCachedChannels();
        if (getChildren() != null) {
            Iterator e = getChildren().values().iterator();
            while (e.hasNext()) {
                SeisItem ourChild = (SeisItem) e.next();
                ourChild.removeBefore(cal);
            }
        }
    }

    /**
     * remove the selected arrival from the children
     *
     * @param arr arrival to remove
     */
    public boolean removeArrival(Arrival arr) {
        // Stops at the first child that reports a removal, so at most one matching occurrence in
        // the subtree is removed.
        if (getChildren() != null) {
            Iterator e = getChildren().values().iterator();
            while (e.hasNext()) {
                SeisItem ourChild = (SeisItem) e.next();
                if (ourChild.removeArrival(arr)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * remove the selected expected arrival from the children
     *
     * @param arr arrival to remove
     */
    public boolean removeExpectedArrival(Arrival arr) {
        // Same single-removal search as removeArrival, applied to expected arrivals.
        if (getChildren() != null) {
            Iterator e = getChildren().values().iterator();
            while (e.hasNext()) {
                SeisItem ourChild = (SeisItem) e.next();
                if (ourChild.removeExpectedArrival(arr)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Earliest date after current reported by any child; a null result never displaces a date
     * already found, and the result is null when no child has later data.
     */
    public SeisCalendar nextDateWithData(SeisCalendar current) {
        SeisCalendar early = null;
        if (getChildren() != null) {
            Iterator e = getChildren().values().iterator();
            while (e.hasNext()) {
                SeisItem ourChild = (SeisItem) e.next();
                SeisCalendar thisTime = ourChild.nextDateWithData(current);
                if (early == null) {
                    early = thisTime;
                } else if (thisTime != null && thisTime.before(early)) {
                    early = thisTime;
                }
            }
        }
        return early;
    }

    /**
     * remove waveforms from children
     *
     */
    public void removeWaves() {
        // Clears cached channels first, then lets each child remove its own waveforms.
        clearCachedChannels();
        if (getChildren() != null) {
            Iterator e = getChildren().values().iterator();
            while (e.hasNext()) {
                SeisItem ourChild = (SeisItem) e.next();
                ourChild.removeWaves();
            }
        }
    }

    /**
     * remove all arrivals from children
     *
     */
    public void removeArrivals() {
        // Pure recursion; this level holds no arrivals of its own.
        if (getChildren() != null) {
            Iterator e = getChildren().values().iterator();
            while (e.hasNext()) {
                SeisItem ourChild = (SeisItem) e.next();
                ourChild.removeArrivals();
            }
        }
    }

    /**
     * remove all expected arrivals from children
     *
     */
    public void removeExpectedArrivals() {
        // Pure recursion, like removeArrivals, for expected arrivals.
        if (getChildren() != null) {
            Iterator e = getChildren().values().iterator();
            while (e.hasNext()) {
                SeisItem ourChild = (SeisItem) e.next();
                ourChild.removeExpectedArrivals();
            }
        }
    }

    /**
     * add arrivals to children
     *
     * @param arrs arrivals to be applied
     */
    public void addArrivals(Collection arrs) {
        // The same collection is handed to every child, so each child decides which of these
        // arrivals apply to it.
        if (getChildren() != null) {
            Iterator e = getChildren().values().iterator();
            while (e.hasNext()) {
                SeisItem ourChild = (SeisItem) e.next();
                ourChild.addArrivals(arrs);
            }
        }
    }

    /**
     * add expected arrivals to children
     *
     * @param arrs arrivals to be applied
     */
    public void addExpectedArrivals(Collection arrs) {
        // Same hand-off as addArrivals, for expected arrivals.
        if (getChildren() != null) {
            Iterator e = getChildren().values().iterator();
            while (e.hasNext()) {
                SeisItem ourChild = (SeisItem) e.next();
                ourChild.addExpectedArrivals(arrs);
            }
        }
    }

    /**
     * trim children to a certain time range
     *
     * @param start starting date
     * @param stop ending date
     */
    public void trim(SeisCalendar start, SeisCalendar stop) {
        // Trims each child first, then marks it for removal if it has neither waveforms nor
        // recorded arrivals; expected arrivals do not keep a child alive. Removals are done by
        // name after the loop so the values view is not changed while it is being iterated.
        // Example: a child whose only data lies outside the window ends up empty and is dropped.
        clearCachedChannels();
        if (getChildren() != null) {
            ArrayList<SeisItem> doomed = new ArrayList<SeisItem>();
            for (SeisItem child : getChildren().values()) {
                if (child == null) {
                    System.out.println("NULL CHILD");
                } else {
                    child.trim(start, stop);
                    boolean hasntWaves = !child.hasWaveforms();
                    AbstractList<Arrival> arrs = child.getArrivals();
                    boolean hasntArrs = arrs == null || arrs.isEmpty();
                    if (hasntWaves && hasntArrs) {
                        doomed.add(child);
                    }
                }
            }
            for (SeisItem dead : doomed) {
                fChildren.remove(dead.getName());
            }
        }
    }

    /**
     * Fixed far-future bound that serves as an open-ended stop time.
     */
    private static final SeisCalendar FAR_FUTURE =
            new SeisCalendar("2999-12-31 23:59:59");

    /**
     * Keeps data from start onward; children emptied by this are dropped as in trim.
     */
    public void trimBefore(SeisCalendar start) {
        trim(start, FAR_FUTURE);
    }

    /**
     * trim to a certain interval
     *
     * @param msec starting date's millisecond time
     * @param seconds number of seconds to trim
     */
    public void trim(long msec, int seconds) {
        // Window runs from msec to msec + seconds * 1000; the 1000L literal forces long arithmetic
        // so large second counts cannot overflow int, e.g. msec 1000000 and 60 seconds give a stop
        // of 1060000.
        clearCachedChannels();
        SeisCalendar start = new SeisCalendar(msec);
        SeisCalendar stop = new SeisCalendar(msec + (seconds * 1000L));
        trim(start, stop);
    }

    /**
     * Compares phases after trimming and upper-casing both sides, so " pn " removes arrivals
     * labelled "Pn"; each channel's getArrivals must return a non-null list of WaveArrival.
     */
    public void removePhase(String phase) {
        SortedChannels chans = getChannels();
        Iterator iter = chans.iterator();
        String ph = phase.trim().toUpperCase();
        while (iter.hasNext()) {
            Channel chan = (Channel) iter.next();
            AbstractList arrs = chan.getArrivals();
            Iterator arrIter = arrs.iterator();
            while (arrIter.hasNext()) {
                WaveArrival arr = (WaveArrival) arrIter.next();
                if (arr.phase.trim().toUpperCase().equals(ph)) {
                    chan.removeArrival(arr);
                }
            }
        }
    }

    /**
     * removes the entire channel and all its contents
     *
     * @param c channel to remove
     */
    public void removeChannel(Channel c) {
        // This level removes nothing itself; the request goes to every child, which handles it for
        // its own part of the tree.
        clearCachedChannels();
        Collection<SeisItem> items = getChildren() != null ? getChildren().values() : null;
        if (items != null) {
            for (SeisItem item : items) {
                item.removeChannel(c);
            }
        }
    }

    /**
     * all non-vertical channels and channels without waveforms are trimmed
     *
     */
    public void trimNonVerticals() {
        // Collects channels first and then removes through removeChannel, dropping any channel
        // that is not vertical or whose fWaveforms is empty; fWaveforms must be non-null.
        clearCachedChannels();
        ArrayList<Channel> chans = getChannelsNoSort();
        for (Channel chan : chans) {
            if (!chan.isVertical() || chan.fWaveforms.isEmpty()) {
                removeChannel(chan);
            }
        }
    }

    /**
     * all non-vertical channels are trimmed; accelerometer channels are also
     * trimmed if at least one other channel with a count converter exists.
     *
     * @param removeAccel true if accelerometer channels should be removed
     */
    public void trimNonVerticals(boolean removeAccel) {
        // After the vertical pass, accelerometer channels are removed only if some remaining
        // channel has a count converter with non-acceleration units, so a subtree holding only
        // accelerometers keeps them. Channels without a count converter are never removed by this
        // step.
        trimNonVerticals();
        if (removeAccel) {
            ArrayList<Channel> chans = getChannelsNoSort();
            // if there are other non-accel channels
            boolean others = false;
            for (Channel chan : chans) {
                if (chan.hasCountConverter()) {
                    if (chan.getCountConverter().getUnits() != ACCELERATION) {
                        others = true;
                    }
                }
            }
            if (!others) {
                return;
            } else {
                for (Channel chan : chans) {
                    if (chan.hasCountConverter()) {
                        if (chan.getCountConverter().getUnits() == ACCELERATION) {
                            removeChannel(chan);
                        }
                    }
                }
            }
        }
    }

    /**
     * cut children to one
     *
     * @param childname name of child to keep
     */
    public void oneChild(String childname) {
        // Requires an existing children map; an exact, case-sensitive name match picks the keeper,
        // and with duplicates the last match wins. The map is then cleared and refilled with only
        // that item.
        clearCachedChannels();
        Iterator e = getChildren().values().iterator();
        SeisItem keeper = null;
        while (e.hasNext()) {
            SeisItem item = (SeisItem) e.next();
            if (item.getName().equals(childname)) {
                keeper = item;
            }
        }
        getChildren().clear();
        getChildren().addItem(keeper);
    }

    /**
     * decimate data to a certain sample interval
     *
     * @param mps number of micro-seconds per sample
     */
    public void decimat(int mps) {
        // Decimates each waveform into a separate sorted collection first, so the original is not
        // changed while being iterated, then clears and refills the channel's own Waveforms
        // object, so every holder of that object sees the decimated data.
        SortedChannels chans = getChannels();
        Iterator iter = chans.iterator();
        while (iter.hasNext()) {
            Channel chan = (Channel) iter.next();
            Waveforms waves = chan.getWaveforms();
            Waveforms waves2 = new Waveforms();
            Iterator iter3 = waves.iterator();
            while (iter3.hasNext()) {
                Waveform w = (Waveform) iter3.next();
                Waveform wave2 = Decimator.decimat(w, mps);
                waves2.addSorted(wave2);
            }
            waves.clear();
            Iterator iter4 = waves2.iterator();
            while (iter4.hasNext()) {
                Waveform w = (Waveform) iter4.next();
                waves.addSorted(w);
            }
        }
    }

    /**
     * Forwards spike removal to every channel in the subtree.
     */
    public void removeSpikes() {
        ArrayList<Channel> chans = getChannelsNoSort();
        if (chans != null) {
            for (Channel chan : chans) {
                chan.removeSpikes();
            }
        }
    }

    /**
     * Same as removeSpikes() but passes num to each channel unchanged.
     */
    public void removeSpikes(int num) {
        ArrayList<Channel> chans = getChannelsNoSort();
        if (chans != null) {
            for (Channel chan : chans) {
                chan.removeSpikes(num);
            }
        }
    }

    /**
     * Each channel applies the same clipping value f.
     */
    public void clipAmplitude(float f) {
        ArrayList<Channel> chans = getChannelsNoSort();
        if (chans != null) {
            for (Channel chan : chans) {
                chan.clipAmplitude(f);
            }
        }
    }

    /**
     * Shifts the time of all children.
     *
     * @param millisecs
     */
    public void moveTime(long millisecs) {
        // Pure recursion: the same millisecond shift is passed unchanged to every child.
        if (getChildren() != null) {
            for (SeisItem ourChild : getChildren().values()) {
                ourChild.moveTime(millisecs);
            }
        }
    }

    /**
     * returns true if any Channel is a member of the selected SeisItem and has
     * countConverters
     *
     * @return
     */
    public boolean hasCountConverter() {
        // True if any channel has a count converter; it scans all channels without stopping early.
        ArrayList<Channel> chans = getChannelsNoSort();
        Iterator iter = chans.iterator();
        boolean found = false;
        while (iter.hasNext()) {
            Channel chan = (Channel) iter.next();
            if (chan.hasCountConverter()) {
                found = true;
            }
        }
        return found;
    }

    /**
     * returns true if any Channel is a member of the selected SeisItem and has
     * Waveforms
     *
     * @return
     */
    public boolean hasWaveforms() {
        // Stops at the first channel with waveforms; an empty subtree yields false.
        ArrayList<Channel> chans = getChannelsNoSort();
        for (Channel chan : chans) {
            if (chan.hasWaveforms()) {
                return true;
            }
        }
        return false;
    }

    /**
     * returns the channels in the selected SeisItem with the given units
     *
     * @param units
     * @return
     */
    public SortedChannels getChannels(int units) {
        // Filters by unit code while inserting with addSorted, so the result is sorted like
        // getChannels().
        SortedChannels bigVector = new SortedChannels();
        ArrayList<Channel> siteChans = getChannelsNoSort();
        if (siteChans != null) {
            for (Channel chan : siteChans) {
                if (chan.getUnits() == units) {
                    bigVector.addSorted(chan);
                }
            }
        }
        return bigVector;
    }

    /**
     * does a Channel with the given units exist in the selected SeisItem
     *
     * @return
     */
    public boolean hasChannels(int units) {
        // Builds the full filtered list just to test whether it is non-empty.
        SortedChannels chans = getChannels(units);
        return !chans.isEmpty();
    }

    @Override
    public String toString() {
        // String.valueOf(fParent) calls the parent's toString, which prints its own parent, so the
        // output covers the whole chain to the root; the counter shown is the global creation
        // count, not a per-item value.
        return "Name             = " + fName + "\n"
                + "ObjectCounter    = " + fObjectCounter + "\n"
                + "Parent SeisItem  = " + String.valueOf(fParent) + "\n"
                + "SeisHash children= " + String.valueOf(fChildren);
    }

    /**
     * Produces the same text as toString.
     */
    public String toLongString() {
        return "Name             = " + fName + "\n"
                + "ObjectCounter    = " + fObjectCounter + "\n"
                + "Parent SeisItem  = " + String.valueOf(fParent) + "\n"
                + "SeisHash children= " + String.valueOf(fChildren);
    }

    /**
     * The changed flag is read from the root; in this class the root reports false.
     */
    public boolean getChanged() {
        if (fParent != null) {
            return fParent.getChanged();
        } else {
            return false;
        }
    }

    /**
     * Forwarded to the root; at the root this class drops the value.
     */
    public void setChanged(boolean c) {
        if (fParent != null) {
            fParent.setChanged(c);
        }
    }

    /**
     * Sums every channel's sample count in an int.
     */
    public int getNumSamples() {
        ArrayList<Channel> chans = getChannelsNoSort();
        int s = 0;
        if (chans != null) {
            for (Channel chan : chans) {
                s += chan.getNumSamples();
            }
        }
        return s;
    }

    /**
     * Forwards to every channel; decompress below reverses it the same way.
     */
    public void compress() {
        ArrayList<Channel> chans = getChannelsNoSort();
        if (chans != null) {
            for (Channel chan : chans) {
                chan.compress();
            }
        }
    }

    public void decompress() {
        ArrayList<Channel> chans = getChannelsNoSort();
        if (chans != null) {
            for (Channel chan : chans) {
                chan.decompress();
            }
        }
    }

    /**
     * Each channel refines its own P arrival independently.
     */
    public void improvePArrival() {
        ArrayList<Channel> chans = getChannelsNoSort();
        if (chans != null) {
            for (Channel chan : chans) {
                chan.improvePArrival();
            }
        }
    }

    /**
     * The same calendar is passed to every channel.
     */
    public void zeroFillStart(SeisCalendar cal) {
        ArrayList<Channel> chans = getChannelsNoSort();
        for (Channel chan : chans) {
            chan.zeroFillStart(cal);
        }
    }

    /**
     * Forwards to every channel in the subtree.
     */
    public void clearFilteredWaves() {
        ArrayList<Channel> chans = getChannelsNoSort();
        for (Channel chan : chans) {
            chan.clearFilteredWaves();
        }
    }

    /**
     * Walks the tree below this SeisItem.
     */
    public void printTree() {
        // Recurses depth-first into every child.
        String parentName = "(no parent)";
        if (fParent != null) {
            parentName = fParent.getName();
        }
        if (fChildren != null) {
            for (SeisItem si : fChildren.values()) {
                si.printTree();
            }
        }
    }

    /**
     * add all histogram statuses found down the item tree.
     *
     * @param hs histogram statuses
     */
    public void addHistogramStatus(HistogramStatus hs) {
        // The same HistogramStatus is handed to every child, so all statuses found in the subtree
        // accumulate in that one object.
        if (fChildren != null) {
            for (SeisItem si : fChildren.values()) {
                si.addHistogramStatus(hs);
            }
        }
    }

    /**
     * Pure recursion to every child.
     */
    public void fillUnknownUnits() {
        if (fChildren != null) {
            for (SeisItem si : fChildren.values()) {
                si.fillUnknownUnits();
            }
        }
    }

    /**
     * Pure recursion with sps passed unchanged to every child.
     */
    public void simpleDecimate(int sps) {
        if (fChildren != null) {
            for (SeisItem si : fChildren.values()) {
                si.simpleDecimate(sps);
            }
        }
    }

    /**
     * Each channel's Waveforms object merges its last waves using the given microsecond value.
     */
    public void mergeLastWaves(long microsecs) {
        ArrayList<Channel> chans = getChannelsNoSort();
        for (Channel chan : chans) {
            Waveforms waves = chan.getWaveforms();
            waves.mergeLastWaves(microsecs);
        }
    }
    /**
     * Both info strings are copied by reference into every clone variant.
     */
    public String _infoTitle = null;
    public String _info = null;
    /**
     * Not carried over by any clone variant; getDescription turns null into "".
     */
    protected String _description = null;
}
