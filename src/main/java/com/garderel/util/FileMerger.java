/*
 * Passes the source and destination paths, as files, to FileUtil.mergeFile.
 */
package com.garderel.util;

import java.io.File;
import java.io.IOException;

public class FileMerger
{
	/** appends src to dest */
	public static void Concatenate(String dest, String src) throws IOException
	{
		FileUtil.mergeFile(new File(src), new File(dest));
	}
}
