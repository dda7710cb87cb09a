/*
 * Holds one sub-file's byte length, name and format type, and renders them as a readable size
 * line.
 */
package com.garderel.fileformat.bulk;

import com.garderel.util.SeisFormat;

public class SubFileInfo {
	
	protected int fFileBytes;
	protected String fName;
	protected String fFileType;
	
	static final SeisFormat ONE_DECIMAL_FORMAT = new SeisFormat("%.1f");
	
	@Override
	public String toString() {
		
		String str = new String(fName);
		str += " - " + fFileType+ " - ";
		
		// Below 2048 bytes the size is shown in bytes; 5000 shows as 4kb, and 1500000 shows as
		// about 1.4mb.
		if ( fFileBytes < 2048 )
			str += fFileBytes + " bytes";
		else {
			double kilobytes = fFileBytes / 1024.0;
			if ( fFileBytes < 1024000 )
				str += (int) kilobytes + "kb";
			else {
				double megabytes = kilobytes / 1024.0;
				if ( fFileBytes < 102400000 )
					str += ONE_DECIMAL_FORMAT.form(megabytes) + "mb";
				else
					str += (int) megabytes + "mb";
			}
		}
		return str;
	}

}
