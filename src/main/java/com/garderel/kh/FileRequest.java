package com.garderel.kh;

import com.garderel.util.SeisCalendar;

/**
* This is a record for keeping track of a request for kelunji
*/

public class FileRequest
{
  public static enum STATUS {UNSENT, REQUESTED, COMPLETE, FAILED };
  
  public String _stn = "";
  public String _id = "";
  public String _network = "";
  public SeisCalendar _time = null;
  public STATUS _status = STATUS.UNSENT;
  public int _percent = 0;
  
  public String _filepath = null;
  public String _progressText = null;
  
  /**
   * Station name and serial joined by a dot, e.g. "XXX" and "021234" give "XXX.021234". Activity
   * uses this as the folder name.
   */
  public String stnId()
  {
    return _stn + "." + _id;
  }
}
