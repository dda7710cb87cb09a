/*
 * Converts between Java primitives and their byte forms in either byte order. The core
 * getBytesToShort and getBytesToInt build values with the first byte most significant. Most other
 * readers reorder their bytes and then delegate to these two, while the stream readers and the
 * offset-based float and double readers build the bits inline. Floats and doubles are converted
 * through their integer bit patterns. getShortBytes, getIntBytes and getFloatBytes produce arrays
 * with the most significant byte first. Every method is static and no state is kept.
 */
package com.garderel.fileformat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//-----------------------------------------------------------------------------
//
/**
 * values can be converted from reverse order by their
 * appropriate method.
 */
//=============================================================================
public class ByteSwap
{
  
      
 
	 /**
	  * Reads two bytes from the stream and takes the first as the low byte, so bytes 0x34,0x12
	  * give 0x1234. The & 0x00ff mask keeps a negative first byte from sign-extending into the
	  * high byte.
	  */
	 static public short getSwapShort(InputStream is) 	throws IOException
	{
		byte [] b = new byte[2];
		is.read(b,0,2);
   
      return (short)(
        ((short)b[0] & 0x00ff) |
        ((short)b[1]<<8 & 0xff00) );
		
	}

	static public short getBytesToShort(byte [] b)
	{
		// Takes b[0] as the high byte; the array must have at least two elements.
		return getBytesToShort(b[0],b[1]);
	}
	
	static public short getBytesToShort(byte b0, byte b1, boolean swap)
	{
		// With swap set, b1 becomes the high byte, so little-endian pairs are read.
		if(swap) return getBytesToShort(b1,b0);
		return getBytesToShort(b0,b1);
	}
	
	static public short getBytesToShort(byte b0, byte b1)
	{
      
      // b0 is the high byte, and masking each part keeps sign extension out. For b0=0x01,
      // b1=(byte)0xFF the result is 0x01FF = 511, whereas an unmasked b1 would widen to 0xFFFF and
      // the whole result would be -1.
      return (short)(
        ((short)b1 & 0x00ff) |
        ((short)b0<<8 & 0xff00) );
	}

	static public short getBytesToSwapShort(byte [] b)
	{
		// Reads b[1] as the high byte, the little-endian counterpart of getBytesToShort(byte[]).
		return getBytesToShort(b[1],b[0]);
	}
	
	static public short getBytesToSwapShort(byte b0, byte b1)
	{
		return getBytesToShort(b1,b0);
	}
	
	static public int getBytesToInt(byte [] b)
	{
		return getBytesToInt(b[0],b[1],b[2],b[3]);
	}
	
	static public int getBytesToInt(byte [] b, int offset, boolean swap)
	{	
		// Reads four bytes starting at offset. With swap false, b[offset] is most significant;
		// with swap true, b[offset+3] is. The array must hold offset+4 bytes.
		if(!swap) return getBytesToInt(b[offset+0],b[offset+1],b[offset+2],b[offset+3]);
		return getBytesToInt(b[offset+3],b[offset+2],b[offset+1],b[offset+0]);
	}
 	
 	  /**
 	   * Assembles a 4-byte (32-bit) integer in big endian order.
    */
	static public int getBytesToInt(byte b0, byte b1, byte b2, byte b3)
	{
      
      // Each byte is widened to int, shifted and masked, so sign extension from a negative byte
      // cannot spill into higher bytes. Bytes 0x00,0x00,0x01,0x80 give 0x00000180 = 384.
      return (
                ((int)b3<<0  & 0xff   ) |
                ((int)b2<<8  & 0xff00 ) |
                ((int)b1<<16 & 0xff0000) |
                ((int)b0<<24 & 0xff000000) );
	}

	static public int getBytesToSwapInt(byte [] b)
	{
		// b[3] becomes the most significant byte, which reads a little-endian int.
		return getBytesToInt(b[3],b[2],b[1],b[0]);
	}
	
	static public int getBytesToSwapInt(byte b0, byte b1, byte b2, byte b3)
	{
		return getBytesToInt(b3,b2,b1,b0);	
	}
	
	static public int getBytesToInt(byte b0, byte b1, byte b2, byte b3, boolean swap)
	{
		if(swap) return getBytesToInt(b3,b2,b1,b0);	
		return getBytesToInt(b0,b1,b2,b3);
	}
	
	//-----------------------------------------------------------------------------
	//
	// Alot of SEED fields contain only three bytes. This method assumes that if the
	// first byte is < 0 then the value is negative and the missing top byte
	// is set to 0xff, if its >= 0 then the top byte is 0.
	//
	// NOTE: will not work if the three bytes are a UNSIGNED field
	//-----------------------------------------------------------------------------
	static public int getBytesToInt(byte b1, byte b2, byte b3)
	{
		byte b0 = 0x0;
		// Bytes 0x80,0x00,0x00 get top byte 0xff and yield 0xFF800000 = -8388608, while
		// 0x7F,0xFF,0xFF keep top byte 0 and yield 8388607.
		if(b1 < 0) b0 = (byte)0xff;
		return getBytesToInt(b0,b1,b2,b3);
	}
	
	static public float getBytesToFloat(byte b1, byte b2, byte b3, byte b4, boolean swapBytes)
	{
		// swapBytes reverses the four bytes, so b4 becomes the most significant before the bits
		// are interpreted.
		if(swapBytes)return getBytesToSwapFloat(b1,b2,b3,b4);	
		return getBytesToFloat( b1, b2, b3, b4);
	}
	
	  /**
 	   * Reads a 4-byte float stored in big endian order.
    */
	static public float getBytesToFloat(byte [] b)
	{
	  return getBytesToFloat(b[0],b[1],b[2],b[3]);
	}
	
	static public float getBytesToFloat(byte b0, byte b1, byte b2, byte b3)
	{
      
      // The bytes are assembled big-endian as an int and reinterpreted as IEEE 754 bits, so
      // 0x3F,0x80,0x00,0x00 gives 1.0f.
      return Float.intBitsToFloat(ByteSwap.getBytesToInt(b0, b1, b2, b3));
	}
	
	static public float getBytesToSwapFloat(byte [] b)
	{
		return getBytesToFloat(b[3],b[2],b[1],b[0]);
	}
	
	static public float getBytesToSwapFloat(byte b0, byte b1, byte b2, byte b3)
	{
    return getBytesToFloat( b3,b2,b1,b0);
	}

	static public void putSwapShort(short n, OutputStream os) 	throws IOException
	{
		byte [] b = new byte[2];
		// The low byte goes first, so 0x1234 writes 0x34 then 0x12, which getSwapShort reads back.
		b[0] = (byte) (0x00ff & n);
		b[1] = (byte)((0xff00 & n) >>> 8);
    os.write(b,0,2);
		
	}
	
	static public void putByte(byte b, OutputStream os) 	throws IOException
	{
		byte [] bb = new byte[1];
		bb[0] = b;
    os.write(bb,0,1);
		
	}
	
	static public void getSwapShorts( short [] n, InputStream is) 	throws IOException
	{
		// Fills the caller's array in place; its length sets how many shorts are read.
		for(int i=0; i<n.length; i++) n[i] = getSwapShort(is);
	}
	
	static public void putSwapShorts( short [] n, OutputStream os) 	throws IOException
	{
		for(int i=0; i<n.length; i++) putSwapShort(n[i], os);
	}
	
	static public int getSwapInt(InputStream is) 	throws IOException
	{
		byte [] b = new byte[4];
		is.read(b,0,4);
    // Little-endian: b[0] is the least significant byte.
    return (
            ( b[0] & 0xff   ) |
            ( b[1] <<8  & 0xff00 ) |
            ( b[2] <<16 & 0xff0000) |
            ( b[3] <<24 & 0xff000000) );

	}
   
	static public int [] getSwapInts(InputStream is, int num) 	throws IOException
  {
    byte [] bytes = new byte[num*4];
    // A single read may return fewer than num*4 bytes, and only whole groups of four become ints.
    // So 10 bytes yield 2 ints, with the last 2 bytes dropped. At end of stream read returns -1,
    // and -1/4 truncates to 0, giving an empty array.
    int gotten = is.read(bytes,0,4*num);
    int numInts = gotten/4;
    int [] ints = new int[numInts];
    for(int i=0; i<numInts;i++)
    {
      int samp = (
            ( bytes[i*4+0] & 0xff   ) |
            ( bytes[i*4+1] <<8  & 0xff00 ) |
            ( bytes[i*4+2] <<16 & 0xff0000) |
            ( bytes[i*4+3] <<24 & 0xff000000) );
      ints[i]=samp;
    }
    return ints;
  }
	
	static public void putSwapInt( int n, OutputStream os) 	throws IOException
	{
		byte [] b = new byte[4];
		// Writes the least significant byte first, the inverse of getSwapInt.
		b[0] = (byte) (0x000000ff & n);
		b[1] = (byte)((0x0000ff00 & n) >>> 8);
		b[2] = (byte)((0x00ff0000 & n) >>> 16);
		b[3] = (byte)((0xff000000 & n) >>> 24);

    os.write(b,0,4);
		
	}

	static public float getSwapFloat(InputStream is) 	throws IOException
	{
		byte [] b = new byte[4];
		is.read(b,0,4);
		
		// The bytes are assembled little-endian, then reinterpreted as float bits.
		int j = 
          ( 
            ( b[0] & 0xff   ) |
            ( b[1] <<8  & 0xff00 ) |
            ( b[2] <<16 & 0xff0000) |
            ( b[3] <<24 & 0xff000000) );
    return Float.intBitsToFloat(j);
	}

	static public void putSwapFloat( float n, OutputStream os) 	throws IOException
	{		
    // floatToIntBits maps every NaN to one canonical pattern, so NaN payloads are not kept, unlike
    // getFloatBytes, which uses the raw bits.
    int i = Float.floatToIntBits(n);
    putSwapInt(i,os);
		
	}
	
	static public double getSwapDouble(InputStream is) 	throws IOException
	{
		byte [] b = new byte[8];
		is.read(b,0,8);
		
		// Each byte is cast to long before shifting because an int shift uses only the low five
		// bits of its distance, so shifts of 32 or more would wrap. b[0] is least significant.
		long j = 
          ( 
            ( b[0] & 0xffL    ) |
            ( (long)b[1] <<8  & 0xff00L ) |
            ( (long)b[2] <<16 & 0xff0000L) |
            ( (long)b[3] <<24 & 0xff000000L) |
            ( (long)b[4] <<32 & 0xff00000000L) |
            ( (long)b[5] <<40 & 0xff0000000000L) |
            ( (long)b[6] <<48 & 0xff000000000000L) |
            ( (long)b[7] <<56 & 0xff00000000000000L) );
      return Double.longBitsToDouble(j);
	}
   
  /**
   *  Access the bytes in the byte[] as a double
   */
   static public double getBytesToDouble(byte [] b, int offset, boolean swap)
   {
     double x;
     // Here swap selects most-significant-first, with b[offset] highest. That is the reverse of
     // the flag's meaning in getBytesToInt(byte[],int,boolean). Without swap, b[offset] is least
     // significant.
     if(swap)
     { long j = 
          ( 
            ( b[7+offset] & 0xffL    ) |     
            ( (long)b[6+offset] <<8  & 0xff00L ) |
            ( (long)b[5+offset] <<16 & 0xff0000L) |
            ( (long)b[4+offset] <<24 & 0xff000000L) |
            ( (long)b[3+offset] <<32 & 0xff00000000L) |
            ( (long)b[2+offset] <<40 & 0xff0000000000L) |
            ( (long)b[1+offset] <<48 & 0xff000000000000L) |
            ( (long)b[0+offset] <<56 & 0xff00000000000000L) );
       x = Double.longBitsToDouble(j);
     }
     else
     {
     long j = 
          ( 
            ( b[0+offset] & 0xffL    ) |
            ( (long)b[1+offset] <<8  & 0xff00L ) |
            ( (long)b[2+offset] <<16 & 0xff0000L) |
            ( (long)b[3+offset] <<24 & 0xff000000L) |
            ( (long)b[4+offset] <<32 & 0xff00000000L) |
            ( (long)b[5+offset] <<40 & 0xff0000000000L) |
            ( (long)b[6+offset] <<48 & 0xff000000000000L) |
            ( (long)b[7+offset] <<56 & 0xff00000000000000L) );
       x = Double.longBitsToDouble(j);
     }
    return x;
	}

  /**
   * Access the bytes in the byte[] at offset as a float,
   * least significant byte first unless swap is set.
   */
   static public float getBytesToFloat(byte [] b, int offset, boolean swap)
   {
     float x;
     // As in getBytesToDouble, swap makes b[offset] the most significant byte; b must hold
     // offset+4 bytes.
     if(swap)
     { int j = 
          (( 
            ( b[3+offset] & 0xff   ) |
            ( ((int)b[2+offset]) <<8  & 0xff00 ) |
            ( ((int)b[1+offset]) <<16 & 0xff0000) |
            ( ((int)b[0+offset]) <<24 & 0xff000000) ) );
       x = Float.intBitsToFloat(j);
     }
     else
     {
      int j = 
          ( 
            ( b[0+offset] & 0xff   ) |
            ( ((int)b[1+offset]) <<8  & 0xff00 ) |
            ( ((int)b[2+offset]) <<16 & 0xff0000) |
            ( ((int)b[3+offset]) <<24 & 0xff000000) );
       x = Float.intBitsToFloat(j);
     }
    return x;
	}

	static public void putSwapDouble( double n, OutputStream os) 	throws IOException
	{		
    long l = Double.doubleToLongBits(n);
    byte [] b = new byte[8];
    // Writes the eight bytes of the bit pattern least significant first, matching getSwapDouble.
    b[0] = (byte) (0x00000000000000ffL & l);
		b[1] = (byte)((0x000000000000ff00L & l) >>> 8);
		b[2] = (byte)((0x0000000000ff0000L & l) >>> 16);
		b[3] = (byte)((0x00000000ff000000L & l) >>> 24);
		b[4] = (byte)((0x000000ff00000000L & l) >>> 32);
		b[5] = (byte)((0x0000ff0000000000L & l) >>> 40);
		b[6] = (byte)((0x00ff000000000000L & l) >>> 48);
		b[7] = (byte)((0xff00000000000000L & l) >>> 56);
    os.write(b,0,8);
		
	}
   
  static public short byteToUnsignedShort(byte b)
  {
    short s = (short)b;
    // Adds 256 to negative values, so (byte)0xFF = -1 becomes 255; results range from 0 to 255.
    if(s < 0) s+=256;
    return s;
  }

  /**
   * bytes from a short.
   * Notice that the LSB is always the last byte in the array,
   * this ensures that the bytes have the correct order even
   * for systems with little-endian byte-order..
   */
  static public byte[] getShortBytes(int a)
  {
    byte b[] = new byte[2];
    // Only the low 16 bits of a are kept, high byte first: 0x12345 gives {0x23, 0x45}.
    b[0] = (byte)((a & 0xFF00)>>8);
    b[1] = (byte)( a & 0xFF);
    return b;
  }

  static public void getShortBytes(int a, byte[] b, int offset)
  {
    // Same layout, written into b at offset; b must have offset+2 elements.
    b[0+offset] = (byte)((a & 0xFF00)>>8);
    b[1+offset] = (byte)( a & 0xFF);
  }

  /**
   * bytes from an integer.
   * Notice that the LSB is always the last byte in the array,
   * this ensures that the bytes have the correct order even
   * for systems with little-endian byte-order..
   */
  static public byte[] getIntBytes(int a)
  {
    byte b[] = new byte[4];
    // The arithmetic >> can carry sign bits, but the byte cast keeps only the low eight, so -1
    // gives four 0xFF bytes.
    b[0] = (byte)((a & 0xFF000000)>>24);
    b[1] = (byte)((a & 0x00FF0000)>>16);
    b[2] = (byte)((a & 0x0000FF00)>>8);
    b[3] = (byte)( a & 0x000000FF);
    return b;
  }

  static public void getIntBytes(int a, byte[] b, int offset)
  {
    // Same layout as getIntBytes(int), written in place; b must have offset+4 elements.
    b[0+offset] = (byte)((a & 0xFF000000)>>24);
    b[1+offset] = (byte)((a & 0x00FF0000)>>16);
    b[2+offset] = (byte)((a & 0x0000FF00)>>8);
    b[3+offset] = (byte)( a & 0x000000FF);
  }

  static public byte[] getFloatBytes(float f)
  {
    // Raw bits keep NaN payloads, and the result reads back with getBytesToFloat(byte[]).
    int i = Float.floatToRawIntBits(f);
    return getIntBytes(i);
  }

  
  
  
}
