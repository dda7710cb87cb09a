/*
 * Reads a Kelunji XML file into one SiteDataSet. The text of the first kelunjiformat element goes
 * to KelunjiWaveXml for waveform packets and to TriggerXml for triggers, and both fill the same
 * set that getSiteDataSet later returns, so that set is empty until read has run. Format detection
 * looks at the head of the stream without consuming it.
 */
package com.garderel.fileformat.xml;

import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.XmlParser;
import com.garderel.util.BadFormatException;
import com.garderel.wave.SiteDataSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class KelunjiFormatXml extends WaveFormat {

    private final SiteDataSet _sds;

    public KelunjiFormatXml() {
        _sds = new SiteDataSet("xml");
        fFormatName = "Kelunji XML";
        fExtension = "xml";
    }

    @Override
    public  void read(InputStream is ) throws IOException, BadFormatException {
        super.read(is);
        // Bytes cached by the base read are decoded with the platform charset; if no kelunjiformat
        // element is found, nothing is inserted.
        String kf = new String( fCache);
        String s = XmlParser.getNextElement( kf, "kelunjiformat", null);
        if( s != null) {
            KelunjiWaveXml.insert( _sds, s);
            TriggerXml.insert( _sds, s);
        }
    }

    @Override
    public SiteDataSet getSiteDataSet() {
        return _sds;
    }

    @Override
    public void write(SiteDataSet sds, OutputStream os) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    protected  String constructFilename(InputStream is) throws IOException {
        return "kelunjiformat.xml";
    }

    public static boolean isThisFormat( InputStream is) throws IOException {
        // The tag may appear anywhere in the first 80 bytes, so an XML declaration before it still
        // matches; mark/reset puts the stream back where it was.
        is.mark( 80);
        byte[] b = new byte[80];
        is.read(b);
        is.reset();
        String str = new String(b);

        return str.contains("<kelunjiformat>");
    }

}
