/*
 * Holds a path on a station, tagged with station and id, and builds the shell command that asks
 * the khdir.sh script under a shared gecko root to list that path.
 */
package com.garderel.kh;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
* KhItem - either directory or file
*/
public class KhItem 
{
  public String _station = null;
  public String _id = null;
  
  /**
   * Static, so changing it moves the script location for every item.
   */
  public static Path _geckoPath = Paths.get( "/gecko");
  public Path _path = null;
  
  public KhItem( String station, String id, String path )
  {
    _path = Paths.get( path );
    _station = station;
    _id = id;
  }
  
  public KhItem( String station, String id, Path p )
  {
    _path = p;
    _station = station;
    _id = id;
  }
  
  public KhItem( String station, String id, String parent, String name )
  {
    if( parent == null )
    {
      _path = null;
    }
    else
    {
      _path = Paths.get( parent, name );
    }
    _station = station;
    _id = id;
  }
  
  public KhItem( String station, String id, KhItem parent, String name )
  {
    // A parent without a path prints as "", so the result is just the relative name.
    _path = Paths.get( parent.toString(), name );
    _station = station;
    _id = id;
  }
  
  public String getName()
  {
    return _path.getFileName().toString();
  }
  
  public String getParentStr()
  {
    Path par = _path.getParent();
    // A root or single-name path has no parent and gives "".
    if( par == null ) return "";
    return _path.getParent().toString();
  }
  
  public Path getParentPath()
  {    
    if( _path == null ) return null;
    return _path.getParent();
  }
  
  public KhDir getParentDir()
  {
    return new KhDir( _station, _id, getParentPath());
  }
  
  @Override
  public String toString()
  {
    if( _path == null ) return "";
    return _path.toString();
  }
  
  public static String khDirCmd( String station, String id, String path )
  {
    // For station "ABC", id "021234" and path "/data" this yields /gecko/khdir.sh ABC.021234
    // "/data".
    return _geckoPath + "/khdir.sh " + station + "." + id + " \"" + path + "\"";
  }
  
   public String khDirCmd( String path )
  {
    return khDirCmd( _station, _id, path );
  }
   
   public String khDirCmd()
   {
     return khDirCmd( _path.toString());
   }
}
