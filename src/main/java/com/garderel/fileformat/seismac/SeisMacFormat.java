/*
 * Registers the SeisMac format name and "smac" extension, and recognises such streams by their
 * leading bytes, but supports no data access. Reading and writing always throw IOException, and
 * getSiteDataSet returns null.
 */
package com.garderel.fileformat.seismac;

import com.garderel.fileformat.WaveFormat;
import com.garderel.util.BadFormatException;
import com.garderel.wave.SiteDataSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SeisMacFormat extends WaveFormat {

    public SeisMacFormat() {
        super();
        fFormatName = "SeisMac";
        fExtension = "smac";
    }

    @Override
    public SiteDataSet getSiteDataSet() {
        return null;
    }

    @Override
    public void read(final InputStream is) throws BadFormatException, IOException {
        throw new IOException("SeisMac Format. Cannot read it, sorry.");
    }

    @Override
    public void write(final OutputStream os) throws IOException {
        throw new IOException("SeisMac Format. Cannot write it, sorry.");
    }

    @Override
    public void write(final SiteDataSet sds, final OutputStream os) throws IOException {
        throw new IOException("SeisMac Format. Cannot write it, sorry.");
    }

    @Override
    protected String constructFilename(InputStream is) throws IOException {
        // Marks the stream without reading from it and returns a fixed filename.
        is.mark(1);
        return "SeisMacFile.seismac";
    }

    public static boolean isThisFormat(InputStream is) throws IOException {
        // Streams with fewer than 20 bytes available are rejected. Otherwise the first nine bytes
        // are peeked and the stream is reset, so its position is unchanged for the caller.
        if (is.available() < 20) {
            return false;
        }

        is.mark(9);
        byte b[] = new byte[9];
        is.read(b);
        is.reset();

        String str = new String(b);

        if (str.equals("FileType=")) {
            return true;
        }

        return false;
    }
}
