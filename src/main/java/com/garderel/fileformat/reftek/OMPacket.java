/*
 * Packet tagged "OM" whose readGuts reads nothing, so only the common header fields are filled.
 */
package com.garderel.fileformat.reftek;

/**
 * Not implemented
 */
public final class OMPacket extends ReftekPacket{
    public OMPacket(){
        super();
        init();
    }
    
    protected void init(){        
        _packetType = "OM";
    }
    
    @Override
    public void readGuts(byte[] b){
                
    }
}
