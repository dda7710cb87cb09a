package com.garderel.seedlink;

import com.garderel.fileformat.stationxml.StationXml;
import com.garderel.seismology.Seismograph;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

public class SiteLookup {

    
       /**
        * Fetches StationXML for one station from the FDSN station web service and parses it into a
        * Seismograph. Returns null on any I/O failure.
        */
       public static Seismograph getSite(String network, String name, String host, String savePath, boolean overwriteExisting) {
        String urlStr = "http://service.iris.edu/fdsnws/station/1/query?net="+network+"&sta="+name;
        InputStream is;
        // The file name uses only the station name, so the network does not appear in it.
        File f = new File(savePath + "/" + name + ".xml");
        URL url;
        StationXml xml;
        Seismograph seismograph;
        try {
            url = new URL(urlStr);
            is = url.openStream();
            xml = new StationXml();
            seismograph = xml.getSeismograph(is, name);
            if (savePath != null && seismograph != null && is != null) {
                boolean exists = false;
                // An existing file is kept unless overwriteExisting is set.
                if (!f.exists() || overwriteExisting) {
                    try ( OutputStream os = new FileOutputStream(f)) {
                        byte bytes[] = new byte[8192];
                        int read;
                        while ((read = is.read(bytes)) != -1) {
                            os.write(bytes, 0, read);
                            exists = true;
                        }
                    }
                    // If no bytes were copied, the file is deleted rather than left empty.
                    if (!exists) {
                        f.delete();
                        is = null;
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
