/*
 * Keeps byte arrays as files in one cache directory, keyed by a caller-chosen filename. put writes
 * the bytes to that file. get first passes the directory and MAX_AGE to FileUtil.deleteOldFiles,
 * then reads the file back. Both methods are synchronized on the instance, so a put and a get on
 * the same cache never overlap.
 */
package com.garderel.archive;

import com.garderel.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class WaveCache {
  
  public static int MAX_AGE = 10 * 60;           // max age of a cached file
  
  public File _dir = new File("/data/repository/archive/cache");
  
  public WaveCache() {
    
  }
  
  public WaveCache(String path) {
    this(new File(path));
  }
  
  public WaveCache(File dir) {
    setDir(dir);
  }
  
  /**
   * A null or empty path keeps the current directory; either way, the directory is then created if
   * missing.
   */
  public final void setDir(File dir) {
    if (dir != null && dir.getPath().length() > 0) {
      _dir = dir;
    }
    if (!_dir.exists()) {
      _dir.mkdirs();
    }
  }
  
  /**
   * Null or empty arrays are only reported, leaving any earlier file in place; otherwise an
   * existing file is replaced.
   */
  public synchronized void put(String filename, byte[] bytes) {
    File f = new File(_dir, filename);
    if (bytes == null) {
      System.out.println("WaveCache.add(" + f.getPath() + "): bytes==null");
      return;
    }
    if (bytes.length <= 0) {
      System.out.println("WaveCache.add(" + f.getPath() + "): numbytes==" + bytes.length);
      return;
    }
    if (f.exists()) {
      f.delete();
    }
    try (FileOutputStream outputStream = new FileOutputStream(f)) {        // autoclose 
      outputStream.write(bytes);
    } catch (Exception ex) {
      System.out.println("WaveCache.add(" + f.getPath() + "): " + ex.getMessage());
    }
  }
  
  /**
   * Returns null when the file is absent or reading fails; otherwise the array is sized from the
   * file length.
   */
  public synchronized byte[] get(String filename) {
    FileUtil.deleteOldFiles(_dir, MAX_AGE, 999);   // get rid of old ones     
    File f = new File(_dir, filename);
    byte[] bytes = null;
    if (f.exists()) {
      bytes = new byte[(int) f.length()];
      try (FileInputStream fis = new FileInputStream(f)) {
        fis.read(bytes);
      } catch (Exception e) {
        System.out.println("WaveCache.get(" + f.getPath() + ") : " + e.getMessage());
        bytes = null;
      }
    }
    return bytes;
  }
  
}
