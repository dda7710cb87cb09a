/*
 * Reads settings from the eqserver.properties file through PropertyFile and exposes them as typed
 * getters, each with a default. Indexed entries such as servers, users and paths are stored under
 * numbered keys, while the database settings are combined into a SeisDB. The constructors only
 * decide where the file lives; all lookups go through the inherited getStr and getFloatArray.
 */
package com.garderel.servlet;

import com.garderel.database.SeisDB;
import com.garderel.util.PropertyFile;

import java.io.File;

import javax.servlet.http.HttpSession;

//-------------------------------------------------------
//ESProps
//!  Class to read and store the eqserver properties file.
//    Adapted for servlet use
//-------------------------------------------------------
public class ESProps extends PropertyFile
{

  public static final String FILENAME = "eqserver.properties";

  public ESProps ( String sessionPath, int notUsed)
  {
    this(sessionPath, FILENAME, 8);
  }


  /**
   * The path is sessionPath, the platform separator, then filename; for example "/srv" gives
   * "/srv/eqserver.properties" on Unix-like systems.
   */
  public ESProps ( String sessionPath, String filename, int notUsed)
  {
    super(sessionPath + File.separator + filename);
  }
  
  public ESProps (HttpSession session, int notUsed)
  {
	  // Takes the context root's real path and then its parent, so the file is looked up beside
	  // the web application directory, not inside it.
	  String sessionPath = session.getServletContext().getRealPath(File.separator);
      String path = (new File(sessionPath)).getParent()
      + File.separator + FILENAME;

      setPath (path);
  }


  /**
   * Indexed keys append the index, so getServer(2) reads "server.2"; the other indexed getters use
   * the same scheme.
   */
  public String getServer ( int i )
  {
    return getStr ( "server."+i, "end" );
  }

  public String getServerName ( int i )
  {
    return getStr ( "servername."+i, "end" );
  }

  public String getContinuousPath ( int i )
  {
    return getStr ( "continuouspath."+i, "end" );
  }

  public String getTriggerPath ( int i )
  {
    return getStr ( "triggerpath."+i, "end" );
  }

  public String getUser ( int i )
  {
    return getStr ( "user."+i, "end" );
  }

  public String getArchiveFormat ( int i )
  {
    return getStr ( "archiveformat."+i, "xxx" );
  }

  public String getPass ( int i )
  {
    return getStr ( "pass."+i, "end" );
  }

  public String getDBDriver()
  {
    return getStr ("dbdriver", "sun.jdbc.odbc.JdbcOdbcDriver");
  }

  public String getDBUrl()
  {
    return getStr ("dburl", "jdbc:odbc:eqBase");
  }

  public String getDBUser()
  {
    return getStr ("dbuser", "");
  }

  public String getDBPassword()
  {
    return getStr ("dbpassword", "");
  }

  
  /**
   * Builds a new SeisDB on each call from the four database settings, falling back to their
   * defaults.
   */
  public SeisDB getSeisDB()
  {
	  return new SeisDB(getDBDriver(), getDBUrl(), getDBUser(), getDBPassword());
  }

  public String getSeismographDomain() { return getStr("seismographdomain", "devices.example"); } 

  /**
   * @param mapname name of the map
   * @return the corner coordinates stored for the named map
   */
  public float[] getMapCoords(String mapname)
  {
	  float coords[] = getFloatArray("corners." + mapname);
	  return coords;
  }
 
  /** 
   * @return the net name of the website homepage
   */
  public String getHomepage()
  {
	  return getStr("homepage", "www.company.example");
  }
  
}
