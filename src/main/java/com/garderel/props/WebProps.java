/*
 * Holds web server settings: an output method, port, login and web root directory. The path
 * constructor loads the file at once and creates an empty file if loading fails. getMethod prefers
 * an explicit numeric "webmethod" key and otherwise falls back to the boolean "webenabled" key.
 * The isOff, isEmbedded and isWrite checks all go through getMethod.
 */
package com.garderel.props;

import com.garderel.util.Os;
import com.garderel.util.PropertyFile;

import java.io.File;
import java.io.IOException;

public class WebProps extends PropertyFile {

    /**
     * The values stored under "webmethod" and returned by getMethod.
     */
    public static final int OFF = 0;
    public static final int EMBEDDED = 1;
    public static final int WRITE = 2;

    public static final String DEFAULT_DIR = STREAMS_DIR + "webroot";
    public static final Os.OS OS = Os.getOs();

    /**
     * Load configuration file
     */
    public WebProps() {
        this("eqalert.props");
    }

    public WebProps(PropertyFile props) {
        super(props);
    }

    public WebProps(String filepath) {
        super(filepath);
        try {
            // If the load fails, an empty file is created at the path instead; if that also fails,
            // only a message is printed.
            super.load();
        } catch (IOException ioe) {
            try {
                File f = new File(filepath);
                f.createNewFile();
            } catch (IOException ioe2) {
                System.out.println("Can't create pref file: " + filepath);
            }
        }
    }

    public int getMethod() {
        // When "webmethod" is present its integer wins over "webenabled". Without it, webenabled
        // true maps to EMBEDDED and false or missing maps to OFF, so WRITE can only come from
        // webmethod.
        if (keySet().contains("webmethod")) return getInt("webmethod", OFF);
        boolean en = getBoolean("webenabled", false);
        if (!en) return OFF;
        return EMBEDDED;
    }

    public void setMethod(int method) {
        put("webmethod", method);
    }

    public boolean isOff() {
        int method = getMethod();
        return (method == OFF);
    }

    public boolean isEmbedded() {
        int method = getMethod();
        return (method == EMBEDDED);
    }

    public boolean isWrite() {
        int method = getMethod();
        return (method == WRITE);
    }

    public int getPort() {
        return getInt("webport", 8080);
    }

    public void setPort(int port) {
        put("webport", port);
    }

    public String getPassword() {
        return getStr("webpassword", "gecko");
    }

    public void setPassword(String pass) {
        put("webpassword", pass);
    }

    public String getUser() {
        return getStr("webuser", "gecko");
    }

    public void setUser(String pass) {
        put("webuser", pass);
    }

    public String getDir() {
        return getStr("webdir", DEFAULT_DIR);
    }

    public void setDir(String path) {
        put("webdir", path);
    }

}
