/*
 * Exchanges data with field devices through folders under a base path. Per-device settings are
 * read from download/<station>.<id>/settings.ss. Commands, settings, backfill requests and
 * firmware are queued as files under upload/<station>.<id>/. Backfill progress is tracked as
 * marker files in backfill/, and live or recently heard sites are listed from the transactions
 * sites tree and the time/ folder. The constructor must resolve _basePath before the props path
 * and request directory are derived from it. The two static flags are shared by every instance and
 * are overwritten by each construction.
 */
package com.garderel.fileformat.kelunjimeta;

import com.garderel.fileformat.gecko.FirmwareVersion;
import com.garderel.util.FileStream;
import com.garderel.util.FileUtil;
import com.garderel.util.GeckoLogReader;
import com.garderel.util.KelunjiBackfillStatus;
import com.garderel.util.LogFile;
import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;
import com.garderel.util.StartsWithFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class KelunjiMetaFetcherAndSender 
{
    /**
     * These folder names are appended directly to _basePath, which setGeckoBasePath ends with "/"
     * unless it is empty.
     */
    private static final String DOWNLOAD_FOLDER = "download/";
    private static final String UPLOAD_FOLDER = "upload/";
    private static final String TIME_FOLDER = "time/";
    private static final String FORCEUPDATE = "force.update";
    private static final String SS_FILENAME = "settings.ss";
    private static final String FIRMWARE_FILE = "Rasbora.bin";
    private static final String COMMAND = "8A";
    private static final String REBOOT_COMMAND = "8A reboot";
    private static final String FORMAT_COMMAND = "8A sd_format";
    
    /**
     * When RAMDISK_TRANS exists as a directory, setRequestDir uses it as the transactions path and
     * ignores the props setting.
     */
    private static final String RAMDISK = "/mnt/ramdisk/";
    private static final String RAMDISK_TRANS = RAMDISK + "transactions/";    
    
    private static final String BACKFILL_REQUESTS_PATH = "backfill/";
    /**
     * This sets both the age at which backfill marker files are deleted and how far back the logs
     * are searched for completions. Ages are truncated to whole hours, so with 1 a file aged 1 h
     * 59 m counts as 1 and is kept.
     */
    private static int BACKFILL_REQUEST_TIME_HOURS = 1;
    
 
    /**
     * setRequestDir replaces this value. If it is relative, isSiteRunning and getSiteList resolve
     * it against _basePath.
     */
    public String _transactionsPath = "transactions/";
    public String _basePath;    
    /**
     * The constructor prefixes this with _basePath, so it is only valid after construction.
     */
    public String _propsPath = "settings/kelunjihub.props";
    
    
    /**
     * This is used to decide whether the transactions path is absolute: it counts as absolute if
     * it starts with this separator or has ':' as its second character.
     */
    private static final char SEP = File.separator.charAt(0);
    
    /**
     * These flags are static, so constructing another instance with a different base path changes
     * them for all instances.
     */
    public static boolean _isStreams = false;
    public static boolean _hasRamdisk = false;
    
    
    /**
     * setGeckoBasePath must run first, because both _propsPath and setRequestDir depend on
     * _basePath and the ramdisk flag.
     */
    public KelunjiMetaFetcherAndSender(String geckoBasePath)
    {
        setGeckoBasePath(geckoBasePath);

        _propsPath = _basePath + _propsPath;
        setRequestDir();
    }
    
    
    /**
     * Prints a timestamped line and appends it to a fixed local file. Write errors are only
     * printed.
     */
    private void debug(String txt)
    {
        try
        {
            File f = new File("C:\\Users\\someuser\\eqsuitefiles\\dbug.txt");
            
            FileOutputStream fos = new FileOutputStream(f, true);
            
            String ss = (new SeisCalendar()).toString() + "  " + txt + System.lineSeparator();
            System.out.println(ss);
            
            fos.write(ss.getBytes());
        }
        catch (IOException e)
        {
            System.out.println(e.getMessage());
        }

    }
    
    /**
     * Returns null when no settings file is found or it cannot be read; otherwise returns the
     * parsed properties.
     */
    public Properties getPropertyFileForSite(String sitename, String serial)
    {
        KelunjiMeta meta = getKelunjiMetaForSite(sitename, serial);
        
        if (meta == null)
            return null;
        else
            return meta.getProps();
    }
    
    public Properties getPropertyFileForSite(String stnId)
    {
        KelunjiMeta meta = getKelunjiMetaForSite(stnId);
        
        if (meta == null)
            return null;
        else
            return meta.getProps();
    }
    
    /**
     * An empty or null id returns null instead of searching on the station alone. Otherwise the
     * parts are joined as station.id, e.g. "ABC" and "12345" give "ABC.12345".
     */
    public KelunjiMeta getKelunjiMetaForSite(String station, String id)
    {
        if (id == null || id.length() == 0)
            return null;
        
        return getKelunjiMetaForSite(station + "." + id);
    }
    
    
    /**
     * Returns the text after "station." from the first download entry whose name starts with it;
     * for example, entry "ABC.12345" with station "ABC" yields "12345". Returns "" when the folder
     * is missing or nothing matches. With several matches, the result depends on listFiles order.
     */
    public String findId(String station)
    {
        String id = "";
        String dlPath = _basePath + DOWNLOAD_FOLDER;   
        File dlFile = new File(dlPath);
        if (dlFile.isDirectory())
        {
            File[] files = dlFile.listFiles();
            for (File f : files)
            {
                if (f.getName().startsWith(station + "." ))
                {
                    id = f.getName().substring(station.length() + 1);
                    break;
                }
            }            
        }
        return id;
    }
    
    /**
     * Tries the exact folder first. If that fails, it scans download/ with a filter built from
     * stationId and keeps the most recently modified settings.ss among the folders returned.
     * Returns null for ids shorter than 2 characters, when no file is found, or when reading
     * fails.
     */
    public KelunjiMeta getKelunjiMetaForSite(String stationId)
    {
        if (stationId == null || stationId.length() < 2)
            return null;
        
        String dlPath = _basePath + DOWNLOAD_FOLDER;
        
        // Spaces act as the station/id separator, so "ABC 12345" maps to
        // download/ABC.12345/settings.ss.
        String path = dlPath + stationId.replace(' ', '.') + "/" + SS_FILENAME;

        File f = new File(path);
        if (!f.isFile())
        {
            
            f = null;
            
            //can't find the file as named so try a wildcard...
            File dlFolder = new File(dlPath);
            if (dlFolder.isDirectory())
            {
                //use a wildcard search
                StartsWithFilter swf = new StartsWithFilter(stationId, true, false);
                File[] subFolders = dlFolder.listFiles(swf);

                //loop through subfolders returned
                for (File sub : subFolders)
                {
                    File ff = new File(sub, SS_FILENAME);
                    if (ff.isFile())
                    {
                        if (f == null || ff.lastModified() > f.lastModified()) //get the most recent file
                            f = ff;
                    }
                }
            }
            if (f == null)
                return null; //no file found
            
        }
        KelunjiMeta meta = new KelunjiMeta();
        try
        {
            // Read failures are printed and turned into a null result, so callers see the same
            // outcome as a missing file.
            meta.read(FileStream.getInputStream(f));
        }
        catch (IOException ex)
        {
            System.out.println("KelunjiMetaFetcherAndSender ERROR - unable to read props file: " + f.getAbsolutePath());
            System.out.println(ex.getMessage());
            System.out.println(Arrays.toString(ex.getStackTrace()));
            meta = null;
            
        }  
        return meta;
    }
    
    
    public void backfill(String station, String id, String year, String month, String day, String hour, String min, int mins)
    {
        String stationId = station + "." + id;
        backfill(stationId, year, month, day, hour, min, mins);
    }
    
    /**
     * Queues a single-minute backfill packet. Unlike the range overload, it writes no status file,
     * so updateBackfillRequestStatuses never tracks this request.
     */
    public void backfill(String stnId, SeisCalendar cal)
    {
        String timestamp = cal.getDateTimeText("-", "", false, 0);
        
        String command = "84 \"" + timestamp + " 00\"";
        
        String path = getUploadPath(stnId);
        // Spaces in the timestamp become underscores in the file name. A repeated request for the
        // same minute therefore targets the same file.
        String filename = path + "/backfill_" + timestamp.replace(" ", "_") + ".pkt";
        
        FileUtil.writeFile(command, filename, true);        
    }
    
    
    
    
    /**
     * Writes one packet and one request marker per minute, starting at the given time, for mins
     * minutes. If mins is zero or negative, nothing is written.
     */
    public void backfill(String stationId, String year, String month, String day, String hour, String min, int mins) 
    {

        // Single-digit fields are zero-padded so the text parses as yyyy-MM-dd HHmm. For example,
        // month "3", hour "7" and min "5" become "03" and "0705".
        if (month.length() == 1)
            month = "0" + month;
        if (day.length() == 1)
            day = "0" + day;
        if (hour.length() == 1)
            hour = "0" + hour;
        if (min.length() == 1)
            min = "0" + min;
        
        SeisCalendar time = new SeisCalendar(year + "-" + month + "-" + day + " " + hour + min);
        
        String path = getUploadPath(stationId);
        
        for (int i=0; i<mins; i++)
        {
            String timestamp = time.getDateTimeText("-", "", false, 0);
            
            String command = "84 \"" + timestamp + " 00\"";
            
            
            String filename = path + "/backfill_" + timestamp.replace(" ", "_") + ".pkt";
            
            FileUtil.writeFile(command, filename, true);
            
            //create status file to track backfill success/fail
            String[] sid = stationId.split("\\.");
            KelunjiBackfillStatus status = new KelunjiBackfillStatus(sid[0], sid[1], time);
            
            String filename2 = getBackfillRequestsPath() + status.getName();        
            // The marker file is empty; its name from KelunjiBackfillStatus carries the site,
            // serial and minute, and it is later renamed to record the result.
            FileUtil.writeFile("", filename2, true);            
            
            time.addMinutes(1);
        }
    }

    //scan the backfill record dir and update all statuses from recent live logs
    public void updateBackfillRequestStatuses()
    {
        //get dir listing of all "R" files in backfill dir
        File dir = new File(getBackfillRequestsPath());
        if (!dir.exists())
            dir.mkdirs();

        // This first listing is used only for the count in the log line.
        File[] files = dir.listFiles();

        System.out.println("Start updateBackfillRequestStatuses:" + dir.getPath() + "  num files=" + files.length);

        
        ArrayList<KelunjiBackfillStatus> requests = new ArrayList<>();

        
        File[] allFiles = dir.listFiles();
        for (File f : allFiles)
        {
            System.out.print("backfill file:" + f.getPath() );
                
            long ageHours = (System.currentTimeMillis() - f.lastModified()) / 3600000L;
            
            // Expired markers are deleted whatever their state, so completed and failed records
            // also disappear after the window.
            if (ageHours > BACKFILL_REQUEST_TIME_HOURS) //delete files that are old
                f.delete();
            else if (KelunjiBackfillStatus.isRequested(f.getName()))
            {
                KelunjiBackfillStatus backfill = new KelunjiBackfillStatus(f.getName());
                requests.add(backfill);
                System.out.print(" is R");
            }
            System.out.println();
        }
        
        //collect site names and serials of the backfill requests
        ArrayList<String> sites = new ArrayList<>();
        ArrayList<String> serials = new ArrayList<>();
        for (KelunjiBackfillStatus r : requests)
        {
            sites.add(r.getSite());
            serials.add(r.getSerial());   
        }
        
        //read site logs to get completed backfill for each...
        ArrayList<KelunjiBackfillStatus> completedBackfills = new ArrayList<>();
        GeckoLogReader logReader = new GeckoLogReader(_basePath);
        
        // The search window runs from BACKFILL_REQUEST_TIME_HOURS before the current UTC time up
        // to that time, matching the marker expiry age.
        SeisCalendar now = (new SeisCalendar()).getUtcTime();
                
        SeisCalendar start = new SeisCalendar(now);
        start.addHours(-BACKFILL_REQUEST_TIME_HOURS);
        
        for (int i=0; i<sites.size(); i++)
        {
            String site = sites.get(i);
            String serial = serials.get(i);
            
            completedBackfills.addAll(logReader.getCompletedBackfills(site, serial, start, now));
        }
        
        //for each found completed get file and it's matching request file and rename
        for (KelunjiBackfillStatus completed : completedBackfills)
        {
            String completedName = completed.getName();
            String reqName = completed.getRequestName();
            File reqFile = new File(getBackfillRequestsPath() + reqName);
            File compFile = new File(getBackfillRequestsPath() + completedName);
            
            System.out.println("Renaming " + reqFile.getPath() + " to " + compFile.getPath());
            
            // A repeated completion finds its request file already renamed and is only reported,
            // so duplicates do no harm.
            if (reqFile.exists())
                reqFile.renameTo(compFile);
            else
                System.out.println("Doesnt exist");
        }    
    }
    
    /**
     * Fills json with three arrays built from the marker names in sorted name order.
     * JSONObject.put replaces any existing values under these keys. A name is added to every array
     * whose predicate accepts it.
     */
    public void getBackfillRequests(JSONObject json)
    {
        JSONArray requestsArray = new JSONArray();
        JSONArray failedArray = new JSONArray();
        JSONArray completedArray = new JSONArray();
        
        File backfillDir = new File(getBackfillRequestsPath());
        File[] files = backfillDir.listFiles();
        Arrays.sort(files);
        
        //loop through each file to build list of requests and failures and completions
        for (File f : files)
        {
            if (KelunjiBackfillStatus.isRequested(f.getName()))
            {
                KelunjiBackfillStatus s = new KelunjiBackfillStatus(f.getName());
            
                requestsArray.put(s.getJson());
            }
            
            if (KelunjiBackfillStatus.isFailed(f.getName()))
            {
                KelunjiBackfillStatus s = new KelunjiBackfillStatus(f.getName());
            
                failedArray.put(s.getJson());
            }

            if (KelunjiBackfillStatus.isCompleted(f.getName()))
            {
                KelunjiBackfillStatus s = new KelunjiBackfillStatus(f.getName());
            
                completedArray.put(s.getJson());
            }
        }
        
        json.put("requests", requestsArray);
        json.put("failed", failedArray);
        json.put("completed", completedArray);
    }
    
    
    
    /**
     * A site counts as running if a marker file <network>/<station>.<geckoId> exists under the
     * sites folder of the transactions path.
     */
    public boolean isSiteRunning(String network, String station, String geckoId)
    {
        String path = _transactionsPath + "sites";
        
        //add the gecko base path if this is not an absolute path
        if (path.charAt(0) != SEP && path.charAt(1) != ':') //either unix or windows absolute path   
        {
            // _basePath already ends with "/", so this can produce a doubled separator;
            // java.io.File normalizes duplicate separators.
            path = _basePath + SEP + path; 
        }
        
        // A two-space network is stored under the folder name "__".
        if (network.equals("  "))
            network = "__";
        
        //single-character networks may be stored padded with a space on either side
        if (network.length() == 1)
        {   
            String p = path + SEP + " "+network+SEP+station+"."+geckoId;
            File siteFile = new File(p);
            if (siteFile.exists() == true)
                return true;
            
            p = path + SEP + network+" "+SEP+station+"."+geckoId;
            siteFile = new File(p);
            if (siteFile.exists() == true)
                return true;            
        }
       
        String p = path + SEP + network+SEP+station+"."+geckoId;
        File siteFile = new File(p);
        
        return siteFile.exists();        
    }
    
    /**
     * Walks each network folder under the transactions sites folder. It keeps files named
     * station.serial whose serial part is longer than 4 characters, that were modified in the last
     * 30 seconds, and whose device settings can be read. Results are sorted by station name.
     */
    public ArrayList<String[]> getSiteList() throws IOException
    {
        ArrayList<String[]> siteslist = new ArrayList<>();
        ArrayList<String> allsites = new ArrayList<>();
        
        String path = _transactionsPath + "sites";
        
        //add the gecko base path if this is not an absolute path
        if (path.charAt(0) != SEP && path.charAt(1) != ':') //either unix or windows absolute path   
        {
            path = _basePath + SEP + path; 
        }
        
        File networksDir = new File(path);
        if (networksDir.exists() == false)
            return siteslist;
        
        for (File network : networksDir.listFiles())
        {
            if (network.listFiles() != null)
            for (File file : network.listFiles())
            {
                    // allsites stops multiple adds of the same site
                    String filename = file.getName();

                    // Names already added are skipped, so a site present under several network
                    // folders is reported once, under the first network listed.
                    if (filename.contains(".") 
                            && ! filename.startsWith(".") 
                            && allsites.contains(filename) == false)
                    {
                        String bits[] = filename.split("\\.");
                        if (bits != null && bits.length >= 2 
                                && bits[0].length() > 0 
                                && bits[1].length() > 4)
                        {
                            long age = (System.currentTimeMillis() - 
                                            file.lastModified()) / 1000;
                            
                            // only report on files under 30 secs old
                            if (age < 30)
                            {
                                allsites.add(filename);

                                // The array layout is: 0 station, 1 serial, 2 firmware version
                                // without quotes, 3 build number, 4 network folder, 5 supply
                                // voltage, 6 temperature, 7 card free percentage plus age in
                                // seconds. The property keys include literal double quotes.
                                String[] site = new String[8];
                                site[0] = bits[0];
                                site[1] = bits[1];
                                Properties props = getPropertyFileForSite(site[0], site[1]);
                                if (props != null)
                                {
                                    site[2] = props.getProperty("\"firmware_version\"","");                                    
                                    site[2] = PropertyFile.trimQuotes(site[2]);
                                    site[3] = props.getProperty("\"build_number\"","");
                                    site[4] = network.getName();
                                    site[5] = props.getProperty("\"v_supply\"");
                                    site[6] = props.getProperty("\"temperature\"");
                                    // For example, card_free_pc "85" and an age of 12 give "85
                                    // 12". A missing key becomes the text "null".
                                    site[7] = props.getProperty("\"card_free_pc\"") + " " + age;

                                    siteslist.add(site);
                                }
                            }
                        }
                    }
                
            }
        }
        // Collections.sort is stable, so entries with the same station keep their discovery order.
        Collections.sort(siteslist, new Comparator<String[]>()
        {
            @Override
            public int compare(String[] site1, String[] site2)
            {
                 return site1[0].compareTo(site2[0]);
            }
        });
        
        return siteslist;            
    }

    /**
     * Returns sites heard within maxHoursAge that are not currently live, matching on both station
     * and serial.
     */
    public ArrayList<String[]> getDeadSiteList(long maxHoursAge) throws IOException
    {
        ArrayList<String[]> liveList = getSiteList();
        ArrayList<String[]> timeList = getTimeSiteList(maxHoursAge);
        ArrayList<String[]> sitesList = new ArrayList<>();
        
        for (String[] ts : timeList)
        {
            boolean found = false;
            for (String[] ls : liveList)
            {
                if (ls[0].equals(ts[0]) && ls[1].equals(ts[1]))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                if (ts!= null && ts.length >= 3 && ts[0].length() > 0)
                    sitesList.add(ts);
            }
 
                        
        }        
        return sitesList;
    }
    
    
    
    /**
     * Lists files in time/ named station.serial.last that were modified after the cutoff. The
     * third element of each array is replaced by the modification time in milliseconds. For
     * example, "ABC.12345.last" gives ["ABC","12345","<millis>"]. Names with extra dots are
     * skipped.
     */
    public ArrayList<String[]> getTimeSiteList(long maxHoursAge) throws IOException
    {
        ArrayList<String[]> siteslist = new ArrayList<>();

        
        File dir = new File(_basePath + TIME_FOLDER);
        if (!dir.exists())
            return siteslist;
        
        File[] files = dir.listFiles();
        
        long now = System.currentTimeMillis();
        
        // For example, maxHoursAge 24 gives a cutoff 86,400,000 ms before now.
        long old = now - (maxHoursAge * 3600000L);

        for (File f : files)
        {
            if (f.isFile())
            {
                String name = f.getName();
                
                if (name.endsWith(".last"))
                {
                    String[] sitebits = f.getName().split("\\.");
                    
                    if (sitebits.length == 3)
                    {
                        long mod = f.lastModified();
                        if (mod > old)
                        {
                            sitebits[2] = "" + mod; 
                            siteslist.add(sitebits);
                        }
                    }
                }
            }
        }
        
        Collections.sort(siteslist, new Comparator<String[]>()
        {
            @Override
            public int compare(String[] site1, String[] site2)
            {
                return site1[0].compareTo(site2[0]);
            }
        });        
        
        return siteslist;
    }
    
    /**
     * A null path falls back to "/gecko/". An empty path stays empty, so all folders resolve
     * against the working directory.
     */
    private void setGeckoBasePath(String geckoPath)
    {
        if (geckoPath == null)
            geckoPath = "/gecko/"; 
        
        _isStreams = geckoPath.contains("streams");
        File ramdisk = new File(RAMDISK_TRANS);
        
        _hasRamdisk = ramdisk.isDirectory();
        
        if (!geckoPath.endsWith("/") && !geckoPath.equals(""))
        {
            geckoPath += "/";
        }
        _basePath = geckoPath;
    }    
    
    /**
     * Precedence is: an existing ramdisk folder, then the streams folder when the base path
     * contains "streams", then requestdir from the props file. A load IOException is logged and
     * leaves _transactionsPath at its default.
     */
    private void setRequestDir()
    {
        try
        {
            PropertyFile props = new PropertyFile(_propsPath);
            
            props.load();
        
            String dir = (String) props.get("requestdir");
            
            if (_hasRamdisk)
                dir = RAMDISK_TRANS;
            else if (_isStreams)
                dir = PropertyFile.STREAMS_DIR + "transactions" + SEP;
            
            if (dir != null)
            {
                // %U expands to the user's home directory, so props can name a per-user request
                // folder.
                dir = dir.replace("%U", System.getProperty("user.home"));
                setRequestDir(dir);
            }
            else
                LogFile.add("No requestdir in props at " + _propsPath);           
        }
        catch (IOException ex)
        {
            Logger.getLogger(KelunjiMetaFetcherAndSender.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }    
    
    
    
    /**
     * Guarantees a trailing "/" so that "sites" can be appended directly.
     */
    private void setRequestDir(String dir)
    {
        if (dir == null)
            dir = "transactions/";
        
        if (!dir.endsWith("/"))
            dir += "/";
         
        _transactionsPath = dir;
    }    
    
    /**
     * Writes one set-command packet per property, then one query packet per property so the values
     * can be read back. Quotes are stripped from keys and values; for example, key "\"gain\"" with
     * value "\"2\"" becomes zzwgain.pkt containing COMMAND + " gain=2". The sitename key gets the
     * zzx and zzz prefixes instead of zzw and zzy. In name order, its write therefore sorts after
     * all other writes, and its query after all other queries.
     */
    public void addSettingsToServer(String sitename, String serial, Properties props) throws FileNotFoundException, IOException
    {
        String path = getUploadPath(sitename, serial);

        for (String key : props.stringPropertyNames())
        {
            String val = props.getProperty(key);
            key = key.replace("\"", "");
            val = val.replace("\"", "");
            
            String filename = path + "/zzw" + key + ".pkt";
            
            
            if (key.equals("sitename"))
                filename = path + "/zzx" + key + ".pkt";
            
            String command = COMMAND + " " + key + "=" + val;
            
            FileUtil.writeFile(command, filename, true);          
        }
 
        //add on the command to retrieve back all these setting in order to verify they were successfully set
        for (String key : props.stringPropertyNames())
        {
            key = key.replace("\"", "");
           
            String filename = path + "/zzy" + key + ".pkt";
            if (key.equals("sitename"))
                filename = path + "/zzz" + key + ".pkt";
            
            String command = COMMAND + " ? " + key; 
        
            FileUtil.writeFile(command, filename, true); 
        }        
    }
    
    /**
     * Single-key variant: no quote stripping and no sitename prefix. A later call for the same key
     * overwrites its packets.
     */
    public void sendSettingToServer(String sitename, String serial, String key, String value) throws FileNotFoundException, IOException
    {
        String path = getUploadPath(sitename, serial);
        
        String filename = path + "/zzw" + key + ".pkt";
        String command = COMMAND + " " + key + "=" + value;    
        FileUtil.writeFile(command, filename, true);
        
        filename = path + "/zzy" + key + ".pkt";
        command = COMMAND + " ? " + key;
        
        FileUtil.writeFile(command, filename, true);        

    }    
    
    private String getUploadPath(String station, String id)
    {
        String stationId = station + "." + id;
        
        return getUploadPath(stationId);
    }
    
    /**
     * Spaces in stationId become dots, as in the download lookup. Permissions for all users are
     * set only when the folder is first created; an existing folder is left as it is.
     */
    private String getUploadPath(String stationId)
    {
        String path = _basePath + UPLOAD_FOLDER + stationId.replace(' ', '.');
        
        File dir = new File(path);
        if (!dir.exists())
        {
            dir.mkdirs();
            
            dir.setWritable(true, false);
            dir.setReadable(true, false);
            dir.setExecutable(true, false);
        }
        
        return path;
    }
        
    /**
     * Returns false without queuing anything if the firmware file is missing or invalid. Otherwise
     * it copies the image and returns true at once, and a background thread writes the reboot
     * packet 10 seconds later.
     */
    public boolean updateFirmware(String sitename, String serial) throws IOException
    {
        String path = getUploadPath(sitename, serial);
        
        File sourceFile = new File(getFirmwarePath());
        
        if (sourceFile.exists() && FirmwareVersion.isValid(sourceFile.getPath()))
        {
            addForceUpdateFile(sitename, serial, path);

            String destFile = path + "/" + sourceFile.getName();

            FileUtil.copyFile(sourceFile.getAbsolutePath(), destFile, null);

            new Thread("update firmware")
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(10000);

                        String filename = path + "/" + "reboot.pkt";
                        String command = REBOOT_COMMAND + System.lineSeparator();
                        FileUtil.writeFile(command, filename, true);                    
                    }
                    catch (InterruptedException ex)
                    {
                        Logger.getLogger(KelunjiMetaFetcherAndSender.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

            }.start();

            return true;
        }
        else
            return false;
    }
    
    /**
     * Creates force.update only when the site reports a higher build than the firmware file, e.g.
     * site 120 against file 110. An unparsable or missing build counts as 0, so no force file is
     * created. If getBuildNumber fails it returns 0, so any site with a positive build gets the
     * force file.
     */
    private void addForceUpdateFile(String sitename, String serial, String path) throws IOException
    {
        Properties props = getPropertyFileForSite(sitename, serial);
        
        int currentBuild = 0;
        if (props != null)
        {
            try
            {
                currentBuild = Integer.parseInt(props.getProperty("\"build_number\"", "0"));
            }
            catch (NumberFormatException e)
            {

            }
        }

        if (currentBuild > getBuildNumber())
        {                
            File forceUpdate = new File(path + "/" + FORCEUPDATE);
            forceUpdate.createNewFile();
        }
    }
    
    
    public boolean firmwareExists()
    {
        File f = new File(getFirmwarePath());
        
        return f.exists();
    }
    
    public String getFirmwarePath()
    {
        return _basePath + FIRMWARE_FILE;
    }
    
    public String getBackfillRequestsPath()
    {
        String path = _basePath + BACKFILL_REQUESTS_PATH;
        
        File f = new File(path);
        if (!f.exists())
            f.mkdirs();
        
        return path;        
    }
    
    /**
     * Returns 0 when the firmware build cannot be read.
     */
    public int getBuildNumber()  
    {
        try
        {
            return FirmwareVersion.getBuild(getFirmwarePath());
        }
        catch (IOException ex)
        {
            Logger.getLogger(KelunjiMetaFetcherAndSender.class.getName()).log(Level.SEVERE, null, ex);
        }
        return 0;
    }   
    
    /**
     * Uses the same parsing as addForceUpdateFile: 0 when settings are missing or the value is not
     * an integer.
     */
    public int getBuildNumberForSite(String site, String serial)  
    {
        Properties props = getPropertyFileForSite(site, serial);
        
        int currentBuild = 0;
        if (props != null)
        {
            try
            {
                currentBuild = Integer.parseInt(props.getProperty("\"build_number\"", "0"));
            }
            catch (NumberFormatException e)
            {

            }
        }
        
        return currentBuild;
    }    
    
    
    /**
     * Spaces in cmd become underscores in the file name; for example, "8A reboot" becomes
     * 8A_reboot.pkt. Any old .sent.00 marker is deleted first so that wasCommandSent reflects this
     * send only.
     */
    public void sendCommand(String stationId, String cmd)
    {
        String path = getUploadPath(stationId) + "/" +cmd.replace(' ', '_') +  ".pkt";
        
        String delpath = path + ".sent.00";
        File delfile = new File(delpath);
        delfile.delete();
        
        FileUtil.writeFile(cmd, path, true);
    }

    /**
     * Returns true once a file with the .sent.00 suffix exists beside the packet path built the
     * same way as in sendCommand.
     */
    public boolean wasCommandSent(String stationId, String cmd)
    {
        String path = getUploadPath(stationId) + "/" +cmd.replace(' ', '_') +  ".pkt" + ".sent.00";
        
        File f = new File(path);
        
        return f.exists();
    }    
    
    /**
     * Unlike the delayed reboot in updateFirmware, this packet has no trailing line separator.
     */
    public void reboot(String station, String id)
    {
        String stationId = station + "." + id;
        String command = REBOOT_COMMAND;
        
        String path = getUploadPath(stationId);
        String filename = path + "/reboot.pkt";        
        FileUtil.writeFile(command, filename, true);
    }   
    
    public void format(String station, String id)
    {
        String stationId = station + "." + id;
        String command = FORMAT_COMMAND;
        
        String path = getUploadPath(stationId);
        String filename = path + "/format.pkt";        
        FileUtil.writeFile(command, filename, true);
    }     
    
    /**
     * The raw command is used as the file name without replacing spaces, and COMMAND is prefixed
     * only in the file content.
     */
    public void sendCommand(String station, String id, String command)
    {
        String stationId = station + "." + id;
        String path = getUploadPath(stationId);
        String filename = path + "/" + command + ".pkt";
        command = COMMAND + " " + command;
        
        FileUtil.writeFile(command, filename, true);        
    }


    /**
     * Appending "." makes the exact path download/<site>./settings.ss, so the lookup normally
     * falls through to the filter search. A missing key defaults to true; if no settings are
     * found, the result is false.
     */
    public boolean isStoringOchan(String site)
    {
        KelunjiMeta meta = getKelunjiMetaForSite(site+".");
        if (meta != null)
            return meta.getBool("storing_chan[3]", true);
        return false;
    }
    
}
