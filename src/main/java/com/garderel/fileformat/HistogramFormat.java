/*
 * A WaveFormat that carries a Histogram instead of wave data. It reports itself as a histogram
 * type, yields no SiteDataSet and refuses to write, so its content is reached only through the
 * histogram field or getHistogram.
 */
package com.garderel.fileformat;

import com.garderel.fileformat.histogram.Histogram;
import com.garderel.wave.SiteDataSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HistogramFormat extends WaveFormat {
    public Histogram _histogram;
    
    public HistogramFormat() {
        super();
        // Each instance starts with its own new Histogram, held in a public field that readers can
        // fill directly.
        _histogram = new Histogram();
    }
    
    @Override
    public boolean isHistogramType() {
        return true;
    }
    
    @Override
    protected String constructFilename(InputStream is) throws IOException {
        // A fixed name that does not depend on the stream's content.
        return "histogram.histo";
    }
    
    @Override
    public SiteDataSet getSiteDataSet() {
        return null;
    }
    
    @Override
    public void write(SiteDataSet sds, OutputStream os) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public Histogram getHistogram() {
        return _histogram;
    }
}
