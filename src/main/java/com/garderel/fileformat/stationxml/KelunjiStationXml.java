/*
 * StationXml subclass that holds a KelunjiMetaData instance; its read override ignores the stream.
 */
package com.garderel.fileformat.stationxml;

import com.garderel.fileformat.kelunjimeta.KelunjiMetaData;

import java.io.InputStream;

public class KelunjiStationXml extends StationXml {

    KelunjiMetaData _meta = new KelunjiMetaData();

    @Override
    public void read(InputStream is) {
    }
}
