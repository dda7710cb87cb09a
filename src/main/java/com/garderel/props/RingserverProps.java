/*
 * Reads and writes the settings for a ring server, by default from ring.conf under the settings
 * directory, with typed getters that supply defaults. store first writes each default back into
 * the table so the saved file lists every setting. It then emits one "key value" line per entry
 * instead of the key=value form.
 */
package com.garderel.props;

import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;

public class RingserverProps extends PropertyFile {

public static final String SETTINGS_DIR = STREAMS_DIR + "settings" + SEP;
public static final String RING_PROPS_PATH = SETTINGS_DIR + "ring.conf";
public static final String RING_DIR = STREAMS_DIR + "ring" + SEP;

/**
 * 
 * Load configuration file
 */
public RingserverProps() {
    this(RING_PROPS_PATH);
}

public RingserverProps(String path) {
    super(path);
}

public void setArchiveDirectory(String directory) {
    put("RingDirectory", directory);
}

public String getArchiveDirectory() {
    return getPath("RingDirectory", RING_DIR + "data/");
}

public void setScanDirectory(String directory) {
    // Packs the directory and fixed options into one value, e.g. "/x/scan/ StateFile=" + RING_DIR
    // + "scan.state InitCurrentState=y".
    put("MSeedScan", directory + " StateFile=" + RING_DIR + "scan.state InitCurrentState=y");
}

public String getScanDirectory() {
    String val = getStr("MSeedScan", RING_DIR + "scan/");
    // Strips the options added by setScanDirectory; a value without " StateFile" (index -1), or
    // starting with it (index 0), is returned unchanged.
    int i = val.indexOf(" StateFile");
    if (i>0) val = val.substring(0, i);
    return val;
}

public void setLogDirectory(String directory) {
    put("RingDirectory", directory);
}

public String getLogDirectory() {
    return getPath("RingDirectory", RING_DIR + "log/");
}

public void setServerId(String id) {
    putWithQuotes("ServerID", id);
}

public String getServerId() {
    // The quote-stripping read pairs with putWithQuotes in setServerId.
    return getWithoutQuotes("ServerID", "SRC Ringserver");
}

public void setDataLinkPort(int port) {
    put("DataLinkPort", "" + port);
}

public int getDataLinkPort() {
    return getInt("DataLinkPort", 16000);
}

public void setSeedLinkPort(int port) {
    put("SeedLinkPort", "" + port);
}

public int getSeedLinkPort() {
    return getInt("SeedLinkPort", 18000);
}

public void setRingSize(long bytes) {
    put("RingSize", "" + bytes);
}

public long getRingSize() {
    return getLong("RingSize", 100000000);
}

public void setRingSizeMb(int mb) {
    // Multiplies in long so large sizes do not overflow int; 100 MB becomes 104857600 bytes.
    long bytes = mb * 1024L * 1024L;
    setRingSize(bytes);
}

public int getRingSizeMb() {
    long bytes = getRingSize();
    // Integer division truncates, so the default of 100000000 bytes reads as 95 MB.
    return (int) (bytes / (1024 * 1024));
}

/**
 * Writes every setting as "key value" lines, filling in defaults first.
 */
@Override
@SuppressWarnings("rawtypes")
public void store(OutputStream out, String comments) throws IOException {
    this.setArchiveDirectory(this.getArchiveDirectory());
    this.setDataLinkPort(this.getDataLinkPort());
    this.setSeedLinkPort(this.getSeedLinkPort());
    this.setServerId(this.getServerId());

    this.setLogDirectory(getLogDirectory());
    this.setScanDirectory(getScanDirectory());
    this.setServerId(getServerId());
    this.setRingSize(getRingSize());
    // Every saved file gets a WatchParent entry with an empty value.
    this.put("WatchParent", "");
    // Writes with ISO-8859-1 encoding.
    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "8859_1"));
    if (comments != null) {
        new SeisCalendar();
        bw.write("# " + comments);
        bw.newLine();
    }
    bw.write("#" + new Date().toString());
    bw.newLine();
    synchronized (this) {
        for (Enumeration e = keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String val = (String) get(key);
            // Key and value are separated by one space, so a value that holds spaces, such as
            // MSeedScan, is written out whole.
            bw.write(key + " " + val);
            bw.newLine();
        }
    }
    bw.newLine();
    bw.flush();
}

}
