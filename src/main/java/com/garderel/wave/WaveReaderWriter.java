package com.garderel.wave;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A common interface for classes that can read and write Waveform data.
 */
public interface WaveReaderWriter
{   
    /**
     * Read known format from input stream into "SiteDataSet".
     * @param inStream
     */
    public void read(InputStream inStream) throws IOException ;

    /**
     * Write given SiteDataSet for external storage to given output stream.
     * 
     * @param waves
     * @param outStream
     */
    public void write(SiteDataSet waves, OutputStream outStream) throws IOException ;
       
    /**
     * 
     * @return a SiteDataSet loaded by this reader/writer.
     */
    public SiteDataSet makeSiteDataSet();
    

    /**
     * @return true if the input has data readable by this reader.
     */
    public boolean isMine(InputStream inStream);
    
}
