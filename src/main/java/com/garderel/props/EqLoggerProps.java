/*
 * Holds the settings of the logging program in one key/value property file, using PropertyFile's
 * typed get and put helpers, with each getter supplying its own default when a key is absent. Each
 * constructor works out a file path and hands it to init, which loads the file or creates an empty
 * one if loading fails. Database settings are forwarded to a DBProps built with this instance.
 * Lists are stored under indexed keys such as "outdir.N", "archivedays.N" and "seedlinksites.N".
 * The parsed seedlink site list is cached and cleared on every load.
 */
package com.garderel.props;

import com.garderel.util.PropertyFile;
import com.garderel.util.UrlUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

public class EqLoggerProps extends PropertyFile {

    public boolean fDoArchive = true;
    // version of this program
    static final String fVersion = "5.1";
    public static final String PROPSFILE = "eqlogger.props";
    /**
     * Field initializers run before any constructor body, so these helper objects exist before
     * init loads the file.
     */
    protected DBProps _dbProps = new DBProps(this);
    protected UrlUserProps _urlUserProps = new UrlUserProps(this);
    public InDirProps _inDirProps = new InDirProps(this);

    /**
     * Passes the bare file name as the path, so no directory is added to it here.
     */
    public EqLoggerProps() {
        this(PROPSFILE);
    }

    /**
     * Puts the file in the parent of the web application's real root directory, or one level
     * higher when that path contains "eqserver/build". Example: a root of /x/eqserver/build/web/
     * gives /x/eqserver/build/eqlogger.props, which matches, so the path becomes
     * /x/eqserver/eqlogger.props.
     */
    public EqLoggerProps(ServletContext context) {
        String sessionPath = context.getRealPath(File.separator);
        String path = new File(sessionPath).getParent() + File.separator + PROPSFILE;
        if (path.contains("eqserver/build")) {
            path = new File(sessionPath).getParentFile().getParent() + File.separator + PROPSFILE;
        }
        init(path);
    }

    public EqLoggerProps(String path) {
        init(path);
    }

    /**
     * Final because the constructors call it. A failed load leads to creating an empty file at the
     * same path. If that also fails, the error is only printed and the object is still returned.
     */
    final public void init(String filepath) {
        setPath(filepath);
        try {
            load();
        } catch (IOException ioe) {   // try to create
            try {
                File f = new File(filepath);
                f.createNewFile();
            } catch (IOException ioe2) {
                System.out.println("Can't create pref file:" + filepath);
                System.out.println(Arrays.toString(ioe2.getStackTrace()));
            }
        }
    }

    @Override
    public void load() throws IOException {
        super.load();
        _seedlinksites = null;
    }

    public UrlUserProps getUrlUserProps() {
        return _urlUserProps;
    }

    /**
     * One key per site, for example siteCode "ABC" and amp 1.5 store "peakamp.ABC" = "1.5".
     */
    public void setPeakAmp(float amp, String siteCode) {
        put("peakamp." + siteCode, "" + amp);
    }

    public InDirProps getInDirProps() {
        return _inDirProps;
    }

    public void setOutDir(String dir) {
        put("outdir", dir);
    }

    public void setSeedlinkDir(String dir) {
        put("seedlinkdir", dir);
    }

    public void setSeedlinkActive(boolean active) {
        put("seedlinkactive",""+active);
    }
    
    public void setImageDir(String dir) {
        put("imagedir", dir);
    }

    public void setArchiveDays(int days) {
        put("archivedays", "" + days);
    }

    public void setWriteTriggers(boolean write) {
        put("writetriggers", "" + write);
    }

    public void setFtpRetries(int retries) {
        put("ftpretries", "" + retries);
    }

    public void setFtpRetryMinutes(int minutes) {
        put("ftpretryminutes", "" + minutes);
    }

    public void setFtpWaveforms(boolean waveforms) {
        put("ftpwaveforms", "" + waveforms);
    }

    public void setFtpSite(String site) {
        site = site.replace('\\', '/');  // no windows files for ftp
        put("ftpsite", site);
    }

    public void setFtpUser(String user) {
        put("ftpuser", user);
    }

    /**
     * The stored value passes through scramble, and getFtpPassword reverses it with unscramble, so
     * both must stay paired.
     */
    public void setFtpPassword(String password) {
        put("ftppassword", scramble(password));
    }

    public void setTriggerDirPath(String path) {
        put("triggerdirpath", path);
    }

    public void setPhaseList(String path) {
        put("phaselist", path);
    }

    public void setDbDriver(String driver) {
        _dbProps.setDriver(driver);
    }

    public void setDbUrl(String url) {
        _dbProps.setUrl(url);
    }

    public void setDbUser(String user) {
        _dbProps.setUser(user);
    }

    public void setDbPassword(String password) {
        _dbProps.setPassword(password);
    }

    public String getOutDir() {
        return getOutDir(0);
    }

    /**
     * Index 0 prefers "outdir.0", then the plain "outdir" key, then "out". Any other index returns
     * null when its key is missing, so callers looping over indexes can stop at the first null.
     */
    public String getOutDir(int index) {
        String dir = null;
        if (index == 0) {
            dir = getStr("outdir.0", null);
            if (dir == null) {
                dir = getStr("outdir", "out");
            }
        } else {
            dir = getStr("outdir." + index, null);
        }
        return dir;
    }

    public String getSeedlinkDir() {
        return getStr("seedlinkdir", "/home/sysop/seiscomp3/acquisition/eqserverin");
    }

    public boolean getSeedlinkActive() {
        return getBoolean("seedlinkactive", false);
    }
    
    public String getImageDir() {
        return getStr("imagedir", "image");
    }

    public int getArchiveDays() {
        return getArchiveDays(0);
    }

    /**
     * For index 0, a negative or missing "archivedays.0" falls back to "archivedays", which
     * defaults to 0. Example: archivedays.0=-1 and archivedays=7 gives 7. Other indexes default to
     * 0.
     */
    public int getArchiveDays(int index) {
        int days = -1;
        if (index == 0) {
            days = getInt("archivedays.0", -1);
            if (days < 0) {
                days = getInt("archivedays", 0);
            }
        } else {
            days = getInt("archivedays." + index, 0);
        }
        return days;
    }

    public boolean getWriteTriggers() {
        return getBoolean("writetriggers", false);
    }

    public int getFtpRetries() {
        return getInt("ftpretries", 3);
    }

    public int getFtpRetryMinutes() {
        return getInt("ftpretryminutes", 60);
    }

    /**
     * Reads only the index-0 "ftpin" keys. Missing keys give empty strings, and the stored
     * password is unscrambled.
     */
    public UrlUser getFtpIn() {
        UrlUser uu = new UrlUser();
        uu.fUrl = getStr("ftpinurl.0", "");
        uu.fUser = getStr("ftpinuser.0", "");
        uu.fPassword = unscramble(getStr("ftpinpass.0", ""));
        uu.fPath = getStr("ftpinpath.0", "");
        return uu;
    }

    public String getFtpUser() {
        return getStr("ftpuser", "fred");
    }

    public String getFtpPassword() {
        // The default is scrambled and then unscrambled, so both a stored value and the default
        // take the same decoding path.
        return unscramble(getStr("ftppassword", scramble("ginger")));
    }

    public static String getVersion() {
        return fVersion;
    }

    public String getTriggerDirPath() {
        return getStr("triggerdirpath", "d:\\triggers\\");
    }

    public String getPhaseList() {
        return getStr("phaselist", "P,MAX,F,PEI");
    }

    /**
     * Splits on commas, spaces and tabs. StringTokenizer drops empty tokens, and each token is
     * upper-cased. Example: "p, max\tF" gives [P, MAX, F].
     */
    public ArrayList<String> getPhaseLists() {
        String s = getPhaseList();
        ArrayList<String> v = new ArrayList<String>();
        StringTokenizer tokens = new StringTokenizer(s, ", \t");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            v.add(token.trim().toUpperCase());
        }
        return v;
    }

    public String getDbDriver() {
        return _dbProps.getDriver();
    }

    public String getDbUrl() {
        return _dbProps.getUrl();
    }

    public String getDbUser() {
        return _dbProps.getUser();
    }

    public String getDbPassword() {
        return _dbProps.getPassword();
    }

    public DBProps getDBProps() {
        return _dbProps;
    }

    public boolean getDisplayAmps() {
        return getBoolean("displayamps", false);
    }

    public void setDisplayAmps(boolean display) {
        put("displayamps", "" + display);
    }

    public int getDisplayMinutes() {
        return getInt("displayminutes", 60);
    }

    public void setDisplayMinutes(int minutes) {
        put("displayminutes", "" + minutes);
    }

    public boolean getDrawArrivals() {
        return getBoolean("drawarrivals", true);
    }

    public String getSlinktoolDir() {
        return getStr("slinktooldir", "");
    }

    // deal with array of seedlink sites
    public void setSeedlinkSites(String sites, int index) {
        put("seedlinksites." + index, sites);
    }

    public String getSeedlinkSites(int index) {
        return getStr("seedlinksites." + index, "");
    }

    // deal with array of seedlink hosts
    public void setSeedlinkHost(String host, int index) {
        put("seedlinkhost." + index, host);
    }

    public String getSeedlinkHost(int index) {
        return getStr("seedlinkhost." + index, "");
    }

    public int getSeedlinkHostNum() {
        return getInt("seedlinkhostnum", 0);
    }

    /**
     * Always returns NUM_SEEDLINK_HOSTS entries, with "" for missing hosts, so a list position
     * always equals the key index.
     */
    public ArrayList<String> getSeedlinkHosts() {
        final ArrayList<String> hosts = new ArrayList<String>();
        for (int i = 0; i < NUM_SEEDLINK_HOSTS; i++) {
            final String host = getSeedlinkHost(i);
            if ((host != null) && (host.length() > 0)) {
                hosts.add(host);
            } else {
                hosts.add("");
            }
        }
        return hosts;
    }

    /**
     * Same fixed-length rule as getSeedlinkHosts: empty strings keep the positions aligned with
     * the "seedlinksites.N" indexes.
     */
    public ArrayList<String> getAllSeedlinkSites() {
        final ArrayList<String> sites = new ArrayList<String>();
        for (int i = 0; i < NUM_SEEDLINK_HOSTS; i++) {
            final String site = getSeedlinkSites(i);
            if ((site != null) && (site.length() > 0)) {
                sites.add(site);
            } else {
                sites.add("");
            }
        }
        return sites;
    }

    /**
     * A null value means the list has not been parsed yet. It is filled lazily by getSeedlinkSites
     * and reset by load.
     */
    LinkedList<String> _seedlinksites = null;

    /**
     * Skips empty index entries, splits each remaining one on single spaces, and maps every token
     * to a site name. Malformed tokens still add an empty string. Example: "XX_ABC:HHZ XX_DEF"
     * adds "ABC" and then "".
     */
    public LinkedList<String> getSeedlinkSites() {
        if (_seedlinksites == null) {
            ArrayList<String> sitesStrings = getAllSeedlinkSites();
            _seedlinksites = new LinkedList<String>();
            for (String sitesString : sitesStrings) {
                if ((sitesString == null) || (sitesString.length() == 0)) {
                    continue;
                }
                String[] stations = sitesString.split(" ");

                for (String stnStr : stations) {
                    String site = getSiteNameFromSeedlinkString(stnStr);
                    _seedlinksites.add(site);
                }
            }
        }
        return _seedlinksites;
    }

    /**
     * Expects the form NET_STA:CHAN, with exactly one underscore and then exactly one colon, and
     * returns the part between them. Example: "XX_ABC:HHZ" gives "ABC", while "XX_ABC" or
     * "A_B_C:D" gives "".
     */
    private static String getSiteNameFromSeedlinkString(String siteStr) {
        String[] tokens = siteStr.split("_");
        if (tokens.length != 2) {
            return "";
        }
        tokens = tokens[1].split(":");
        if (tokens.length != 2) {
            return "";
        }
        return tokens[0];
    }

    public void setRunSeedlink(boolean run) {
        put("runseedlink",""+run);
    }
    
    public boolean getRunSeedlink() {
        return getBoolean("runseedlink", false);
    }

    public boolean getMakeSubnetworkImages() {
        return getBoolean("makesubnetworkimages", false);
    }

    /**
     * Always returns exactly two characters: the code is trimmed and upper-cased, then padded with
     * a space or cut short. Examples: "nz " gives "NZ", "a" gives "A ", "" gives two spaces, and
     * "abc" gives "AB".
     */
    public String getFdsnCode() {
        String code = getStr("fdsncode", "OZ");
        String name = code.trim().toUpperCase();
        if (name.length() == 0) {
            return "  ";
        }
        if (name.length() == 1) {
            return name + " ";
        }
        return name.substring(0, 2);
    }

    public String getMiniseed2DmcHostAndPort() {
        return getStr("miniseed2dmcHostAndPort", "");
    }

    public String getMiniseed2DmcDirectory() {
        return getStr("miniseed2dmcDir", "/eqsuite/eqlogger/miniseed2dmc");
    }

    public String getMiniseed2DmcOutDir() {
        return getStr("miniseed2dmcOutDir", "/data/repository/miniseed2dmcarchive");
    }

    public boolean getRunMiniseed2Dmc() {
        return getBoolean("runminiseed2dmc", false);
    }

    /**
     * Splits on single spaces into a new list the caller may change. An empty value gives an empty
     * list, while doubled spaces produce empty entries.
     */
    public LinkedList<String> getSitesToForward() {
        String str = getStr("miniseed2dmcstations", "");
        if (str.length() == 0) {
            return new LinkedList<String>();
        }
        return new LinkedList<String>(Arrays.asList(str.split(" ")));
    }

    public boolean getAddToAutomaticNetwork() {
        return getBoolean("addToAutomaticNetwork", false);
    }

    public boolean getAddToSubnetworks() {
        return getBoolean("addToSubnetworks", false);
    }

    public String getEqserverBasePath() {
        return getStr("eqserverpath", "/webapps/");
    }

    /**
     * The value is read as an int and widened to long, with a default of 30000 ms.
     */
    public long getImageUpdateMillisec() {
        return getInt("refreshrate", 30000);
    }

    public void setImageUpdateMillisec(long millisecs) {
        put("refreshrate", "" + millisecs);
    }

    public int getNumRefreshHours() {
        return getInt("numrefreshhours", 5);
    }

    public int getNumDaysOneMinuteHistogramData() {
        return getInt("oneMinHistoDays", 30);
    }

    public int getNumDaysTenMinuteHistogramData() {
        return getInt("tenMinHistoDays", 90);
    }

    public float getAmplitudeMultiplier() {
        return getFloat("ampMultiplier", 1f);
    }

    /**
     * Fixed number of indexed seedlink host and site slots scanned by the list getters, whatever
     * "seedlinkhostnum" holds.
     */
    private static final int NUM_SEEDLINK_HOSTS = 30;
}
