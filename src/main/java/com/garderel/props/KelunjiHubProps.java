package com.garderel.props;

import com.garderel.util.PropertyFile;

import java.io.IOException;

/**
 * <p>Title: KelunjiHubProps</p>
 *
 * <p>Description: loads default props, has file name convenience properties</p>
 *
 */
public class KelunjiHubProps extends PropertyFile {
  public static String NAME = "kelunjihub.props";


  public KelunjiHubProps() {
    super(NAME);
    try {
      // A read failure is only logged, and construction still succeeds.
      load();
    } catch (IOException ioe) {
      System.out.println("Can't read Props File:"+ioe.getMessage());
    }
  }
}
