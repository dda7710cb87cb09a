package com.garderel.fileformat.gecko;

import com.garderel.fileformat.ByteSwap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * part of a file over a comms link
 * 
 * The payload contains an index - implied division of a file, 
 * the remaining bytes are the file block. Part 0 may instead hold
 * an "INFO:" header with the filename, byte count and type
 * 
 * it converts the file part to a RPsimple packet
 * 
 */
public class RPFilePart extends RPSimple implements Comparable<RPFilePart>{

	public short _index = 0;
	public int _totalBytes = 0;
	public String _filename = null;
	public String _filetype = null;
	public boolean _isInfo = false;

	/**
	 * the base constructor for building received packets
	 */
	public RPFilePart(){
		super(FILE_PART);
	}


	/**
	 * Extract the index and any info header of the file part of the block
	 * @param the input stream
	 * @throws IOException 
	 */
	@Override
	protected void readPayload(InputStream is) throws IOException{
		super.readPayload(is);
		_index = ByteSwap.getBytesToShort(_b[0], _b[1]);
		if (_index == 0 && _b.length>6 
				&& _b[2] == 'I' &&_b[3] == 'N' &&_b[4] == 'F' &&_b[5] == 'O' &&_b[6] == ':'){
			_isInfo = true;
			String s = new String(_b,7,_b.length-7);
			String[] pieces = s.split(",");
			for (String piece: pieces){
				if (piece.length() > 9  && piece.startsWith("filename=")){
					_filename = piece.substring(9);
				} else if (piece.length() > 6 && piece.startsWith("bytes=")) {
					String bs = piece.substring(6);
					_totalBytes = Integer.parseInt(bs);
				} else if (piece.length() > 5 && piece.startsWith("type=")) {
					_filetype = piece.substring(5);
				}
			}
		} else {
			_isInfo = false;
		}
	}


	/**
	 * return a string describing the payload - mostly the file piece and size statistics
	 * @return the string
	 */
	@Override
	protected String getPayloadString(){
		return "index="+_index+" "+super.getPayloadString();
	}

	/**
	 * get the size of the file ignoring the file header index (2 bytes)
	 */

	public int getFilepartSize(){
		int n = _payloadLength-2; // the remainder is the payload length
		if (n > _b.length-2) n = _b.length-2;
		if (n > 0) 
			return n;
		return 0;
	}
	
	/**
	 * need to implement comparable so the "File Parts" (ArrayList<FilePart> ) can be sorted
	 */
	@Override
	public int compareTo(RPFilePart o) {
		return _index-o._index;
	}
	
	/**
	 * get the number of bytes of the file and write them on the output stream
	 * @param file output stream
	 * @return the number of bytes written
	 * @throws IOException
	 */
	public int appendToStream(OutputStream os) throws IOException{
		if (getFilepartSize() > 0 && ! _isInfo) {
			os.write(_b,2,getFilepartSize());
		}
		return getFilepartSize();
	}

	/**
	 * Set up the payload of the RP. The blocks of a file to be send over a link
	 * @param index -- the order of the block
	 * @param b = the block's bytes
	 */
	public void setPayload(int index, byte[] b){
		int l = b.length+2; //bytes plus 2 for index (short)
		_b = new byte[l]; // make a send buffer
		ByteSwap.getShortBytes(index, _b, 0);
		System.arraycopy(b,0,_b,2,l-2);
		_payloadLength = (short)l; //payload size
	}

	/**
	 * set the payload to have the end of file and final part of the file index
	 * @param index
	 */
	public void setFinishPayload(int index){
		byte[] b = new byte[0];
		setPayload(index, b);
	}

}
