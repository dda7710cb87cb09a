/*
 * Walks every kelunjiwave element of a document and passes each mspacket nested inside it, in
 * document order, to MsPacketXml.insert; mspacket elements outside a kelunjiwave are never
 * visited.
 */
package com.garderel.fileformat.xml;

import com.garderel.fileformat.XmlParser;
import com.garderel.wave.SiteDataSet;

import java.util.ArrayList;

public class KelunjiWaveXml {
    public static void insert( SiteDataSet sds, String full) {
        ArrayList<String> waves = XmlParser.getElements(full, "kelunjiwave");
        for( String wavestr : waves) {
            ArrayList<String> pkts = XmlParser.getElements( wavestr, "mspacket");
            for( String pktstr : pkts) {
                MsPacketXml.insert( sds, pktstr);
            }
        }
        
    }
    
}
