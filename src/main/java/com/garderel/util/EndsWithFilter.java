package com.garderel.util;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

//==================================================================
/** returns true for files or directories ending with a given string.
 * 
 * for case insensitive comparison, the string is lower cased 
 * and filename filter string is converted to lower case before it
 * is compared to make it case insensitive
 * 
 */

public class EndsWithFilter extends FileFilter 
							implements java.io.FileFilter, FilenameFilter
{
	String 		fEnd[] 			 = null;
	boolean		fAccept 		 = true;
	boolean		fAcceptDirs 	 = true;
	boolean		fCaseSensitive 	 = true;
	String		fDescription	 = "";
	
	
	/** create a new filter for a given string.
	 * 
	 */
	public EndsWithFilter ( 	String 	endStr, 
								boolean accept, 
								String	description,
								boolean caseSensitive)
	{	if (! caseSensitive)
			endStr = endStr.toLowerCase();
		// Only this constructor lowercases the ending; the array constructors leave case-sensitive
		// matching on.
		fEnd = new String[1];
		fEnd[0] = endStr;
		fAccept = accept;
		fDescription = description;
		fCaseSensitive = caseSensitive;
	}
	
	/** create a new filter with multiple filter endings.
	 * 
	 */
	public EndsWithFilter ( 	String 	endStr[], 
								boolean accept, 
								String	description)
	{	fEnd = endStr;
		// The caller's array is kept by reference, and case-sensitive matching stays on.
		fAccept = accept;
		fDescription = description;
	}
	
	/** create a new filter with multiple filter endings.
	 * 
	 */
	public EndsWithFilter (   String 	endStr[], 
							  boolean 	accept, 
							  String	description,
							  boolean	acceptDirs)
	{	this(endStr, accept, description);
		setAcceptDirs(acceptDirs);
	}
	
	public final void setAcceptDirs(boolean accept)
	{	fAcceptDirs = accept;
	}
	
	
	/** return true for files or directories ending with the given end string.
	 * 
	 */
	@Override
	public boolean accept(File f)
	{	if (fAcceptDirs && f.isDirectory())
			return true;
		// Case-insensitive mode expects the stored endings to be lowercase already, as the
		// single-ending constructor stores them.
		String name = f.getName();
		if (! fCaseSensitive)
			name = name.toLowerCase();
		
		// The first matching ending decides; a matching directory is rejected when directories are
		// not accepted.
		for (String endbit  : fEnd)
		{	if (name.endsWith(endbit))
			{	if ((! fAcceptDirs) && f.isDirectory())
					return false;
				return fAccept;
			}
		}
		// No ending matched, so the result is inverted: with accept false, the filter passes
		// everything except the listed endings.
		return ! fAccept;
	}

	/** used by FileChoosers
	 * 
	 */
	@Override
	public String getDescription()
	{	return fDescription;
	}
	
	/** get the first file ends string
	 * 
	 */
	public String getEnd()
	{	return fEnd[0];
	}
	
	/** get all filter strings
	 * 
	 */
	public String[] getEnds()
	{	return fEnd;
	}
	
	/** for FileNameFilter.accept
	 * 
	 */
	@Override
	public boolean accept(File dir, String name) {

		// Builds the full path so that the directory test checks the real file.
		File f = new File(dir, name);		
		return accept(f); 		// call the above routine
	}

}
