/*
 * Models one seismic station within a network: streams keyed by channel name, plus an optional
 * subnetwork, authority list and position. The static parsers turn a space-separated string of
 * "NET_STA:CH1,CH2" tokens into stations and skip malformed tokens; toSlinktoolString and
 * getSelectedText turn a station back into text. Whether a channel is selected lives in each
 * Stream, so hasSelectedChannels and getSelectedText read the streams rather than any field here.
 * Ordering compares network then name, and hasSearch matches substrings across name, network and
 * channel names.
 */
package com.garderel.seedlink;

import com.garderel.geo.GeoPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Station holds data for a seismic station and it's relationships with other
 * entities, like other sub-divisions in a seismograph network.
 *
 * As a compariable class, it sorts by Network name, then station name.
 *
 */
public class Station implements Comparable<Station>
{
    private String name = "unnamed";
    private String miniseedNetwork = "unnetworked";
    /**
     * Null until set; getSubnetwork swaps null for "" on first read, so callers comparing
     * subnetworks never see null.
     */
    private String subnetwork = null;
    private HashMap<String,Stream> streams = new HashMap<>();
    /**
     * Created lazily by getAuthorities; clone copies it only when it is non-null.
     */
    private ArrayList<String> authorities = null;
    /**
     * Stays null until setGeo or setLatLon is called.
     */
    private GeoPosition geo = null;
    public String source="";

    public Station()
    {
    }

    public Station(String name, String msnetwork)
    {
        this.name = name;
        this.miniseedNetwork = msnetwork;
    }
    

    /**
     * The given map is stored as is, so later addStream calls also change the caller's map.
     */
    public Station(String name, String msnetwork, HashMap<String,Stream> streams)
    {
        this.name = name;
        this.miniseedNetwork = msnetwork;
        this.streams = streams;
    }

    /**
     * Never returns null; the returned list is the live field, so changes to it change this
     * station.
     */
    public ArrayList<String> getAuthorities() 
    {
        if(authorities == null)
            authorities = new ArrayList<>();
        return authorities;
    }

    public void setAuthorities(ArrayList<String> auths) {
        this.authorities = auths;
    }
    
    public void addAuthority(String auth) 
    {
        // The getAuthorities call guarantees the list exists, which is why the direct add on the
        // field that follows is valid; duplicates are skipped.
        if(!getAuthorities().contains(auth))
            authorities.add(auth);
    }

    public GeoPosition getGeo() {
        return geo;
    }

    public void setLatLon(float lat, float lon) {
        setGeo(new GeoPosition(lat,lon));
    }

    public void setGeo(GeoPosition g) {
        this.geo = g;
    }

    public String getSubnetwork() 
    {
        if(subnetwork == null)
            subnetwork = "";
        return subnetwork;
    }

    public void setSubnetwork(String subnet) {
        this.subnetwork = subnet;
    }

    @Override
    public String toString() {
        // One header line, then one indented line per stream in HashMap order.
        String s = name+":"+ miniseedNetwork+"...\n";
        for(Stream stream : streams.values())
            s += "    "+stream+"\n";
        
        return s;
    }
    
    @Override
    public Object clone()
    {
        // Streams are deep-copied through Stream.clone and authority strings go into a new list;
        // subnetwork, geo and source keep the new Station's defaults.
        Station stn = new Station();
        stn.name = name;
        stn.miniseedNetwork = miniseedNetwork;
        stn.streams = new HashMap<>();
        
        for( String key : streams.keySet())
        {
            Stream strm = streams.get(key);
           stn.streams.put(key,(Stream)strm.clone());
        }
        
        if(authorities != null)
            for(String auth : authorities)
                stn.getAuthorities().add(auth);
        
        return stn;
    }
    
    /**
     * Produce a Station map, keyed by station name, from a space delimited
     * list of station strings.
     * 
     * @param stationString
     * @return 
     */
    public static HashMap<String,Station> makeStationsFromString(String stationString)
    {
        HashMap<String,Station> stationMap = new HashMap<>();
        
        if(stationString == null || stationString.length()==0)
            return stationMap;
        
        // Splitting on a single space turns repeated spaces into empty tokens, which makeStation
        // rejects. Because the map is keyed by station name alone, a later token replaces an
        // earlier one with the same name, even from another network.
        String[] stations = stationString.split(" ");
        
        for(String stn : stations)
        {
            Station station = makeStation(stn);
            if(station!=null)
                stationMap.put( station.getName(),station);
        }
        
        return stationMap;
    }
    
    /**
     * Unlike the map version, this keeps token order and keeps duplicate station names.
     */
    public static ArrayList<Station> makeStationListFromString(String stationString)
    {
        ArrayList<Station> stationList = new ArrayList<>();
        
        if(stationString == null || stationString.length()==0)
            return stationList;
        
        String[] stations = stationString.split(" ");
        
        for(String stn : stations)
        {
            Station station = makeStation(stn);
            if(station!=null)
                stationList.add( station);
        }
        
        return stationList;
    }

    /**
     * [miniseedNetwork]_[name]:[comma delimited channel names]...
     * 
     * @param stnStr
     * @return 
     */
    private static Station makeStation(String stnStr) 
    {
        // For "NZ_WEL:HHZ,HHN" the first split gives ["NZ","WEL:HHZ,HHN"], the second
        // ["WEL","HHZ,HHN"], yielding channels HHZ and HHN. An extra "_" or ":" returns null, and
        // so does "NZ_WEL:", since split drops the trailing empty piece and leaves one token.
        String[] tokens = stnStr.split("_");
        if(tokens.length!=2)
            return null;
        
        String network = tokens[0];
        
        tokens = tokens[1].split(":");
        if(tokens.length!=2)
            return null;
        String stnName = tokens[0];
            
        String[] channels = tokens[1].split(",");
        Station station = new Station(stnName, network,new HashMap<String,Stream>());
        
        for(String ch: channels)
            if(ch.length()>0)// can be empty string
                station.addStream(new Stream(ch, stnName));
        
        return station;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNetwork() {
        return miniseedNetwork;
    }

    /**
     * Returns null when no stream has that channel name.
     */
    public Stream getStream(String name) {
        return streams.get(name);
    }

    public HashMap<String,Stream> getStreams() {
        return streams;
    }
    
    /**
     * A live key-set view, so removing a name from it removes that stream from the station.
     */
    public Set<String> getChannelNames()
    {
        return streams.keySet();
    }

    public void addStream(Stream stream) {
        // A stream whose channel name is already present replaces the old one.
        streams.put(stream.getChannelName(),stream);
    }

    public boolean hasSelectedChannels(){
        int n = 0;
        for(Stream s : streams.values())
            if(s.isSelected())
                ++n;
        return n > 0;
    }

    /**
     * Comma delimited list of [miniseedNetwork]_[name]:[channel], one per stream
     * @return 
     */
    public String toSlinktoolString()
    {
        // For network NZ, station WEL with channels HHZ and HHN this gives
        // "NZ_WEL:HHZ,NZ_WEL:HHN", in HashMap order; a station without streams gives "".
        String str="";
        
        for(Stream s : streams.values())
        {
            String strm = miniseedNetwork + "_" + name + ":" + s.getChannelName();
            if(str.length()>0)
                str += ",";
            str += strm;
        }

        return str;
    }

    /**
     * [station name]:[channel]...
     * @return 
     */
    public String getSelectedText()
    {
        // With HHZ and HHN selected this builds "WEL:HHZ,HHN," and trims the final comma; with
        // none selected it returns "".
        String s = "";
        if(hasSelectedChannels()){
            s = name + ":";
            for(Stream ss : streams.values())
                if(ss.isSelected())
                    s += ss.getChannelName()+",";
            if(s.endsWith(","))
                s = s.substring(0,s.length()-1);
        }
        return s;
    }
    
    @Override
    public int compareTo(Station stn) 
    {
        // Plain String ordering is case-sensitive, so "AU" sorts before "NZ" and both before "nz".
        int i = miniseedNetwork.compareTo(stn.miniseedNetwork);
        if(i == 0)
            i = name.compareTo(stn.name);
        
        return i;
    }

    public boolean hasSearch(String search) 
    {
        // A null or empty search matches every station; otherwise matching is a case-sensitive
        // substring test, checking channel names last.
        if(search == null || search.length() == 0)
            return true;
        
        if(name.contains(search) || miniseedNetwork.contains(search))
            return true;
        
        for(Stream s : streams.values())
            if(s.hasSearch(search))
                return true;
        
        return false;
    }

}
