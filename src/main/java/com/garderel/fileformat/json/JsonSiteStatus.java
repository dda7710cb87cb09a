/*
 * Builds a plain text listing of a SiteDataSet, one "key"=value line per entry, instead of using a
 * JSON stringer. getJson writes the site count and then five lines per site through the three add
 * overloads, which differ only in how the value is rendered.
 */
package com.garderel.fileformat.json;

import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.util.ArrayList;

/**Helper class for site json
 */
public class JsonSiteStatus
{
    public static String getJson(SiteDataSet sds, int alertLevel)
    {
        ArrayList<SiteData> sites = sds.getSites();

        int i = 0;
        StringBuilder json = new StringBuilder();
        add(json, "numsites", sites.size());
        for(SiteData site : sites)
        {
            add(json, "stn", site.getName());
            add(json, "description", site.getDescription());
            add(json, "lat", site.getPosition().getLatitude(), 4);
            add(json, "lon", site.getPosition().getLongitude(), 4);
            add(json, "alt", site.getElevation(), 1);
            i++;
        }
        return json.toString();
    }

    public static void add(StringBuilder json, String key, String val)
    {
        // String values are quoted and ints are written bare; the double overload fixes the
        // decimals, so add(json, "lat", 144.5, 4) gives "lat"=144.5000.
        json.append("\"").append(key).append("\"=\"").append(val).append("\"\n");
    }

    public static void add(StringBuilder json, String key, int val)
    {
        json.append("\"").append(key).append("\"=").append(val).append("\n");
    }

    public static void add(StringBuilder json, String key, double val, int decplaces)
    {
        json.append("\"").append(key).append("\"=").append(String.format("%." + decplaces + "f", val)).append("\n");
    }
}
