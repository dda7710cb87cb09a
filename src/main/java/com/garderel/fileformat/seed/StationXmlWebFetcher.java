package com.garderel.fileformat.seed;

import com.garderel.util.FileUtil;
import com.garderel.util.SeisCalendar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class StationXmlWebFetcher {

    public static boolean haveInternet = false;
    public static boolean checkedInternet = false;
    public static String checkedAddress = null;
    
    
    //===Fetch StationXML From an FDSNWS=========
    /**
     * Fetch the stationxml from an FDSNWS
     * @param network
     * @param station
     * @param fdsnws_url URL to an FDSNWS web service
     * @return inputstream of StationXML (or null if un-retrieved)
     */
    public static InputStream getStationXml(String network, String station, String fdsnws_url) {
        InputStream is = null;
        if (isNetAvailable(fdsnws_url)) {
            String url = fdsnws_url;
            if (!url.endsWith("/")) {
                url = url + "/";
            }
            SeisCalendar now = new SeisCalendar();
            now.addDays(-1);
            String start = String.format("%d-%02d-%02dT00:00:01", now.getYear(), now.getMonth(), now.getDay());
            url = url + "fdsnws/station/1/query?" + "sta=" + station.trim() + "&starttime=" 
                    + start + "&endtime=2599-12-31T23:59:59"
                    + "&level=channel&format=xml";
            if (network.trim().length() == 2) {
                url = url + "&net=" + network.trim();
            }
            is = getStationXml(url);
        }
        return is;
    }
    
    
    /**
     * Fetch StationXML from the IRIS webservice
     * @param network
     * @param station
     * @return inputstream of StationXML (or null if un-retrieved) 
     */
    public static InputStream getStationXmlIris(String network, String station) {
        return getStationXml(network, station, "http://service.iris.edu/");
    }
    
    
     /**
     * Write StationXML from the FDSNWS  to a file named <station>.xml (if successfull)
     * @param dir directory to write file to
     * @param network the network to retrieve
     * @param station the station to retrieve
     * @param fdsnws the url of the FDSNWS of interest
     * @return true if file written
     */
    public static boolean writeFromFdsnws(String dir, String network, String station, String fdsnws) {
        InputStream is = getStationXml(network, station, fdsnws);
        return writeFile(is, dir, station);
    }
    
    
    //=================================================
    public static InputStream getStationXml(String urlString) {

        InputStream is = null;
        try {
            URL url = new URL(urlString);
            URLConnection con = url.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(30000);

            is = con.getInputStream();

        } catch (IOException ioe) {
            System.out.println(new Date() + " SiteLookup - unable to read stationxml url: " + urlString + " " + ioe.getMessage());
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe2) {
                    System.out.println("Cant close getStationXml inputstream");
                }
                is = null;
            }
        }
        return is;
    }

    /**
     * Write downloaded StationXML to a file named <stn>.xml
     * @param is inputstream to write to file
     * @param dir directory to write to
     * @param stn station name used for the file name
     * @return true if the stream held StationXML and the file was written
     */
    public static boolean writeFile(InputStream is, String dir, String stn) {
        if (is == null) {
            return false;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[1024];
        try {
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            is.close();
        } catch (IOException ioe) {
            try {
                is.close();
            } catch (IOException ioe2) {
                System.out.println("Cant close writeFile inputstream");
            }
            return false;
        }

        String s = buffer.toString();
        if (s.contains("</FDSNStationXML>") && s.contains("<FDSNStationXML")) {
            File d = new File(dir);
            d.mkdirs();
            File f = new File(dir, stn + ".xml");
            return FileUtil.writeFile(s, f.getPath(), true);
        } else {
            return false;
        }
    }

    /**
     * Check for existence of internet by grabbing a known url; the result is kept for that url
     * @param address
     * @return true if up
     */
    public static boolean isNetAvailable(String address) {
        if (checkedInternet && Objects.equals(address, checkedAddress)) {
            return haveInternet;
        } else {
            try {
                URL url = new URL(address);
                URLConnection conn = url.openConnection();
                conn.connect();
                conn.getInputStream().close();
                haveInternet = true;
            } catch (MalformedURLException e) {
                haveInternet = false;
                System.out.println("MalformedURLException");
            } catch (IOException e) {
                haveInternet = false;
                System.out.println("IOException checking for internet");
            }
            checkedInternet = true;
            checkedAddress = address;
            return haveInternet;
        }
    }

    private static boolean _disabledSsl = false;
    private static void disableSslVerification() {
        if (_disabledSsl)
            return;
        
        _disabledSsl = true;
        
        try {
            // Create a trust manager that does not validate certificate chains
            TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                   }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    }
                }
            };

            // Install the all-trusting trust manager
            SSLContext sc = SSLContext.getInstance("SSL");            
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            // Create all-trusting host name verifier
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };

            // Install the all-trusting host verifier
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace(System.out);
        }

    }
 
}
