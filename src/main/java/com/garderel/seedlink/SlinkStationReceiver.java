/*
 * Callback interface handing a caller a set of stations and their host.
 */
package com.garderel.seedlink;

public interface SlinkStationReceiver {

    public void receiveStations(Stations stations, String host);
}
