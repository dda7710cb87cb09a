/*
 * Helpers for copying jar entries to disk and for locating the jar that holds a class. ExtractFile
 * creates the parent folders, then streams the entry in 1 KB chunks; existing files and null
 * entries are left untouched.
 */
package com.garderel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

//=====================================================================================

public class ExtractFiles {
	public static final String SLASH = System.getProperty("file.separator");
	
	
	/**
	 * Returns true when the parent folder already exists, otherwise the result of mkdirs for that
	 * folder.
	 */
	protected boolean createDirectories(File path) {
		File apath = new File(path.getParentFile().getAbsolutePath());
		
		if (apath.exists()) {
			return true;
		}
		File dirpath = new File(path.getParentFile().getAbsolutePath());
		path = new File(dirpath, ".");
		return dirpath.mkdirs();
	}


	/** extract a file only if it doesn't already exist
	 * 
	 */
	protected void ExtractFile(String filename, JarFile jarfile, JarEntry entry) throws IOException {
		File afile = new File(filename);
		byte[] buffer = new byte[1024];
		OutputStream out;
		InputStream in;

		if (! afile.exists()) {
			if (entry != null) {
				createDirectories(afile);
				out = new FileOutputStream(filename);
				in = jarfile.getInputStream(entry);
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				in.close();
				out.close();
			}
		}
	}


	public ExtractFiles() throws IOException, URISyntaxException {
	}

	/** returns path to jar given class name defined in the jar file
	 * 
	 */
	public String getJarPath(String resource) {
		// Inside a jar the resource resolves to a form like file:/a/b.jar!/pkg/X.class; the file:
		// prefix is dropped, %20 becomes a space, and the text before '!' is the jar path.
		String path = this.getClass().getResource(resource).getFile();
		if (path.startsWith("file:")) {
			path = path.substring(5);
		}
		path = path.replace("%20", " ");
		StringTokenizer st = new StringTokenizer(path, "!");
		return st.nextToken();
	}

}
