package com.garderel.fileformat.gecko;

import java.io.UnsupportedEncodingException;

/**
 * a class for broadcast messages if we want to send a broadcast (id = 0x8b)
 * 
 * 
 * the message is set on creation by setPayload(str) where the str is the message
 * 
 */
public class RPBroadcast extends RPSimple{

	public RPBroadcast(){
		super(BROADCAST); // set the id of the packet to broadcast

	}

	public RPBroadcast(String payload){
		this();
		setPayload(payload);
	}
	
	public void setPayload(String payload){
		_payloadLength = (short)payload.length(); //payload size
		try {
			_b = payload.getBytes("UTF-8");

		} catch (UnsupportedEncodingException e) {
			System.out.println(e.getMessage());
			e.printStackTrace(System.out);
		}
	}
	

	
}
