/*
 * Ensures a database file exists under the given folder, copying it out of the application jar the
 * first time. If the resource path of this class does not point into a jar, a fixed jar under the
 * working directory's dist/lib is used instead.
 */
package com.garderel.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

//=====================================================================================

public class ExtractDatabase extends ExtractFiles {
	public static final String DB_NAME_JAVU   = "eqsuite.dbs";
	public static final String DB_NAME_SQLITE = "eqsuitelite.db";
	public static final String EXTRACT_DB_CLASS = "ExtractDatabase.class";
			
	public ExtractDatabase(String eqSuitePath, String dbName)  throws IOException, 
																		URISyntaxException 
			{
				// eqSuitePath must end with a separator, since the name is appended to it
				// directly.
				String path = eqSuitePath + dbName;
				File f = new File(path);
				if (! f.exists()) {
					String theJarFile = getJarPath(EXTRACT_DB_CLASS);
					if (theJarFile.endsWith(EXTRACT_DB_CLASS)) {
						theJarFile = System.getProperty("user.dir") + "/dist/lib/eqfocus.jar";
					}
					JarFile jarFile = new JarFile(theJarFile);
					try {
						JarEntry entry = jarFile.getJarEntry("com/garderel/eqfocus/" + dbName);
						ExtractFile(path, jarFile, entry);
					} finally {
						jarFile.close();
					}
				}
				
			}
}
