package com.garderel.streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Simple class to extract default setting files from jar resources and copy them out to the settings directory.
 *
 */
public class ExtractSettings
{
	public static final String HOME_DIR = System.getProperty("user.home");
	private static final String SEP = System.getProperty("file.separator");
	/**
	 * The leading slash makes Class.getResource resolve this as an absolute classpath path, not
	 * one relative to this package.
	 */
	public static String RESOURCEDIR = "/com/garderel/streams/defaultsettings/";
	private static final String[] FILES =
	{
	 "gecko_sensors"
	};
	
	/**
	 * Are any files present in the list of settings files missing?
	 */
	public static boolean isMissingFiles()
	{
	   boolean missing = false;
	    for (String filename : FILES)
	    {
	      // The path is a plain concatenation, so SETTINGS_DIR must end with a separator.
	      String outpath = Streams.SETTINGS_DIR + filename;
	      File f = new File(outpath);
	      if (!f.exists())
	      {
	    	  missing = true;
	      }
	    }
	    return missing;
	}

	/**
	 * Extract default settings file names in FILES list from the resources
	 */
	public static void extract()
	{
	  // First, check to be certain the settings dir exists
	  File d = new File(Streams.SETTINGS_DIR);
	  if (!d.exists())
	  {
	    d.mkdirs();
	  }
	  
	  // This one buffer is reused for every file.
	  byte[] b = new byte[256];
	  for (String filename : FILES)
	  {
	    try
	    {
	      String resource = RESOURCEDIR + filename;
	      URL u = ExtractSettings.class.getResource(resource);
	      String outpath = Streams.SETTINGS_DIR + filename;
	      InputStream is = u.openStream();
	      if (is != null)
	      {
	        File f = new File(outpath);
	        // gecko_sensors is always overwritten; other files only when missing
	        if (!f.exists() || filename.equals("gecko_sensors"))
	        {
	          try (FileOutputStream fos = new FileOutputStream(f))
	          {
	            int n;
	            while ((n = is.read(b)) != -1)
	            {
	              if (n > 0)
	              {
	                fos.write(b, 0, n);
	              }
	            }
	          }
	          catch (IOException e)
	          {
	            System.out.println("Writing default setting file err:" + e.getMessage());
	            e.printStackTrace(System.err);
	          }
	        }
	      }
	      // The resource stream is closed whether or not a file was written.
	      try
	      {
	        if (is != null)
	        {
	          is.close();
	        }
	      }
	      catch (IOException ioe)
	      {
	        System.out.println("Closing URL after writing setting file err:" + ioe.getMessage());
	        ioe.printStackTrace(System.err);
	      }
	    }
	    catch (IOException t)
	    {
	      System.out.println(t.getMessage());
	      t.printStackTrace(System.err);
	    }
	  }
	}
}
