/*
 * Holds one Slinktool per configured SeedLink host, loads them from SlinkProps by index and saves
 * them back. setProps must come before load or store, or each only prints a message. The output
 * directory and start and stop calls are passed to every tool.
 */
package com.garderel.seedlink;

import java.util.ArrayList;

public class Slinktools extends ArrayList<Slinktool> {
    
    SlinkProps _props = null;
    String _outDir = "";
    boolean _onlyShowSelected = false;
    
    public void setProps(SlinkProps props) {
        _props = props;
    }
    
    public SlinkProps getProps() {
        return _props;
    }
    
    public String getOutDir() { return _outDir; }
    /**
     * Pushes the directory to the tools in the list now; tools added later get it only from load
     * or store.
     */
    public void setOutDir(String dir) { 
        for(Slinktool slink : this) slink.setOutDir(dir);
        _outDir = dir; 
    }
    
    /**
     * Replaces the whole list. Index i of every per-host getter describes the same host, and the
     * channel text is kept until that tool's stations arrive.
     */
    public void load() {
        if(_props == null) {
            System.out.println("Set Slinktools _props!");
        } else {
            clear();
            _outDir = _props.getOutDir();
            _onlyShowSelected = _props.getShowSelected();
            int n = _props.getNumHosts();
            for(int i=0; i < n; i++) {
                String host = _props.getHost(i);
                String fdsnws = _props.getFdsnws(i);
                boolean enabled = _props.getEnabled(i);
                String chans = _props.getChannels(i);
                Slinktool slink = new Slinktool(host, fdsnws);
                slink.setEnabled(enabled);
                slink.setPropChans(chans);
                slink.setOutDir(_outDir);
                add(slink);
            }
        }
    }
    
    public void store() {
        if(_props != null) {
            // Removes the old entries before rewriting indices 0..n-1 in list order, so entries
            // left from a longer list do not remain.
            _props.removeSlinktools();
            int i=0;
            for(Slinktool st : this) {
                // This also refreshes each tool's _propChans from its current selection. A tool
                // with no stations loaded keeps its stored channels.
                String pc = st.getPropChans();
                _props.setHost(st.getHost(), st.getFdsnws(), i);
                _props.setChannels(pc, i);
                _props.setEnabled(st.isEnabled(), i);
                i++;
            }
            _props.setOutDir(_outDir);
            _props.setShowSelected(_onlyShowSelected);
            // Re-pushes the output directory to every tool.
            setOutDir(_outDir);
        } else {
            System.out.println("Slinktools.store(). no props");
        }
    }
    
    /**
     * Matches on station name only, without the network, and returns the first tool that has a
     * match, or null.
     */
    public String getSource(String station) {
        for(Slinktool slink : this) {
            Stations stns = slink.getStations();
            if(stns != null) {
                for(Station stn : stns) {
                    if(stn.getName().equals(station)) return slink.getHost();
                }
            }
        }
        return null;
    }
    
    /**
     * Each tool uses its cached list when there is one and starts streaming on its own thread.
     */
    public void requestStationsAndStart() {
        for(Slinktool slink : this) {
            slink.requestStations(true, false);
        }
    }
    
    public void stop() {
        for(Slinktool slink : this) {
            slink.stop();
        }
    }
    
    /**
     * Stops the tool first so its threads end; a call typed as remove(Object) goes to ArrayList
     * and does not stop it.
     */
    public void remove(Slinktool slink) {
        slink.stop();
        super.remove(slink);
    }
    
    /**
     * Runs on its own thread because each startStreaming can block for up to 60 seconds waiting
     * for an earlier stream.
     */
    public void start() {
        Thread t = new Thread("Slinktools start") {
            @Override
            public void run() {
                for(Slinktool slink : Slinktools.this) {
                    slink.startStreaming();
                }
            }
        };
        t.start();
    }
    
    public boolean getOnlyShowSelected() { return _onlyShowSelected; }
    
    public void setOnlyShowSelected(boolean show) { _onlyShowSelected = show; }
    
    public boolean hasHost(String host) {
        for(Slinktool slink : this) {
            // Compares the full entry, port included, ignoring case.
            if(slink._host.equalsIgnoreCase(host)) return true;
        }
        return false;
    }
    
    @Override
    public Object clone() {
        // Each tool is cloned, while the properties object is shared.
        Slinktools st = new Slinktools();
        for(Slinktool s : this) st.add((Slinktool)s.clone());
        st._props = _props;
        st._outDir = _outDir;
        st._onlyShowSelected = _onlyShowSelected;
        return st;
    }

}
