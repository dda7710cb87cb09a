package com.garderel.fileformat.gecko;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A class that operates on an array of RPfileparts
 * 
 * It inherits an array list, adds methods to sort and get bytes
 * 
 * 
 */
public class RPFileParts extends ArrayList<RPFilePart>{
	
	/**
	 * get the bytes of the file from the packet parts
	 * assumes they have been read in, in any order
	 * @return the bytes of the file collected from the parts
	 */
	byte[] getBytes(){
		Collections.sort(this);
		int filesize = getFilesize();
		byte[] b = new byte[filesize];
		int p = 0, n;
		for (RPFilePart f : this){
			n = f.getFilepartSize();
			if (n > 0 && !f._isInfo) { // the INFO header is not part of the file
				System.arraycopy(f._b, 2, b, p, n); // ignore index
				p += n; // increment copy position
			}
		}
		return b;
	}
	
	/**
	 * write the retrieved file to the path given
	 * @param path - the path to the file
	 * @return true if written successfully
	 * @throws IOException
	 */
	public boolean writeFile(String path) throws IOException{
		byte[] b = getBytes();
		FileOutputStream fos = null;
		boolean ok = false;
		
		try {
			
			fos = new FileOutputStream(path);
			fos.write(b);
			fos.close();
			ok = true;
		} catch (Throwable t){
			System.out.println(t.getMessage());
			ok = false;
		} finally {
			if (fos != null) fos.close();
		}
		return ok;
	}

	/**
	 * get the filesize by adding it up
	 * @return - the sum of all the packet file parts, without the INFO header
	 */
	public int getFilesize(){
		int total = 0;
		for (RPFilePart f : this){
			if (!f._isInfo) total += f.getFilepartSize();
		}
		return total;
	}
	
}
