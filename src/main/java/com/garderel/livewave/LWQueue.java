/*
 * Keeps a bounded, newest-first list of live waveform segments and seismic arrivals for polling
 * clients. Data sets, from a file via putFile or passed straight to putWaves, are split into
 * one-channel, one-waveform pieces. Each piece and each arrival is pushed to the front, and the
 * list is then re-sorted by epoch through LWWave.compareTo. A list above its cap recycles its last
 * entry instead of allocating a new one. Readers call getWave or getJson with the epoch they last
 * saw and get one merged data set built from the newer leading entries. putWaves, getWave and the
 * private mutating helpers all synchronize on the queue itself.
 */
package com.garderel.livewave;

import com.garderel.fileformat.WaveFormat;
import com.garderel.seismology.Arrival;
import com.garderel.util.Prof;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;

import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;

public class LWQueue extends ArrayList<LWWave> {

    /**
     * Cap used by the reuse and cull checks; the constructor always overwrites this default.
     */
    private int _maxWaves = 20;  

    public LWQueue(int maxWaves) {
        _maxWaves = maxWaves;
    }

    /**
     * Reuse happens only once the list is above the cap, so the list settles at _maxWaves + 1
     * entries. With a cap of 20 and 21 entries, the last entry is removed and re-initialised,
     * nothing is culled, and the add brings the size back to 21.
     */
    private void putWave(SiteDataSet sds) {
        LWWave wave = null;
        if (this.size() > _maxWaves) {
            wave = removeLast();
            if (wave != null) {
                wave.init(sds);
            }
        }
        if (wave == null) {
            wave = new LWWave(sds);
        }

        //cull out oldest
        while (this.size() > _maxWaves) {
            removeLast();
        }
        this.add(0, wave);
    }

    /**
     * Returns null on an empty list, which the callers treat as a signal to allocate a new wave.
     */
    private LWWave removeLast() {
        LWWave w = null;
        int sz = size();
        if (sz > 0) {
            w = remove(sz - 1);
        }
        return w;
    }

    /**
     * Returns the parsed data set after queuing it, or null when the file held none or could not
     * be read. Failures are printed, not thrown.
     */
    public SiteDataSet putFile(File f) {
        SiteDataSet sds = null;
        try {
            sds = WaveFormat.extractSiteDataSet(f);
            if (sds != null) {
                putWaves(sds);
            } else {
                System.out.println("No SiteDataSet: " + f.getPath());
            }
        } catch (IOException ex) {
            System.out.println("Not a wave: " + f.getPath());
        }
        return sds;
    }

    /**
     * Example: a data set with channel A holding two waveforms and channel B holding one yields
     * three clones, A#0, A#1 and B#0. Each clone has one channel with one waveform. Channels
     * without waveforms contribute nothing.
     */
    public static ArrayList<SiteDataSet> getSdsWaves(SiteDataSet sds) {
        ArrayList<SiteDataSet> sdses = new ArrayList<>();
        //make a list of Sds objects, one per data segment
        ArrayList<Channel> chans = sds.getChannelsNoSort();
        for (Channel c : chans) {
            //clone and remove all but this chan
            if (c.hasWaveforms()) {
                // Each clone starts as a full copy, then loses every channel whose dotted name
                // differs from c.
                SiteDataSet chanClone = (SiteDataSet) sds.clone();
                //cull out all but this chan
                ArrayList<Channel> chans2 = chanClone.getChannelsNoSort();
                for (Channel c2 : chans2) {
                    if (!c2.getDottedName().equals(c.getDottedName())) {
                        chanClone.removeChannel(c2);
                    }
                }

                if (!c.getWaveforms().isEmpty()) {
                    //has a wave de-concat it
                    int nWaves = c.getWaveforms().size();
                    for (int i = 0; i < nWaves; i++) {
                        //clone and remove all but this wave
                        SiteDataSet waveClone = (SiteDataSet) chanClone.clone();
                        Channel c2 = waveClone.getChannel(c.getName());
                        Waveform w2 = c2.getWaveforms().get(i);
                        c2.getWaveforms().clear();
                        c2.getWaveforms().add(w2);

                        sdses.add(waveClone);
                    }

                }
            }
        }
        return sdses;
    }

    /**
     * Order matters: segments and arrivals are prepended. Only the final sort puts both
     * into newest-first order.
     */
    public synchronized void putWaves(SiteDataSet sds) {
        ArrayList<SiteDataSet> sdses = getSdsWaves(sds);
        AbstractList<Arrival> arrs = sds.getArrivals();

        //now sort into this mutating queue
        putWaves(sdses);
        putArrivals(arrs);
        sort();
    }

    private synchronized void sort() {
        logChans();
        Collections.sort(this);
        logChans();
    }

    /**
     * Each segment goes to index 0 in list order, so later segments sit ahead of earlier ones
     * until sort() runs.
     */
    private synchronized void putWaves(ArrayList<SiteDataSet> sdses) {
        for (SiteDataSet s : sdses) {
            putWave(s);
        }
    }

    /**
     * Collects from the head of the newest-first list only while entries stay newer than
     * afterEpoch and fewer than maxChunks data sets have been merged. The first entry that fails
     * the test stops collection for the rest of the list. Example: epochs 500, 400, 300 with
     * afterEpoch 350 and maxChunks 5 merges the first two. Arrival-only entries pass the test but
     * add nothing and are not counted. Returns null when afterEpoch equals the newest epoch or the
     * queue is empty.
     */
    public synchronized LWWave getWave(long afterEpoch, int maxChunks) {
        int numChunks = 0;
        if (afterEpoch == getNewestEpoch()) {
            return null;  //client is up-to-date
        }
        //build a Mega-Wave with all in one chan
        if (this.isEmpty()) {
            return null;
        }
        //requesting all channels
        SiteDataSet sds = new SiteDataSet("livewave");
        boolean found = true;
        for (LWWave w : this) {
            long epoch = w.getEpoch();
            if (found && epoch > afterEpoch && numChunks < maxChunks) {
                //gather all newer than last known
                if (w.getSds() != null) {
                    sds.merge((SiteDataSet) w.getSds().clone());
                    numChunks++;
                }
            } else {
                found = false;
            }

        }
        return new LWWave(sds);

    }

    /**
     * Returns an empty string when getWave gives null; sps is passed on to LWWave.getJson, which
     * uses it for decimation.
     */
    public String getJson(long afterEpoch, int sps, int maxChunks) {
        LWWave w = getWave(afterEpoch, maxChunks);
        String s = "";
        if (w != null) {
            logChans();
            s = w.getJson(sps);
        }
        return s;
    }

    /**
     * Runs only when profiling is enabled, listing each entry that has a data set by its start
     * time text and first channel's dotted name.
     */
    private synchronized void logChans() {
        if (Prof.isEnabled()) {
            String chans = "chans:";
            for (LWWave wav : this) {
                if (wav.getSds() == null) {
                    continue; //arrival-only entries have no wave
                }
                chans += "| " + wav.getStart().getTimeText(true, 3) + ":" + wav.getSds().getFirstChannel().getDottedName();
            }
            Prof.log(chans);
        }
    }

    /**
     * Relies on the list already being sorted, so index 0 holds the newest entry; an empty queue
     * reports 0.
     */
    public long getNewestEpoch() {
        if (!isEmpty()) {
            return this.get(0).getEpoch();
        }
        return 0;
    }

    /**
     * Arrivals are prepended in their given order, so the last one ends up first until the sort.
     */
    private synchronized void putArrivals(AbstractList<Arrival> arrs) {
        if (!arrs.isEmpty()) {
            for (Arrival arr : arrs) {
                LWWave wave = null;
                // Same reuse and cull rule as putWave; the arrival also goes to the front.
                if (this.size() > _maxWaves) {
                    wave = removeLast();
                    if (wave != null) {
                        wave.init(arr);
                    }
                }
                if (wave == null) {
                    wave = new LWWave(arr);
                }

                //cull out oldest
                while (this.size() > _maxWaves) {
                    removeLast();
                }
                this.add(0, wave);

            }
        }

    }

}
