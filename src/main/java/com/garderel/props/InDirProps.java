/*
 * Reads and writes indexed input-folder settings and turns them into a FolderWatchers group. Index
 * 0 uses bare keys, and higher indexes add a .N suffix.
 */
package com.garderel.props;

import com.garderel.util.FolderWatcher;
import com.garderel.util.FolderWatchers;
import com.garderel.util.PropertyFile;
import com.garderel.util.ReceiveProcessDelete;

public class InDirProps extends PropertyFile {
    public InDirProps(String filename) {
        super(filename);
    }

    public InDirProps(PropertyFile master) {
        super(master);
    }

    private String getKey(String base, int index) {
        String k = base;
        // Example: (indir, 0) gives indir, and (indir.waitmillisecs, 2) gives
        // indir.waitmillisecs.2.
        if (index > 0) {
            k += "." + index;
        }
        return k;
    }

   public String getInDir(int index) {
      String key = getKey("indir", index);
      return getStr(key, null);
   }
   public void setInDir(String val, int index) {
      String key = getKey("indir", index);
      this.put(key, val);
   }
   public long getInDirWait(int index) {
      String key = getKey("indir.waitmillisecs", index);
      // The wait defaults to 12000 ms when the index has no wait key.
      return getInt(key, 12000);
   }
   public void setInDirWait(long val, int index) {
      String key = getKey("indir.waitmillisecs", index);
      this.put(key, ""+val);
   }
   // one watcher per consecutive indir entry, stopping at the first missing one
   public final FolderWatchers makeFolderWatchers(ReceiveProcessDelete rpd) {
      FolderWatchers watchers = new FolderWatchers();
      boolean okay;
      int counter = 0;
      watchers.setReceiver(rpd);
      // With indir and indir.1 set but indir.2 absent, two watchers are made even if indir.3
      // exists; all of them share the receiver set above.
      do {
         String indir = getInDir(counter);
         okay = indir != null;
         if (okay) {
            long waitmsecs = getInDirWait(counter);
            FolderWatcher fw = new FolderWatcher(indir);
            fw.setMillisecsToWait(waitmsecs);
            watchers.add(fw);
         }
         counter++;
      } while (okay);
      return watchers;
   }

}
