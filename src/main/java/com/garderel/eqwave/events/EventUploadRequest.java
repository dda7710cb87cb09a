/*
 * Sends one location's fields to eqServer as a parameter string built in _parameters, then reads
 * the whole reply body as UTF-8 text. Text fields pass through enc, while numbers go in as Java
 * prints them.
 */
package com.garderel.eqwave.events;

import com.garderel.net.UrlRequest;
import com.garderel.seismology.hypocenter.Location;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Posts a location to eqServer, as a new event (event code -1) or as a location of an existing
 * event. The reply is the place name that eqServer saved with it.
 */
public class EventUploadRequest extends UrlRequest
{
    public EventUploadRequest(String url, String user, String pass)
    {
        super(url, user, pass, "eventupload");
    }

    public String requestFromWaves(Location loc, String program, boolean setAsPreferred) throws IOException
    {
        // Text fields are URL-encoded so that an '&' or '=' inside a comment or place name does
        // not split the parameter list.
        _parameters = "eventcode=" + loc._eventCode
                + "&time=" + loc.getTime().getMillisec()
                + "&lat=" + loc.getPosition().getLatitude()
                + "&lon=" + loc.getPosition().getLongitude()
                + "&depth=" + loc._param.depth
                + "&mag=" + loc._locationMag
                + "&magtype=" + enc(loc._locMagType)
                + "&preferred=" + setAsPreferred
                + "&program=" + enc(program)
                + "&authority=" + enc(loc._authority)
                + "&initials=" + enc(loc._initials)
                + "&accuracy=" + enc(loc._accuracyCode)
                + "&quality=" + enc(loc._quality)
                + "&stations=" + loc.numberSg
                + "&place=" + enc(loc._place)
                + "&comment=" + enc(loc._comment);
        try (InputStream is = request())
        {
            // trim drops a trailing newline or blanks around the reply.
            return new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    private static String enc(String s)
    {
        // A null field is sent as an empty value rather than the text "null".
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
