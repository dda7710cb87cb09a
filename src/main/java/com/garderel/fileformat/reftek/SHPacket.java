/*
 * Packet tagged "SH" whose readGuts reads nothing, so only the common header fields are filled.
 */
package com.garderel.fileformat.reftek;

/**
 * Not implemented
 */
public final class SHPacket extends ReftekPacket{
    public SHPacket(){
        super();
        init();
    }
    
    protected void init(){        
        _packetType = "SH";
    }
    
    @Override     
    public void readGuts(byte[] b){
                
    }
}
