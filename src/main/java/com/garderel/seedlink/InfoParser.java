package com.garderel.seedlink;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Reads the XML a SeedLink server sends for INFO STREAMS:
 * {@code <seedlink><station name network><stream location seedname type begin_time end_time/>...}.
 * Times come as "yyyy/MM/dd HH:mm:ss.ffff".
 */
public class InfoParser
{
    /**
     * One Station per station element, holding its data ("D") streams. Unreadable XML gives an
     * empty list.
     */
    public static Stations parseStationsXmlString(String info)
    {
        Stations stations = new Stations();
        NodeList stns = getStations(info);
        for(int i = 0; stns != null && i < stns.getLength(); i++)
        {
            Element s = (Element)stns.item(i);
            Station stn = new Station(s.getAttribute("name"), s.getAttribute("network"), new HashMap<>());
            NodeList streams = s.getElementsByTagName("stream");
            for(int j = 0; j < streams.getLength(); j++)
            {
                Element e = (Element)streams.item(j);
                if(e.getAttribute("type").equals("D"))
                {
                    Stream strm = new Stream(e.getAttribute("seedname"), stn.getName());
                    strm.setLocation(e.getAttribute("location"));
                    stn.addStream(strm);
                }
            }
            stations.add(stn);
        }
        return stations;
    }

    /**
     * Sets the begin and end times of the info on each stream of the map's stations that the info
     * lists.
     */
    public static void updateStationTimes(String info, HashMap<String,Station> map)
    {
        NodeList stns = getStations(info);
        for(int i = 0; stns != null && i < stns.getLength(); i++)
        {
            Element s = (Element)stns.item(i);
            Station stn = map.get(s.getAttribute("name"));
            if(stn == null)
                continue;
            NodeList streams = s.getElementsByTagName("stream");
            for(int j = 0; j < streams.getLength(); j++)
            {
                Element e = (Element)streams.item(j);
                Stream strm = stn.getStream(e.getAttribute("seedname"));
                if(strm != null)
                    strm.setStreamTimes(infoTime(e.getAttribute("end_time")), infoTime(e.getAttribute("begin_time")));
            }
        }
    }

    /**
     * "2012/04/19 09:42:28.1234" gives "2012-04-19 09:42:28" (Stream.DATE_FORMAT_SEEDLINK_INFO).
     */
    static String infoTime(String t)
    {
        if(t.length() > 19)
            t = t.substring(0, 19);
        return t.replace('/', '-');
    }

    private static NodeList getStations(String info)
    {
        if(info == null)
            return null;
        try
        {
            // The info packets' data areas are padded with NUL bytes.
            InputSource src = new InputSource(new StringReader(info.replace("\0", "").trim()));
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver()
            {
                @Override
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
            return builder.parse(src).getElementsByTagName("station");
        }
        catch(Exception e)
        {
            System.out.println("Can't parse SeedLink info: " + e.getMessage());
            return null;
        }
    }
}
