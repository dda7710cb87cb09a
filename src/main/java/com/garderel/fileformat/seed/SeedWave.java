/*
 * Extends the IRIS Fissures Waveform to build Steim1-encoded sample blocks for miniSEED records
 * and to decode blocks read from a record. It also copies the encoded bytes into an output buffer.
 */
package com.garderel.fileformat.seed;

import edu.iris.Fissures.seed.container.Waveform;

import java.util.Collection;
import java.util.LinkedList;

public class SeedWave extends Waveform
{
  public SeedWave(int[] intData, int maxByteLen) throws Exception
  {
    super(intData, maxByteLen, "Steim1");
  }

  public SeedWave(float[] floatData, int offset, int maxByteLen) throws Exception
  {
    super(floatData, maxByteLen, "Steim1", offset);
  }

  public SeedWave(byte[] record,
                  int dataOffset,
                  int numSamples,
                  String encoding,
                  boolean swapBytes)
  {
    super(record, dataOffset, numSamples, encoding, swapBytes);
  }
  
  /**
   * Returns the index of the encoding in ENCODING, compared ignoring case, which is also its
   * SeedConstants code; an unknown encoding prints a message and returns -1.
   */
  public int getEncodingNumber()
  {
    for (int i=0;i<SeedConstants.ENCODING.length;i++)
    {
      if (getEncoding().equalsIgnoreCase(SeedConstants.ENCODING[i])) return i;
    }
    System.out.println("UNKNOWN ENCODING: " + getEncoding());
    return -1;
  }
  
  public int write(byte[] b, int offset)
  {
    byte[] enc;
    try
    {
      enc = getEncodedBytes();
      System.arraycopy(enc, 0, b, offset, enc.length);
    }
    catch (Exception e)
    {
      e.printStackTrace(System.out);
      // A failed encoding writes nothing and returns 0, so the byte counts summed by the callers
      // leave it out.
      return 0;
    }
    return enc.length;
  }
  
  public static Collection<SeedWave> makeWaves(float[] samples, int maxBytes)
  {
    int offset = 0;
    LinkedList<SeedWave> list = new LinkedList<>();
    // Each wave takes as many samples from offset as fit in maxBytes, and offset advances by that
    // count. An exception ends the loop and returns the waves built so far, and an empty array
    // gives an empty list.
    while (offset < samples.length)
    {
      try
      {
        SeedWave seed = new SeedWave(samples,offset,maxBytes);
        list.addLast(seed);
        offset += seed.getNumSamples();
      }
      catch (Exception e)
      {
        e.printStackTrace(System.out);
        break;
      }
    }
    return list;
  }

}
