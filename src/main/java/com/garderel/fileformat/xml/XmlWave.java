/*
 * Recognises a stream whose first 15 bytes are exactly the kelunjiformat opening tag, which is 15
 * characters long, so nothing may come before it. This is stricter than the 80-byte search in
 * KelunjiFormatXml, which allows a declaration first.
 */
package com.garderel.fileformat.xml;

import com.garderel.fileformat.WaveFormat;
import com.garderel.wave.SiteDataSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * a partial implementation of the xml-based "Waveform" files
 */
public class XmlWave extends WaveFormat {
    
    ArrayList<String> _elements;
    SiteDataSet _sds;
    
    public XmlWave () {
        _elements = new ArrayList<>();
        _sds = new SiteDataSet("xml");
    }

    @Override
    public SiteDataSet getSiteDataSet() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void read(InputStream is) {
        
    }

    @Override
    public void write(SiteDataSet sds, OutputStream os) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String constructFilename(InputStream is) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public static boolean isThisFormat(InputStream is) throws IOException {
        byte[] b = new byte[15];
        // mark/reset restores the stream so that whichever reader is chosen still sees it from the
        // start; a short read leaves zero bytes in the array, and the test then fails.
        is.mark(15);
        is.read(b);
        is.reset();
        String s = new String(b);
        return s.startsWith( "<kelunjiformat>");
       
    }
   
}
