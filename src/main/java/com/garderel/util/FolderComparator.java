package com.garderel.util;

import java.io.File;
import java.util.Comparator;

//=================================================================================
/** used to sort File array by date modified
 * 
 */
public class FolderComparator implements Comparator<File> {
	/** used to sort File array by date files last modified, directories first
	 * 
	 */

    @Override
    public int compare(File f1, File f2)
    {	int rtn;
        // Nulls sort last and directories come before files, then older modification times first.
        if (f1 == null && f2 == null)
            rtn = 0;
        else if (f1 == null)
            rtn = 1;
        else if (f2 == null)
            rtn = -1;
        else if (f1.isDirectory() && ! f2.isDirectory())
            rtn = -1;
        else if (! f1.isDirectory() && f2.isDirectory())
            rtn = 1;
        else
        {	rtn = (f1.lastModified() < f2.lastModified()) ? -1 : 1;
            // Equal times return 0, keeping the comparator consistent with equality.
            if (f1.lastModified() == f2.lastModified())
                rtn = 0;
        }
        return rtn;
    }
}
