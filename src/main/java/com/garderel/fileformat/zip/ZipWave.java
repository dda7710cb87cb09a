/*
 * Reads zip archives whose entries hold seismic wave files of other formats and merges them into
 * one site data set. isThisFormat and the two getZipEntryDatas methods first check the local
 * header signature, then buffer every non-directory entry into a ZipEntryData through
 * getNextZipEntryData. getSiteDataSets hands each entry to the format chosen by FileFormatDecider,
 * skipping nested zips, and applies response entries when that format reads station metadata;
 * findSiteDataSet merges the results. The instance getSiteDataSet methods read from the cached
 * bytes when present, else from the file last set.
 */
package com.garderel.fileformat.zip;

import com.garderel.fileformat.FileFormat;
import com.garderel.fileformat.FileFormatDecider;
import com.garderel.fileformat.ResponseFormat;
import com.garderel.fileformat.WaveFormat;
import com.garderel.util.BadFormatException;
import com.garderel.wave.SiteDataSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class used to read zip files that contain wave files of other formats.
 *
 */
public class ZipWave extends WaveFormat {

    
    /**
     * Default constructor.
     */
    public ZipWave() {
        // The name Zip is also compared against in getSiteDataSets, which is how nested zip
        // entries are kept from being read as waves.
        fFormatName = "Zip";
        fExtension = "zip";
    }

    /**
     * Test first few bytes to see if this file is of this format.
     *
     * @param is
     * @return true if is is this format
     * @throws java.io.IOException
     */
    public static boolean isThisFormat(InputStream is) throws IOException {

        // Thirty-six bytes cover the 30-byte fixed local file header plus the first four bytes of
        // the first entry name; shorter input is rejected.
        int avail1 = is.available();
        if (avail1 < 36) {
            return false;
        }

        is.mark(36);
        byte[] b = new byte[36];
        is.read(b);
        is.reset();

        // Zip local file headers start with the signature bytes 50 4B 03 04.
        boolean isZip = b[0] == (byte) 0x50 && b[1] == (byte) 0x4b && b[2] == (byte) 0x03 && b[3] == (byte) 0x04;
        if (isZip) {
            // The first entry name starts at offset 30; an archive whose first entry name begins
            // with META is not treated as a wave zip.
            isZip = b[30] != (byte) 0x4D // M
                    || b[31] != (byte) 0x45 // E
                    || b[32] != (byte) 0x54 // T
                    || b[33] != (byte) 0x41; // A
        }
        // A valid header alone is not enough: entries are decoded and the archive counts only if
        // one of them is a recognised wave format.
        if (isZip) {
            int avail = is.available();
            // Marking the whole available length lets reset return to the start after the
            // ZipInputStream has consumed entries; reset needs a stream that supports mark.
            is.mark(avail);
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntryData zed;
            boolean found = false;
            // The counter check runs after the next entry is fetched, so at most ten entries are
            // tested; the loop also ends at the first match or when entries run out.
            for (int counter = 0; (zed = ZipWave.getNextZipEntryData(zis)) != null && counter < 10 && !found; counter++) {
                InputStream iis = zed.getInputStream();
                try {
                    WaveFormat wf = FileFormatDecider.getWaveFormat(iis);
                    if (wf != null) {
                        found = true;
                    }
                } catch (IOException ioee) {
                    // A failure to identify one entry is printed and the scan moves on to the next
                    // entry.
                    System.out.println(ioee.getMessage());
                }
            }
            is.reset();
            isZip = found;
        }

        return isZip;
    }

    /**
     * Construct Filename based on the WaveFormat file extension from a data
     * value extracted from an inputstream that is probably connected to a file
     * or file based data stream The idea is to produce a regular pattern of
     * files that can be found by combining data in the file header with other
     * constant values.
     *
     * @param is
     * @return
     * @throws IOException
     */
    @Override
    protected String constructFilename(InputStream is) throws IOException {

        // Offset 26 of the local header holds the little-endian name length; only its low byte is
        // read here.
        is.mark(128);
        is.skip(26);
        int namelen = is.read();
        String name;

        // For a first entry named abc.sac, namelen is 7 and the result is abc.sac.zip; a zero
        // length, or -1 at end of stream, gives unknown.zip.
        if (namelen > 0) {
            // Skipping three bytes passes the length's high byte and the two-byte extra-field
            // length, landing on the name at offset 30.
            is.skip(3);
            byte buf[] = new byte[namelen];
            is.read(buf, 0, namelen);

            name = new String(buf);
            // The min guards against the decoded string having fewer characters than the byte
            // count.
            name = name.substring(0, Math.min(namelen, name.length())) + ".zip";
        } else {
            name = "unknown.zip";
        }

        return name;
    }

    /**
     * Passes false as findMetaFiles to each wave format and merges every result into one data set
     * named zip; returns null when no entry yields data.
     */
    public static SiteDataSet findSiteDataSet(File zip) {
        SiteDataSet merged = null;
        LinkedList<SiteDataSet> sdss = getSiteDataSets(zip, false);
        if (!sdss.isEmpty()) {
            merged = new SiteDataSet("zip");
            for (SiteDataSet sds : sdss) {
                merged.merge(sds);
            }
        }
        return merged;
    }

    /**
     * Stream counterpart of the File version; getZipEntryDatas reads the stream through and closes
     * it.
     */
    public static SiteDataSet findSiteDataSet(InputStream is) {
        SiteDataSet merged = null;
        LinkedList<SiteDataSet> sdss = getSiteDataSets(is);
        if (!sdss.isEmpty()) {
            merged = new SiteDataSet("zip");
            for (SiteDataSet sds : sdss) {
                merged.merge(sds);
            }
        }
        return merged;
    }

    /**
     * Defaults findMetaFiles to true.
     */
    public static LinkedList<SiteDataSet> getSiteDataSets(File zip) {
        return getSiteDataSets(zip, true);
    }

    /**
     * Reads every wave entry of the zip file. The second argument is passed on
     * to the wave format. If the wave format reads station metadata, response
     * files within the zip entries are applied to each site data set.
     *
     * @param zip
     * @param findMetaFiles
     * @return a LinkedList<SiteDataSet> containing the sites data sets found in
     * the file.
     */
    public static LinkedList<SiteDataSet> getSiteDataSets(File zip, boolean findMetaFiles) {
        LinkedList<SiteDataSet> sdss = new LinkedList<SiteDataSet>();
        LinkedList<ZipEntryData> zeds = ZipWave.getZipEntryDatas(zip);
        // Each entry is handled on its own: an IOException from one entry is printed and the loop
        // continues with the next.
        for (ZipEntryData zed : zeds) {
            InputStream is = zed.getInputStream();
            WaveFormat wf;
            try {
                wf = FileFormatDecider.getWaveFormat(is);
                // Entries detected as zips themselves are skipped, so nested archives are not
                // opened recursively here.
                if (wf != null && !wf.getFormatName().equals("Zip")) {
                    // Gives the wave format the zip file as its source file.
                    wf.setFile(zip);
                    SiteDataSet sds = wf.getSiteDataSet(is, findMetaFiles);
                    if (sds != null) {
                        // Every entry with a response extension in the archive, not only one
                        // paired with this wave, is offered to the response decider and read into
                        // this data set.
                        if (wf.doReadStationMeta()) {
                            for (ZipEntryData z2 : zeds) {
                                String z2name = z2.getName();
                                if (ResponseFormat.hasResponseExtension(z2name)) {
                                    // Each response entry is re-wrapped from its buffered bytes,
                                    // so it can be read again for every wave data set.
                                    try (InputStream is2 = z2.getInputStream()) {
                                        ResponseFormat rf = FileFormatDecider.getResponseFormat(is2);
                                        if (rf != null) {
                                            rf.read(is2, sds);
                                            is2.close();
                                        }
                                    }
                                }
                            }
                        }
                        sdss.add(sds);
                    }
                }
            } catch (IOException ioe) {
                System.out.println(ioe.getMessage());
                ioe.printStackTrace(System.out);
            }
            // The entry stream is closed whether or not reading succeeded.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    System.out.println(ex.getMessage());
                }
            }
        }
        return sdss;
    }

    /**
     * Reads every wave entry of the zip stream. If the wave format reads
     * station metadata, response files within the zip entries are applied to
     * each site data set.
     *
     * @param iss
     * @return a LinkedList<SiteDataSet> containing the sites data sets found in
     * the file.
     */
    public static LinkedList<SiteDataSet> getSiteDataSets(InputStream iss) {
        LinkedList<SiteDataSet> sdss = new LinkedList<SiteDataSet>();
        LinkedList<ZipEntryData> zeds = ZipWave.getZipEntryDatas(iss);
        for (ZipEntryData zed : zeds) {
            InputStream is = zed.getInputStream();
            WaveFormat wf;
            try {
                wf = FileFormatDecider.getWaveFormat(is);
                if (wf != null && !wf.getFormatName().equals("Zip")) {
                    // No file backs entries read from a stream, so the format is given none.
                    wf.setFile(null);
                    // The one-argument read is used here, unlike the File version, which forwards
                    // findMetaFiles.
                    SiteDataSet sds = wf.getSiteDataSet(is);
                    if (sds != null) {
                        if (wf.doReadStationMeta()) {
                            for (ZipEntryData z2 : zeds) {
                                String z2name = z2.getName();
                                if (ResponseFormat.hasResponseExtension(z2name)) {
                                    try (InputStream is2 = z2.getInputStream()) {
                                        ResponseFormat rf = FileFormatDecider.getResponseFormat(is2);
                                        if (rf != null) {
                                            rf.read(is2, sds);
                                            is2.close();
                                        }
                                    }
                                }
                            }
                        }
                        sdss.add(sds);
                    }
                }
            } catch (IOException ioe) {
                System.out.println(ioe.getMessage());
                ioe.printStackTrace(System.out);
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    System.out.println(ex.getMessage());
                }
            }
        }
        return sdss;
    }

    /**
     * Buffers every non-directory entry of the stream in memory. isThisFormat leaves the stream at
     * its start and reset is repeated before unzipping. The stream is closed before returning, so
     * callers cannot reuse it; a non-zip stream yields an empty list.
     */
    public static LinkedList<ZipEntryData> getZipEntryDatas(InputStream is) {
        LinkedList<ZipEntryData> entries = new LinkedList<ZipEntryData>();
        try {
            if (ZipWave.isThisFormat(is)) {
                is.reset();
                ZipInputStream zis = new ZipInputStream(is);
                ZipEntryData zed;
                do {
                    zed = ZipWave.getNextZipEntryData(zis);
                    if (zed != null) {
                        entries.add(zed);
                    }
                } while (zed != null);
            } else {
                is.close();
            }

        } catch (IOException e) {
            System.out.println(e.getMessage());
            e.printStackTrace(System.out);
        }

        if (is != null) {
            try {
                is.close();
            } catch (IOException ee) {
                System.out.println(ee.getMessage());
            }
        }
        return entries;
    }

    /**
     * Returns an empty list when the file is null, does not exist, or fails the zip check.
     */
    public static LinkedList<ZipEntryData> getZipEntryDatas(File zip) {
        LinkedList<ZipEntryData> entries = new LinkedList<ZipEntryData>();
        if (zip != null && zip.exists()) {
            InputStream is = null;
            try {
                is = FileFormat.getInputStream(zip);
                if (ZipWave.isThisFormat(is)) {
                    is.reset();
                    ZipInputStream zis = new ZipInputStream(is);
                    ZipEntryData zed;
                    do {
                        zed = ZipWave.getNextZipEntryData(zis);
                        if (zed != null) {
                            entries.add(zed);
                        }
                    } while (zed != null);
                } else {
                    is.close();
                }

            } catch (IOException e) {
                System.out.println(e.getMessage());
                e.printStackTrace(System.out);
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException ee) {
                    System.out.println(ee.getMessage());
                }
            }
        }
        return entries;
    }

    /**
     * Reads the next non-directory entry and its bytes.
     *
     * @param zis
     * @return the entry with its data, or null when there are no more entries
     * @throws IOException
     */
    private static ZipEntryData getNextZipEntryData(ZipInputStream zis) throws IOException {
        ZipEntryData zed = null;
        ZipEntry entry = null;
        // Directory entries carry no data and are passed over; any exception from getNextEntry is
        // printed and treated as the end of the archive, so a bad entry header ends the listing
        // instead of failing it.
        do {
            try {
                entry = zis.getNextEntry();
            } catch (Exception e) {
                System.out.println("getNextEntry err: " + e.getMessage());
                entry = null;
            }
        } while (entry != null && entry.isDirectory());
        if (entry != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int red;
            int total = 0;
            byte buf[] = new byte[1024];
            // Copies the current entry in 1 KB chunks until read signals its end, leaving the
            // stream positioned for the next getNextEntry call.
            do {
                red = zis.read(buf, 0, 1024);
                if (red > 0) {
                    baos.write(buf, 0, red);
                }
                total += red;
            } while (red > 0);
            byte b[] = baos.toByteArray();
            baos.close();
            zed = new ZipEntryData(entry, b);
        }
        return zed;
    }

    /**
     * Finds the .xml or .ss metadata entry belonging to a wave entry.
     *
     * @param zeds
     * @param wave
     * @return the metadata entry, or null if there is none
     */
    private static ZipEntryData findMeta(LinkedList<ZipEntryData> zeds, ZipEntryData wave) {

        // For a wave entry a.sac, a match is an entry named exactly a.sac.xml or a.sac.ss; the
        // first match in list order wins.
        String xmlPath = wave.getName() + ".xml";
        String ssPath = wave.getName() + ".ss";
        for (ZipEntryData zed : zeds) {
            if (zed.getName().equals(xmlPath)) {
                return zed;
            } else if (zed.getName().equals(ssPath)) {
                return zed;
            }
        }
        return null;
    }

    /**
     *
     * @param args : command line arguments (unused)
     */
    public static void main(String[] args) {

        String filepath = "/home/exampleuser/archive/SITE/2014-12/10/03/20141210_0304.zip";
        ZipWave z = new ZipWave();

        try {
            File f = new File(filepath);
            // Reads the archive into the format, then opens a second stream to print the file name
            // built from its first local header.
            z.read(f);

            try (FileInputStream fis = new FileInputStream(f)) {
                String name = z.constructFilename(fis);
                System.out.println(name);
            }

        } catch (IOException ex) {
            Logger.getLogger(ZipWave.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public SiteDataSet getSiteDataSet(File f) throws IOException {
        // The file only matters when no bytes are cached, because the no-argument read prefers
        // fCache.
        this.fFile = f;
        SiteDataSet sds = this.getSiteDataSet();
        if (sds == null) {
            throw new BadFormatException("No waves in zip");
        }
        return sds;
    }

    @Override
    public SiteDataSet getSiteDataSet(InputStream is) throws IOException {
        // The given stream is closed unread; data comes from the cache or the file set earlier.
        is.close();
        SiteDataSet sds = this.getSiteDataSet();
        if (sds == null) {
            throw new BadFormatException("No waves in zip");
        }
        return sds;
    }

    @Override
    public void write(SiteDataSet sds, OutputStream os) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public SiteDataSet getSiteDataSet() {
        SiteDataSet sds = null;
        // Cached bytes take priority over the file; with neither, null is returned, which the File
        // and InputStream reads turn into BadFormatException.
        if (fCache != null && fCache.length > 0) {
            InputStream is = new ByteArrayInputStream(fCache);
            sds = ZipWave.findSiteDataSet(is);
        } else if (this.fFile != null) {
            sds = ZipWave.findSiteDataSet(this.fFile);
        }
        return sds;
    }

    
}
