/*
 * Reads a Reftek 130 stream as consecutive 1024-byte packets. Each EH packet starts a new SiteData
 * in the set, and each DT packet that follows has its samples appended to the channels of the
 * latest EH's SiteData. Other packet types are parsed and then dropped. isThisFormat checks the
 * stream's first two bytes against known packet codes, and writing is not supported.
 */
package com.garderel.fileformat.reftek;

import com.garderel.fileformat.WaveFormat;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Reftek extends WaveFormat {

    /**
     * Stays null until the first EH packet, so getSiteDataSet returns null for a stream without
     * one.
     */
    SiteDataSet _sds = null;
    EHPacket _latestEH = null;
    SiteData _latestSd = null;

    public Reftek() {
        fFormatName = "Reftek 130";
        fExtension = "reftek";
    }

    @Override
    public SiteDataSet getSiteDataSet() {
        return _sds;
    }

    @Override
    public void read(InputStream is) throws IOException {
        // Used only to dispatch raw bytes to the right packet subclass.
        ReftekPacket ref = new ReftekPacket();
        // Only whole 1024-byte packets are read. Reading stops at the end of the stream, so
        // a trailing partial packet is ignored.
        byte[] buf = new byte[1024];
        while (is.readNBytes(buf, 0, buf.length) == buf.length) {
            ReftekPacket p = ref.readPacket(buf);
            if (p != null) {
                switch (p._packetType) {
                    case "EH":
                        EHPacket eh = (EHPacket) p;
                        _latestSd = eh.makeSiteData();
                        if (_sds == null) {
                            _sds = new SiteDataSet("reftek");
                        }

                        // Every EH packet adds its own SiteData, even when it repeats a station
                        // already in the set.
                        _sds.addChild(_latestSd);
                        _latestEH = eh;
                        break;
                    case "DT":
                        DTPacket dt = (DTPacket) p;
                        // There should always be an EH before a DT
                        if (_latestSd != null) {
                            _latestEH.appendWaveform(dt, _latestSd);
                        }

                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void write(SiteDataSet sds, OutputStream os) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected String constructFilename(InputStream is) throws IOException {
        return "reftek130.ref";
    }

    /**
     * The stream must support mark and reset. The two peeked bytes are pushed back, so reading can
     * then start at the first packet.
     */
    public static boolean isThisFormat(InputStream is) throws IOException {
        is.mark(2);
        byte[] b = new byte[2];
        is.read(b);
        is.reset();
        String s = "" + (char) b[0] + (char) b[1];
        boolean ok = "AD".equals(s)
                || "CD".equals(s)
                || "DS".equals(s)
                || "DT".equals(s)
                || "EH".equals(s)
                || "ET".equals(s)
                || "OM".equals(s)
                || "SH".equals(s)
                || "ST".equals(s);
        return ok;

    }
}
