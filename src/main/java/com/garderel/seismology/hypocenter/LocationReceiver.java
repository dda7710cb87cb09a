/*
 * Callback interface through which a computed location is handed on with its connection, epoch
 * time, trigger text, counts and flags.
 */
package com.garderel.seismology.hypocenter;

import java.sql.Connection;

public interface LocationReceiver {

  /**
   * Receive a location and its details.
   */
  void setLocation(Location loc, Connection theConnection, double theEpochTime,
          String theTriggerDetails, int theStationsUsed, int theStationsTotal,
          int thePhasesUsed, boolean theDepthResolution,
          boolean theSolutionChanged, boolean theNotify);

}
