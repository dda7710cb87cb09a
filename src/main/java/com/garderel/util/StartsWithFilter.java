/*
 * Filename filter that accepts names whose prefix match equals fAccept, so false inverts the test,
 * optionally requiring a readable file, with a lifetime cap on accepted names.
 */
package com.garderel.util;

import java.io.File;
import java.io.FilenameFilter;

public class StartsWithFilter implements FilenameFilter
{
	String fStart = "";
	boolean fAccept = true;
	boolean fMustBeFile = true;
	int count = 0;
	public StartsWithFilter(String startStr, boolean accept) 
	{
		fStart = startStr;
		fAccept = accept;
	}
	public StartsWithFilter(String startStr, boolean accept, boolean mustBeFile) 
	{
		fStart = startStr;
		fAccept = accept;
		fMustBeFile = mustBeFile;
	}
	@Override
	public boolean accept(File dir,String name)
    {
       boolean result;
	   if (count < 10000) {
		   result = name.startsWith(fStart) == fAccept;
		   if (result) {
				File f = new File(dir,name);
				if (fMustBeFile) result = result && f.isFile() && f.canRead();
		   }
		   // count only grows when a name passes, so at most 10000 names are ever accepted;
		   // nothing resets it.
		   result = result && count++ < 10000;
	   }
	   else { 
		   result = false;
	   }
       return result;
    }
}
