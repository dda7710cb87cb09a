package com.garderel.fileformat.drum;

import com.garderel.util.FileUtil;
import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A drum file is a fixed-length text header followed by one 4-byte big-endian float per sample
 * period, preallocated to a whole number of minutes.
 */
public class Drum {
  // The length of the header in a drum file.
  public static int HEADER_LENGTH=100;
  
  /**
   * Create the full filepath of a drum file.
   * @param sitename
   * @param comp channel index
   * @param date starting date and time
   * @param volume root directory
   * @return the full filepath
   */
  public static String getPath(String sitename,int comp, SeisCalendar date, String volume) {
    String path=volume;
    if(!path.endsWith("/"))
      path+="/";
    path+=date.getYear()+"/";
    path+=date.getDateText("/");
    path+=getFilename(sitename,comp,date);
    return path;
  }
  
  /**
   * Create a drum file.
   * @param sitename
   * @param startDate starting date and time
   * @param samplePeriod in microseconds
   * @param minutes number of minutes to allocate
   * @param filepath the full path of the file
   * @see DrumHeader for the meaning of the other parameters
   * @throws IOException if unable to create file.
   */
  public static void createFile(String sitename,String chanName,SeisCalendar startDate,long samplePeriod,char units,float countsPerVolt,float voltsPerUnit,float gain,int minutes,String filepath) throws IOException {
    File f=new File(filepath); 
    // An existing file is left as it is and no error is raised, so a repeated call never resets
    // data already written.
    if(!f.exists()) {
      if(f.createNewFile()&&f.exists()) {
        FileOutputStream fos=new FileOutputStream(f);
        DataOutputStream dos=new DataOutputStream(fos);
        byte header[]=DrumHeader.createHeader(sitename,chanName,startDate,samplePeriod,units,countsPerVolt,voltsPerUnit,gain);
        // Writing the header straight to fos before using dos keeps the order because
        // DataOutputStream holds no buffer of its own.
        fos.write(header);
        // Samples per minute times minutes, truncated by integer division: a 10000 microsecond
        // period gives 6000 per minute, so 60 minutes gives 360000 floats, 1440000 bytes after the
        // header. A period of 0 throws ArithmeticException.
        long numSamples=minutes*(60000000L/samplePeriod);
        // Preallocating zeros is what lets writeSamples update a block in place, since it writes
        // only inside the current file length.
        for(int i=0;i<numSamples;i++) {
          dos.writeFloat(0f);
        }
        dos.flush();
        dos.close();
        fos.close();
        FileUtil.chmod(f,"666");
      }
    }
  }
  
  /**
   * Generate a filename for a drum file.
   * @param sitename 
   * @param comp channel index
   * @param startDate starting date and time.
   * @return the filename.
   */
  public static String getFilename(String sitename,int comp, SeisCalendar startDate) {
    return sitename+"."+comp+"."+startDate.getDateText("")+"."+startDate.getTimeText(false,0)+".drum";
  }
  
  /**
   * Read a drum file.
   * @param filepath name of drum file to read.
   * @param start The start of the block within the drum file.
   * @param minutes The length of the block desired.
   * @return float[] containing the data block.
   */
  public static float[]readSamples(String filepath,SeisCalendar start,int minutes) throws Exception {
    float f[]=null;
    // Read header from file and parse it.
    byte b[]=new byte[HEADER_LENGTH];
    
    RandomAccessFile raf=null;
    try {
      raf=new RandomAccessFile(filepath,"r");
      int fileLen=(int)(raf.length());
      raf.seek(0);
      raf.readFully(b);
      if(DrumHeader.isDrumHeader(b)) {
        String header=new String(b);
        int startByte=DrumHeader.getByteOffset(header,start);
        // A time before the header date gives -1, and an offset past the end fails this check too;
        // both return null.
        if(startByte>=DrumHeader.LENGTH&&startByte<fileLen) {
          SeisCalendar stop=new SeisCalendar(start);
          stop.addMinutes(minutes);
          int stopByte=DrumHeader.getByteOffset(header,stop);
          // A block running past the end of the file is not read partially; null is returned
          // instead.
          if(stopByte<=fileLen) {
            int numBytes=stopByte-startByte;
            int numSamples=numBytes/4;
            raf.seek(startByte);
            b=new byte[numBytes];
            raf.readFully(b);
            f=Prof.newFloat(numSamples);
            for(int i=0,i4=0;i<numSamples;i++,i4+=4) {
              // Rebuilds each float from four big-endian bytes, the order
              // DataOutputStream.writeFloat uses in createFile.
              f[i]=Float.intBitsToFloat(((b[i4]&0xff)<<24)|((b[i4+1]&0xff)<<16)|((b[i4+2]&0xff)<<8)|((b[i4+3]&0xff)));
            }
          }
        }
      }
    } catch(Exception e) {
      System.out.println(e.getMessage());
      throw e;
    } finally {
      if(raf!=null)raf.close();
    }
    
    return f;
  }
  
  /**
   * Write a drum file.
   * @param filepath name of drum file to write.
   * @param start The start of the block within the drum file.
   * @param f[] The data to write.
   */
  public static void writeSamples(String filepath,SeisCalendar start,float f[]) throws Exception {
    // Read header from file and parse it.
    byte b[]=new byte[HEADER_LENGTH];
    
    RandomAccessFile raf=null;
    try {
      raf=new RandomAccessFile(filepath,"rw");
      int fileLen=(int)(raf.length());
      raf.seek(0);
      raf.readFully(b);
      if(DrumHeader.isDrumHeader(b)) {
        String header=new String(b);
        int startByte=DrumHeader.getByteOffset(header,start);
        if(startByte>=DrumHeader.LENGTH&&startByte<fileLen) {
          int numSamples=f.length;
          int numBytes=numSamples*4;
          // The whole block must fit in the preallocated file, otherwise nothing is written and no
          // error is raised.
          if(fileLen>=(startByte+numBytes)) {
            raf.seek(startByte);
            b=new byte[numBytes];
            // Same byte order as readSamples and createFile.
            for(int i=0,i4=0;i<numSamples;i++,i4+=4) {
              int bits=Float.floatToIntBits(f[i]);
              b[i4]=(byte)((bits>>24)&0xff);
              b[i4+1]=(byte)((bits>>16)&0xff);
              b[i4+2]=(byte)((bits>>8)&0xff);
              b[i4+3]=(byte)(bits&0xff);
            }
            raf.write(b);
          }
        }
      }
    } catch(Exception e) {
      System.out.println(e.getMessage());
      throw e;
    } finally {
      if(raf!=null)raf.close();
    }
    
  }

  public static void main(String[] args) {
    String site="FREDD";
    SeisCalendar cal=new SeisCalendar("20130803 1200");
    String filename=getFilename(site,2,cal);
    try {
      createFile(site,"North 1",cal,10000,'v',18000.256f,300.4568f,4.654321f,60,"/home/user/drum/"+filename);
    } catch(Exception e) {
      System.out.println(e.getMessage());
      e.printStackTrace(System.out);
    }
  }

}
