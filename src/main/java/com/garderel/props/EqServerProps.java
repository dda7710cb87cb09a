/*
 * Holds the eqserver configuration. A constructor fixes the properties file path and the webapps
 * base, then readPropertiesFile loads that file into per-index arrays and into scalar settings for
 * databases, a tunnel, email, time zone and file locations. The getters return those values or
 * build URLs and paths from them. Fields keep their built-in defaults until readPropertiesFile
 * runs, so call it after construction and before trusting any getter. Raw entries also go into a
 * private Properties table, which get, getStrArray, getFloatArray and the live-wave accessors read
 * directly; the live-wave setters change that table only in memory.
 */
package com.garderel.props;

import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * Loads the properties for eqserver.
 */
public class EqServerProps {
    public static final String VERSION = "4.0.2";
    
    public static String RELEASE_NOTES = 
        "2015-06-30  4.0.2\n" +
        "- New settings UI for places and stations.\n\n" +
        
        "2015-05-21  4.0.1\n" +
        "- Fixes to database code.\n\n" +
        
        "2015-01-20 4.0\n" +
        "- Restructured to add subnetworks\n" +
        "- New dark colour scheme\n";
 
    /**
     * Starts with a separator and is appended straight onto a directory path, so callers pass
     * directories without a trailing slash.
     */
    public static String PROP_FILE = "/eqserver.properties";

    /**
     * Size of every per-index array; file keys use indexes 0 to NUM-1, such as "server.0" through
     * "server.19", and higher indexes in the file are ignored.
     */
    public static int NUM = 20;

    public String LogPaths[] = new String[NUM];
    
    public String ServerUrl = "http://eqserver.example"; // Base of generated links

    public String ServiceStatus[] = new String[NUM];	
    public String ServiceUp[] = new String[NUM];	
    public String ServiceDown[] = new String[NUM];	

    public String EqLoggerArchive[] = new String[NUM];	
    public String EqLoggerUrl[] = new String[NUM];	
    public String User[] = new String[NUM];
    public String Pass[] = new String[NUM];
    public String Server[] = new String[NUM];		// Data server name
    public String ServerName[] = new String[NUM];	// Nice name for display
    public String ContinuousPath[] = new String[NUM];
    public String TriggerPath[] = new String[NUM];
    public String ContinuousPath2[] = new String[NUM];
    public String TriggerPath2[] = new String[NUM];
    public String ArchiveFormat[] = new String[NUM];
    public String SeismographDomain = null;

    public String DbUser = "eq";
    public String DbPassword = "DB_PASSWORD";
    public String DbUrl = "jdbc:mysql://localhost:3306/eqsuite";
    public String DbUrlMel = "jdbc:mysql://localhost:3306/eqsuite";
    public String DbPrepareUrl = "jdbc:mysql://localhost:3306/prepare";
    public String DbDriver = "com.mysql.jdbc.Driver";
    
    public String PropPath = "";		// Full path of the properties file
    public String WebApps = "/webapps/";		// Full path of webapps

    /**
     * Cumulative raw table: each readPropertiesFile call adds the file's entries to it, and the
     * live-wave setters write into it without touching the file.
     */
    private final Properties _props = new Properties();

    public String PrepareUrl = "/eqserver/prepare";
    public String TemplateUrl = "/eqserver/prepare/template";
    public String PrepareCustomer = "demo";
    
    public String QQUser = "eq";
    public String QQPassword = "DB_PASSWORD";
    public String QQUrl = "jdbc:mysql://localhost:3306/eqsuite";    
    public boolean QQTunnelEnabled = false;
    public int QQTunnelLocalPort = 33068;
    public int QQTunnelServerPort = 3306;
    public String QQTunnelServerUrl = "tunnel.example";
    public String QQTunnelServerUser = "quake";
    public String QQTunnelServerPass = "TUNNEL_PASSWORD";
  
    public int QQWavesHz = 20;

    public boolean useqqdb = true;

    public String EqSuitePath = "/eqsuite";

    public String MapsDir = "/graphics/maps/";
    public String MapsTempDir = "/health/temp/";

    // MMI values
    public double mmia = 50.0;
    public double mmib = 1.5;
    public double mmic = 1.7;
    
    private String srcEmail = "";
    private String senderEmail = "";
    private String senderPW = "";
    private String replyToEmail = "";
    private String notificationEmailMsg = "";
    private String serverTimezone;
    private String serverTimezoneLabel;
    
    public boolean prioritiseStationXmlResponse = true;
    public boolean overwriteResponse = false;
    
    private boolean useWatermark = false;
    
    private String eventFilesPath = "/home/eventfiles/";
    
    /** Where the files need to go to be picked up by the kelunjihub package. */
    private String kelunjiHubPath = "/gecko/";
    

    /**
     * Here the caller supplies the separator between directory and filename, since the two are
     * joined with no separator added.
     */
    public EqServerProps(String parentDirectory, String filename) {
        WebApps = parentDirectory;
	PropPath = parentDirectory+filename;
    } 

    public EqServerProps(String basePath) {
	PropPath = basePath+PROP_FILE;
	WebApps = basePath;
    }

    /**
     * The file is looked for beside the web application's root directory, not inside it.
     */
    public EqServerProps( javax.servlet.ServletContext context) {
	String sessionPath = context.getRealPath(File.separator);
	PropPath = (new File(sessionPath)).getParent()+PROP_FILE;
	// When run from a build directory, look one level higher
	if (PropPath.contains("eqserver/build")) {
	    // Example: a real path of /home/u/eqserver/build/web gives the parent
	    // /home/u/eqserver/build, which matches, so the grandparent /home/u/eqserver is used
	    // instead.
	    PropPath = (new File(sessionPath)).getParentFile().getParent()+PROP_FILE;
	}
	WebApps = sessionPath;
    }
    
     public EqServerProps(javax.servlet.http.HttpSession session) {
	String sessionPath = session.getServletContext().getRealPath(File.separator);
	PropPath = (new File(sessionPath)).getParent()+File.separator+PROP_FILE;
	WebApps = sessionPath;
	System.out.println("HttpSession PropPath="+PropPath);
	System.out.println("HttpSession WebApps="+WebApps);
    }

    /**
     * Clears the per-index arrays first, so an index absent from the new file, or a file that
     * cannot be opened, leaves that slot null rather than keeping an older value.
     */
    public void readPropertiesFile() {
	for (int i = 0; i < NUM; i++) {
	    LogPaths[i] = null;

	    ServiceStatus[i] = null;
	    ServiceUp[i] = null;
	    ServiceDown[i] = null;

	    EqLoggerUrl[i] = null;

	    User[i] = null;
	    Pass[i] = null;
	    Server[i] = null;
	    ServerName[i] = null;
	    ContinuousPath[i] = null;
	    TriggerPath[i] = null;
	    ContinuousPath2[i] = null;
	    TriggerPath2[i] = null;
	    ArchiveFormat[i] = null;
	}

	{
	    // Any missing file, null or malformed number stops the assignments at that point: fields
	    // already set keep their new values and the rest keep their previous ones.
	    try {
		Properties fileProps = new Properties();
		try (InputStream is=new FileInputStream(PropPath)) {
		    fileProps.load(is);
		}
		// The file's entries are merged into the existing table, so a key removed from the file keeps its
		// earlier value for get() and the live-wave getters.
		_props.putAll(fileProps);

		// Per-index values come only from this read of the file, unlike the scalar settings below,
		// which read the merged table.
		for (int i = 0; i < NUM; i++) {
		    String pathKey = "log." + i + ".path";
		    LogPaths[i] = fileProps.getProperty(pathKey);

		    String serviceBase = "service." + i + ".";
		    ServiceStatus[i] = fileProps.getProperty(serviceBase + "status");
		    ServiceUp[i] = fileProps.getProperty(serviceBase + "up");
		    ServiceDown[i] = fileProps.getProperty(serviceBase + "down");

		    String eqlogger = "eqlogger." + i;
		    EqLoggerUrl[i] = fileProps.getProperty(eqlogger + ".url");

		    User[i] = fileProps.getProperty("user." + i);
		    Pass[i] = fileProps.getProperty("pass." + i);
		    Server[i] = fileProps.getProperty("server." + i);
		    ServerName[i] = fileProps.getProperty("servername." + i);
		    ContinuousPath[i] = fileProps.getProperty("continuouspath." + i);
		    TriggerPath[i] = fileProps.getProperty("triggerpath." + i);
		    ContinuousPath2[i] = fileProps.getProperty("continuouspath2." + i);
		    TriggerPath2[i] = fileProps.getProperty("triggerpath2." + i);
		    ArchiveFormat[i] = fileProps.getProperty("archiveformat." + i);
		}

		// EqServer variables
		DbUser = _props.getProperty("dbuser");
		DbPassword = _props.getProperty("dbpassword");
		DbUrl = _props.getProperty("dburl");
		// Must follow the dburl read, because both the Mel and prepare URLs fall back to DbUrl
		// when their own keys are missing.
		DbUrlMel = _props.getProperty("dburlmel", DbUrl);
		DbPrepareUrl = _props.getProperty("dbprepareurl", DbUrl);
		DbDriver = _props.getProperty("dbdriver");
		PrepareUrl = _props.getProperty("prepareurl", "/eqserver/prepare");
		PrepareCustomer = _props.getProperty("preparecustomer", "???");
		ServerUrl = _props.getProperty("serverurl", "???");
		QQUser = _props.getProperty("qquser");
		QQPassword = _props.getProperty("qqpassword");
		QQUrl = _props.getProperty("qqurl");
		String qqWavesHzStr = _props.getProperty("qqwaveshz", "20");    // number of hz in waves
		// A non-numeric qqwaveshz throws NumberFormatException and ends the read here, leaving
		// every later setting unread.
		QQWavesHz = Integer.parseInt(qqWavesHzStr);
		useqqdb = Boolean.parseBoolean(_props.getProperty("useqqdb", "true"));
		
		prioritiseStationXmlResponse = Boolean.parseBoolean(_props.getProperty("prioritiseStationXmlResponse", "true"));
		overwriteResponse = Boolean.parseBoolean(_props.getProperty("overwriteResponse", "false"));
		
		QQTunnelEnabled = Boolean.parseBoolean(_props.getProperty("qqtunnelenabled", "false"));
		QQTunnelLocalPort = Integer.parseInt(_props.getProperty("qqtunnellocalport", "33068"));
		QQTunnelServerPort = Integer.parseInt(_props.getProperty("qqtunnelserverport", "3306"));
		QQTunnelServerUrl = _props.getProperty("qqtunnelserverurl", "tunnel.example");
		QQTunnelServerUser = _props.getProperty("qqtunnelserveruser", "quake");
		QQTunnelServerPass = _props.getProperty("qqtunnelserverpass", "TUNNEL_PASSWORD");
	
		EqSuitePath = _props.getProperty("eqsuite", "/eqsuite");

		mmia = Double.parseDouble(_props.getProperty("mmia", "50.0"));
		mmib = Double.parseDouble(_props.getProperty("mmib", "1.5"));
		mmic = Double.parseDouble(_props.getProperty("mmic", "1.7"));
		
		srcEmail = _props.getProperty("srcEmail","");
		senderEmail = _props.getProperty("senderEmail","");
		notificationEmailMsg = _props.getProperty("notificationEmailMessage","");
		senderPW = _props.getProperty("senderPW","");
		// Falls back to the sender address read three lines above, so senderEmail has to be
		// assigned first.
		replyToEmail = _props.getProperty("replyToEmail",senderEmail);
		
		serverTimezone = _props.getProperty("timezone","Australia/Melbourne"); 
		serverTimezoneLabel = _props.getProperty("timezoneLabel","Melbourne"); 
		
		useWatermark = Boolean.parseBoolean(_props.getProperty("useWatermark", "false"));
		
		
		
		eventFilesPath = _props.getProperty("eventFilesPath", "/home/eventfiles/");
		kelunjiHubPath = _props.getProperty("kelunjiHubPath", "/gecko/");
		
		// Normalises the hub path so file names can be appended directly; "/data/hub" becomes
		// "/data/hub/".
		if (!kelunjiHubPath.endsWith("/")) kelunjiHubPath += "/"; 
		
	    } catch(NullPointerException | IOException | NumberFormatException e) {
		// The message names the default file constant, not PropPath, so it may not show the path
		// actually tried.
		System.out.println("Failed to read from " + PROP_FILE + " file. " + e.getMessage());
		e.printStackTrace(System.out);
	    }
	}
    }

    public String getServer(int n) {
	return Server[n];
    }

    public String getServerName(int n) {
	return ServerName[n];
    }

    /**
     * Reads the merged table, so a key removed from the file since an earlier read still returns
     * its old value.
     */
    public String get(String key) {
	return _props.getProperty(key);
    }

    /* Get the continuous path. If the directory is a USB drive we
     * search the drive to find the archive directory.
     */
    public String getContinuousPath(int n) {
        // Any configured path under the USB mount base is treated only as a marker: the rest of it
        // is ignored and the drive is searched instead.
        String path = ContinuousPath[n];
        if (path != null) {
            String base = "/media/pi/";
            if (path.startsWith(base)) {
                path = getUsbContinuousPath(base);
            }
        }
        return path;
    }

    /** Find archive path on USB stick. */
    public String getUsbContinuousPath(String base) {
        String path=null;
        File basefile = new File(base);
        if (basefile.isDirectory()) {
            File usbs[] = basefile.listFiles();
            if (usbs != null) {
                for (File usb : usbs) {
                    if (usb.isDirectory()) {
                        File f = new File(usb, "archive");
                        if (f.exists()) {
                            path = f.getPath();
                            break;
                        }
                    } else {
                        System.out.println("NOT DIR "+usb.getPath());
                    }
                }
            }
        }
        return path;
     
    }
    public String getTriggerPath(int n) {
	return TriggerPath[n];
    }

    public String getTriggerPath2(int n) {
	return TriggerPath2[n];
    }

    public String getContinuousPath2(int n) {
	return ContinuousPath2[n];
    }

    public String getUser(int n) {
	return User[n];
    }

    public String getArchiveFormat(int n) {
	return ArchiveFormat[n];
    }

    public String getPass(int n) {
	return Pass[n];
    }

    public String getDBDriver() {
	return DbDriver;
    }

    public String getDBUrl() {
	return DbUrl;
    }
    
    public String getPrepareDBUrl() {
	return DbPrepareUrl;
    }

    public String getDBUser() {
	return DbUser;
    }

    public String getDBPassword() {
	return DbPassword;
    }

    public String getSeismographDomain() {
	return SeismographDomain;
    }
    
    public String getNotificationEmailMessage() {
	// Guards against null, since notificationEmailMsg stays null only if the read fails before it
	// is assigned.
	if (notificationEmailMsg!=null) return notificationEmailMsg;
	return "";
    }

    /**
     * Reads the key "corners." plus the map name; a missing key gives an empty array rather than
     * null.
     */
    public float[] getMapCoords(String mapname) {
	float coords[] = getFloatArray("corners."+mapname);
	return coords;
    }
	
    /**
     * Unparsable tokens become the sentinel -100000000.0f instead of failing; for example "140.5,
     * -34 x" gives [140.5, -34.0, -100000000.0].
     */
    public float[] getFloatArray(String key) {
	String[] s = getStrArray(key);
	float[] f = new float[s.length];
	for(int i = 0; i < s.length; i++) {
	    try {
		f[i] = Float.parseFloat(s[i]);
	    } catch(NumberFormatException nfe) {
		f[i] = -100000000.0f;
	    }
	}
	return f;
    }

    public String[] getStrArray(String key) {
	String s = _props.getProperty(key, "");
	// Spaces, commas and tabs all separate tokens, and runs of them yield no empty tokens, so "a,
	// b" splits into two values.
	StringTokenizer toker = new StringTokenizer(s, " ,\t");
	int n = toker.countTokens();
	String strs[] = new String[n];
	for(int i = 0; i < n; i++) {
	    strs[i] = toker.nextToken();
	}
	return strs;
    }

    /**
     * These paths are built from EqSuitePath each call, so they follow whatever the last
     * readPropertiesFile set for the eqsuite key.
     */
    public String getEqLoggerPropsPath() {
	return EqSuitePath+"/eqlogger/eqlogger.props";
    }
    
    public String getEqWatchPropsPath() {
	return EqSuitePath+"/eqwatch/eqwatch.props";
    }
    
    public String getEqAlertPropsPath() {
	return EqSuitePath+"/eqalert/eqalert.props";
    }
    
    public String getResponsePath() {
	return EqSuitePath+"/response/";
    }
      
    /**
     * Returns "unknown" when the logger props file is absent; otherwise it returns the logger's
     * image directory with one trailing slash removed.
     */
    public String getEqLoggerImageBase(int index) throws IOException {
	String imageBase = "unknown";
	
	File loggerPropsFile = new File(getEqLoggerPropsPath());
	if (loggerPropsFile.exists()) {
	  EqLoggerProps loggerProps = new EqLoggerProps(getEqLoggerPropsPath());
	  imageBase = loggerProps.getImageDir();
	  if (imageBase.endsWith("/")) {
	    imageBase = imageBase.substring(0, imageBase.length()-1);
	  }
	}
	return imageBase;
    }
        
    public EqLoggerProps getEqLoggerProps() {
      return new EqLoggerProps(getEqLoggerPropsPath());
    }
    
    public String getPrepareUrl( com.garderel.util.SeisCalendar cal, String customer, double lat, double lng, double d, double ml) {
	// Coordinates, depth and magnitude are rounded by String.format using the default locale; for
	// example lng 144.9631, lat -37.8136, d 10.25 and ml 3.47 give long=144.96, lat=-37.81,
	// d=10.3km and mag=3.5. All spaces are removed from the time text.
	return ServerUrl+PrepareUrl+"?customer="+customer+
	    "&date="+cal.getDateText("")+
	    "&t="+cal.getTimeText(true,0).replaceAll("\\s","")+
	    "&long="+String.format("%.2f",lng)+
	    "&lat="+String.format("%.2f",lat)+
	    "&d="+String.format("%.1fkm",d)+
	    "&mag="+String.format("%.1f",ml)+
	    "&Submit=Send+to+Prepare";
    }

    /*
     * This is the shorter Prepare URL, without the customer and submit
     * parameters and without the leading "http://".
     */
    public String getShortPrepareUrl( String date, String time, double lat, double lng, double d, double ml) {
	// Depth is formatted with no decimals here, so d 10.25 gives "10km", whereas getPrepareUrl
	// would give "10.3km".
	String url = ServerUrl+PrepareUrl+"?date="+date+
	    "&t="+time+
	    "&long="+String.format("%.2f",lng)+
	    "&lat="+String.format("%.2f",lat)+
	    "&d="+String.format("%.0fkm",d)+
	    "&mag="+String.format("%.1f",ml);
        url = url.replace("http://", "");
	return url;
    }
    
    public String getTemplateUrl( String auth, int templateId, String queryString) {
	// queryString is appended unchanged after an ampersand, so it must already be URL-encoded and
	// must not start with "&" or "?".
	return ServerUrl+TemplateUrl+"?template="+auth+"&templateId="+templateId
                +"&"+queryString;
    }

    public double getMMIa() {
	return mmia;
    }
	
    public double getMMIb() {
	return mmib;
    }
	
    public double getMMIc() {
	return mmic;
    }
    
    public String getEmail(){
    	return srcEmail;
    }
    
    public String getSrcEmail(){
    	return srcEmail;
    }

    public String getSenderEmail() {
        return senderEmail;
    }
    
    public String getSenderPW() {
        // unscramble
        String s = com.garderel.util.PropertyFile.unscramble(senderPW);
        return s;
    }
    
    public String getReplyToEmail() {
        return replyToEmail;
    }
  
    public boolean isUseWatermark() {
	return useWatermark;
    }
    
   /**
     * Get the server title from the eqserver props file. Returns "eqServer"
     * if the file cannot be loaded.
     */
    public static String getServerTitle(javax.servlet.http.HttpSession session){
	// Uses the same location rule as the HttpSession constructor but loads through PropertyFile,
	// independent of any EqServerProps instance.
	String sessionPath = session.getServletContext().getRealPath(File.separator);
	String path = (new File(sessionPath)).getParent()+File.separator+PROP_FILE;
	PropertyFile eqServerProps = new PropertyFile(path);	
	String title = "eqServer";
	try {
	    eqServerProps.load();
	    // On an IOException the "eqServer" default set above is returned.
	    title = (String) eqServerProps.get("servertitle");
	    
	} catch (IOException ex) {
	    System.out.println(ex.getMessage());
	    ex.printStackTrace(System.out);
	}
	return title;
    }
    
    /**
     * Get the refresh rate from the eqlogger props file. Defaults to 30000.
     */
    public static int getRefreshRate(javax.servlet.http.HttpSession session){
	// Builds and reads a fresh configuration on each call, so a changed file takes effect without
	// a restart at the cost of two file reads.
	EqServerProps eqServerProps = new EqServerProps(session);
	eqServerProps.readPropertiesFile();
	int refresh = 30000;
	EqLoggerProps eqLoggerProps = eqServerProps.getEqLoggerProps();
	// The refreshrate key is looked up in the eqlogger props file, not in the eqserver file, with
	// 30000 as the default.
	refresh = eqLoggerProps.getInt("refreshrate", refresh);
	return refresh;
    }
    
    /**
     * Current version as a string
     */
    public static String getVersion() {
	return VERSION;
    }
    
    
    public String getEventFilePath() {
        return eventFilesPath;
    }
    
    
    public void setEventFilePath(String path) {
        // Only changes memory; the next readPropertiesFile call resets it from the eventFilesPath
        // key or its default.
        eventFilesPath = path;
    }
    
    public String getKelunjiHubPath() {
        return kelunjiHubPath;
    }

    public boolean getDisplayAccChans() {
        // Read from the raw table on each call rather than cached in a field, so it follows the
        // latest merged values.
        return Boolean.parseBoolean(_props.getProperty("displayAccChans", "false"));
    }
    
    
    public String getLiveWavePath() {
        return _props.getProperty("livewave.path", "/var/ftp/incoming/livewave");
    }
    
    
    public void setLiveWavePath(String path) {
        // Stored only in the in-memory table; a later readPropertiesFile overwrites it if the file
        // holds livewave.path.
        _props.setProperty("livewave.path", path);
    }
    
    public boolean getLiveWaveEnabled() {
        return Boolean.parseBoolean(_props.getProperty("livewave.enabled", "true"));
    }
    
    public void setLiveWaveEnabled(boolean enabled) {
        // Stored as the text "true" or "false", which getLiveWaveEnabled parses back.
        _props.setProperty("livewave.enabled", "" + enabled);
    }
    
    public int getLiveWaveDisplaySecs() {
        // A non-numeric livewave.displaysecs value throws NumberFormatException to the caller,
        // because nothing here catches it.
        return Integer.parseInt(_props.getProperty("livewave.displaysecs", "120"));
    }
    
    public void setLiveWaveDisplaySecs(int secs) {
        _props.setProperty("livewave.displaysecs", "" + secs);
    }
    
    public String getServerLocalTimezone(){
    	// Remains null until readPropertiesFile succeeds up to the timezone setting, after which
    	// it defaults to Australia/Melbourne.
    	return serverTimezone;
    }
    
     public String getServerLocalTimezoneLabel(){
    	return serverTimezoneLabel;
    }
     
    public String getModelPath() {
        // Ends with a slash, so model file names can be appended directly.
        return EqSuitePath+"/models/";
    }
     
}
