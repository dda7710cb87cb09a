package com.garderel.fileformat.gecko;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

/**
 * This class "Reads" the firmware image file to determine the build version.
 */
public class FirmwareVersion
{
    
    public static final int IMAGE_SIZE = 0x20000;  // number of chars from starting address to firmware-crc value.
    
    /**
     * Returns 0 when the file does not exist. The build is the little-endian int at IMAGE_SIZE-8,
     * which is byte offset 131064.
     */
    public static int getBuild(String filename) throws FileNotFoundException, IOException
    {
        File file = new File(filename);
        if (!file.exists()) return 0;
        InputStream is = new FileInputStream(file);
        try {
        byte[] bytes = new byte[4];
        int offset = IMAGE_SIZE-8;   // -4 for the crc, -4 for the version int
        is.skip(offset);
        is.read(bytes,0,4);
        // Little-endian assembly. The masks stop sign extension of negative bytes. Example: bytes
        // 01 02 00 00 give 0x0201 = 513.
        return (bytes[0] & 0x000000FF) 
                | ((bytes[1] << 8) & 0x0000FF00) 
                | ((bytes[2]<<16) & 0x00FF0000) 
                | ((bytes[3]<<24) & 0xFF000000);
        } finally {
            is.close();
        }
    }
    
    /**
     * Check for the Cyclic Redundancy Check to see if we can accept the file.
     * @param filename the file to check
     * @return true if the file checks out, else false.
     */
    public static boolean isValid(String filename)  
    {
        File file = new File(filename);
        if (!file.exists()) {
            System.out.println("does not exist exit");
            return false;
        }
        
        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            System.out.println("does not exist 2 exit");
            return false;
        }
        
        try	{
        CRC32 crc32 = new CRC32();
        
        //Compute CRC32 of the file contents
        byte[] bytes = new byte[IMAGE_SIZE-4];		// include version number
        is.read(bytes,0,IMAGE_SIZE-4);					
        crc32.update(bytes);
        
        // Fetch the CheckSum stored after the contents
        bytes = new byte[4];
        is.read(bytes,0,4);
        
        int crc= (bytes[0] & 0x000000FF) | ((bytes[1] << 8) & 0x0000FF00) | ((bytes[2]<<16) & 0x00FF0000) | ((bytes[3]<<24) & 0xFF000000);
        
        // CRC32.getValue is unsigned, in the range 0..2^32-1. Without widening, any CRC with the
        // top bit set would never match.
        long crcLong = crc & 0xFFFFFFFFL;

        return (crcLong ==  crc32.getValue());
        
        } 
        catch (IOException ex) {
            Logger.getLogger(FirmwareVersion.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        finally {
            try {
                is.close();
            } catch (IOException ex) {
                Logger.getLogger(FirmwareVersion.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public static void main(String[] args) 
    {
        try {
            getBuild("/home/operator/gecko/settings/Rasbora.bin");
            isValid("/home/operator/gecko/settings/Rasbora.bin");
        } catch (IOException ex) {
            Logger.getLogger(FirmwareVersion.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
}
