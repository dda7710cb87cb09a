/*
 * Numeric codes for sample encodings and byte order, each code being the index of its display name
 * in ENCODING or ENDIAN, plus a table of powers of two.
 */
package com.garderel.fileformat.seed;

public interface SeedConstants
{
  static final int NONE = 0;
  static final int BIT16 = 1;
  static final int BIT24 = 2;
  static final int BIT32 = 3;
  static final int FLOAT = 4;
  static final int DOUBLE = 5;

  static final int STEIM1 = 10;
  static final int STEIM2 = 11;
  static final int GEOSCOPE24 = 12;
  static final int GEOSCOPE16_3 = 13;
  static final int GEOSCOPE16_4 = 14;
  static final int USNN = 15;
  static final int CDSN = 16;
  static final int GRAEFENGURG = 17;
  static final int IPG = 18;

  /**
   * Entries 6 to 9 are placeholders so that codes 10 to 18 land on their names;
   * SeedWave.getEncodingNumber matches against these strings, ignoring case.
   */
  static final String[] ENCODING = {"none", "16bit", "24bit", "32bit", "float", "double", "?06?","?07?","?08?","?09?",
    "Steim1","Steim2","Geoscope multiplexed 24 bit","Geoscope multiplexed 16 bit, 3 bit exponent",
    "Geoscope multiplexed 16 bit, 4 bit exponent","US National Network Compression","CDSN 16 bit",
    "Graefenberg 16 bit","IPG-Strasbourg 16 bit"};

  static final int LITTLEENDIAN = 0;
  static final int BIGENDIAN = 1;

  static final String[] ENDIAN = {"Little Endian", "Big Endian"};
  
  /**
   * POW2[i] is 2 to the power i, for i from 0 to 16.
   */
  static final int[] POW2 = { 1,2,4,8,16,32,64,128,256,512,1024,2048,4096,8192,16384,32768,65536 };

}
