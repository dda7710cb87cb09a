/*
 * Fallback for any type code readPacket doesn't recognise: tagged "XX" and filled with only the
 * header fields.
 */
package com.garderel.fileformat.reftek;

/**
 * Not implemented
 */
public final class XXPacket extends ReftekPacket{
    public XXPacket(){
        super();
        init();
    }
    
    protected void init(){        
        _packetType = "XX";
    }    
    
    @Override
    public void readGuts(byte[] b){        
    }
}
