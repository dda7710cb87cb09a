package com.garderel.fileformat.drum;

import com.garderel.util.SeisCalendar;

import java.util.Locale;

/**
 * Fixed-width text header of LENGTH characters: station 0-8, channel 8-16, date 16-24, hour and
 * minute 25-29, sample period 30-39, data type 39, units 41, then counts per volt from 43, volts
 * per unit from 57, gain from 68.
 */
public class DrumHeader {
  public static int LENGTH=100;
  
  /**
   * Create header for a drum file.
   * @param station
   * @param chanName
   * @param date starting date and time
   * @param microsecsPerSample sampling period in microseconds
   * @param units code of the units.
   * @param countsPerVolt raw data value for 1 volt input signal.
   * @param voltsPerUnit volts value equivalent to 1 unit value.
   * @param gain 
   * @return the header of a drum file.
   */
  public static byte[] createHeader(String station,String chanName,SeisCalendar date,long microsecsPerSample, char units,float countsPerVolt,float voltsPerUnit,float gain) {
    char dataType='f';   // 'f'=float
    SeisCalendar cal=new SeisCalendar(date);
    String dateStr=cal.getDateTimeText("",false,0)+" ";
    String s=
      pad(station,8) +
      pad(chanName,8) +
      dateStr +
      pad(microsecsPerSample,9) +
      dataType +
      " " +
      units +
      " " +
      pad(countsPerVolt,4,14) +
      pad(voltsPerUnit,3,11) + 
      pad(gain,3,10) +
      "                      ";  // 22 spaces of padding
    
    // Field offsets count bytes, so they hold only while every character encodes to one byte in
    // the default charset.
    return s.getBytes();
  }
  
  /**
   * Cuts or right-pads with spaces to exactly len, so a 10-character station keeps only its first
   * 8.
   */
  private static String pad(String s,int len) {
    if(s.length()==len)
      return s;
    if(s.length()>len)
      return  s.substring(0,len);
    while(s.length()<len)
      s+=" ";
    return s;
  }
  
  private static String pad(long n,int len) {
    return pad(""+n,len);
  }
  
  private static String pad(float f,int decPlaces,int len) {
    // Formats with the root locale, so the decimal point is '.', as Float.parseFloat in the
    // getters expects. Example: 18000.256f with 4 places gives "18000.2559", padded
    // to 14.
    String s=String.format(Locale.ROOT,"%."+decPlaces+"f",f);
    return pad(s,len);
  }
  
  /**
   * Get site name from drum file header record.
   * @param header
   * @return the site name, or "" if not a proper drum header.
   */
  public static String getSitename(String header) {
    if(header.length()==LENGTH) {
      return header.substring(0, 8).trim();
    } 
    return "";
  }
  
  /**
   * Get channel name from drum file header record.
   * @param header
   * @return the channel name, or "" if not a proper drum header.
   */
  public static String getChanName(String header) {
    if(header.length()==LENGTH) {
      return header.substring(8,16).trim();
    } 
    return "";
  }
  
  /**
   * Get date from drum file header.
   * @param header
   * @return the date from the header, or null if not a proper drum header.
   */
  public static SeisCalendar getDate(String header) {
    SeisCalendar cal=null;
    if(header.length()==LENGTH) {
      // The date at 16-24 and the hour and minute at 25-29, as createHeader writes them.
      String s=header.substring(16,29).trim();
      cal=new SeisCalendar(s);
    }
    return cal;
  }
  
  /**
   * Get sampling rate from drum file header.
   * @param header
   * @return sampling period in microseconds, or 0 if not a proper drum header.
   */
  public static long getMicrosecsPerSample(String header) {
    long m=0;
    if(header.length()==LENGTH) {
      String s=header.substring(30,39).trim();
      try {
        m=Long.parseLong(s);
      } catch(Exception e) {
        m=0;
        System.out.println("getMicrosecsPerSample.  s=|"+s+"|  "+e.getMessage());
      }
    }
    return m;
  }
  
  /**
   * Get the data type code from a drum file header.
   * @param header
   * @return data type code, or ' ' if not a proper drum header.
   */
  public static char getDataType(String header) {
    if(header.length()==LENGTH) {
      return header.charAt(39);
    }
    return ' ';
  }
  
  /**
   * Get the units value code from a drum file header.
   * @param header
   * @return units value code, or ' ' if not a proper drum header.
   */
  public static char getUnits(String header) {
    if(header.length()==LENGTH) {
      return header.charAt(41);
    }
    return ' ';
  }
  
  /**
   * Get counts per volt value from a drum file header.
   * @param header
   * @return counts per volt value, or 0 if not a proper drum header.
   */
  public static float getCountsPerVolt(String header) {
    float f=0;
    if(header.length()==LENGTH) {
      String s=header.substring(43,57).trim();
      try {
        f=Float.parseFloat(s);
      } catch(Exception e) {
        f=0;
        System.out.println("getCountsPerVolt.  s=|"+s+"|  "+e.getMessage());
      }
    }
    return f;
  }
  
  /**
   * Get volts per units value from a drum file header.
   * @param header
   * @return volts per units value, or 0 if not a proper drum header.
   */
  public static float getVoltsPerUnit(String header) {
    float f=0;
    if(header.length()==LENGTH) {
      String s=header.substring(57,68).trim();
      try {
        f=Float.parseFloat(s);
      } catch(Exception e) {
        f=0;
        System.out.println("getVoltsPerUnit.  s=|"+s+"|  "+e.getMessage());
      }
    }
    return f;
  }
  
  /**
   * Get gain value from a drum file header.
   * @param header
   * @return gain value, or 0 if not a proper drum header.
   */
  public static float getGain(String header) {
    float f=0;
    if(header.length()==LENGTH) {
      String s=header.substring(68,78).trim();
      try {
        f=Float.parseFloat(s);
      } catch(Exception e) {
        f=0;
        System.out.println("getGain.  s=|"+s+"|  "+e.getMessage());
      }
    }
    return f;
  }
  
  /**
   * Test whether these bytes are from a drum file header.
   * @param b[] contains first LENGTH bytes from file.
   * @return true if can be a drum header, else false.
   */
  public static boolean isDrumHeader(byte b[]) {
    boolean f=false;
    if(b.length>=30) {
      f=b[7]==' ' && // last byte of the sitename field
        b[24]==' ' && b[29]==' ' &&  // after date and after time
        b[16]=='2' && // first byte of year is a 2
        b[25]>='0' && b[25]<='2'; // first digit of hour is 0, 1, or 2
    }
    return f;
  }
  
  /**
   * Get the number of bytes from the beginning of a drum file.
   * @param header
   * @param cal the date and time of the data sample.
   * @return the number of bytes from the beginning of the file, or -1 if before the start of the file.
   */
  public static int getByteOffset(String header,SeisCalendar cal) {
    int n=-1;
    // getDate returns null for a header of the wrong length, which fails here with a
    // NullPointerException.
    SeisCalendar start=getDate(header);
    long delta=cal.getMicrosec()-start.getMicrosec();
    if(delta>=0) {
      // A period of 0, returned for an unparsable field, makes the division throw
      // ArithmeticException.
      long mps=getMicrosecsPerSample(header);
      // Whole samples elapsed since the header date, 4 bytes each, after the header. Example: 60 s
      // later at 10000 microseconds per sample is 6000 samples, so 100+24000=24100. Times between
      // samples map to the earlier one.
      n=LENGTH+4*((int)(delta/mps));
    }
    return n;
  }
}
