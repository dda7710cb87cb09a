package com.garderel.wave;

import com.garderel.wave.vectorsum.VectorSum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * ChannelSet is a collection of three channels collected together from which
 * a three component waveform has been constructed. A ChannelSet is part of a
 * SiteData object. 
 *
 *
 */
public final class ChannelSet extends SeisItem {

    /**
     * The rotation angles are kept separately for each units code, and a missing key means 0
     * degrees.
     */
    HashMap<Integer,Integer> fRotationHorizonalDegrees = new HashMap<>();
    HashMap<Integer,Integer> fRotationVerticalDegrees = new HashMap<>();
    /**
     * Cache of vector sums keyed by units code, filled on first request by getVectorSum.
     */
    HashMap<Integer,Waveform> fVectorSum = new HashMap<>();
    
    ArrayList<double[]> poles = null;
    ArrayList<double[]> zeros = null;
    float normalizingFactor = 1.0f;
    /**
     * Creates a new instance of ChannelSet
     */
    public ChannelSet() {
    }

    public ChannelSet(String name){
        this.setName(name);
    }
    
    /**
     *
     * @return The name.
     */
    @Override
    public String getName(){
        return super.getName();
    }
    
    /**
     * Set the name. Maximum name length is 2. If
     * more than two character names will be truncated to two
     * characters.
     *
     * @param nm The name.
     */
    @Override
    public void setName(String nm) {
        // A null name throws here. "u" is stored as "_", and longer names are cut to two
        // characters, so " ABC" becomes "AB".
        String n = nm.trim();
        if("u".equals(n)){
            n = "_";
        }
        if(n.length() > 2){
            n = n.substring(0,2);
        }
        super.setName(n);
    }

    /**
     * Find the E Channel for the ChannelSet. If more than one then this
     * probably will not work since not all the items will be the same.
     *
     * @param u Channel Units to match.
     *
     * @return An E channel.
     */
    public Channel getEastChannel(int u){
        // Returns the first match in sorted order, or null.
        SortedChannels chans = getChannels();
        for(Channel chan:chans){
            if(chan.getUnits()==u && chan.isEast()){
                return chan;
            }
        }
        return  null;
    }

	/**
     * Find the N Channel for the ChannelSet. If more than one then this
     * probably will not work since not all the items will be the same.
     *
     * @param u Channel Units to match.
     *
     * @return An N channel.
     */
    public Channel getNorthChannel(int u){
        SortedChannels chans = getChannels();
        for(Channel chan:chans){
            if(chan.getUnits()==u && chan.isNorth()){
                return chan;
            }
        }
        return  null;
    }

    /**
     * Find the UP Channel for the ChannelSet. If more than one then this
     * probably will not work since not all the items will be the same.
     *
     * @return An UP channel.
     */
    public Channel getUpChannel(){
        return getUpChannel(-1);
    }
    
    /**
     * Find the UP Channel for the ChannelSet. If more than one then this
     * probably will not work since not all the items will be the same.
     *
     * @param u Channel Units to match.
     *
     * @return An UP channel.
     */
    public Channel getUpChannel(int u){
        SortedChannels chans = getChannels();
        for(Channel chan:chans){
            // A units value of -1 matches a vertical channel of any units.
            if((chan.getUnits()==u || u==-1) && chan.isVertical()){
                return chan;
            }
        }
        return  null;
    }
    
    /**
     * Remove a channel item from the ChannelSet. Only the first
     * item ina multiple collection of items will match.
     *
     * @param c The channel.
     */
    @Override
    public void removeChannel(Channel c){ 
        final SeisHash kids = getChildren();
        if(kids == null){
            return;
        }
        Channel item;
        final Iterator e = kids.values().iterator();
        while(e.hasNext()){
            item = (Channel)e.next();
            // A match needs the same channel name, and c must also belong to a set with this set's
            // name under a parent with c's site code. Only the first match is removed.
            if(item.getName() == null ? c.getName() == null : item.getName().equals(c.getName())){
                if(getName().equals(c.getChannelSet().getName()) && getParent().getName().equals(c.getSiteCode())){
                    getChildren().remove(c.getName());
                    return;
                }
            }
        }
    }
    
    public String getMiniSeedLocation(){
        // Builds a two-character location code: unnamed forms become two spaces, and a single
        // character is padded, so "A" becomes "A0".
        String name = fName.trim().toUpperCase();
        if(name.length() == 0 || name.equals("UN") || name.equals("UNNAMED") || name.equals("_") || name.equals("U")){
            return "  ";
        }
        if(name.length() == 1){
            return name + "0";
        }
        return name.substring(0,2);
    }
    
    public void incRotation(int incDegreesNE, int incDegreesVertical, int units, int displayUnits){
        int horizontal = this.getHorizontalDegrees(units);
        int vertical = this.getVerticalDegrees(units);
        horizontal += incDegreesNE;
        // Wraps the angle into 0 to 359: 350 plus 20 gives 10, and -30 gives 330.
        if(horizontal >= 360){
            horizontal = Math.abs(360 - horizontal);
        }
        else if(horizontal < 0){
            horizontal = 360 + horizontal;
        }
        
        int newVert = vertical +incDegreesVertical;
        // The increment is trimmed so the tilt stays within -90 to 90: at 80 with +20 the
        // increment becomes 10.
        if(newVert > 90){
            incDegreesVertical = 90 - vertical;
        }
        else if (newVert < -90){
            incDegreesVertical = -90 - vertical;
        }
        
        vertical +=incDegreesVertical;
        
        fRotationHorizonalDegrees.put(units, horizontal);
        fRotationVerticalDegrees.put(units, vertical);
        this.rotateWave(units,displayUnits);
    }
    
    public void rotateWave(int units, int displayUnits){
        // The vector sum is built and cached before the waves are rotated, so it reflects
        // unrotated data.
        this.getVectorSum(units,displayUnits); // create vector sum before rotation
        // The stored angle is offset by 90 degrees. With stored angles of 0, sin is 1 and cos and
        // sini are 0, so each component keeps its own value.
        int horizontal = getHorizontalDegrees(units)+90;
        int vertical = getVerticalDegrees(units);
        Channel eastChan = getEastChannel(units);
        Channel northChan = getNorthChannel(units);
        Channel vertChannel = getVerticalChannel(units);
        if(eastChan==null || northChan==null || vertChannel==null || (horizontal==0 && vertical==0)){
             return; // nothing to do here
        }
        if(eastChan.getWaveforms().isEmpty() || northChan.getWaveforms().isEmpty()|| vertChannel.getWaveforms().isEmpty()){
            return; // no waveforms
        }
        float sin = (float)Math.sin(Math.toRadians(horizontal));
        float cos = (float)Math.cos(Math.toRadians(horizontal));
        float sini = (float)Math.sin(Math.toRadians(vertical));
        float cosi = (float)Math.cos(Math.toRadians(vertical));
        
        eastChan.fFilteredWave = null; // reset
        northChan.fFilteredWave = null; // reset
        vertChannel.fFilteredWave = null; // reset
        Waveform east = eastChan.getFilteredWave();
        Waveform north = northChan.getFilteredWave();
        Waveform vert = vertChannel.getFilteredWave();
        float[] eastSamples = east.getSamples();
        // The sample arrays are overwritten in place, so the untouched copies feed every formula.
        // Without them, later loops would read values that are already rotated.
        float[] e = eastSamples.clone(); // has to be a different array
        float[] northSamples = north.getSamples();
        float[] n = northSamples.clone(); // has to be a different array
        float[] vertSamples = vert.getSamples();
        float[] z = vertSamples.clone(); // has to be a different array
        
        // rotate northSamples data
        int offsetEast = east.getSampleNumAtCalendar(north.getStartCalendar());
        for(int i=0;i<northSamples.length;i++){
            northSamples[i] = (sin * northSamples[i]);
            if(i+offsetEast < e.length && i+offsetEast >= 0){
                northSamples[i] += (-cos * e[i+offsetEast]);
            }
        }
        
        // rotate east samples
        int offsetNorth = north.getSampleNumAtCalendar(east.getStartCalendar());
        int offsetVertical = vert.getSampleNumAtCalendar(east.getStartCalendar());
        for(int i=0;i<eastSamples.length;i++){
            eastSamples[i] = (cosi * sin * e[i]); 
            if(offsetVertical+i < z.length && offsetVertical+i >= 0){
                eastSamples[i] += (sini * z[i+offsetVertical]);
            }
            if(i+offsetNorth < n.length && i+offsetNorth >= 0){
                eastSamples[i] += (cosi * cos * n[i+offsetNorth]);
            }
        }
        offsetNorth = north.getSampleNumAtCalendar(vert.getStartCalendar());
        offsetEast = east.getSampleNumAtCalendar(vert.getStartCalendar());
        for(int i=0;i<vertSamples.length;i++){
            vertSamples[i] =  (cosi * z[i]); 
            if(offsetEast+i < e.length && offsetEast+i >= 0){
                vertSamples[i] += (-sini * sin * e[i+offsetEast]);
            }
            if(offsetNorth+i < n.length && offsetNorth+i >= 0){
                vertSamples[i] += (-sini * cos * n[i+offsetNorth]);
            }
        }
        // The rotated waves are stored back on their channels.
        eastChan.fFilteredWave = east;
        northChan.fFilteredWave = north;
        vertChannel.fFilteredWave = vert;
    }
    
    /**
     * Gives an empty string when the units have no rotation or a component is missing. Peak
     * percentages are shown only once both P and S arrivals exist.
     */
    public String getRotationText(Channel selected){
        if(selected == null){return "";}
        int units = selected.getUnits();

        if(this.getHorizontalDegrees(units)==0 && this.getVerticalDegrees(units)==0){
            return "";
        }
        
        if(selected.getSite().getArrival("P")!=null && selected.getSite().getArrival("S")!=null){
            Channel east = this.getEastChannel(units);
            Channel north = this.getNorthChannel(units);
            Channel up = this.getUpChannel(units);
        
        if(east==null || north==null || up==null){
            return "";
        }
        
        SiteData sd = (SiteData)fParent;
        if(sd!=null){
            // The arrival peaks are recomputed before the per-channel P and S peaks are read.
            sd.setArrivalPeaks(units); 
        }
        String text = String.format("<html>Peak Signal: <b>East</b> P %.1f%% S %.1f%%; <b>North</b> P %.1f%% S %.1f%%; <b>Up</b> P %.1f%% S %.1f%%</html>",
                new Object[]{east.getPeakP(),east.getPeakS(),north.getPeakP(),north.getPeakS(),up.getPeakP(),up.getPeakS()});
        return text;
        }
        else {
            if(this.getHorizontalDegrees(units)==0 && this.getVerticalDegrees(units)==0){
            return "";
             }
            return "Pick P and S arrivals to show relative amplitude after rotation";
        }
        
    }
    
    /**
     * The cache key is units alone, so displayUnits only matters on the first call for those
     * units. If no channel matches displayUnits, nothing is cached and null is returned.
     */
    public Waveform getVectorSum(int units, int displayUnits){
        if(fVectorSum.get(units)==null){
            ArrayList<Channel> chans = new ArrayList<>();
            for (Channel chan : this.getChannelsNoSort()) {
                if (chan.getUnits() == units) {
                    chans.add(chan);
                }
            }
            VectorSum vs = new VectorSum(chans);
            ChannelSet vsChannelSet = vs.getChannelSet();

            if (vsChannelSet != null) {
                for (Channel chan : vsChannelSet.getChannelsNoSort()) {
                    if (chan.getUnits() == displayUnits) {
                        if(units==displayUnits){
                            fVectorSum.put(units, chan.getWaveform());
                        }
                        else {    
                            // When the display units differ from the source units, the true
                            // waveform is stored instead of the plain one.
                            fVectorSum.put(units, chan.getTrueWaveform());
                        }
                    }
                }
            }
        }
        return fVectorSum.get(units);
    }
    
    public int getHorizontalDegrees(int units){
        Integer h = fRotationHorizonalDegrees.get(units);
        if(h==null){
            h = 0; // Integers will return null
        }
        return h;
    }
    
    public int getVerticalDegrees(int units){
        Integer v = fRotationVerticalDegrees.get(units);
        if(v==null){
            v = 0; // Integers will return null
        }
        return v;
    }
    
    public ArrayList<double[]> getPoles(){
        return poles;
    }
    
    public ArrayList<double[]> getZeros(){
        return zeros;
    }
    
    public float getNormalizingFactor(){
        return normalizingFactor;
    }
    
    public void setPoles(ArrayList<double[]> poles){
        this.poles = poles;
    }
    
    public void setZeros(ArrayList<double[]> zeros){
        this.zeros = zeros;
    }
    
    public void setNormalizingFactor(float normalizingFactor){
        this.normalizingFactor = normalizingFactor;
    }
    
    /**
     * Channels with unknown units (0) are given the units of the first
     * channel that has known units.
     */
    @Override
    public void fillUnknownUnits(){
        int units = 0;
         for(Channel c:this.getChannelsNoSort()){
            int cu = c.getUnits();
            if(cu != 0){
                units = cu;
                break;
            }
        }
         
        // If every channel has unknown units, nothing changes.
        if(units != UNKNOWN){
            for (Channel c : this.getChannelsNoSort()) {
                if (c.getUnits() == UNKNOWN) {
                    c.setUnits(units);
                }
            }
        }
    }
    
    @Override
    public SiteData getSite(){
        // Returns null when the set has no parent, otherwise the parent cast to SiteData.
        SiteData site = null;
        if(this.getParent()!=null){
            site = (SiteData)this.getParent();
        }
        return site;
    }

}
