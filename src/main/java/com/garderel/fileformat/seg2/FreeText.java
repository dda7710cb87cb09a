/*
 * Holds the strings of a SEG2 free text section. read splits the raw bytes on NUL and find looks
 * up a value by its key; the static getBytes lays out such a section for writing.
 */
package com.garderel.fileformat.seg2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

//file block string vector
public class FreeText {
    
    String[] _pieces;
    
    public static String[] MNTH = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT",
                            "NOV", "DEC", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

    public void read(InputStream is, int len) throws IOException {
        byte[] b = new byte[len];		
        is.readNBytes(b, 0, len);
        
        String txt = new String(b);
        // Each string's length bytes end up as short pieces of their own, which toString skips by
        // length.
        _pieces = txt.split("\0");
        for (int i=0; i<_pieces.length; i++) {
            if (_pieces[i].length()>1)
                _pieces[i]=_pieces[i];
        }
    } 

    /**
     * Matches by prefix and drops the key plus one separator; a line equal to the key throws
     * StringIndexOutOfBoundsException.
     */
    public String find(String key) {
        for (String line : _pieces) {
            if (line.startsWith(key)) {
                return line.substring(key.length()+1).trim();
            }
        }
        return null;
    }
    
    public static byte [] getBytes(ArrayList<String> txts, int len) {
        byte[] b = new byte[len]; //initialize as zeros
        
        int i=0;
        int n = txts.size();
        int c=0;
        for (String txt : txts) {
            c++;            
            // Each entry is its length (text plus 3) low byte first, then the text, then 0 between
            // strings or 10 after the last, so "COMPANY SRC" takes 14 bytes; text beyond len
            // throws.
            short ln = (short) (txt.getBytes().length+3);
            b[i]=(byte) (0x00ff & ln);
            b[i+1]=(byte) ((0xff00 & ln) >>> 8);
            i+=2;
            
            byte[] txtBytes = txt.getBytes();
            int txtLen = txtBytes.length;
            System.arraycopy(txtBytes, 0, b, i, txtLen);
            i += txtLen;
            
            if (c<n) 
                b[i]=0;
            else
                b[i]=10;
            i++;
        }
        return b;
    } 
    
    public static int getMonth(String txt) {
        for (int i=0; i<MNTH.length; i++) {
            if (txt.equalsIgnoreCase(MNTH[i]))
                return (i % 12) + 1;
        }  
        return 0;
    }
       
    public String toString() {
        String s="";
        for (String p : _pieces) {
            if (p!=null && p.length()>2)
                s+=p+"\n";
        }
        return s;
    }
}
