/*
 * Holds one channel-set structure (id 32): a fixed header followed by a data block of CHANSETENTRY
 * records. read parses the header from the struct stream and the entries from the data stream,
 * rejecting counts outside 0..200. insert grows the entry array one at a time, and writeData
 * renumbers entries from fGroupNum and fStartingChannelNum as it writes them, so these must be set
 * before writing.
 */
package com.garderel.fileformat.sud;

import com.garderel.util.CountOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PDE Channel Setting Structure.
 * DMX Format Struct 32.
 *
*/
public class SUDS_CHANSET extends SUDS_IO
{

  short  type = 0;         // type:   4=channel set , 5=instrument list
  short  entries = 0;      // entries: number of CHANNEL's in CHANSET
  String network = "";
  String name = "";
  int   active = 0;
  int   inactive = 0;
  String lnetwork = "";
  String lstation = "";

  CHANSETENTRY [] fChanSetEntries = null;

  /**
   * Stream number stamped on every entry by writeData.
   */
  protected short fGroupNum = 0;
  /**
   * Channel number given to the first entry; the next entries follow consecutively.
   */
  protected short fStartingChannelNum = 0;

 public SUDS_CHANSET()
 {
 }

 public SUDS_CHANSET(InputStream is, SUDS_STRUCTAG tag) throws IOException
 {
   this();
   read( is, tag );
 }

  public SUDS_CHANSET(String networkName, String groupName)
  {
    this();
    network = networkName;
    name = groupName;
  }

 public short ID()
 {
   return SUDS.CHANSET;
 }

 public final void read(InputStream input, SUDS_STRUCTAG tag) throws IOException
 {
   InputStream is = getStructStream(input, tag);

   type = getSH_INT(is);
   entries = getSH_INT(is);

   network = getString(is, 4);
   name = getString(is, 5);

   active = getLG_INT(is);
   inactive = getLG_INT(is);

   // The long network (8) and long station (16) fields are read only when all 24 bytes remain, so
   // shorter headers keep the empty defaults.
   if( is.available() >= 24 )
   {
    lnetwork = getString(is, 8);
    lstation = getString(is, 16);
   }

   is.close();

   // The count is checked after the header is read and before any entries are allocated.
   if( entries < 0 || entries > 200 )
     throw new IOException("Bad number of entries in CHANSET=" + entries );

   if( entries > 0 )
   {
     is = getDataStream(input, tag);

     fChanSetEntries = new CHANSETENTRY[entries];
     for( int i = 0; i < entries; i++ )
     {
       fChanSetEntries[i] = new CHANSETENTRY(is);
     }
   }

 }

 public void write(OutputStream os) throws IOException
 {
   // entries is synced with the array here and in insert. This
   // needs at least one entry.
   entries = (short )fChanSetEntries.length;
   putSH_INT(type, os);
   putSH_INT(entries, os);

   putTerminatedString(network, 4, os);
   putTerminatedString(name, 5, os);

   putLG_INT(active, os);
   putLG_INT(inactive, os);

   putString(lnetwork, 8, os);
   putString(lstation, 16, os);
 }
 
   public void writeData(OutputStream os) throws IOException
   {
    // Renumbers entries as a side effect; e.g. a start of 10 with three entries gives channels 10,
    // 11 and 12, all with stream fGroupNum.
    for( int i = 0; i < entries; i++ )
    {
      fChanSetEntries[i].stream_num = fGroupNum;
      fChanSetEntries[i].chan_num = (short )(fStartingChannelNum+i);
      fChanSetEntries[i].write( os );
    }
   } 

 public void writeWithTag(OutputStream os) throws IOException
 {
  // Tag, header and data are written in that order.
  SUDS_STRUCTAG sst = new SUDS_STRUCTAG(this);
  sst.write(os);
  write(os);
  writeData(os);
 }

 public String toString()
 {
  String result = new String();

  result = result + "\nSUDS_CHANSET\n";
  result = result + "type=" + type + "\n";
  result = result + "entries=" + entries + "\n";

  result = result + "network=" + network + "\n";
  result = result + "name=" + name + "\n";

  result = result + "active=" + active + "\n";
  result = result + "inactive=" + inactive + "\n";

  result = result + "lnetwork=" + lnetwork + "\n";
  result = result + "lstation=" + lstation + "\n";

  for( int i = 0; i < entries; i++ )
  {
    result = result + fChanSetEntries[i];
  }

  return result;
 }

 /**
  * Linear search by the text form of each ident, ignoring case; returns null when none match.
  */
 public CHANSETENTRY getEntry(SUDS_STATIDENT ident)
 {
  CHANSETENTRY entry;
  for( int i = 0; i < entries; i++ )
  {
    entry = fChanSetEntries[i];
    if( entry.getStatident().toString().equalsIgnoreCase( ident.toString()))
      return entry;
  }
  return null;
 }

 /**
  * Returns the existing entry for an equal ident, so duplicates are not added; otherwise the array
  * grows by one copy and entries is kept equal to its length.
  */
 public synchronized CHANSETENTRY insert(SUDS_STATIDENT ident)
 {
  CHANSETENTRY entry = getEntry(ident);
  if( entry == null )
  {
    entry = new CHANSETENTRY(ident);

    if( fChanSetEntries == null )
    {
      fChanSetEntries = new CHANSETENTRY[1];
    }
    else
    {
      CHANSETENTRY [] tempEntries = new CHANSETENTRY[fChanSetEntries.length+1];
      System.arraycopy( fChanSetEntries, 0, tempEntries, 0,
                                fChanSetEntries.length );

      fChanSetEntries = tempEntries;
    }

    fChanSetEntries[fChanSetEntries.length-1] = entry;
    entries = (short )fChanSetEntries.length;
  }

  return entry;
 }
 
 public int getNumEntries()
 {
   // Uses the array length, not entries, and needs a non-null array.
   return fChanSetEntries.length;
 }
 public String getName()
 {
  return name;
 }
   /**
    * Measures the data block by writing it to a byte-counting stream, which also renumbers the
    * entries as writeData does.
    */
   public int dataSize()
   {
     int size = 0;
     try
     {
      CountOutputStream cos = new CountOutputStream();
      writeData( cos );
      size = (int )cos.GetCounter();
     }
     catch(IOException ioe)
     {
      System.out.println("Should never get this Exception in SUDS_IO.StructSize");
     }
     return size;
   }

 }
