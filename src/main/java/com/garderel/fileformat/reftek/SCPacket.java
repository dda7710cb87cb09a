/*
 * Packet tagged "SC" whose readGuts reads nothing, so only the common header fields are filled.
 */
package com.garderel.fileformat.reftek;

/**
 * Not implemented
 */
public class SCPacket extends ReftekPacket{
    public SCPacket(){
        super();
        init();
    }
    
    protected void init(){        
        _packetType = "SC";
    }
    
    @Override
    public void readGuts(byte[] b){
                
    }
}
