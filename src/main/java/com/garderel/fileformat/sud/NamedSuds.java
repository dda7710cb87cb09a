/*
 * Base for SUDS structures that carry station identity in two forms: a short stat ident read
 * before the subclass data and a long ident read after it. read and write both run in the order
 * stat ident, guts, long ident, and subclasses supply readGuts and writeGuts. Setters update both
 * idents, while getNetwork and getStation prefer the long ident's value when it is non-null.
 */
package com.garderel.fileformat.sud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class NamedSuds extends SUDS_IO
{
  public SUDS_STATIDENT fStatIdent = new SUDS_STATIDENT();
  
  public SUDS_LONGIDENT fLongIdent = new SUDS_LONGIDENT();

  public NamedSuds()
  {
    super();
  }
  
  public void readStatIdent(InputStream is) throws IOException
  {
    // Read stuff from old style ident:
    fStatIdent = new SUDS_STATIDENT(is);    
  }
  
  public void readLongIdent(InputStream is) throws IOException
  {
    // Read stuff from long ident
    if(is.available()>= SUDS_LONGIDENT.LENGTH)  
      fLongIdent = new SUDS_LONGIDENT(is);
    else
      fLongIdent = new SUDS_LONGIDENT();
  }
  
  public void writeStatIdent(OutputStream os) throws IOException
  {
    fStatIdent.write(os);    
  }
  
  public void writeLongIdent(OutputStream os) throws IOException
  {
    // Null long ident fields are filled from the stat ident first, so the long ident that is
    // written has every part set.
    fixLongIdent();
    // Write stuff to long ident
    fLongIdent.write(os);    
  }
  
  @Override
  public void read(InputStream iis, SUDS_STRUCTAG tag) throws IOException
  {
    // All three reads below take their bytes from the stream that getStructStream returns for this
    // tag.
    InputStream is = getStructStream(iis, tag);
    
    // Read stuff from old style ident:
    readStatIdent(is);
    
    // call the guts:
    readGuts(is,tag);
    
    readLongIdent(is);
    
    // Take the component from a long ident component of the form "c0X"
    if (fStatIdent.component=='c' && fLongIdent != null && fLongIdent.component != null 
        && fLongIdent.component.startsWith("c0") && fLongIdent.component.length()==3)
    {
      fStatIdent.component = fLongIdent.component.charAt(2);
    }
 
  }
  
  abstract void readGuts(InputStream is ,SUDS_STRUCTAG tag) throws IOException;
  abstract void writeGuts(OutputStream os) throws IOException;
  
  @Override
  public void write(OutputStream os) throws IOException
  {
    // Write stuff to old style ident
    writeStatIdent(os);
    
    //Write guts out
    writeGuts(os);
    
    // Write stuff to long ident
    writeLongIdent(os);
  }
  
  public void setNetwork(String network)
  {
    fStatIdent.network = network;
    fLongIdent.network = network;
  }
  
  public String getNetwork()
  {
    if(fLongIdent.network != null ) return fLongIdent.network;
    
    return fStatIdent.network;
  }
  
  public int getNetworkNum()
  {
    try
    {
      // A network that is null or not an integer gives 0.
      return Integer.parseInt(getNetwork());
    }
    catch(Exception e)
    {
      return 0;
    }
  }
  
  public void setStation(String station)
  {
    fStatIdent.st_name = station;
    fLongIdent.station = station;
  }
  
  public String getStation()
  {
    if(fLongIdent.station != null) return fLongIdent.station;
    
    return fStatIdent.st_name;
  }
  
  public void setComponent(char component)
  {
    fStatIdent.component = component;
    fLongIdent.component = String.valueOf(component);
  }
  
  public String getComponent()
  {
    return String.valueOf(fStatIdent.component);
  }
  
  public String getChannelName()
  {
    if(fLongIdent.network != null ) return fLongIdent.component;
    
    return String.valueOf(fStatIdent.component);
  }
  
  public void setChannelName(String name)
  {
    // Only the long ident changes, so getComponent still returns the stat ident's single
    // character.
    fLongIdent.component = name;
  }
  
  public void setInstrument(short instType)
  {
    fStatIdent.inst_type = instType;
  }
  
  public short getInstrument()
  {
    return fStatIdent.inst_type;
  }

  public String toKeyString()
  {
    // The key starts as the stat station name, the long component and the instrument type joined
    // together.
    String key = fStatIdent.st_name + fLongIdent.component + fStatIdent.inst_type;
    
    if(fLongIdent.station != null && fLongIdent.station.length()>0) key += fLongIdent.station;
    
    if(fLongIdent.station != null && fLongIdent.station.length()>0) key += fLongIdent.station;
    
    return key;
  }
  
  public String toString()
  {
    return toKeyString();
  }
  
  /**
   * Only null fields are filled, so values from setChannelName or from the stream are kept.
   */
  private void fixLongIdent()
  {
    if(fLongIdent.network == null) fLongIdent.network = fStatIdent.network;
    if(fLongIdent.station == null) fLongIdent.station = fStatIdent.st_name;
    if(fLongIdent.component == null) fLongIdent.component = ""+fStatIdent.component;
  }
}
