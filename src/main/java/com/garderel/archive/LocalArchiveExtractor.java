/*
 * Collects waveform files from a local archive organised by date and site, and turns them into one
 * merged SiteDataSet trimmed to a time window. Callers give a start time, a length and an
 * OutputPath. getFileList, getFileListForSingleSite or getMixedFileList then pick each site's
 * files from the directories for the start, a look-back time and the end, judged by the time
 * parsed from each filename. The private extractor loads every file through WaveFormat, can reduce
 * it, trims it to the window and merges it into the result. getFilesFor sets the site name on the
 * OutputPath it is given, so callers' OutputPath objects are left on the last site processed. The
 * instance methods override BaseArchiveExtractor to work on named files and can add database info;
 * other static helpers copy a month of directories, list trigger files, delete an hour of images
 * and run an extraction from the command line.
 */
package com.garderel.archive;

import com.garderel.database.SeisDB;
import com.garderel.fileformat.FileFormat;
import com.garderel.fileformat.FileFormatDecider;
import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.seed.MiniSeedZip;
import com.garderel.fileformat.sud.SUDS;
import com.garderel.util.LogFile;
import com.garderel.util.Prof;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFilesFilter;
import com.garderel.util.TimeFilter;
import com.garderel.wave.SiteDataSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.swing.JProgressBar;

import org.apache.commons.io.IOUtils;

public class LocalArchiveExtractor extends BaseArchiveExtractor
{
    /**
     * Block size in bytes for the file copy buffer; the gzip reader in getInputStream uses it plus
     * 4.
     */
    private static final int kBlockSize = 8192;
    SeisFilesFilter _filter = new SeisFilesFilter(true,null,false,false,10,10*1024*1024);
    
    public void LocalArchiveExtractor() {}
  
    /**
     * Opens a file for reading; if it starts with the gzip magic bytes, returns its fully
     * decompressed contents from memory instead. Returns null when the file can't be opened,
     * reports fewer than 10 bytes available, can't be peeked at or fails to decompress. For a
     * plain file the caller gets the open buffered stream and must close it; for a gzip file the
     * file stream is closed along with the GZIPInputStream, and the returned stream is in memory.
     */
    public static InputStream getInputStream(File f)
    {  
        InputStream bis;
    
        try
        {
            bis = new BufferedInputStream(new FileInputStream(f));
        }
        catch (FileNotFoundException fnfe)
        {
            return null;
        }
        try
        {
            // Files this short are rejected before any format check, and the stream is closed
            // first so no file handle is left open.
            if (bis.available() < 10) {IOUtils.closeQuietly(bis); return null;}
        } catch (IOException ioe) { IOUtils.closeQuietly(bis); return null; }
      
        byte[] firstBytes = new byte[2];
        try
        {
            // mark and reset let the first two bytes be inspected without consuming them, so the
            // plain-file branch returns a stream still positioned at byte 0.
            bis.mark(2);
            bis.read(firstBytes, 0, 2);
            bis.reset();
        }
        catch (IOException ioe)
        {
            System.out.println("LocalArchiveExtractor.getInputStream Error: " + ioe.getMessage());
            IOUtils.closeQuietly(bis);
            return null;
        }
        
        // gzip magic number
        if ((firstBytes[0] == 0x1F) && (firstBytes[1] == (byte) 0x8B))
        {
            // The compressed file length is only the starting capacity; the byte buffer grows as
            // decompressed data is written.
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int)f.length());
            
            try
            {
                int buffSize = kBlockSize + 4;
                GZIPInputStream gis = new GZIPInputStream(bis, buffSize);
                byte[] buffer = new byte[buffSize];   
                int actual;
                // Reads until the gzip stream reports nothing more available; a read may fill only
                // part of the buffer, and a final read returning -1 is skipped by the actual > 0
                // check.
                while (gis.available() > 0)
                {
                    actual = gis.read(buffer, 0, buffSize);
                    if (actual > 0)
                    {
                        baos.write(buffer, 0, actual);
                    }
                } 
                gis.close();         
            }
            catch (IOException ioe)
            {
                return null;
            }

            // The decompressed bytes are copied into a new input stream, so the caller reads the
            // whole uncompressed file from memory.
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            
            try
            {
                baos.flush();
            }
            catch (IOException ioe2)
            {
                System.out.println("Couldn't flush baos in AchiveExtractor.getInputStream()");
            }
            
            return bais;
        }
        else
        {
            return bis;
        }
    }
    
    /**
     * Builds one SiteDataSet from the continuous archive for the given sites, merging every file
     * found and trimming the result to the interval from cal to cal plus secs. Files for which
     * WaveFormat returns null are skipped. Any exception or OutOfMemoryError is logged with the
     * site list and rethrown, so callers must handle both.
     */
    public static SiteDataSet getSiteDataSet(SeisCalendar cal, int secs, LinkedList<String> sites, OutputPath op) throws Exception, OutOfMemoryError
    {
        Prof.log("getSiteDataSet start " + cal + "  sec=" + secs);
        SiteDataSet sds = null;
        
        try
        {
            ArrayList<File> files = getFileList(cal, secs, op, "continuous", sites);
            if (files != null)
            {
                sds = new SiteDataSet();
                for (File f : files)
                {
                    Prof.log("getSiteDataSet file= " + f.getPath());
                    SiteDataSet fileSds = WaveFormat.findSiteDataSet(f);
                    if (fileSds != null)
                    {
                        sds.merge(fileSds);
                    }
                }
                // The end of the trim window is a copy, so cal itself is not moved; cal at
                // 10:00:00 with secs 600 trims to 10:00:00 through 10:10:00.
                SeisCalendar endcal = new SeisCalendar(cal);
                endcal.addSeconds(secs);
                sds.trim(cal, endcal);
            }
        }
        catch(Exception | OutOfMemoryError e)
        {
            LogFile.add("Error in getSiteDataSet(). sites=" + sites, e);
            throw e;
        }
        Prof.log("getSiteDataSet fin " + cal + "  sec=" + secs);
        return sds;
    }

    /**
     * These minute-based overloads multiply by 60 and delegate to extractor; a null site name is
     * passed on to OutputPath.getSitenames to choose the sites.
     */
    public static SiteDataSet extract(SeisCalendar start, int minutes, OutputPath op, int decimate)
    {
        return LocalArchiveExtractor.extractor(start, minutes*60, op, "continuous", decimate, null);
    }

    /**
     * Here the archive directory name and the site name come from the caller rather than
     * defaulting to continuous and null.
     */
    public static SiteDataSet extract(SeisCalendar start, int minutes, OutputPath op, int decimateMps, String archivename, String sitename)
    {
        return LocalArchiveExtractor.extractor(start, minutes*60, op, archivename, decimateMps, sitename);
    }

    public static SiteDataSet extract(SeisCalendar start, int minutes, OutputPath op, String archiveName, int decimate)
    {
        return LocalArchiveExtractor.extractor(start, minutes*60, op, archiveName, decimate, null);
    }

    /**
     * Resolves the site names for sitename and lists the matching files in the named archive. It
     * then hands them to the private extractor, which loads, reduces, trims and merges them.
     */
    public static SiteDataSet extractor(SeisCalendar start, int seconds, OutputPath op, 
                String archive, int decimateMps, String sitename)
    {     
        LinkedList<String> names = op.getSitenames(sitename);
        ArrayList<File> files = getFileList(start, seconds, op, archive, names);
        return extractor(start, seconds, files, decimateMps);
    }
    
    /**
     * Like the overload above, but the sites come from op.getSitenamesWithFilter applied to a list
     * of names. Each printed line carries the current time, showing how long site lookup, file
     * listing and extraction take.
     */
    public static SiteDataSet extractor(SeisCalendar start, int seconds, OutputPath op, 
                String archive, LinkedList<String> sitenames, int decimateMps)
    {     
        System.out.println("-- " + new SeisCalendar().getDateTimeText(3) + "  extractor 1");
        // get sites with appropriate filter
        LinkedList<String> names = op.getSitenamesWithFilter(sitenames);
        System.out.println("-- " + new SeisCalendar().getDateTimeText(3) + "  extractor 2  nsitenames=" + names.size());
        // now get file List 
        ArrayList<File> files = getFileList(start, seconds, op, archive, names);
        System.out.println("-- " + new SeisCalendar().getDateTimeText(3) + "  extractor 3  nfiles=" + files.size());
        SiteDataSet sds = extractor(start, seconds, files, decimateMps);
        System.out.println("-- " + new SeisCalendar().getDateTimeText(3) + "  extractor 4  decimateMps=" + decimateMps);
        return sds;
    }

    /**
     * use both continuous and display to extract mixed
     * The display archive is preferred
     * The continuous archive is used for files missing from the display archive
     */
    public static SiteDataSet mixedExtractor(SeisCalendar start, int seconds, OutputPath op, int decimateMps, LinkedList<String> sitesFilter)
    {
        // The file search is given whole minutes with one added, so seconds = 90 gives 90/60 + 1 =
        // 2 minutes, which getMixedFileList turns back into a 120-second search.
        ArrayList<File> files = getMixedFileList(start, (seconds/60) + 1, op, sitesFilter);
        return extractor(start, seconds, files, decimateMps);
    }
    
    public static SiteDataSet mixedExtractor(SeisCalendar start, int seconds, OutputPath continuousOp, OutputPath displayOp, int decimateMps, List<String> sitesFilter)
    {
        // Here the whole minutes go to getFileListForSingleSite, which searches from 30 minutes
        // before the zeroed start; seconds = 90 again gives 2 minutes.
        ArrayList<File> files = getMixedFileList(start, (seconds/60) + 1, continuousOp, displayOp, sitesFilter);
        return extractor(start, seconds, files, decimateMps);
    }
    
    /**
     * Loads each file with WaveFormat.findSiteDataSet, can reduce it, trims it to seconds from
     * start and merges it into one set. Returns null when files is empty, because the merged set
     * is created only inside the loop. A file that throws, including OutOfMemoryError, is reported
     * and skipped, so the remaining files are still merged.
     */
    private static SiteDataSet extractor(SeisCalendar start, int seconds, ArrayList<File> files, int decimateMps)
    {
        SiteDataSet set;
        SiteDataSet bigSet = null;
        long startmsec = start.getMillisec();
        
        int i = 0;
        for (File aFile : files)
        {
            if (bigSet == null)
            {
                bigSet = new SiteDataSet("ArchiveExtractor");
            }
            try
            {
                set = WaveFormat.findSiteDataSet(aFile);
                // A decimateMps of 0 or less leaves the data unreduced; the value 500000 selects
                // minMaxClone in place of decimat.
                if (set != null && decimateMps > 0)
                {
                    if (decimateMps == 500000)
                    {
                        set = (SiteDataSet)set.minMaxClone();
                    }
                    else
                    {
                        set.decimat(decimateMps);
                    }
                }
                // Sets with no children add nothing, so they are neither trimmed nor merged.
                if (set != null && set.getFirstChild() != null)
                {
                    set.trim(startmsec, seconds);
                    bigSet.merge(set);
                }
            }
            catch(Exception | OutOfMemoryError e)
            {
                System.out.println("LocalFileExtractor.extractor() " + aFile + " " + e.getMessage());
            }
        }
        return bigSet;
    }
    
    /**
     * Copies one month of continuous and trigger directories for every site of source into the
     * archive rooted at destination. Throws IOException if the destination root does not exist.
     * Each site is tried for days 1 to 31, and a day is copied only if its continuous source
     * directory exists.
     */
    public static void copyMonth(SeisCalendar monthCal, OutputPath source, String destination, JProgressBar bar) throws IOException
    {
        OutputPath dest = new OutputPath(destination);
        if (dest.exists() == false)
        {
            throw new IOException("Invalid Output Directory");
        }
        // get days from month calendar
        SeisCalendar cal = new SeisCalendar(monthCal);
        
        //get sitenames
        LinkedList<String> sites = source.getSitenames(null);
        // The progress bar counts one step per site per possible day, so 3 sites give a maximum of
        // 93, and the last setValue after the loops reaches that maximum.
        int numDays = sites.size()*31;
        int daysCounter = 0;
        if (bar != null)
        {
            bar.setMinimum(0);
            bar.setMaximum(numDays);
        }
        for (String sitename : sites)
        {
            // setSitename changes both OutputPaths, so source is left set to the last site when
            // the method returns.
            dest.setSitename(sitename);
            source.setSitename(sitename);
            for (int i = 1; i <= 31; i++)
            {
                if (bar != null)
                {
                    bar.setValue(daysCounter);
                    daysCounter++;
                }
                cal.setDay(i);
                File sourcePath = new File(source.pathWithDateContinuous(cal));
                if (sourcePath.exists())
                {
                    // The destination directories are created before copying, because copy returns
                    // false without writing when the destination is missing. The triggers copy
                    // runs whenever the continuous directory exists, and copy returns false if the
                    // source triggers directory is absent.
                    dest.makePathWithDateContinuous(cal);
                    copy(source.pathWithDateContinuous(cal), dest.pathWithDateContinuous(cal));
                    dest.makePathWithDateTriggers(cal);
                    copy(source.pathWithDateTriggers(cal), dest.pathWithDateTriggers(cal));
                }
            } // day  
        }// sites
        if (bar != null)
        {
            bar.setValue(daysCounter);
        } 
    } 
    
    /**
     * Copies every entry listed in the src directory into dest under the same name, overwriting
     * existing files. Returns false, copying nothing, if either directory is missing, and true
     * after all files are written. Each file is read in kBlockSize chunks until read returns -1.
     * Try-with-resources closes both streams even when a copy fails, and the IOException goes to
     * the caller.
     */
    public static boolean copy(String src, String dest) throws IOException
    {
        File srcDir = new File(src);
        if (srcDir.exists() == false) { return false;}
        File destDir = new File(dest);
        if (destDir.exists() == false) { return false;}

        File[] files = srcDir.listFiles();
        byte[] data = new byte[kBlockSize];
        for (File file : files)
        {
            File outFile = new File(dest, file.getName());
            outFile.createNewFile();
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                 BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile)))
            {
                int bytesRead = kBlockSize;
                while (bytesRead > 0)
                {
                    bytesRead = bis.read(data);
                    if (bytesRead > 0)
                    {
                        bos.write(data, 0, bytesRead);
                    }
                }
            }
        }
        return true;
    }
     
    /**
     * Lists the files in the triggers directory for cal that TimeFilter accepts for range and
     * sitename. The site name on the OutputPath is cleared first, so sitename only affects the
     * filter, not the directory path. Returns null when that directory is missing or is not a
     * directory.
     */
    static File[] getTriggerFiles(SeisCalendar cal, int range, String sitename, String dirRoot) throws IOException
    { 
        OutputPath op = new OutputPath(dirRoot);
        op.setSitename(null);
        String outPath = op.pathWithDateTriggers(cal);
        File dir = new File(outPath);
        if (dir.exists() && dir.isDirectory())
        { 
            TimeFilter filt = new TimeFilter(cal, range, sitename);
            return dir.listFiles(filt);
        }
        return null;
    }
    
    public static SiteDataSet openExtractCloseContinuous(String root, String archive, SeisCalendar start, 
                    int minutes, String sites) throws IOException
    {
        // Each call creates its own extractor, so settings made on other instances do not carry
        // over.
        LocalArchiveExtractor extractor = new LocalArchiveExtractor();
        return extractor.extractContinuous(start, minutes, root, archive, sites);
    }
    
    public static SiteDataSet openExtractCloseTriggers(String root, SeisCalendar cal, int minutes, String siteCodes) throws IOException
    {
        LocalArchiveExtractor extractor = new LocalArchiveExtractor();
        return extractor.extractTriggers(cal, minutes, siteCodes, root);
    }
    
    /**
    @param  contRoot    primary continuous archive
    @param  contRoot2   secondary continuous archive (may be null)
    @param  trigRoot    primary triggers archive
    @param  trigRoot2   secondary triggers archive (may be null)
    */
    public static SiteDataSet openExtractCloseAll(String contRoot, String contRoot2, String trigRoot, String trigRoot2, String archive, SeisCalendar start, 
                    int minutes, String sitenameFilter, SeisDB db) throws IOException
    {
      // Delegates with overwriteResponse set to false.
      return openExtractCloseAll(contRoot, contRoot2, trigRoot, trigRoot2, archive, start, 
                    minutes, sitenameFilter, db, false);
    }
    
    /**
    @param  contRoot    primary continuous archive
    @param  contRoot2   secondary continuous archive (may be null)
    @param  trigRoot    primary triggers archive
    @param  trigRoot2   secondary triggers archive (may be null)
    */
    public static SiteDataSet openExtractCloseAll(String contRoot, String contRoot2, String trigRoot, String trigRoot2, String archive, SeisCalendar start, 
                    int minutes, String sitenameFilter, SeisDB db, boolean overwriteResponse) throws IOException
    {
        // Combines continuous data and triggers for the window into one set named Archive.
        // Continuous data falls back to contRoot2 when the primary gives null or a set without
        // children. Triggers fall back to trigRoot2 only when the primary list is null, not when
        // it is empty. Triggers are requested for minutes + 2, then everything is trimmed: start
        // 10:00 with minutes 5 asks for 7 minutes of triggers and keeps 10:00 to 10:05.
        SeisCalendar fin = new SeisCalendar(start);
        fin.addMinutes(minutes);
        LocalArchiveExtractor extractor = new LocalArchiveExtractor();
        extractor.setSitenameFilter(sitenameFilter);
        extractor.setDatabase(db);
        extractor.setOverwiteResponse(overwriteResponse);
        SiteDataSet cont = extractor.extractContinuous(start, minutes, contRoot, archive, sitenameFilter);
        if ((cont == null || cont.getChildren() == null || cont.getChildren().isEmpty()) && contRoot2 != null)
        {
            // try alternate
            cont = extractor.extractContinuous(start, minutes, contRoot2, archive, sitenameFilter);
        }
        LinkedList<SiteDataSet> trigs = extractor.extractTriggersList(start, minutes + 2, sitenameFilter, trigRoot);
        if (trigs == null && trigRoot2 != null)
        {
            trigs = extractor.extractTriggersList(start, minutes + 2, sitenameFilter, trigRoot2);
        }
        SiteDataSet full = new SiteDataSet("Archive");
        full.merge(cont);
        if (trigs != null)
        {
            for (SiteDataSet trig : trigs)
            {
                full.merge(trig);
            }
        }
        full.trim(start, fin);
        return full;
    }

    /**
     * File.list returns null when path is not a directory or can't be read.
     */
    @Override
    public String[] listFilenames(String path) throws IOException
    {
        File f = new File(path);
        return f.list();
    }
    
    /**
     * Builds one file list across all filtered sites: display files come first, and continuous
     * files are added only when no display file has the same base name. If there are no display
     * files at all, the continuous list is returned unchanged. Names are compared after
     * changeToDmxSuffix, so a.mseed in continuous matches a.dmx in display.
     */
    public static ArrayList<File> getMixedFileList(SeisCalendar start, int minutes, OutputPath op, LinkedList<String> SiteFilter)
    {
        ArrayList<File> mixed;
        LinkedList<String> names = op.getSitenamesWithFilter(SiteFilter);
        ArrayList<File> disp = getFileList(start, minutes*60, op, "display", names);
        ArrayList<File> cont = getFileList(start, minutes*60, op, "continuous", names);
        if (disp.size() > 0)
        {
            mixed = new ArrayList<File>(disp);
            for (File fc : cont)
            {
                if (isContinuousFilenameInDisplay(disp, fc) == false)
                {
                    mixed.add(fc);
                }
            }
        }
        else
        {
            mixed = cont;
        }
        return mixed;
    }
    
    /**
     * Works site by site: a site's display files are used, and its continuous files are fetched
     * only when that site has no display files, so one site's gaps don't pull in continuous files
     * for others. Site names come from displayOp's filter.
     */
    public static ArrayList<File> getMixedFileList(SeisCalendar start, int minutes,
                                                   OutputPath continuousOp, OutputPath displayOp,
                                                   List<String> SiteFilter)
    {
        ArrayList<File> files = new ArrayList<>();
        LinkedList<String> names = displayOp.getSitenamesWithFilter(SiteFilter);
        
        for(String name : names)
        {

            ArrayList<File> disp = getFileListForSingleSite(start, minutes, name, displayOp, "display");
            files.addAll(disp);
            if (disp.isEmpty())
            {
                files.addAll(getFileListForSingleSite(start, minutes, name, continuousOp, "continuous"));
            }
        }
        
        return files;
    }
     
    /**
     * The display names are normalised again for each continuous file that is checked.
     */
    private static boolean isContinuousFilenameInDisplay(ArrayList<File> disp, File contFile)
    {
        LinkedList<String> dispNames = new LinkedList<String>();
        String name;
        for (File f : disp)
        {
            name = f.getName();
            name = changeToDmxSuffix(name);
            dispNames.add(name);
        }
        String contName = changeToDmxSuffix(contFile.getName());
        return dispNames.contains(contName);
    }
    
    private static boolean isContinuousInDisplay(ArrayList<File> disp, File fc)
    {
        String path = fc.getAbsolutePath();
        path = path.replaceAll("continuous", "display");
        path = changeToDmxSuffix(path);
        File fd = new File(path);
        return disp.contains(fd);
    }
    
    /**
     * Maps an archive filename to its display form: a trailing .mseed is removed, then a trailing
     * .gz, and .dmx is appended unless already present. For example a.mseed gives a.dmx and
     * a.dmx.gz gives a.dmx, but a.mseed.gz gives a.mseed.dmx, because .mseed is checked before .gz
     * is removed.
     */
    public static String changeToDmxSuffix(String name)
    {
        String n = name;
        if (n.endsWith(".mseed"))
        {
            n = n.substring(0, n.length()-6);
        }
        if (n.endsWith(".gz"))
        {
            n = n.substring(0, n.length()-3);
        }
        if (n.endsWith(".dmx") == false)
        {
            n = n + ".dmx";
        }
        return n;
    }
    
    /**
     * Collects, for each name in order, the files getFilesFor accepts between the zeroed start and
     * finish, looking back five minutes for directories, into one list. An empty name list gives
     * an empty list, never null.
     */
    public static ArrayList<File> getFileList(SeisCalendar startCal, int secs, OutputPath op, String archiveName, LinkedList<String> names)
    {
        ArrayList<File> fileList = new ArrayList<File>();
        SeisCalendar start = new SeisCalendar(startCal);
        // Seconds are zeroed for start and begin, while finish is measured from the requested
        // time. For example, 12:34:45 with secs=60 gives start 12:34:00, begin 12:29:00 and
        // finish 12:35:45.
        start.setSecond(0.0);
        SeisCalendar begin = new SeisCalendar(start);
        begin.addMinutes(-5);
        SeisCalendar finish = new SeisCalendar(startCal);
        finish.addSeconds(secs);
        
        // we need to check the first floating point part of the filename to find the start time of the file
        SeisCalendar fileCal = new SeisCalendar();
        ArrayList<File> ff;
        // fileCal is scratch space shared by every getFilesFor call; its value afterwards is not
        // used here.
        for (String name : names)
        {
            ff = getFilesFor(name, op, begin, archiveName, finish, start, fileCal);
            fileList.addAll(ff);
        }
        return fileList;
    }
    
    /**
     * Single-site version with a wider 30-minute look-back, where finish is the zeroed start plus
     * minutes. For example 12:34:45 with minutes 2 gives start 12:34:00, begin 12:04:00 and finish
     * 12:36:00.
     */
    public static ArrayList<File> getFileListForSingleSite(SeisCalendar startCal, int minutes, String dirName, OutputPath op, String archiveName)
    {
        SeisCalendar start = new SeisCalendar(startCal);
        start.setSecond(0.0);
        SeisCalendar begin = new SeisCalendar(start);
        begin.addMinutes(-30);
        SeisCalendar finish = new SeisCalendar(start);
        finish.addMinutes(minutes);
        
        // we need to check the first floating point part of the filename to find the start time of the file
        SeisCalendar fileCal = new SeisCalendar();
        return getFilesFor(dirName, op, begin, archiveName, finish, start, fileCal);
    }

    /**
     * Lists the archive directories that op.path gives for begin, start and finish for this site,
     * prefixing each entry with its directory. It keeps the files whose time, parsed from the
     * name, lies strictly after the last file time before start and strictly before finish. The
     * site name set on op stays set for the caller, and fileCal is overwritten for each file.
     */
    private static ArrayList<File> getFilesFor(String name, OutputPath op,
                                   SeisCalendar begin, String archiveName,
                                   SeisCalendar finish, SeisCalendar start, SeisCalendar fileCal)
    {
        ArrayList<File> fileList = new ArrayList<File>();
        op.setSitename(name);
        String[] allFiles1 = new String[0];
        String[] allFiles2 = new String[0];
        String[] allFiles3 = new String[0];
        String filePath1 = op.path(begin, archiveName);
        String filePath2 = op.path(start, archiveName);
        String filePath3 = op.path(finish, archiveName);
        int total = 0;
        // A path that doesn't exist or isn't a directory adds nothing to the listing.
        File dir = new File(filePath1);
        if (dir.isDirectory())
        {
            allFiles1 = dir.list();
            for (int j = 0; j < allFiles1.length; j++)
            {
                allFiles1[j] = filePath1 + File.separator + allFiles1[j];
            }
            total += allFiles1.length; 
        }
        dir = new File(filePath2);
        // When two times fall in the same directory, comparing paths stops it being listed and
        // counted twice; the third path is compared only with the second.
        if (filePath1.equals(filePath2) == false && dir.isDirectory())
        {
            allFiles2 = dir.list();
            for (int j = 0; j < allFiles2.length; j++)
            {
                allFiles2[j] = filePath2 + File.separator + allFiles2[j];
            }
            total += allFiles2.length; 
        }
        dir = new File(filePath3);
        if (filePath3.equals(filePath2) == false && dir.isDirectory())
        {
            allFiles3 = dir.list();
            for (int j = 0; j < allFiles3.length; j++)
            {
                allFiles3[j] = filePath3 + File.separator + allFiles3[j];
            }
            total += allFiles3.length; 
        }
        // The three arrays are joined in the order begin, start, finish.
        String[] allFiles = new String[total];
        System.arraycopy(allFiles1, 0, allFiles, 0, allFiles1.length);
        System.arraycopy(allFiles2, 0, allFiles, allFiles1.length, allFiles2.length);
        System.arraycopy(allFiles3, 0, allFiles, allFiles1.length + allFiles2.length, allFiles3.length);

        // Files are kept only if their time is after this value, so the lower bound depends on the
        // names found rather than on begin.
        SeisCalendar lastBefore = BaseArchiveExtractor.getLastFileTimeBefore(allFiles, start);
        String filename;
        for (String filepath : allFiles)
        {
            File f = new File(filepath);
            filename = f.getName();
            // Leading non-digit characters are stripped so the name starts with its time;
            // stripping stops once the name is shorter than 12 characters. For example, a
            // 14-character name starting with two letters loses both and ends with 12 characters.
            while (Character.isDigit(filename.charAt(0)) == false && (filename.length() >= 12))
            {
                filename = filename.substring(1);
            }
            try
            {
                // A name that SeisCalendar.set rejects with NumberFormatException is logged as a
                // bad archive filename and skipped, so one odd file doesn't stop the listing.
                fileCal.set(filename);
                // exists and isFile drop directories and any entries that have gone since the
                // listing.
                if (fileCal.after(lastBefore) && fileCal.before(finish) && f.exists() && f.isFile())
                {
                    fileList.add(f);
                }
            }
            catch (NumberFormatException nfe)
            {
                LogFile.add("Bad Archive filename:" + f.getName());
            }
        }
        return fileList;
    }

    /**
     * If several days of files are being processed, then this routine returns SiteDataSets just for those files,
     * without merging them, so they can be dealt with just like files coming in one at a time.
     */
    @Override
    public LinkedList<SiteDataSet> extractList(LinkedList<String> files)
    {
        SiteDataSet set;
        LinkedList<SiteDataSet> sets = new LinkedList<SiteDataSet>();
        if (files != null)
        {
            for (String filename : files)
            {
                set = this.extract(filename);
                if (set != null && set.getFirstChild() != null)
                {
                    sets.add(set);
                }
            }
        }
        return sets;
    }
    
    /**
     * The input stream is opened only so FileFormatDecider can detect the format; it is then
     * closed, and the WaveFormat reads the file by itself. Returns null when the file can't be
     * opened, the format isn't recognised, the reader returns nothing or an IOException occurs.
     */
    public SiteDataSet extract(String filename)
    {
        SiteDataSet set = null;
        WaveFormat wf;
        InputStream is = null;
        
        try
        {   
            File f = new File(filename);
            is = FileFormat.getInputStream(f);
            if (is != null)
            {
                wf = FileFormatDecider.getWaveFormat(is);
                is.close();
                is = null;
                if (wf != null)
                {
                    set = wf.getSiteDataSet(f);
                    if (set != null)
                    {
                        set.getChannelsNoSort();
                    }
                    else
                    {
                        System.out.println("SiteDataSet is NULL");
                    }
                }
                else
                {
                    System.out.println("WaveFormat is NULL");
                }
            }
            else
            {
                System.out.println("InputStream is NULL");
            }
        }
        catch(IOException e)
        {
            System.out.println(e.getMessage() + " " + filename);
            set = null;
        }
        // Closes the stream only when an IOException left it open.
        if (is != null)
        {
            try {is.close(); }
            catch(IOException e) { }
        }
        
        return set;
    }
    
    /**
     * Merges the sets of all readable files into one set named ArchiveExtractor and, when a
     * database is set, adds database info to it. Returns null for a null or empty list. disconnect
     * runs in the finally block whenever a database is set, even if connect or insertDatabaseInfo
     * threw. Any other exception is printed, and whatever has been merged so far is returned.
     */
    @Override
    public SiteDataSet extract(LinkedList<String> files)
    {
        SiteDataSet set;
        SiteDataSet bigSet = null;
        
        try
        {
            if (files != null)
            {
                for (String filename : files)
                {
                    // The result set is created only on the first file, so an empty list gives
                    // null rather than an empty set.
                    if (bigSet == null)
                    {
                        bigSet = new SiteDataSet("ArchiveExtractor");
                    }
                    set = this.extract(filename);
                    if (set != null && set.getFirstChild() != null)
                    {
                        bigSet.merge(set);
                    }
                }
                try
                {
                    if (_db != null && bigSet != null)
                    {
                        Connection conn = _db.connect();
                        insertDatabaseInfo(bigSet, conn);
                    }
                }
                catch (SQLException sqle)
                {
                    System.out.println("Can't add lat/long: " + sqle.getMessage() + "  " + sqle.getSQLState());
                }
                finally
                {
                    if (_db != null)
                    {
                        _db.disconnect();
                    }
                }
            }
        }
        catch (Exception ee)
        {
            System.out.println("Exception in LocalArchiveExtractor.extract():" + ee.getMessage());
        }
        return bigSet;
    }
    
    /**
     * Same as extract(files), except that each file's set is trimmed to seconds after start before
     * merging, and the stack trace is printed on failure.
     */
    @Override
    public SiteDataSet extract(LinkedList<String> files, SeisCalendar start, int seconds)
    {
        SiteDataSet set;
        SiteDataSet bigSet = null;
        long startmsec = start.getMillisec();
        
        try
        {
            if (files != null)
            {
                for (String filename : files)
                {
                    if (bigSet == null)
                    {
                        bigSet = new SiteDataSet("ArchiveExtractor");
                    }
                    set = this.extract(filename);
                    if (set != null && set.getFirstChild() != null)
                    {
                        set.trim(startmsec, seconds);
                        bigSet.merge(set);
                    }
                }
                try
                {
                    if (_db != null && bigSet != null)
                    {
                        Connection conn = _db.connect();
                        insertDatabaseInfo(bigSet, conn);
                    }
                }
                catch (SQLException sqle)
                {
                    System.out.println("Can't add lat/long: " + sqle.getMessage() + "  " + sqle.getSQLState());
                }
                finally
                {
                    if (_db != null)
                    {
                        _db.disconnect();
                    }
                }
            }
        }
        catch (Exception ee)
        {
            System.out.println("Exception in LocalArchiveExtractor.extract():" + ee.getMessage());
            System.out.println(Arrays.toString(ee.getStackTrace()));
        }
        
        return bigSet;
    }
    
    /**
     * A new OutputPath on root supplies the site names that match filter.
     */
    @Override
    public LinkedList<String> getSitenames(String root, String filter) throws IOException
    {
        OutputPath op = new OutputPath(root);
        return op.getSitenames(filter);
    }
    
    /**
     * Returns the names of files in path that TimeFilter accepts for a window of minutes * 60
     * seconds from start and the given site codes; a missing directory gives an empty array.
     */
    @Override
    public String[] listTriggerFilenames(String path, SeisCalendar start, int minutes, String siteCodes)
    {
        String[] names;
        File dir = new File(path);
        if (dir.isDirectory())
        {
            TimeFilter filter = new TimeFilter(start, minutes*60, siteCodes);
            File[] files = dir.listFiles(filter);
            names = new String[files.length];
            for(int i=0;i<names.length;i++)
            {
                names[i] = files[i].getName();
            }
        }
        else
        {
            names = new String[0];
        }
        
        return names;
    }
    
    /**
    Deletes the image files of the given hour
    */
    public static boolean deleteHourImages(String imageDir, SeisCalendar cal)
    {
        // Deletes regular files directly in imageDir/image/year/month/day/ whose names start with
        // cal's date and hour. The prefix is a four-digit year, two-digit month and day, a space
        // and a two-digit hour. Subdirectories are never deleted. Returns false for a null cal or
        // a missing directory; otherwise it returns true once any matching file is found, whatever
        // delete reports.
        boolean deleted = false;
        
        if (cal != null) 
        {
            // %4d pads the year with spaces rather than zeros, and %02d pads month, day and hour
            // to two digits, so the directory path and the name prefix use fixed widths.
            String path = imageDir + "/image" + String.format("/%4d/%02d/%02d/", cal.getYear(), cal.getMonth(), cal.getDay());
            final String wild = String.format("%4d-%02d-%02d %02d", cal.getYear(), cal.getMonth(), cal.getDay(), cal.getHour());
            File directory = new File(path);
            if (directory.exists())
            {
                File[] toBeDeleted = directory.listFiles(new FileFilter()
                {
                    @Override
                    public boolean accept(File theFile)
                    {
                        if (theFile.isFile())
                        {
                            return theFile.getName().startsWith(wild);
                        }
                        return false;
                    }
                });
                if (toBeDeleted != null)
                {
                    for (File deletableFile : toBeDeleted)
                    {
                        deletableFile.delete();
                        deleted = true;
                    }
                }
            }
        }
        return deleted;
    }

    /**
     * Command-line entry point. The six arguments are the start time, length in seconds, archive
     * root, output format, site names and output path; any other count prints the usage line and
     * does nothing else.
     */
    public static void main(String[] args)
    {
        if (args.length != 6)
        {
            System.out.println("[" + args.length + "] Usage: java -jar waveextractor.jar \"2014-01-01 12:34\" 3600 \"/data/repository/archive\" suds \"FRED JIM HARRY\" \"./file.dmx\"");
        }
        else
        {
            SeisCalendar cal = new SeisCalendar(args[0]);
            // Integer.parseInt throws NumberFormatException for a non-numeric length, and nothing
            // here catches it.
            int seconds = Integer.parseInt(args[1]);
            OutputPath op = new OutputPath(args[2]);
            String format =args[3];
            String sites = args[4];
            String path = args[5];
            // Decimation 0 keeps the full sample rate; the sites string goes to
            // OutputPath.getSitenames to pick the sites.
            SiteDataSet cont = LocalArchiveExtractor.extractor(cal, seconds, op, "continuous", 0, sites);

            WaveFormat wf;
            // Any format containing SUD, in any case, writes SUDS; every other format writes
            // MiniSeedZip.
            if (format.toUpperCase().contains("SUD"))
            {
                wf = new SUDS();
            }
            else
            {
                wf = new MiniSeedZip();
            }
            try
            {
                wf.write(cont, path);
                System.out.println("Wrote " + path);
            }
            catch (IOException ex)
            {
                System.out.println("Failed to extract: " + ex.getMessage());
            }
        }
    }

}
