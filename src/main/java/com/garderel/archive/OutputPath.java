package com.garderel.archive;

import com.garderel.props.EqLoggerProps;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class is used in EquakeLogger to manage the output directories for archiving
 * continuous data in 5min SUDS files.
 */
public class OutputPath extends File {
  public static final String HISTOGRAM    = "histogram"; 
  public static final String CONTINUOUS   = "continuous"; 
  public static final String DISPLAY      = "display"; 
  public static final String RESPONSE     = "response"; 
  public static final String IMAGE        = "image"; 
  public static final String BLANK        = ""; 

  /**
   * Used to end lines in toString.
   */
  final static String fn = System.getProperty("line.separator"); 

  final static SeisFormat frm = new SeisFormat("%02d"); 
  public final int fMinutes = 5;                  // number of minutes in file 
  public int fArchiveDays = 0;                    // number of days to store data

  protected SudsConcat fSudsConcat = new SudsConcat(); 
  protected String fSitename = "a_site"; 
  protected String fRoot = null; 
  /**
   * Defaults to the platform separator. path, makePath, makeShortPath and makePathLatest join
   * levels with this value.
   */
  char sepChar = separatorChar; 

  /**
   * Constructor with pathname
   */
  public OutputPath(String path) {
    super(path); 
    fRoot = path; 
  }

  public void setSeparatorChar(char c) {
    sepChar = c; 
  }

  /**
   * Set the name of the site/station when making full pathnames of saved files 
   */
  public void setSitename(String name) { 
    fSitename = name; 
  }

  /**
   * Returns the full path of the first entry File.list reports in the dated response directory.
   * File.list guarantees no order. The result is an empty string when the directory is absent or
   * empty. makePath creates the dated directories first.
   */
  public String getSSPath(SeisCalendar c) {
    String path = "";
    String basePath = makePath(c, RESPONSE);    
    basePath    = basePath + sepChar;
    File f      = new File(basePath);   
    if (f.isDirectory() ) {
      String[] paths = f.list();
      if (paths.length > 0) path = basePath + paths[0];    
    }
    return path; 
  }

  public SeisCalendar[] getMonths() {
    // One month is counted per 29 archive days, plus the current month. For example, 60 days gives
    // 60/29 + 1 = 3 months (this one and the two before), and 0 days gives only the current month.
    int numMonths = fArchiveDays/29 + 1;             // one extra month for today's data
    SeisCalendar[] cals = new SeisCalendar[numMonths];    
    for (int i = 0; i < numMonths; i++) {
      SeisCalendar cal = new SeisCalendar();            
      cal.addMonths(-1*i);
      cals[i] = cal; 
    }
    return cals; 
  }

  public String getSitename() {
    return fSitename;
  } 

  /**
   * Returns only the names of the immediate subdirectories of the root. Plain files are skipped.
   * The list is empty when the root has no entries or cannot be listed.
   */
  public LinkedList<String> getSubroots() {
    LinkedList<String> names = new LinkedList<String>();
    Path path = Paths.get(getPath());
    Files.exists(path);
    File[] files = listFiles();
    int numFiles = -1;
    if (files != null) numFiles = files.length;
    if (numFiles <= 0) return names;                                             
    for (File file : files) {
      String fname = file.getName();
      if (file.isDirectory()) {
        names.add(fname);
      }
    }
    return names;
  }

  public LinkedList<String> getSitenamesWithFilter(List<String> sitenameFilter) {
    LinkedList<String> subs = getSubroots();         
    LinkedList<String> sites = new LinkedList<String>();
    for (String sub : subs) {
      boolean is = false;
      // A site directory name must be 2 to 6 characters long. A null filter accepts every name in
      // that range.
      if (sub.length() > 6) is = false;              // ignore  directories with long names
      else if (sub.length() < 2) is = false;         // ignore directories with short names
      else if (sitenameFilter == null) is = true;    // no filter: take every site directory
      else if (sitenameFilter != null) {                        
        if (sitenameFilter.contains(sub)) is = true;
      }
      if (is) sites.add(sub);      
    }
    return sites;
  }

  public LinkedList<String> getSitenames(String sitenameFilter) {
    LinkedList<String> subs = getSubroots();         
    LinkedList<String> sites = new LinkedList<String>();      
    String[] names = null;
    // Commas, CR, LF, periods and tabs all act as separators, so "AB.CD" yields AB and CD.
    // Adjacent separators produce empty tokens. These never match, because site names are at least
    // 2 characters. A null or empty filter accepts every site.
    if (sitenameFilter != null && sitenameFilter.length() > 0) {
      // some people use comma's to separate the filename eg. YKAN,YOUB,WERN
      String filt = sitenameFilter.replace(',' , ' ');            
      filt = filt.replace('\r' , ' ');            
      filt = filt.replace('\n' , ' ');            
      filt = filt.replace('.' , ' ');            
      filt = filt.replace('\t' , ' ');            
      names = filt.split(" ");
    }
    List<String> list = null;
    if ( names != null ) list = Arrays.asList(names);          
    for (String sub : subs) {
      boolean is = false;
      if (sub.length() > 6) is = false;              // ignore  directories with long names
      else if (sub.length() < 2) is = false;         // ignore directories with short names
      else if (list == null) is = true;              // no filter: take every site directory
      else if (list != null) {                        
        if (list.contains(sub)) is = true;
      }
      if (is) sites.add(sub);      
    }
    return sites;
  }

  /**
   * Get 'root' + channel + yyyy + mm + dd 
   */
  public String pathWithDateContinuous(SeisCalendar c) {
    return path(c, CONTINUOUS); 
  }
  
  public String pathWithDateDisplay(SeisCalendar c) {
    return path(c, DISPLAY); 
  }
  
  public String pathWithDate(SeisCalendar c) {
    return path(c, null); 
  }
  
  public String pathWithDateTriggers(SeisCalendar c) {
    String fullPath = path(c, null);                   // dated directory: TR1
    return fullPath; 
  }

  /**
   * The hour level is joined with File.separator rather than sepChar.
   */
  public String pathWithDateGecko(SeisCalendar c) {
    String path = path(c, null);                             // station dir: AC06
    String hour = String.format("%02d" , c.getHour());
    path = path + File.separator + hour;                     // hour sub dir: 09
    return path;  
  }
  
  /**
   * Get 'root' + channel + yyyy + mm + dd 
   */
  public String path(SeisCalendar c, String subroot) {
    String fullPath = fRoot;
    int year  = c.getYear();
    int month = c.getMonth();
    int day   = c.getDay(); 
    if (fullPath.length() == 0 || fullPath.charAt(fullPath.length()-1) != sepChar) {
      fullPath = fullPath + sepChar; 
    }
    if (fSitename != null) {
      fullPath = fullPath + fSitename + sepChar; 
    }
    if (subroot != null) {
      fullPath = fullPath + subroot + sepChar; 
    }
    fullPath = fullPath + year + sepChar + frm.form(month) + sepChar + frm.form(day); 
    return fullPath; 
  }

  /**
   * Get filename eg. 99-02-22 12:35:00 KOM.dmx 
   * getPath is a method in File class used to get the pathname
   * Return a filename (no path portion) without version number
   */
  public String filename(SeisCalendar c) {
    String name = c.getDateTimeText("-", true, 0);
    if (fSitename != null) {
      name = name + " " + fSitename; 
    }
    name = name + ".dmx";
    return name; 
  }
  
  public String getFilename(SeisCalendar c, String extension) {
    String name = c.getDateTimeText("-", true, 0);        
    if (fSitename != null) {
      name = name + " " + fSitename; 
    }
    name = name + "." + extension;
    return name; 
  }

  /**
   * Only names longer than 18 characters are parsed, from their first 18 characters. Null or
   * shorter names give null.
   */
  public static SeisCalendar getFilenameCalendar(String filename) {
    SeisCalendar cal = null;
    // 2015-08-16 07.24.00 HRLO
    if (filename != null && filename.length() > 18) {
      String timeStr = filename.substring(0, 18);      
      cal = new SeisCalendar(timeStr);
    }
    return cal;
  }

  /**
   * Return a filename (no path portion) without version number with a .gz extension
   * for concatenated files (older files)
   * getPath is a method in File class used to get the pathname
   */
  public String gzipFilename(SeisCalendar c) {
    return getFilename(c, "gz");
  }

  /**
   * Return a filename (no path portion) with version number: a .gz extension
   * for concatenated files (older files)
   * getPath is a method in File class used to get the pathname
   */
  public String gzipFilename(SeisCalendar c, int version) {
    return getFilename(c, frm.form(version) + ".gz");
  }

  /**
   * Make directories: 'root' + channel + yyyy + mm + dd 
   */
  public String makePathWithDateContinuous(SeisCalendar c) {
    return makePath(c, CONTINUOUS); 
  }

  public String makePathWithDateImage(SeisCalendar c) {
    return makePath(c, IMAGE); 
  }

  public String makePathWithDateDisplay(SeisCalendar c) {
    return makePath(c, DISPLAY); 
  }
  
  public String makePathWithDateTriggers(SeisCalendar c) {
    return makePath(c, null); 
  }

  /**
   * Make directories: 'root' + channel + yyyy + mm + dd, where
   * 'root' starts with 'getPath' from File
   */
  public String makePath(SeisCalendar c, String subroot) {
    String fullPath = getAbsolutePath();
    int year  = c.getYear();
    int month = c.getMonth();
    int day   = c.getDay(); 
    fullPath   = makeShortPath(subroot);
    fullPath += year;
    File f = new File(fullPath);
    boolean err = f.mkdir(); 
    fullPath += sepChar + frm.form(month); 
    f = new File(fullPath);
    err = f.mkdir(); 
    fullPath += sepChar + frm.form(day); 
    f = new File(fullPath);
    err = f.mkdir(); 
    return fullPath; 
  }

  /**
   * Creates each ancestor of the absolute root one token at a time. A leading separator is kept so
   * those paths stay absolute. The result always ends with a separator.
   */
  public String makeShortPath(String subroot) {
    String shortPath = getAbsolutePath();
    String smallPath = "";
    if (shortPath != null && shortPath.startsWith("" + sepChar)) {
      smallPath = "" + sepChar;
    }
    StringTokenizer st = new StringTokenizer(shortPath, "" + sepChar); 
    while(st.hasMoreTokens()) {
      smallPath += st.nextToken(); 
      File f = new File(smallPath);
      f.mkdir(); 
      smallPath += sepChar; 
    }
    if (shortPath.charAt(shortPath.length()-1) != sepChar && fSitename != null) {
      shortPath += sepChar; 
    }
    if (fSitename != null) {
      shortPath = shortPath + fSitename; 
    }
    File f = new File(shortPath);
    f.mkdir(); 
    shortPath = shortPath + sepChar; 
    if (subroot != null) {
      shortPath = shortPath + subroot; 
      f = new File(shortPath);
      f.mkdir(); 
      shortPath = shortPath + sepChar; 
    }
    return shortPath; 
  }

  /**
   * Make directories: 'root' + channel + 'latest'
   */
  public String makePathLatest(String subroot) {
    // makeShortPath creates the root's ancestors, the site and subroot levels, and ends with a
    // separator.
    String fullPath = makeShortPath(subroot) + "latest"; 
    File f = new File(fullPath);
    f.mkdir(); 
    return fullPath; 
  }

  /**
   * fix so minutes are on the 0, 5, ... or on 5 minute boundaries
   */
  public void roundTimeDown(SeisCalendar c) {
    int m = c.getMinute();
    m = (m/fMinutes)*fMinutes; 
    c.setMinute(m); 
    c.setSecond(0); 
    c.setMillisecOfSecond(0); 
  }

  public String toString() {
    String str = super.toString();
    str = str + " 5 minute files, store " + fArchiveDays + " days worth of files." + fn; 
    str = str + getPath();  
    str = str + " 5 " + fArchiveDays + fn; 
    return str; 
  }

  /**
   * Returns 0 for null, for no '.', for a '.' in first position, or when the two characters are
   * not a number. For example, "x.07.gz" gives 7.
   */
  public static int getVersionNumber(String filename) {
    // the two digits after the first '.' are taken as the version number
    if (filename == null) return 0;
    int index = filename.indexOf('.');
    if (index <= 0) return 0;
    if (index + 3 > filename.length()) return 0;
    String numStr = filename.substring(index+1, index+3);
    try {
      return Integer.parseInt(numStr);
    } catch (NumberFormatException nfe) {
      return 0;
    }
  }

  public void storeProps(EqLoggerProps props) {        
    props.setOutDir(getPath());                        
    props.setArchiveDays(fArchiveDays);                
  }

  /**
   * A null directory gives null. The sitename is always ALL, so every path gains an ALL level.
   */
  public static OutputPath getArchive(String outDir, int archiveDays) {
    if (outDir == null) return null;
    OutputPath op = new OutputPath(outDir);            
    op.fArchiveDays = archiveDays;                     
    op.setSitename("ALL");
    return op;
  }

  public static OutputPath getArchiveFromProps(EqLoggerProps props) {        
    return getArchive(props.getOutDir() , props.getArchiveDays() );
  }

  /**
   * Only indexes 0 and 1 are cached. The first OutputPath built for an index is returned from then
   * on, even if the props change later. Other indexes are built anew on every call.
   */
  private static OutputPath[] _cache = new OutputPath[2];

  public static OutputPath getArchiveFromProps(EqLoggerProps props , int index) {
    if (index >= 0 && index < 2) {
      if (_cache[index] != null) {
        return _cache[index];
      } 
    }
    OutputPath op = getArchive(props.getOutDir(index) , props.getArchiveDays(index) );
    if (index >= 0 && index < 2) {
      _cache[index] = op;
    }
    return op;
  }

  public static OutputPath getSubnetworkArchiveFromProps(EqLoggerProps props, int networkCode) {
    // The network code is joined with '/' whatever sepChar is.
    OutputPath op = new OutputPath(props.getOutDir() + "/" + networkCode);            
    op.fArchiveDays = props.getArchiveDays();                     
    op.setSitename("ALL");
    return op;
  }

}
