/*
 * Marks a station item as a file rather than a directory; it adds no behaviour, and each
 * constructor passes its arguments straight to KhItem.
 */
package com.garderel.kh;

import java.nio.file.Path;

public class KhFile extends KhItem
{
  public KhFile( String station, String id, String path )
  {
    super( station, id, path );    
  }

  public KhFile( String station, String id, Path p )
  {
    super( station, id, p );    
  }
  
  public KhFile( String station, String id, String parent, String name )
  {
    super( station, id, parent, name );    
  }
  
  public KhFile( String station, String id, KhItem parent, String name )
  {
    super( station, id, parent, name );    
  }
}
