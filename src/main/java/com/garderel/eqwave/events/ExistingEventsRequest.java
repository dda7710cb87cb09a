/*
 * Fills _parameters with the location's time in ms and its position, sends the request, and turns
 * each reply line into a Location holding code, time, position, depth, magnitude and place. Lines
 * with fewer than seven fields are skipped, and any bad number fails the whole request as an
 * IOException.
 */
package com.garderel.eqwave.events;

import com.garderel.net.UrlRequest;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.util.SeisCalendar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Asks eqServer for the events it holds near a location in time and space. The reply has one
 * event a line, tab separated: event code, origin time (ms), latitude, longitude, depth (km),
 * magnitude, place.
 */
public class ExistingEventsRequest extends UrlRequest
{
    public ExistingEventsRequest(String url, String user, String pass)
    {
        super(url, user, pass, "existingevents");
    }

    public ArrayList<Location> request(Location loc) throws IOException
    {
        _parameters = "time=" + loc.getTime().getMillisec()
                + "&lat=" + loc.getPosition().getLatitude()
                + "&lon=" + loc.getPosition().getLongitude();
        ArrayList<Location> locs = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(request(), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                // The limit of 7 keeps tabs inside the place name as part of the last field. For
                // example, a line of eight tab-separated parts still gives seven fields, with the
                // seventh holding the last two parts and the tab between them.
                String[] f = line.split("\t", 7);
                if (f.length < 7) continue;
                Location l = new Location();
                l._eventCode = Integer.parseInt(f[0]);
                l.setTime(new SeisCalendar(Long.parseLong(f[1])));
                l.setPosition(Float.parseFloat(f[2]), Float.parseFloat(f[3]));
                l._param.depth = Float.parseFloat(f[4]);
                l._locationMag = Float.parseFloat(f[5]);
                l._place = f[6];
                locs.add(l);
            }
        }
        catch (NumberFormatException e)
        {
            // The partial list is dropped, and callers see a bad reply through the same
            // IOException as a failed connection.
            throw new IOException("Bad existing events reply: " + e.getMessage());
        }
        return locs;
    }
}
