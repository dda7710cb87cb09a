/*
 * Event trailer packet: parsed exactly like an event header, but tagged "ET".
 */
package com.garderel.fileformat.reftek;

public class ETPacket extends EHPacket {
    public ETPacket(){
        super();
        etInit();
    }

    protected final void etInit(){  
        _packetType = "ET";
    }
        
    @Override
    public void readGuts(byte[] b){
        super.readGuts(b);
    }
    
}
