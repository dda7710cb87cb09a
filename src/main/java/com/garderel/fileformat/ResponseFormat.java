/*
 * Base class for instrument-response readers, which parse a response file into an existing
 * SiteDataSet and answer for one station. readIn detects a file's format through FileFormatDecider
 * and reads the file into the set in one pass. The static Eqsuite helpers keep one copy per
 * station in RESPONSE_FOLDER, named by the upper-cased station and an extension. applyEqsuitefile
 * looks those copies up for the sites of a set and reads them in.
 */
package com.garderel.fileformat;

import com.garderel.util.BadFormatException;
import com.garderel.util.FileUtil;
import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class ResponseFormat extends FileFormat {
 
    public static final String[] RESPONSE_EXTENSIONS = {"xml", "ss"};
    /**
     * Built once from the property-file defaults when the class loads; it is not final, so it can
     * be reassigned.
     */
    public static String RESPONSE_FOLDER = PropertyFile.DEFAULT_EQSUITE_FOLDER + "response" + PropertyFile.SEP;

    protected SeisCalendar _time = null;
    protected String _network = "";
    protected String _stations = "";
    protected String _locationCode = "";
    protected String _html = "";
    protected String[] _channels = new String[0];

    public ResponseFormat() {
    }
    
    abstract public void read(InputStream is, SiteDataSet sds) throws IOException;

    /**
     * @return the station
     */
    abstract public String getStation();

    abstract public boolean hasStation(String station);

    abstract public boolean addResponse(String stationName, SiteData siteData) throws IOException;
    
    public SeisCalendar getTime() {
        return _time;
    }
    
    @Override
    protected String constructFilename(InputStream is) throws IOException {
        return "response.rsp";
    }

    @Override
    public boolean isResponseType() {
        return true;
    }
    
    /**
     * The extension check ignores case: "STN01.XML" and "stn01.ss" both match, while
     * "stn01.xml.bak" does not. The filename must not be null.
     */
    public static boolean hasResponseExtension(String filename) { 
        for (String extn : RESPONSE_EXTENSIONS) {
            if (filename.toLowerCase().endsWith("." + extn)) {
                return true;
            }
        }
        return false;    
    }
    
    /**
     * When getInputStream gives a null stream, nothing is read and no error is raised; otherwise
     * the stream is closed even if read throws.
     */
    public void read(File f, SiteDataSet sds) throws IOException, BadFormatException {
        InputStream is = getInputStream(f);
        if (is != null) {
            try {
                read(is, sds);
            } finally {
                is.close();
            }
        }
    }
    
    /**
     * @return the detected response format, or null if none was recognised
     */
    public static ResponseFormat readIn(File f, SiteDataSet sds) {
        ResponseFormat rf = null;
        
        if (f != null && sds != null) {
            // The stream opened for detection is passed straight to read, so reading starts
            // wherever the detection checks left it. An IOException is printed, and the format
            // already found is still returned, possibly after a partial read.
            try (InputStream is = FileFormat.getInputStream(f)) {
                rf = FileFormatDecider.getResponseFormat(is);

                if (rf != null) {
                    rf.read(is, sds);
                }
            } catch (IOException ioe) {
                System.out.println(ioe.getMessage());
            }
        }
        
        return rf;
    }

    /**
     * @return the network
     */
    public String getNetwork() {
        return _network;
    }

    /**
     * @return the locationCode
     */
    public String getLocation() {
        return _locationCode;
    }
    
    
    public static void writeEqsuitefile(ResponseFormat rf, File file) {
        // For station "stn1" and extension "xml", the copy goes to RESPONSE_FOLDER + "STN1.xml".
        // The station name is upper-cased but not trimmed, and copy failures are only printed.
        String filename = RESPONSE_FOLDER + rf.getStation().toUpperCase() + "." + rf.getExtension();
        try {
            FileUtil.copyFile(file.getAbsolutePath(), filename);
        } catch (IOException ex) {
            System.out.println("save response file exception " + ex.getMessage());
        }
    }

    public static File getEqsuitefile(String stationName) {
        // The name is trimmed and upper-cased, so " stn1 " looks for "STN1.xml" and then
        // "STN1.ss", returning the first that exists as a regular file, or null.
        String base = RESPONSE_FOLDER + stationName.trim().toUpperCase() + ".";
        
        for (String extn : RESPONSE_EXTENSIONS) {
            File f = new File(base + extn);
            if (f.isFile()) {
                return f;
            }
        }        

        return null;
    }
    
    /**
     * With always false, only sites lacking a count converter are looked up. Each file found is
     * read into the whole set, not only the site that led to it, so two sites with the same name
     * cause the same file to be read twice.
     */
    public static void applyEqsuitefile(SiteDataSet sds, boolean always) {
        ArrayList<SiteData> sites = sds.getSites();
        boolean hasCC;

        for (SiteData site : sites) {
            hasCC = site.hasCountConverter();
            if (always || !hasCC) {
                File f = getEqsuitefile(site.getName());
                if (f != null) {
                    readIn(f, sds);
                }
            }
        }
    }   
    
    /**
     * Rejects null, empty names and single characters that are neither letters nor digits. "A" and
     * "7" pass, "-" fails, and any name of two or more characters passes.
     */
    public boolean testStationName(SiteData sd) {
        if (sd == null) {
            return false;
        }
        
        String stnName = sd.getName();
        if (stnName == null || stnName.length() == 0) {
            return false;
        } else if (stnName.length() == 1) {
            char c = stnName.charAt(0);
            return Character.isAlphabetic(c) || Character.isDigit(c);
        } else {
            return true;
        }
    }
    
}
