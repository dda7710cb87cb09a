/*
 * Reads the Eqlocl binary event format. Detection checks that the stream starts with "EQLOCL ",
 * and getVersion takes the version from bytes 8 and 9, whose byte order depends on the version.
 * constructFilename names a file from the date, time and place in the header, at offsets that
 * differ per version. load parses only version 5 files, field by field in file order, into a
 * Location, linking arrivals and magnitudes to seismographs looked up by site name. The stream
 * methods peek with mark and reset, so their streams must support both.
 */
package com.garderel.fileformat.eqlocl;

import com.garderel.fileformat.ByteSwap;
import com.garderel.fileformat.FileFormat;
import com.garderel.seismology.MagnitudeML;
import com.garderel.seismology.Seismograph;
import com.garderel.seismology.hypocenter.LayerModel;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.util.SeisCalendar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Handle the Eqlocl file format.
 *
 */
public class EqloclV3 extends FileFormat {
  /**
   * Every MagnitudeML built in load gets this equation text.
   */
  static String MLEQUATION="log(At/R) + logA0";
  
  public EqloclV3() {
    fFormatName="Eqlocl";
    fExtension="eql";
  }
  
  /**
   * Build a filename from the event date, time and place in the file header.
   * @param is
   * @return the filename
   * @throws IOException 
   */
  @Override
  protected String constructFilename(InputStream is) throws IOException {
    
    short year=0;
    short month=0;
    short day=0;
    short hour=0;
    short minute=0;
    String place="";
 
    // Returns to a mark the caller must already have set, so the header is read from the stream's
    // marked start.
    is.reset();
    short version=getVersion(is);
    // getVersion resets to its own mark at this same position, so a new mark here lets the
    // 150-byte read below be undone.
    is.mark(150);
    
        
    byte b[]=new byte[150];
    is.read(b);
    is.reset();
    
    // Versions 6 to 8 store unswapped shorts from offset 56. Version 5 stores swapped shorts from
    // offset 64. Version 4 keeps swapped date shorts from 60 but writes hour and minute as two
    // ASCII digits each. A version 9 from getVersion, like 0, falls to the default name.
    switch(version) {
      case 8:
      case 7:
      case 6:
        year=ByteSwap.getBytesToShort(b[56],b[57]);
        month=ByteSwap.getBytesToShort(b[58],b[59]);
        day=ByteSwap.getBytesToShort(b[60],b[61]);
        hour=ByteSwap.getBytesToShort(b[62],b[63]);
        minute=ByteSwap.getBytesToShort(b[64],b[65]);
        place=new String(b,114,24);
        break;
      case 5:
        year=ByteSwap.getBytesToSwapShort(b[64],b[65]);
        month=ByteSwap.getBytesToSwapShort(b[66],b[67]);
        day=ByteSwap.getBytesToSwapShort(b[68],b[69]);
        hour=ByteSwap.getBytesToSwapShort(b[70],b[71]);
        minute=ByteSwap.getBytesToSwapShort(b[72],b[73]);
        place=new String(b,122,24);
        break;
      case 4:
        year=ByteSwap.getBytesToSwapShort(b[60],b[61]);
        month=ByteSwap.getBytesToSwapShort(b[62],b[63]);
        day=ByteSwap.getBytesToSwapShort(b[64],b[65]);
        try {
          String hourStr=new String(b,66,2);
          hour=Short.parseShort(hourStr);
          String minuteStr=new String(b,68,2);
          minute=Short.parseShort(minuteStr);
        } catch(NumberFormatException nfe) {
          // A bad hour or minute leaves both at 0 and the name is still built.
          System.out.println("Error reafing eqlocl version 4 hour minute");
        }
        place=new String(b,70,24);
        break;
      default:
        return "mysteryeqlocl.eql";
    }
    
    place=place.trim();
    if(place.length()==0) place="unknown";
    // An empty trimmed place has already become "unknown"; \W then drops every non-word character,
    // so "North Bay" becomes "NorthBay".
    place=place.replaceAll("\\W","");
    SeisCalendar cal=new SeisCalendar();
    cal.setYear(year);
    cal.setMonth(month);
    cal.setDay(day);
    cal.setHour(hour);
    cal.setMinute(minute);
    cal.setSecond(0f);
    
    // The extension carries the version, so a version 5 file ends in ".eql5".
    return cal.getDateText("-")+"_"+cal.getTimeText(false,0)+"_"+place+".eql"+version;
  }
  
  /**
   * Returns 0 when fewer than 230 bytes are available, the magic text is absent, or no accepted
   * version is found; the stream position is unchanged afterwards.
   */
  short getVersion(InputStream is) throws IOException {
    
    // Not enough bytes for valid file.
    if(is.available()<230)
      return 0;

    is.mark(230);
    byte b[]=new byte[230];
    is.read(b);
    is.reset();
    
    String eqloclStr=new String(b,0,6);
    if(!eqloclStr.equals("EQLOCL")) {
      return 0;
    }

    // The unswapped reading is kept for 6 to 9; otherwise the same bytes are read swapped, and
    // only 4 or 5 survive.
    short version=ByteSwap.getBytesToShort(b[8],b[9]);
    if(version>5 && version<=9) {
      // versions 6 to 9, unswapped byte order
      version=ByteSwap.getBytesToShort(b[8],b[9]);
    } else {
      // versions 4 and 5, swapped byte order
      version=ByteSwap.getBytesToSwapShort(b[8],b[9]);
      if(version<4 || version>5)
        version=0;
    }
    return version;
  }
  
  /**
   * Peeks at 8 bytes and resets, so the stream position is unchanged.
   */
  public static boolean isThisFormat(InputStream is) throws IOException {

    if(is.available()<8)
      return false;

    is.mark(8);
    byte b[]=new byte[8];
    is.read(b);
    is.reset();
    String str=new String(b);
    return isThisFormat(str);
  }
  
 public static boolean isThisFormat(String start) {
   // Between the EQLOCL and the version number there is a space.
   return start.startsWith("EQLOCL ");
 }
 
  /**
   * Uses swapped byte order; an IOException yields 0 so parsing continues.
   */
  public static short readShort(InputStream is) {
    short s;
    try {
      s=ByteSwap.getSwapShort(is);
    } catch(IOException ioe) {
      s=0;
    }
    return s;
  }
  
  /**
   * Decodes a 4-byte non-IEEE float. The exponent comes from bit 7 of b[0] plus the low 7 bits of
   * b[1], minus 128, and the sign is bit 7 of b[1]. The 23-bit mantissa comes from b[2], b[3] and
   * the low 7 bits of b[0]. For example, bytes 00 41 00 00 give exponent 2 and a mantissa of 0, so
   * the value is about 0.5 times 4, which is 2.0.
   */
  public static float readFloat(InputStream is) {
    float realVal;

    byte[] b=new byte[4];
    try {
      // A short read leaves the rest of b as zeros.
      is.read(b); // 4 bytes from the file. really a float, but not Java width.
    } catch(IOException e) {
      return 0f;
    }

    // Extract the floating point value from the file's alternative format.
    long exponent=((b[0]&0x80)>>7)+((b[1]&0x7f)<<1)-128;

    // An all-zero exponent field means zero whatever the mantissa; the sign bit can still make it
    // -0.0f.
    if(exponent==-128) { // (0x80) -- the zero flag
      realVal=0f;
    } else {
      long mantissa=(b[2]&0xff) + ((b[3]&0xff)<<8) + ((b[0]&0x7f)<<16);
      realVal=((mantissa + 0.5f)/(1<<24)) + 0.5f;
      if(exponent > 0) {
        realVal *= (1<<exponent);
      } else if (exponent < 0) {
        realVal /= (1<<-exponent);
      }
    }

    // sign bit:
    if((b[1] & (0x80) )!=0) {
      realVal=-realVal;
    }
    return realVal;
  }
  
  /**
   * The extra zero byte and any unread zero bytes are stripped by trim, since trim removes
   * characters up to U+0020; a field of spaces or zeros therefore becomes "".
   */
  public static String readStr(InputStream is,int len) throws IOException {
    byte b[]=new byte[len+1];
    is.read(b,0,len);
    b[len]=0;
    String s=new String(b);
    s=s.trim();
    return s;
  }

  /**
   * A positive kdate packs the year above bit 9, the month in bits 5 to 8 and the day in bits 0 to
   * 4. For example, 30831 = 60*512 + 3*32 + 15 gives 2009-03-15. Otherwise a non-zero low byte i
   * gives year 1694+i, with month and day left at 0.
   */
  public static SeisCalendar datek(int kdate) {
    int year = 0;
    int month = 0;
    int day = 0;

    if (kdate > 0) {
      year = 1949 + kdate / 512;
      month = (kdate & 480) / 32; // 480
      day = kdate & 0x1f; // 31
    } else {
      int i = kdate & 0xff; // 255
      if (i != 0) {
        year = 1694+ i;
      }
    }
    SeisCalendar cal=new SeisCalendar();
    cal.setYear(year);
    cal.setMonth(month);
    cal.setDay(day);
    cal.setHour(0);
    cal.setMinute(0);
    cal.setSecond(0f);
    return cal;

  }
  
  /**
   * Load and parse the version 5 eql file into the Location.
   * @param file
   * @param loc
   * @param sites seismographs by site name
   * @param models layer models
   * @throws java.io.IOException
   */
  public static void load(File file, Location loc,HashMap sites,LinkedList<LayerModel> models) throws IOException {

    int IE, NTU, NT, NM;
    int error=0;

    // Parse file into a data structure.
    FileInputStream fin=new FileInputStream(file);
    try {
    
    String eqlocl=readStr(fin,8);
    short version=readShort(fin);
    // Anything else returns with loc unchanged.
    if(!(eqlocl.startsWith("EQLOCL") && version==5)){
      // Not a version 5 file.
      error=7;
      fin.close();
      return;
    }

    // Every field is read in file order, and each read whose value is discarded only skips a
    // field; removing one shifts every later field.
    readStr(fin,4);
    
    int revision=readShort(fin);
    loc._revision=revision;

    readShort(fin);
    loc._locationDate.setYear(readShort(fin));
    loc._locationDate.setMonth(readShort(fin));
    loc._locationDate.setDay(readShort(fin));
    loc._locationDate.setHour(0);
    loc._locationDate.setMinute(0);
    loc._locationDate.setSecond(0f);
    // Only the date is stored, at midnight, and it is flagged as not UTC.
    loc._isLocationDateUTC=false;
    readStr(fin,14);
    String model=readStr(fin,8);
    loc.setLayerModel(model,models);
    readStr(fin,1);
    String dummyStr=readStr(fin,1);
    readStr(fin,8);
    loc._initials=readStr(fin,4);
    loc._quality=readStr(fin,2);
    loc._sourceType=readStr(fin,2);
    loc._originMinute=new SeisCalendar();
    loc._originMinute.setYear(readShort(fin));
    loc._originMinute.setMonth(readShort(fin));
    loc._originMinute.setDay(readShort(fin));
    loc._originMinute.setHour(readShort(fin));
    loc._originMinute.setMinute(readShort(fin));
    loc._originMinute.setSecond(0f);
    loc._param.time=readFloat(fin);
    readStr(fin,4);
    readStr(fin,4);
    float ELONG=readFloat(fin);
    float ELAT=readFloat(fin);
    readStr(fin,2);
    readShort(fin);
    readFloat(fin);
    readFloat(fin);
    loc._param.depth=readFloat(fin);
    // The file gives longitude before latitude, but setPosition takes latitude first.
    loc.setPosition(ELAT, ELONG);
    loc._dependence=readStr(fin, 1);
    dummyStr=readStr(fin,1);
    readShort(fin);
    readFloat(fin);
    loc._param.azimuth=readFloat(fin);
    loc._place=readStr(fin,24);
    readStr(fin,2);
    readStr(fin,8);
    readStr(fin,2);
    loc._stdDev=readFloat(fin);
    loc.numberSg=readShort(fin);
    loc._nearest=readFloat(fin);
    loc._gapAngle=readFloat(fin);
    readShort(fin);
    readFloat(fin);
    loc._param.timeUnc=readFloat(fin);
    loc._param.latitudeUnc=readFloat(fin);
    loc._param.longitudeUnc=readFloat(fin);
    loc._param.depthUnc=readFloat(fin);
    readStr(fin,4);
    readShort(fin);
    loc._locMagType=readStr(fin,4);
    readStr(fin,4);
    loc._locationMag=readFloat(fin);
    
    byte EFFECT[]=new byte[2];
    fin.read(EFFECT);
    
    // The extra block of 42 bytes is present only when the second flag byte is 1, and it is
    // skipped.
    if(EFFECT[1]==(char)1){
      dummyStr=readStr(fin,4);
      readShort(fin);
      dummyStr=readStr(fin,4);
      dummyStr=readStr(fin,4);
      dummyStr=readStr(fin,4);
      dummyStr=readStr(fin,24);//place
    }
    
    readShort(fin);
    
    // NTU counts the active arrivals among the NT that follow.
    NTU=readShort(fin);
    NT=readShort(fin);
    
    // Arrivals whose site is missing from sites are still read but dropped. IE counts every
    // record, so with NTU=3 and NT=5 records 0 to 2 are active and 3 to 4 are not.
    for(IE=0; IE<NT; IE++){
      String site=readStr(fin,4);
      Seismograph seis=(Seismograph)sites.get(site);
      
      // Polarity and onset are single raw bytes.
      char polarity=(char)fin.read();
      char onset=(char)fin.read();
      String phase=readStr(fin,8);
      float arrTime=readFloat(fin);
      float arrUnc=readFloat(fin);
      float arrWeight=readFloat(fin);
      float amplit=readFloat(fin);//amplitude
      float freq=readFloat(fin);//frequency
      
      if(seis!=null){
        LocationArrival arr=new LocationArrival(loc,seis,amplit,freq,polarity,
          onset,phase,arrTime,arrUnc,arrWeight);
        arr.setActive(IE<NTU);
        loc._arrivalList.add(arr);
        loc.updateArrivalData();
        loc.addSeismograph(seis);
      }
    }   
    
    // Skip entries until an empty name is read.
    String SGNO;
    // Each entry takes 24 bytes; the loop also stops at end of file, where readStr yields "".
    do {
      SGNO=readStr(fin,4);
      if(SGNO.length()>0) {
        readStr(fin,8);
        readFloat(fin);
        readFloat(fin);
        readFloat(fin);
      }
    } while(SGNO.length()>0);
    
    // Each magnitude record is read in full; the datek result and the unnamed fields only advance
    // the stream.
    NM=readShort(fin);
    
    for(int i=0; i<NM; i++){
      readStr(fin,4);
      int i1=readShort(fin);
      datek(i1);
      readStr(fin,4);
      String magsite=readStr(fin,4);
      
      float magVal=readFloat(fin);
      float magUnc=readFloat(fin);
      float magAmp=readFloat(fin);
      float magAmpUnc=readFloat(fin);
      float magFreq=readFloat(fin);
      float magFreqUnc=readFloat(fin);
      Seismograph magSeis=(Seismograph)sites.get(magsite);
      // A magnitude is added only when its site is found in sites.
      if(magSeis!=null){
        MagnitudeML ml=new MagnitudeML(magSeis,magVal,magUnc,MLEQUATION,magAmp,magAmpUnc,magFreq,magFreqUnc," ");
        loc.addMagnitude(ml);
      }
    }
      
    error=0;
    } finally {
      fin.close();
    }
  }
}
