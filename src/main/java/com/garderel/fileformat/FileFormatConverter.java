/*
 * Converts a wave file from whatever format it is detected as into another WaveFormat, and writes
 * the result beside a requested output path. convertAndCopyFile first detects the source format
 * through FileFormatDecider. When that format already matches the target by name, the bytes are
 * copied unchanged. Otherwise the file is parsed into a SiteDataSet, optionally stamped with a
 * network code, and passed to writeFile or gzipFile, which both stream it through the target
 * format's write method.
 */
package com.garderel.fileformat;

import com.garderel.fileformat.seed.MiniSeed;
import com.garderel.util.FileUtil;
import com.garderel.wave.SeisHash;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

public class FileFormatConverter {
    
    public FileFormatConverter() {}
 
    public static void convertAndCopyFile(File origFile, WaveFormat newFormat, String outFile, boolean gzip) throws IOException {
        // Defaults the network code to two spaces; the code is applied only when the target is
        // MiniSeed.
        convertAndCopyFile(origFile, newFormat, outFile, gzip, "  ");
    }    
    
    public static void convertAndCopyFile(File origFile, WaveFormat newFormat, String outPath, boolean gzip, String fdsnCode) throws IOException, OutOfMemoryError {

        // A null target or source is ignored: nothing is written and no exception is raised.
        if ((newFormat == null) || (origFile == null)) {
            return;
        }
        
        FileFormat origFormat = FileFormatDecider.getFormat(origFile);
        // Formats are compared by name only. A source whose detected name is null never counts as
        // matching, so it always goes through the parse-and-write path.
        if ((origFormat.getFormatName() != null) && origFormat.getFormatName().equals(newFormat.getFormatName())) {
            if (gzip) {
                FileUtil.copyFileGzip(origFile.getAbsolutePath(), outPath);
            } else {
                FileUtil.copyFile(origFile.getAbsolutePath(), outPath);
            }
            return;
        }
 
        // From here on the whole file is held in memory as a SiteDataSet, which is why the method
        // declares OutOfMemoryError.
        SiteDataSet sds = WaveFormat.findSiteDataSet(origFile);
        if (newFormat instanceof MiniSeed) {
            SeisHash sitedatas = sds.getChildren();
            Iterator iter = sitedatas.values().iterator();
            while (iter.hasNext()) {
                SiteData sitedata = (SiteData)iter.next();
                sitedata.setNetwork(fdsnCode); //apply the FDSN network code to every site
            }
        }
        
        File outFile = new File(outPath);
        
        // Only the directory of outPath is used; the file name comes from the target format. For
        // outPath "/data/out/x.dat", a generated name "ABC" and extension "mseed", the result is
        // "/data/out/ABC.mseed". A bare name with no parent writes into the working directory.
        String dir = outFile.getParent();
        String filename = newFormat.getFilename(sds) + "." + newFormat.getExtension();
        String outf = (dir == null) ? filename : dir + "/" + filename;

        if (gzip) {
            gzipFile(outf, newFormat, sds);
        } else {
            writeFile(outf, newFormat, sds);
        }
    }
    
    private static void writeFile(String outFile, WaveFormat waveFormat, SiteDataSet sds) throws IOException {
 
        // try-with-resources flushes and closes the buffered stream even when write fails; the
        // error is printed and then rethrown to the caller.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(outFile)))) {
            waveFormat.write(sds, bos);
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            System.out.println("FileFormatConverter - error saving new file: " + outFile);
            throw ex;
        }
    }
    
    public static String gzipFile(String outFile, WaveFormat waveFormat, SiteDataSet sds) throws IOException {
        //return actual filename, in case extension gets changed to "gz"
        if (!outFile.endsWith(".gz")) {
            outFile += ".gz";
        }

        // Closing the GZIP stream finishes the compressed data and closes the file. Unlike in
        // writeFile, errors propagate without being printed.
        try (GZIPOutputStream gos = new GZIPOutputStream(new FileOutputStream(outFile))) {
            waveFormat.write(sds, gos);
        }

        return outFile;
    }
    
}
