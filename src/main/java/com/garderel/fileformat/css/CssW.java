/*
 * Loads one waveform's samples from the binary sample file that a wfdisc row names. read builds
 * the path from a base directory plus the row's dir and file columns and refuses any path whose
 * canonical form falls outside the base. It then skips to the row's byte offset and decodes nsamp
 * big-endian samples of the type that dattyp names into floats. searchFile is a separate recursive
 * lookup by file name.
 */
package com.garderel.fileformat.css;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CssW
{
    static final String kDot = ".";

    /**
     * Sample type codes, matched ignoring case. Each index lines up with SAMPLEFORMATSIZE and with
     * the format constants below.
     */
    static final String[] SAMPLEFORMAT =
            {"s2", "s4", "t4", "i4", "??"};

    /**
     * Bytes per sample for each code, with 0 for the unknown entry.
     */
    static final int[] SAMPLEFORMATSIZE = {2, 4, 4, 4, 0};

    static final int INT16FORMAT = 0;
    static final int INT32FORMAT = 1;
    static final int REAL32FORMAT = 2;
    static final int OLDINT32FORMAT = 3;
    static final int UNKNOWNFORMAT = 4;

    /**
     * read samples from .w file for wfdisc
     * @param wf CssWfdisc
     * @return float[]
     * @throws IOException
     */
    public static float[] read(CssWfdisc wf, String baseDir) throws IOException
    {
        if (baseDir == null || baseDir.length() == 0)
        {
            // A null or empty base means the working directory.
            baseDir = kDot;
        }
        String fullPath = baseDir + File.separator + wf.dir + File.separator + wf.file;

        File w = new File(fullPath);
        // Canonical paths resolve ".." and links, so a dir column such as "../x" cannot step out
        // of the base.
        if (!isInside(new File(baseDir), w))
        {
            throw new IOException("Sample file not under " + baseDir + ": " + w.getPath());
        }
        FileInputStream fis = new FileInputStream(w);
        fis.skip(wf.foff);
        // "??" matches index 4 and is rejected in the same way as any unmatched code.
        int formatNum = UNKNOWNFORMAT;
        for (int i = 0; i <= UNKNOWNFORMAT; i++)
        {
            if (wf.dattyp.equalsIgnoreCase(SAMPLEFORMAT[i]))
            {
                formatNum = i;
                break;
            }
        }
        if (formatNum >= UNKNOWNFORMAT)
        {
            fis.close();
            throw new IOException("Unknown Sample Format in " + w.getPath() + " = " +
                                  wf.dattyp);
        }
        // For example, 1000 samples of s4 need 4000 bytes.
        int expected = (int) wf.nsamp * SAMPLEFORMATSIZE[formatNum];
        byte b[] = new byte[expected];
        // A single read must return every expected byte. A short read, including end of file,
        // throws.
        int actual = fis.read(b);
        if (actual != expected)
        {
            fis.close();
            throw new IOException("Error reading samples from " + w.getPath() +
                                  ": Bytes Read=" + actual + ", Expected=" + expected);
        }
        fis.close();
        float[] samples = new float[(int) wf.nsamp];
        for (int i = 0; i < (int) wf.nsamp; i++)
        {
            int byteNum = i * SAMPLEFORMATSIZE[formatNum];
            switch (formatNum)
            {
            case INT16FORMAT:
                {
                    // Big-endian 16-bit, so bytes 0x01 0x02 give 258.
                    int iSample = ( (b[byteNum + 1] & 0xFF) |
                                   ( (b[byteNum + 0] << 8) & 0xFF00));
                    samples[i] = iSample;
                }
                break;
            case INT32FORMAT:
            case OLDINT32FORMAT:
                {
                    // Big-endian 32-bit, with the most significant byte first.
                    int iSample = ( (b[byteNum + 3] & 0xFF) |
                                   ( (b[byteNum + 2] << 8) & 0xFF00) |
                                   ( (b[byteNum + 1] << 16) & 0xFF0000) |
                                   ( (b[byteNum + 0] << 24) & 0xFF000000));
                    samples[i] = iSample;
                }
                break;
            case REAL32FORMAT:
                {
                    // Same byte order, with the 32 bits taken as an IEEE float.
                    float fSample = Float.intBitsToFloat( ( (b[byteNum + 3] & 0xFF) |
                                                           ( (b[byteNum + 2] << 8) & 0xFF00)
                                                           | ( (b[byteNum + 1]
                            << 16) & 0xFF0000) |
                                                           ( (b[byteNum + 0] << 24) &
                            0xFF000000)));
                    samples[i] = fSample;
                }
                break;
            }
        }
        return samples;
    }

    private static boolean isInside(File base, File f) throws IOException
    {
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a base of /data from matching /database/x.
        if (!basePath.endsWith(File.separator))
        {
            basePath += File.separator;
        }
        return f.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Searches depth-first and returns the first non-directory whose name equals search, or null
     * if there is none.
     */
    static public File searchFile(File file, String search)
    {
        if (file.isDirectory())
        {
            File[] arr = file.listFiles();
            for (File f : arr)
            {
                File found = searchFile(f, search);
                if (found != null)
                {
                    return found;
                }
            }
        }
        else //file
        {
            if (file.getName().equals(search))
            {
                return file;
            }
        }
        return null;
    }
}
