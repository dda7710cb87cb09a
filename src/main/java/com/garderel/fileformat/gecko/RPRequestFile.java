package com.garderel.fileformat.gecko;

import java.nio.charset.StandardCharsets;

/**
 * This is the packet that gets sent to the server requesting 
 * a file at the server get sent down to the client
 * 
 * It just sends the filename in raw text 
 * 
 * All the packet stuff is dealt with by the superclass
 */
public class RPRequestFile extends RPSimple{
	
	/**
	 * the base constructor for building send packets
	 * need to set the payload
	 */
	public RPRequestFile(){
		super(REQUEST_FILE); // out file request id
	}

	public void setFilename(String name){
		byte[] nb = name.getBytes(StandardCharsets.UTF_8);
		int l = nb.length;
		_b = new byte[l+1];
		System.arraycopy(nb, 0, _b, 0, l);
		_payloadLength = (short)(l+1);
		_b[l] = 0; //terminate it as a string
	}
	
	public String getFilename(){
		int n = _b.length;
		if (n > 0 && _b[n-1] == 0) n--; // drop the string terminator
		return new String(_b, 0, n, StandardCharsets.UTF_8);
	}
	@Override
	protected String getPayloadString(){
		return "filename="+getFilename();
	}
}
