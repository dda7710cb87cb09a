/*
 * Watches a folder for incoming waveform files and feeds the ones it can parse into an LWQueue. A
 * FolderWatcher built in the constructor is handed to the base class. process parses names ending
 * in ".ms" into a data set and pushes it into the queue. When _writeToEqLogger is set, process
 * also writes a copy into _eqloggerBase. delete removes handled files, keeps ".ss" files, and
 * every twenty-odd calls sweeps the folder for stale files.
 */
package com.garderel.livewave;

import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.seed.MiniSeed;
import com.garderel.util.EndsWithFilter;
import com.garderel.util.FileModifiedComparator;
import com.garderel.util.FileUtil;
import com.garderel.util.FolderWatcher;
import com.garderel.util.Prof;
import com.garderel.util.ReceiveProcessDelete;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SortedChannels;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class LWRpd extends ReceiveProcessDelete {

    private FolderWatcher _watcher = null;
    private LWQueue _q = null;
    /**
     * Counts delete calls since the last sweep of the folder.
     */
    private int _counter = 0;
    private boolean _writeToEqLogger = false;
    /**
     * Output folder for copies, used only when _writeToEqLogger is true.
     */
    private String _eqloggerBase = "/var/ftp/incoming/eqlogger/in";

    public LWRpd(String path, int queuelength) {

        _q = new LWQueue(queuelength);

        //make a filter
        String[] ends = new String[1];
        ends[0] = ".ss";
        // Filter built from the single ".ss" ending and passed to the watcher below.
        EndsWithFilter filter = new EndsWithFilter(ends, false, "miniseed packets");

        //set RPD
        _watcher = new FolderWatcher(path, this, 1, filter);
        _watcher.setIdleMillisecs(500);
        _watcher.setMillisecsToWait(500);
        _watcher.setName("Live Wave Watcher");
        this.setWatcher(_watcher);
    }

    public LWQueue getQueue() {
        return _q;
    }

    @Override
    public void process(File f, int numFiles) throws Throwable {
        SiteDataSet sds = null;

        Prof.log("Start process file " + f.getName() + "len=" + f.length());
        if (f.getName().endsWith(".ms")) {
            try {
                sds = WaveFormat.extractSiteDataSet(f);
                if (sds == null) {
                    Prof.log("sds==null");
                } else {
                    Prof.log("Have sds");
                    SortedChannels chans = sds.getChannels();
                    for (Channel c : chans) {
                        Prof.log("sds chan=" + c.getDottedName());
                    }
                }

            } catch (IOException ex) {
                Prof.log("Not a wave: " + f.getPath());
            }

            if (sds != null) {
                //put in q
                _q.putWaves(sds);
                if (_writeToEqLogger) {
                    //make eqlogger miniseed files
                    if (sds.getDuration() >= 45000) {
                        FileUtil.copyFile(f, new File(_eqloggerBase, f.getName()));
                    } else {
                        String name = MiniSeed.getMinuteFilename(sds);
                        MiniSeed ms = new MiniSeed();
                        ms.write(sds, new File(_eqloggerBase, name));
                    }
                }
            }
        }

    }

    @Override
    //=========================================================
    public void delete(File f) {
        //override default delete beh.
        if (!f.getName().endsWith(".ss")) {
            super.delete(f);  //delete by default beh. for .ms
        }
        //LW keeps the .ss files
        if (_counter > 20) {

            //on all files, check for older ones after 20 have come along
            deleteOld(f.getParentFile());
            _counter = 0;
        }
        _counter++;

    }

    //helper for delete()
    //=========================================================
    //=========================================================
    private static void deleteOld(File folder) {
        if (folder == null) {
            return;
        }
        File[] f = folder.listFiles();
        if (f == null) {
            return;
        }
        try {
            Arrays.sort(f, new FileModifiedComparator());
        } catch (Exception e) {
            System.out.println("FileUtil.deleteOldFile()  " + e.getMessage());
        }

        //remove old items, keeping the .ss files
        long msec = System.currentTimeMillis() - (60 * 1000);
        // Bounds the work of one sweep to 100 files.
        int n = Math.min(f.length, 100);
        for (int i = 0; i < n; i++) {
            File ff = f[i];
            if (!ff.getName().endsWith(".ss")) {
                long lm = ff.lastModified();
                if (lm < msec) {
                    ff.delete();
                }
            }

        }
    }
}
