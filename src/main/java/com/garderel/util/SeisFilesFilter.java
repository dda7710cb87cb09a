package com.garderel.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * This is a filter for swing JFileChooser or java.io.FileFilter
 */
public class SeisFilesFilter extends FileFilter implements java.io.FileFilter
{
	boolean fFilesOnly = true;
	String fSuffix = null;
	boolean fMustHaveSuffix = true;
	//Filter out files starting with ~
	//Windows makes files that start with ~ when files are open for write.
	//This thwarts false alarms
	boolean fAllowSquiggle = true;
	int fMinBytes = 0;
	int fMaxBytes = Integer.MAX_VALUE;
	/**
	 * filters by file or directories
	 */
	public SeisFilesFilter(boolean filesOnly) 
	{
		fFilesOnly = filesOnly;
	}
	public SeisFilesFilter(boolean filesOnly, String suffix, boolean mustHaveSuffix) 
	{
		fFilesOnly = filesOnly;
		fSuffix = suffix;
		fMustHaveSuffix = mustHaveSuffix;
	}
	public SeisFilesFilter(boolean filesOnly, String suffix, boolean mustHaveSuffix
			, boolean allowSquiggle, int minBytes) 
	{
		fFilesOnly = filesOnly;
		fSuffix = suffix;
		fMustHaveSuffix = mustHaveSuffix;
		fAllowSquiggle = allowSquiggle;
		fMinBytes = minBytes;
	}
	public SeisFilesFilter(boolean filesOnly, String suffix, boolean mustHaveSuffix
			, boolean allowSquiggle, int minBytes, int maxBytes) 
	{
		fFilesOnly = filesOnly;
		fSuffix = suffix;
		fMustHaveSuffix = mustHaveSuffix;
		fAllowSquiggle = allowSquiggle;
		fMinBytes = minBytes;
		fMaxBytes = maxBytes;
	}
	//_________________________________________________________________
	/**
	 * inherited from java.io.FileFilter
	 * Test whether specified file should be included in a file list
	 * @param f A file (may be a directory)
	 */
	@Override
	public boolean accept(File f)
	{
		boolean result = false;
		int crime = 0;		
		if(f != null) {
			// isFile() must equal fFilesOnly, so filesOnly false accepts only existing non-files
			// such as directories.
			result = f.exists() && (f.isFile() == fFilesOnly);
			if (!result) crime=1;
			if (result && fSuffix != null) {
				// With mustHaveSuffix false the test inverts, and names ending in the suffix are
				// rejected.
				result = f.getName().endsWith(fSuffix) == fMustHaveSuffix;
				if (!result) crime=2;
			}
			if(result && fFilesOnly) {
				result = f.canRead();
				if (!result) crime=3;
				if (result) {
					result = fAllowSquiggle || f.getName().charAt(0) != '~';
					if (!result) crime=4;
					long len = f.length();
					// A minimum of 0 or a maximum of Integer.MAX_VALUE switches that size check
					// off.
					if (result && fMinBytes > 0) {
						result = (len >= fMinBytes);
						if (!result) crime=5;
					}
					if (result && fMaxBytes < Integer.MAX_VALUE) {
						result = (len <= fMaxBytes);
						if (!result) crime=6;
					}
				}
			}
		}
		return result;
	}
	//_________________________________________________________________
	/** 
	 * inherited from javax.swing.filechooser
	 * Returns: the description of this filter.
	 */
	@Override
	public String getDescription()
	{
		// The description ignores suffix and size settings.
		String str;
		if (fFilesOnly) str = "Files Only"; 
		else str = "Directories Only";
		return str;
	}
}
