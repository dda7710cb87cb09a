package com.garderel.fileformat.reftek;

import com.garderel.util.SeisCalendar;

// --------- //
// ADPacket  //
// --------- //

/**
 * Array Description Packet
 * 
 *
 */
public final class ADPacket extends ReftekPacket {

    // ---------------- //
    // Data Elements    //
    // ---------------- //
    
    /**
     * Marker
     */
    public String _marker;  
    
    /**
     * Channel mask
     */
    public String _channels;
    
    /**
     * Sample clock period
     */
    public int _samplePeriod;
    
    /**
     * Data format
     */
    public String _dataFormat;
    
    /**
     * Record length
     */
    public int _recordLength;
    
	/**
	 * Recording destination
	 */
    public String _recordingDestination;
    
    /**
     * Implementation time
     */
    public SeisCalendar _implementTime;
    
    // ----- //
    // Ctor  //
    // ----- //
    public ADPacket() {
        init();
    }
    
    // -------- //
    // init     //
    // -------- //
    /**
     * Initialize the ADPacket.
     */
    protected void init() {
        _packetType       = "AD";
    }
    
    // -------- //
    // readGuts //
    // -------- //
    /**
     * Parses the packet-specific fields from the raw packet bytes.
     */
    public void readGuts( byte[] b ) {  
        _marker = bytesToString( b, 16, 2 );        
        _channels = bytesToString( b, 18, 16 );
        _samplePeriod = bytesToStringInt( b, 34, 8 );
        _dataFormat = bytesToString( b, 42, 2 );
        _recordLength = bytesToStringInt( b, 44, 8 );
        _recordingDestination = bytesToString( b, 52, 4 );
        _implementTime = bytesToStringCal( b, 1008, true );
    }
    
    
}
