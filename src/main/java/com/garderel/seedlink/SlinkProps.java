/*
 * Stores seedlink settings in a property file under indexed keys, one group per Slinktool: host,
 * FDSNWS URL, channels and an enabled flag, plus a global show-selected flag and an output
 * directory. Hosts are counted by scanning indexes from zero up to the first empty host, so the
 * groups must stay contiguous from index 0. getSlinktools and setSlinktools convert between these
 * keys and a Slinktools list, and setSlinktools clears the old groups before writing.
 */
package com.garderel.seedlink;

import com.garderel.util.PropertyFile;

public class SlinkProps extends PropertyFile {

    /**
     * Default file name, built from the folder constant inherited from PropertyFile.
     */
    private static final String PROPERTIES_FILENAME
            = DEFAULT_EQSUITE_FOLDER + "slink.props";

    public SlinkProps() {
        super(PROPERTIES_FILENAME);
    }

    public SlinkProps(String filename) {
        super(filename);
    }

    public SlinkProps(PropertyFile master) {
        super(master);
    }

    //--- host ---------------------------------------------------------------

    public void setHost(String host, String fdsnws, int index) {
        // Host and FDSNWS URL are written as a pair under the same index.
        put("slink.host." + index, host);
        put("slink.fdsnws." + index, fdsnws);
    }

    public String getHost(int index) {
        return getStr("slink.host." + index, "");
    }

    public String getFdsnws(int index) {
        return getStr("slink.fdsnws." + index, "");
    }

    public void removeHost(int index) {
        // Removing a middle index leaves a gap, and getNumHosts stops counting at that gap.
        remove("slink.host." + index);
        remove("slink.fdsnws." + index);
    }

    public int getNumHosts() {
        int i = 0;
        // Counts from index 0 until the first missing or empty host, capped at 1000; with hosts at
        // 0, 1 and 3 this returns 2.
        while (getHost(i).length() > 0) {
            i++;
            if (i >= 1000) {
                break;
            }
        }
        return i;
    }

    //--- chans ---------------------------------------------------------------

    public void setChannels(String chans, int index) {
        put("slink.chans." + index, chans);
    }

    public String getChannels(int index) {
        return getStr("slink.chans." + index, "");
    }

    public void removeChannels(int index) {
        remove("slink.chans." + index);
    }

    //--- showSelected --------------------------------------------------------
    // when slinktool picks the trace its showing, should just the selected one be shown?
    public boolean getShowSelected() {
        return getBoolean("slink.showselected", false);
    }

    public void setShowSelected(boolean show) {
        put("slink.showselected", show);
    }

    //--- enabled -------------------------------------------------------------
    public boolean getEnabled(int index) {
        // A missing enabled flag defaults to true, so hosts saved without one are treated as
        // enabled.
        return getBoolean("slink.enabled." + index, true);
    }

    public void setEnabled(boolean enabled, int index) {
        put("slink.enabled." + index, enabled);
    }

    public void removeEnabled(int index) {
        remove("slink.enabled." + index);
    }

    //--- directory -----------------------------------------------------------

    public String getOutDir() {
        // Seeds the default IRIS entries first when the property set is empty, so reading the
        // directory can add keys.
        shoveInIris();
        return getStr("slink.outdir", "");
    }

    public void setOutDir(String outDir) {
        shoveInIris();
        put("slink.outdir", outDir);
    }

    // push in Iris default values.
    private void shoveInIris() {
        // Fills only a completely empty property set; any existing key, of any kind, stops the
        // defaults.
        if (this.keySet().isEmpty()) {
            this.put("slink.host.0", "rtserve.iris.washington.edu");
            this.put("slink.chans.0", "");
            this.put("slink.enabled.0", "true");
        }
    }

    //--- all props ---------------------------------------------------------------
    public void removeSlinktool(int index) {
        removeHost(index);
        removeChannels(index);
        removeEnabled(index);
    }

    public void removeSlinktools() {
        // The count is taken once before removing, because after index 0 is removed getNumHosts
        // would return 0.
        int n = getNumHosts();
        for (int i = 0; i < n; i++) {
            removeSlinktool(i);
        }
    }

    public Slinktool getSlinktool(int index) {
        // Returns null for an empty or missing host; getSlinktools asks only for indexes below
        // getNumHosts, so it does not add null.
        Slinktool slink = null;
        String host = getHost(index);
        if (!host.isEmpty()) {
            slink = new Slinktool();
            slink.setHost(host, this.getFdsnws(index)); // host & fsdnws urls
            String chans = getChannels(index);
            slink.setPropChans(chans);
            slink.setEnabled(getEnabled(index));
        }
        return slink;
    }

    public Slinktools getSlinktools() {
        Slinktools slinks = new Slinktools();
        int n = getNumHosts();
        for (int i = 0; i < n; i++) {
            slinks.add(getSlinktool(i));
        }
        return slinks;
    }

    public void setSlinktool(Slinktool slink, int index) {
        // A null slink writes nothing, leaving that index empty and ending the host count there.
        if (slink != null) {
            setHost(slink.getHost(), slink.getFdsnws(), index);
            setChannels(slink.getPropChans(), index);
            setEnabled(slink.isEnabled(), index);
        }
    }

    public void setSlinktools(Slinktools slinks) {
        // remove previous
        removeSlinktools();
        int n = slinks.size();
        try {
            for (int i = 0; i < n; i++) {
                Slinktool slink = slinks.get(i);
                setSlinktool(slink, i);
            }
        } catch (IndexOutOfBoundsException iobe) {
            System.out.println("IndexOutOfBounds SlinkProps.setSlinktools()");
            iobe.printStackTrace(System.out);
        }
    }

}
