/*
 * Holds the calibration parameters of one packet: readGuts copies four byte ranges, from offset 16
 * up to 844, into fixed-size arrays and then parses the implementation time at offset 1008.
 */
package com.garderel.fileformat.reftek;

import com.garderel.util.SeisCalendar;

// --------- //
// CDPacket  //
// --------- //

/**
 * Calibration Parameters Packet
 * 
 *
 */
public final class CDPacket extends ReftekPacket {

    // ---------------- //
    // Data Elements    //
    // ---------------- //
    
    public byte[] _calibration = new byte[114];
    public byte[] _autoCenter = new byte[64];
    public byte[] _calibSignal = new byte[112];
    public byte[] _calibSequence = new byte[538];
    public SeisCalendar _implementTime;
    
    // ----- //
    // Ctor  //
    // ----- //
    
    public CDPacket() {
        init();
    }
    
    // -------- //
    // init     //
    // -------- //
    /**
     * Initialize the CDPacket.
     */    
    protected void init() {
        _packetType = "CD";                 
    }
    
    // -------- //
    // readGuts //
    // -------- //    
    public void readGuts( byte[] b ) {
        // The four ranges abut exactly (16+114=130, 130+64=194, 194+112=306, 306+538=844), so no
        // byte between 16 and 844 is skipped. The same arrays are overwritten on each call, and
        // arraycopy throws IndexOutOfBoundsException if b is shorter than 844.
        System.arraycopy( b, 16, _calibration, 0, 114 );
        System.arraycopy( b, 130, _autoCenter, 0, 64 );
        System.arraycopy( b, 194, _calibSignal, 0, 112 );
        System.arraycopy( b, 306, _calibSequence, 0, 538 );
        _implementTime = bytesToStringCal( b, 1008, true );
    }
    
}
