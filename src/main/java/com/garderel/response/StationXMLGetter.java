/*
 * Looks for a file named after the station plus ".xml" in SERVERRESPONSEDIR and returns its text,
 * or null when the directory or file is missing or the read fails. Both directory fields are
 * public and non-final, so callers can point the lookup elsewhere by reassigning them; get
 * searches only SERVERRESPONSEDIR.
 */
package com.garderel.response;

import com.garderel.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class StationXMLGetter {
    public static File SERVERRESPONSEDIR = new File("/eqsuite/response/");
    /**
     * Resolves to an eqsuitefiles/response folder under the user's home directory, joined with the
     * platform separator.
     */
    public static File STREAMSRESPONSEDIR = new File(System.getProperty("user.home") + System.getProperty("file.separator") + "eqsuitefiles" + System.getProperty("file.separator") + "response" + System.getProperty("file.separator"));

    /**
     * Get a station xml response file for this station
     */
    public static String get(String stn) {
        String txt = null;

        File f = StationXMLGetter.getFile(SERVERRESPONSEDIR, stn);

        if (f != null) {
            try {
                // Read errors are printed and swallowed, leaving txt null.
                txt = FileUtil.readFile(f);
            } catch (IOException ex) {
                System.out.println("StationXMLGetter.get stn=[" + f.getPath() + "] " + ex.getMessage());
            }
        }

        return txt;
    }

    /**
     * Return the station's .xml file in base, or null if it doesn't exist
     */
    private static File getFile(File base, String stn) {
        File f = null;

        if (base.exists()) {
            File ff = new File(base, stn + ".xml");

            if (ff.exists()) {
                f = ff;
            }
        }

        return f;
    }
}
