/*
 * Parses a data stream description packet: readGuts fills four DataStreamInformation records, each
 * decoding its own 230-byte slice of the packet, then reads the implementation time at offset
 * 1008.
 */
package com.garderel.fileformat.reftek;

import com.garderel.util.SeisCalendar;

// --------- //
// DSPacket  //
// --------- //

/**
 * Data Stream Packet
 * 
 *
 */
public final class DSPacket extends ReftekPacket {

    // ---------------- //
    // Data Elements    //
    // ---------------- //
    
    public DataStreamInformation[] _info = new DataStreamInformation[4];
    public SeisCalendar _implementTime;
    
    // ------------ //
    // Inner Class  //
    // ------------ //
    
    public class DataStreamInformation {
        public int _number;
        public String _name;
        public String _destination;
        public String _channelsIncluded;
        public int _sampleRate;
        public String _dataFormat;
        public String _triggerType;
        public String _triggerDescription;
        
        public void read( byte[] b, int i ) {
            // Record i starts at 16 + 230*i, so the four slices begin at 16, 246, 476 and 706. The
            // last one ends at 936, before the time field at 1008.
            int offset = 16 + i * 230;
            _number = bytesToStringInt( b, offset, 2 );
            _name = bytesToString( b, offset + 2, 16 );
            _destination = bytesToString( b, offset + 18, 4 );
            _channelsIncluded = bytesToString( b, offset + 22, 16 );
            // Bytes offset+38 to offset+41 and offset+48 to offset+63 of each slice are not read.
            _sampleRate = bytesToStringInt( b, offset + 42, 4 );
            _dataFormat = bytesToString( b, offset + 46, 2 );
            _triggerType = bytesToString( b, offset + 64, 4 );
            _triggerDescription = bytesToString( b, offset + 68, 162 );
        }       
    }
    
    
    // ----- //
    // Ctor  //
    // ----- //
    
    public DSPacket() {
        init();
    }

    // -------- //
    // init     //
    // -------- //
    /**
     * Initialize DSPacket.
     */
    protected void init() {
        _packetType = "DS";
    }   
    
    // -------- //
    // readGuts //
    // -------- //
    
    public void readGuts( byte[] b ) {
        // Each call builds fresh record objects, replacing any records from an earlier parse.
        for ( int i = 0; i < 4; i++ ) {
            _info[i] = new DataStreamInformation();
            _info[i].read( b, i );
        }        
        _implementTime = bytesToStringCal( b, 1008, true );
    }
    
}
