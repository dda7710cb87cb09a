/*
 * Decodes one data packet: readGuts takes the event, stream, channel and sample count from header
 * bytes 16 to 21, and the flags and format from bytes 22 and 23. It then hands the 960 bytes from
 * offset 64 to readSamples, which picks a decoder by the format byte. toString adds these fields
 * to the base packet text, and getDataFormatStr maps the same format byte to a label.
 */
package com.garderel.fileformat.reftek;

// --------- //
// DTPacket  //
// --------- //

/**
 * Data Packet
 * 
 *
 */
public final class DTPacket extends ReftekPacket {

    // ---------------- //
    // Data Elements    //
    // ---------------- //    
    public int _eventNumber;
    public int _dataStream;
    public int _channel;
    public int _numSamples;
    public byte _flags;
    public byte _dataFormat;
    
    public float[] _samples = null;
    
    // ----- //
    // Ctor  //    
    // ----- //
    public DTPacket() {
        init();
    }   
    
    // -------- //
    // init     //
    // -------- //
    /**
     * Initialize DTPacket.
     */
    protected void init() {
        _packetType = "DT";
    }
    
    // -------- //
    // readGuts //
    // -------- //
    
    public void readGuts( byte[] b ) {
        _eventNumber = bcd( b[16], b[17] );                
        _dataStream = bcd( b[18] );
        _channel = bcd( b[19] );
        // _numSamples is stored as read from the header and is not checked against the length of
        // the array that readSamples returns.
        _numSamples = bcd( b[20], b[21] );
        _flags = b[22];
        // _dataFormat must be set before readSamples is called, because the switch in readSamples
        // reads this field.
        _dataFormat = b[23];        
        // Bytes 64 through 1023 hold the encoded samples; b must be at least 1024 bytes long or
        // arraycopy throws.
        byte[] sampleBytes = new byte[960];
        System.arraycopy( b, 64, sampleBytes, 0, 960 );
        _samples = readSamples( sampleBytes );
    }
    
    // -------- //
    // toString //
    // -------- //
    
    @Override
    public String toString() {      
        // Masking with 0xFF stops sign extension, so a flag byte of 0x80 gives "10000000" rather
        // than 32 digits. %8s pads on the left with spaces that are then replaced by zeros, so 5
        // gives "00000101".
        String flagStr = String.format( "%8s", Integer.toBinaryString( _flags & 0xFF ) ).replace( ' ', '0' );
        String s = super.toString();
        // For a negative byte, %02x prints the unsigned two-digit value, so a format byte of -62
        // shows as (c2).
        s += "\nEvent Number: " + _eventNumber +
            "\nData Stream: " + _dataStream +
            "\nChannel: " + _channel +
            "\nNum Samples: " + _numSamples +
            "\nFlags: " + flagStr +
            "\nData Format: " + getDataFormatStr( _dataFormat ) +
            "(" + String.format( "%02x", _dataFormat ) + ")\n";            
        return s;
    }
    
    // ----------------- //
    // getDataFormatStr  //
    // ----------------- //
    
    /**
     * @param format the data format byte (byte 23 of the packet)
     * @return a description of the data format
     */
    
    public static String getDataFormatStr( byte format ) {
        String s;
        // Switching on a byte needs the (byte) casts for 0xc0 to 0xc3, which exceed 127; (byte)
        // 0xc0 is -64, the value a byte read as 0xc0 holds.
        switch ( format ) {            
            case 0x16 : s = "16bit INT"; break;            
            case 0x32 : s = "32bit INT"; break;            
            case 0x33 : s = "32bit INT with Overscale"; break;           
            case (byte) 0xc0 : s = "Compressed"; break;            
            case (byte) 0xc1 : s = "Compressed with Overscale"; break;           
            case (byte) 0xc2 : s = "Highly Compressed"; break;            
            case (byte) 0xc3 : s = "Highly Compressed with Overscale"; break;      
            default: s = "Unknown"; break;
        }
        return s;    
    }
    
    // ------------- //
    // readSamples   //
    // ------------- //
    
    /**
     * Interprets the encoded bytes for this instance
     *
     * @param b the array of bytes to process
     * @return a sample buffer of floats
     */
    
    private float[] readSamples( byte[] b ) {
        float[] samps;
        // b  - an array of bytes of length 960
        switch ( _dataFormat ) {
            // 16 bit integer
            case 0x16 :                 
                samps = null;
                break;
                
            // 32 bit integer
            case 0x32 :                      
                samps = null;   
                break;
               
            // 32 bit integer with overscale     
            case 0x33 :                       
                samps = null; 
                break;
                
            // Compressed 
            case (byte) 0xc0 :                      
                samps = null;
                break;
                
            // Compressed with overscale
            case (byte) 0xc1 :                          
                samps = null;                 
                break;
                
            // Highly compressed
            case (byte) 0xc2 :     
                // Both highly compressed variants, with and without overscale, go to the same
                // decoder. Every other case, including unknown bytes, leaves samps null, so
                // _samples may be null after readGuts.
                samps = HighlyCompressed.read( b );
                break; 
                
            // Highly compressed with overscale     
            case (byte) 0xc3 :
                samps = HighlyCompressed.read( b );
                break;
                
            default:    
                samps = null;
                break;
        }
        return samps;
    }
    
}
