package com.garderel.fileformat.seisan;

import java.io.InputStream;

/**
 * Seisan type 1 (main) header records.
 */
public class SeisanHeaderLine {
  public static String getNextLine(InputStream f) {
    return null;
  }

  public static void main(String[] args) {
  }

}
