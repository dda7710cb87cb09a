package com.garderel.util;

import java.io.File;
import java.util.Comparator;

//=====================================================================================
/** used to sort File array by date modified
 * 
 */

public class FileModifiedComparator implements Comparator<File>  {

	/** used to sort File array by date modified
	 * 
	 */
	@Override
	public int compare(File f1, File f2)
	{	int r;
		long m1, m2;
		try {
			m1 = f1.lastModified();
			m2 = f2.lastModified();
			if (m1 == m2)
				return 0;
		} catch (Exception e) {
			System.out.println("FileModifiedComparator.compare: " + e.getMessage());
			// If reading the times throws, the first file sorts after the second.
			return 1;
		}
		// Earlier modification sorts first.
		r = (m1 < m2) ? -1 : 1;
		return r;
	}
}
