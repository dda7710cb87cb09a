package com.garderel.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base of the requests to a web service: a site, a path below it, form parameters and an
 * optional user and password for basic authentication. Subclasses fill the fields and call
 * request(), which posts the parameters and returns the response body.
 */
public class UrlRequest {

    protected String _site = null;
    protected String _user = null;
    protected String _pass = null;
    protected String _path = "";
    protected String _parameters = "";

    protected UrlRequest() {
    }

    /** A request to path below url (http:// is put in front of a url without it). */
    protected UrlRequest(String url, String user, String pass, String path) {
        _site = url.startsWith("http") ? url : "http://" + url;
        _user = user;
        _pass = pass;
        _path = path;
    }

    /**
     * Posts _parameters (form-urlencoded, already encoded by the caller) to _site/_path. A reply
     * that is not 2xx throws an IOException with the status line.
     */
    public InputStream request() throws IOException {
        URL url = new URL(_site + "/" + _path);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setConnectTimeout(15000);
        con.setReadTimeout(60000);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (_user != null) {
            String userPass = _user + ":" + (_pass == null ? "" : _pass);
            con.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8)));
        }
        byte[] body = (_parameters == null ? "" : _parameters).getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = con.getOutputStream()) {
            os.write(body);
        }
        int code = con.getResponseCode();
        if (code / 100 != 2)
            throw new IOException(url + ": " + code + " " + con.getResponseMessage());
        return con.getInputStream();
    }
}
