/*
 * Reads text files from a station's activity folder under the kh root, either stepping through
 * files whose names contain a key, oldest first, with a remembered modification-time cursor, or
 * taking the newest match when it was written recently.
 */
package com.garderel.kh;

import com.garderel.util.FileUtil;

import java.io.File;
import java.io.IOException;

/**
* Activity - reads the activity files kept for a station
*/
public class Activity 
{  
  String _khPath;
  long _lastMod = 0;

  public Activity( String khPath )
  {
    _khPath = khPath;
  }
  
  public String getActivityPath( FileRequest req )
  {
    return getActivityPath( req.stnId() );
  }
  
  public String getActivityPath( String stnId )
  {
    // With khPath "/kh/" and stnId "ABC.021234" this gives "/kh/download/ABC.021234/activity", so
    // khPath must end with a separator.
    return _khPath + "download/" + stnId + "/activity";
  }
  
  public String getActivity( FileRequest req, String key, long after )
  {
    // An after of 0 resumes from the cursor, so repeated calls walk forward through the files.
    if( after == 0 ) after = _lastMod;
    String activityPath = getActivityPath( req );
    File dir = new File( activityPath );
    File oldest = null;
    if( dir.isDirectory() )
    {
      File ff[] = dir.listFiles();
      for( File f : ff )
      {
        if( !f.isFile() ) continue;
        if( !f.getName().contains( key )) continue;
        long fmod = f.lastModified();
        if( fmod < after ) continue;
        if(( oldest == null ) ||
           ( fmod < oldest.lastModified() ))
        {
          oldest = f;
        }
      }
    }
    
    String txt = null;
    if( oldest != null )
    {
      try
      {
        // The cursor moves one millisecond past the chosen file: files modified at 1000 and 2000
        // give 1000 first with cursor 1001, then 2000 on the next call.
        _lastMod = oldest.lastModified() + 1;
        txt = FileUtil.readFile( oldest.getPath() );
        txt = txt.trim();
      }
      catch( IOException ex )
      {
        txt = null;
      }          
    }
    if( _lastMod == 0 && after != 0 )
    {
      _lastMod = after;
    }
    return txt;
  }  
  
  public String getLatestActivity( String stnId, String keyword )
  {
    String s = null;
    String folder = getActivityPath( stnId );
    File f = FileUtil.getNewestFile( new File( folder ), keyword );
    if( f != null )
    {
      long delta = System.currentTimeMillis() - f.lastModified();
        
      // Only files modified less than 120000 ms (two minutes) ago are read; older ones yield an
      // empty string.
      if(( delta < 120000 ) && 
         f.exists() )
      {
        try
        {
          s = FileUtil.readFile( f );
        }
        catch( IOException ioe )
        {
          s = null;
          System.out.println( ioe.getMessage() );
          ioe.printStackTrace( System.out );
        }
      }
    }
    if( s == null )
    {
      s = "";
    }
    return s;
  }
}
