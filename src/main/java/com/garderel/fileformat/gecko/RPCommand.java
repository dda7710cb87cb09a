package com.garderel.fileformat.gecko;

import java.io.UnsupportedEncodingException;

/**
 * a class for command messages if we want to send a command for it to take (id = 0x8a)
 * 
 * the message is set on creation by setPayload(str) where the str is the message
 * 
 */
public class RPCommand extends RPSimple{

	public RPCommand(){
		super(COMMAND); // set the id of the packet to command

	}

	public RPCommand(String payload){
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
