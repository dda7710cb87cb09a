/*
 * Fetches metadata for one network and station from an FDSNWS station query service, parses it
 * into a Seismograph, and can cache the raw XML in a directory. Any IOException in the download,
 * parse or save is printed to standard output and yields null.
 */
package com.garderel.seedlink;

import com.garderel.fileformat.stationxml.StationXml;
import com.garderel.seismology.Seismograph;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

public class SiteLookup {

    
       public static Seismograph getSite(String network, String name, String host, String savePath, boolean overwriteExisting) {
        // A null or empty host falls back to the IRIS web service host.
        String serviceHost = (host == null || host.isEmpty()) ? "service.iris.edu" : host;
        String urlStr = "http://" + serviceHost + "/fdsnws/station/1/query?net="+network+"&sta="+name;
        File f = new File(savePath + "/" + name + ".xml");
        URL url;
        StationXml xml;
        Seismograph seismograph;
        try {
            url = new URL(urlStr);
            byte[] bytes;
            try (InputStream in = url.openStream()) {
                // Reads the whole response into memory so the same bytes can be both parsed and
                // written to the cache file.
                bytes = in.readAllBytes();
            }
            xml = new StationXml();
            seismograph = xml.getSeismograph(new ByteArrayInputStream(bytes), name);
            // Saves only when a path is given, the parse found a seismograph and the response was
            // not empty; an existing file is kept unless overwriteExisting is set.
            if (savePath != null && seismograph != null && bytes.length > 0) {
                if (!f.exists() || overwriteExisting) {
                    try ( OutputStream os = new FileOutputStream(f)) {
                        os.write(bytes);
                    }
                }
            }
        } catch (IOException ig) {
            System.out.println( new Date() + " SiteLookup - unable to read stationxml url: "
                    + urlStr + " " + name + " " + ig.getMessage());
            seismograph = null;
        }
        return seismograph;
    }

  

}
