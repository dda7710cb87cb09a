/*
 * Writes the text from the location's getSummary(5,2) into the file, creating it if absent and
 * closing the stream even when the write fails.
 */
package com.garderel.fileformat.eqlocl;

import com.garderel.seismology.hypocenter.Location;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EqFocusTxt {

  public static void write(File f,Location loc) throws IOException {
    String summary=loc.getSummary(5,2);
    f.createNewFile();
    FileOutputStream fos=new FileOutputStream(f);
    try {
      fos.write(summary.getBytes());
    } finally {
      fos.close();
    }
    
  }

}
