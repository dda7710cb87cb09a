/*
 * Groups logical records into SeedChannel objects, kept in a TreeSet ordered by channel key. read
 * parses records until 128 bytes or fewer remain available or more than three records have failed.
 * It sends each record through add, which finds or creates the channel for the record's key. write
 * sizes one buffer with getSize and fills it channel by channel in key order.
 */
package com.garderel.fileformat.seed;

import com.garderel.fileformat.FileFormat;
import com.garderel.util.SeisFormat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.TreeSet;

public class SeedChannels extends TreeSet<SeedChannel>
{
  public SeedChannel getChannel(String key)
  {
    Iterator<SeedChannel> iter = iterator();
    while (iter.hasNext())
    {
      SeedChannel chan = iter.next();
      if (chan.isKey(key)) return chan;
    }
    SeedChannel chan = new SeedChannel(key);
    // super.add inserts the channel itself, whereas the overridden add(SeedChannel) would copy its
    // records instead. Looking up an absent key therefore leaves a new, empty channel in the set.
    super.add(chan);
    return chan;
  }
  
  public static SeedChannels read(InputStream is) throws IOException
  {
    SeedChannels chans = new SeedChannels();
    int badcount = 0;
    // Failures are counted over the whole stream, not in a row, and only the first one is printed;
    // the fourth failure ends the loop.
    while (is.available() > 128 && badcount <= 3)
    {
      LogicalRecord rec = new LogicalRecord();
      try
      {
        rec.read(is);
        chans.add(rec);
      }
      catch(IOException ioe)
      {
        if (badcount == 0) System.out.println("Miniseed Bad Logical Record:"+ioe.getMessage());
        badcount++;
      }
    }
    if (MiniSeed.DO_REPAIR)
    {
      for (SeedChannel chan : chans)
      {
        chan.repair();
      }
    }
    return chans;
  }
  
  public static SeedChannels read(File f) throws Exception
  {
    try (InputStream is = FileFormat.getInputStream(f))
    {
      return SeedChannels.read(is);
    }
  }  
  
  public void add(LogicalRecord rec)
  {
    if (rec.fHeader.fSequence < 0) return;
    String key = rec.getKey();
    // The channel is created before the sample check, so a key whose records all lack samples
    // still leaves an empty channel; records with a negative sequence are skipped before that.
    SeedChannel chan = getChannel(key);
    if (rec.getNumSamples() > 0)
    {
      chan.add(rec);
    }
  }
  
  /**
   * Copies each record that has an encoded wave into the channel for that record's own key rather
   * than inserting chan itself; it always returns true.
   */
  public boolean add(SeedChannel chan)
  {
    Iterator iter = chan.iterator();
    while (iter.hasNext())
    {
      LogicalRecord rec = (LogicalRecord)iter.next();
      if (rec.fSeedWave != null) add(rec);
    }
    return true;
  }
  
  public int getSize()
  {
    int n = 0;
    for (SeedChannel chan : this)
    {
      n += chan.getSize();
    }
    return n;
  }
  
  public int write(byte[] b, int offset)
  {
    int n = 0;
    for (SeedChannel chan : this)
    {
      n += chan.write(b, offset+n);
    }
    return n;
  }
  
  /** Return bytes */
  public byte[] write()
  {
    int n = getSize();
    byte[] b = new byte[n];
    write(b,0);
    return b;    
  }

  public String toString()
  {
    String str = "##################"+SeisFormat.fn;
    for (SeedChannel chan : this)
    {
      str += chan + SeisFormat.fn;
    }
    str += "##########################"+SeisFormat.fn;
    return str;
  }
  
  public static void main(String[] args)
  {
    String filename = "C:\\code\\testdata\\nz.mseed";
    File f = new File(filename);
    try
    {
      SeedChannels chans = SeedChannels.read(f);
      System.out.println(chans);
    }
    catch (Exception e)
    {
      e.printStackTrace(System.out);
    }

  }

}
