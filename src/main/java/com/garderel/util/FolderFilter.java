package com.garderel.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedList;

//================================================================
/** the folder watcher uses a FilenameFilter to find files to get to
 * process, this Filter returns any folder that has any file in it.
 * <p>Constructor can be supplied with a list of files found previously;
 * if a file is in this list, it is skipped.
 * 
 */
public class FolderFilter implements FilenameFilter {

	private LinkedList<File> _found = null;
	
	public FolderFilter() {
		
	}
	/** constructor passing in a list of previously found files
	 * 
	 */
	public FolderFilter(LinkedList<File> found) {
		_found = found;
	}

	/** only accept directories that contain files
	 * 
	 */
	@Override
	public boolean accept(File current, String name) {
		// Names that look like files are rejected before the disk is touched.
		if (FileUtil.isProbablyFile(name))
			return false;  // no good if has an extension
		
		boolean ok;
		File f = new File(current, name);

		if (f.isDirectory()) {
			if (_found == null) {
				ok = FileUtil.hasFiles(f);  // if no folders previously found, return all folders with files
			} else {
				// contains uses File.equals, which compares path strings, so found entries must be
				// built from the same parent path.
				ok = ! _found.contains(f) && FileUtil.hasFiles(f);
			}
		} else
			ok = false;
		return ok;
	}

}
