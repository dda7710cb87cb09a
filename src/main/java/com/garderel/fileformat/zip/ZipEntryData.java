package com.garderel.fileformat.zip;

import com.garderel.fileformat.FileFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * A zip entry together with its uncompressed bytes.
 */
public class ZipEntryData extends ZipEntry {

    public byte[] _data = null;

    ZipEntryData(ZipEntry entry, byte[] data) {
        super(entry);
        _data = data;
    }

    /**
     *
     * @return a stream over the entry bytes, or null if there are none
     */
    public InputStream getInputStream() {
        InputStream is = null;
        if (_data != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(_data);
                is = FileFormat.getInputStream(bais);

            } catch (IOException e) {
                System.out.println(e.getMessage());
                e.printStackTrace(System.out);
            }
        }
        return is;

    }
}
