/*
 * Represents a directory on a station and lists it by running the khdir.sh command built in
 * KhItem, printing the script's output.
 */
package com.garderel.kh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;

public class KhDir extends KhItem
{
  public KhDir( String station, String id, String path )
  {
    super( station, id, path );
  }

  public KhDir( String station, String id, Path p )
  {
    super( station, id, p );    
  }
  public KhDir( String station, String id, String parent, String name )
  {
    super( station, id, parent, name );    
  }
  
  public KhDir( String station, String id, KhItem parent, String name )
  {
    super( station, id, parent, name );    
  }
  
  public ArrayList<KhItem> get()
  {
    String cmd = khDirCmd();
    String result = "";
    try
    {
      final Process p = Runtime.getRuntime().exec( cmd );
      // Standard error is drained on its own thread so the script cannot stall on a full error
      // pipe while standard output is being read.
      Thread drain = new Thread( () -> { try( InputStream es = p.getErrorStream()) { while( es.read() != -1 ) { } } catch( IOException e ) { } } );
      drain.start();
      try( BufferedReader br = new BufferedReader( new InputStreamReader( p.getInputStream())))
      {
        String line;
        while(( line = br.readLine()) != null )
        {
          System.out.println( "^^^^" + line + "^^^^");
          // Lines are joined with no separator between them.
          result += line;
        }
        p.waitFor();
      }
      catch( InterruptedException ex )
      {
        // The interrupt flag is restored, and the finally block still destroys the process.
        Thread.currentThread().interrupt();
      }
      finally
      {
        p.destroy();
      }
    }
    catch( IOException ex )
    {
      System.out.println( "KhDir.get(" + cmd + "): " + ex.getMessage());
    }
    System.out.println( result );
    return null;
  }
  
  public static void main( String args[] )
  {
    String path = "/";
    KhDir d = new KhDir( "XXX", "021234", path );
    // For "/" the parent path is null, so getParentDir builds a KhDir with no path, which prints
    // as an empty string.
    System.out.println( d + "    " + d.getParentDir());
  }
}
