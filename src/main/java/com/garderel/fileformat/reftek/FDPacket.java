/*
 * Packet tagged "FD" whose readGuts reads nothing, so only the common header fields are filled.
 */
package com.garderel.fileformat.reftek;

/**
 * Not implemented
 */
public final class FDPacket extends ReftekPacket {
    public FDPacket(){
        super();
        init();
    }
    
    protected void init(){        
        _packetType = "FD";
    }
    
    @Override 
    public void readGuts(byte[] b){
                
    }
}
