package com.garderel.fileformat.gecko;

/**
 * A class to encrypt the payload of identification packets
 * as they might have confidential info
 * 
 * It is based on the from and to addresses and timestamp of 
 * the Rasborapacket
 * 
 * To encrypt call the static to(byte[] data, byte[] key) method
 * 
 * The timestamp of the packet is in ms since midnight
 * 
 */
public class RPChange {
	

	/**
	 * form the change bytes from the sender id, the destination id, and timestamp
	 * change must be synchronized between two systems for communication to work
	 * 
	 * 
	 * @param sourceId -- the int id of this sender from rpsimple
	 * @param destId -- the int id of the destination from rpsimple
	 * @param timestamp -- the timestamp of the packet aka event to rpsimple
	 * @return the array of change bytes
	 */
	static public byte[] get(int sourceId, int destId, int timestamp){

		long added = sourceId+destId+timestamp; // form the change from three pieces of the packet data
		added = 345*added;  // it is a sickeningly boring set of numbers

		String key = String.format("%010x", added);
		return key.getBytes();
	}

	/**
	 * encrypt the string in with change and return the string mixed up
	 * @param in the string to be mixed up or unmixed
	 * @param k the change from the sender address, etc
	 * @return the mixed/unmixed string
	 */
	static public String to(String in, String k){
		byte[] inb = in.getBytes();
		byte[] kb = k.getBytes();
		byte[] rsltb = to(inb,kb);
		String rslt = new String(rsltb);
		return rslt;
	}

	/**
	 * encrypt the data in with change and return the data mixed up
	 * @param in the bytes to be mixed up or unmixed
	 * @param kb the bytes of change from the sender address, etc
	 * @return the mixed/unmixed bytes
	 */
	static public byte[] to(byte[] in, byte[] kb){

		int inlen = in.length;
		int klen = kb.length;
		byte out[] = new byte[inlen];
		for (int i=0; i<inlen; i++){
			out[i] = (byte)(in[i]^kb[i%klen]^(80+i%40));
		}
		return out;
	}

	static public void main(String[] args){

		String a = "let us test this weird encryption Al Gore Ithm 1234567890 ABCDEFGHIJKLMNOPQRSTUVWXYZ"; 
		byte[] key = RPChange.get(0x0990010A, 0x098ABC12, 0x12345678);

		byte [] b = to(a.getBytes(), key);
		byte [] c = to(b, key);
		String d = new String(c); // Back to normal
		String e = new String(b); // still mixed up

		System.out.println("["+a+"]");
		for (byte bb: b) System.out.printf("%02x ", bb);
		System.out.println();
		System.out.println("["+e+"]");
		for (byte cc: c) System.out.printf("%02x ", cc);
		System.out.println();
		System.out.println("["+d+"]");
		System.out.println("---- end ----");
	}

}
