package com.garderel.fileformat.gecko;

import java.io.IOException;
import java.io.OutputStream;

/**
 * an ident packet with site, network and password encrypted
 * 
 * Field delimiters are commas
 * 
 */
public class RPIdent_NL extends RPSimple {

	private String _site, _net, _pass;

	public RPIdent_NL(String site, String net, String pass){
		super(IDENTIFY_NL); // 0xfc
		_site = site; _net = net; _pass = pass;
	}

	
	
	/**
	 * set the timestamp and encrypted payload and send the packet
	 * The source and destination ids have to be set before calling
	 */
	@Override
	public void write(OutputStream os) throws IOException{
		_timestamp = (int)(System.currentTimeMillis()%86400000);
		String s = _site+","+_net+","+_pass;
		byte[] kb = RPChange.get(_sourceId, _destId, _timestamp);
		_b = RPChange.to(s.getBytes(), kb);
		_payloadLength = (short)(_b.length);
		write2(os);
	}
	


}
