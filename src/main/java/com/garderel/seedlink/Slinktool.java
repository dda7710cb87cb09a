/*
 * Connects to one SeedLink server, loads its list of streams and writes the miniSEED packets of
 * the selected streams to files. requestStations runs a worker thread that reads the cached stream
 * list from disk or asks the server for its STREAMS info, making up to five tries. That text is
 * parsed into Stations, the saved channel selection is reapplied, the text is cached again, and
 * streaming can start straight after. startStreaming runs a second thread that subscribes to each
 * selected stream and passes every packet to writeMiniseed, reconnecting until stop() sets the
 * stop flag. Volatile flags shared with these worker threads keep one fetch and one stream per
 * tool.
 */
package com.garderel.seedlink;

import com.garderel.fileformat.seed.MiniSeed;
import com.garderel.seedlink.gui.SlinkDialog;
import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;

import edu.sc.seis.seisFile.mseed.SeedFormatException;
import edu.sc.seis.seisFile.seedlink.Client;
import edu.sc.seis.seisFile.seedlink.SeedlinkException;
import edu.sc.seis.seisFile.seedlink.SeedlinkPacket;
import edu.sc.seis.seisFile.seedlink.SeedlinkReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Each instance holds one server entry and the Stations loaded from it; clone() copies the
 * settings but none of the readers, flags or threads.
 */
public class Slinktool extends Client {

    /**
     * Only the no-argument startStreaming() checks this; startStreaming(Stations) streams even
     * when it is false.
     */
    boolean _enabled = true;
    /**
     * Kept exactly as given, including any ":port" part, because it is also the cache file name
     * under SEEDLINKHOSTS and appears in thread names and messages.
     */
    String _host = "";
    String _address = "";
    String _outDir = null;
    int _port = 18000;
    int _timeout = 120;
    SlinkStationReceiver _receiver = null;
    /**
     * Set while a station fetch runs, and acceptStations only notifies the receiver while it is
     * set.
     */
    volatile boolean _receivingStations = false;
    /**
     * Set while a stream thread runs; a new startStreaming waits for it to clear.
     */
    volatile boolean _receivingMiniseed = false;
    /**
     * Tells the stream thread to leave its reconnect loop; that thread clears it again on exit.
     */
    volatile boolean _stopMiniseed = false;
    Stations _stations = null;
    /**
     * writeMiniseed drops packets once the output directory holds this many entries, counting
     * files and subdirectories alike.
     */
    int _maxFiles = 1000;
    /**
     * Reader used for the STREAMS request, kept so stop() can close a fetch that is in progress.
     */
    SeedlinkReader _reader = null;
    /**
     * Reader of the running stream thread, published so stop() can close it from another thread.
     */
    volatile SeedlinkReader _streamReader = null;
    String _fdsnws = SourceList.DEFAULTFDSNWS;
    boolean hasFdsnws() { return _fdsnws != null && _fdsnws.length() > 0;}
    /**
     * Space-separated "NET.STA.LOC.CHAN" tokens, either loaded from properties or rebuilt by
     * getPropChans, and reapplied whenever a new station list is accepted.
     */
    String _propChans = null;
    
    //
    // Static
    //
    public static final String SEEDLINKHOSTS = PropertyFile.DEFAULT_EQSUITE_FOLDER + "seedlinkhosts" + PropertyFile.SEP;
    /**
     * One cached stream-list file per host entry is kept in this directory.
     */
    public static final File SLINKHOSTS_DIR = new File(SEEDLINKHOSTS);
    /**
     * Standalone launch that shows the dialog; if the system look and feel cannot be set, the
     * default one stays.
     */
    public static void main(String[] args) {

        // Set a look and feel
        try {
            UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | 
                InstantiationException | IllegalAccessException | 
                UnsupportedLookAndFeelException ex) {
        }  
        
        SlinkDialog dlg = new SlinkDialog(null, false);
        dlg.setSize(400, 400);
        dlg.setVisible(true);
    }
    
    public Slinktool() {
        
    }
    
    public Slinktool(String host, String fdsnwsServer) {
        setHost(host, fdsnwsServer);
    }
    
    /**
     * "example.org:18001" gives address "example.org" and port 18001, while "example.org" gives
     * port 18000; a port that is not numeric makes parseInt throw.
     */
    public final void setHost(String host, String fdsnwsServer) {
        _host = host;
        // A "host:port" entry reaches a server on another port than 18000.
        int colon = host.lastIndexOf(':');
        _address = colon > 0 ? host.substring(0, colon) : host;
        _port = colon > 0 ? Integer.parseInt(host.substring(colon + 1)) : 18000;
        // A null or empty web service entry falls back to the first entry of SourceList.
        if(fdsnwsServer == null || fdsnwsServer.length() == 0) {
            _fdsnws = SourceList.DEFAULTFDSNWS;
        } else {
            _fdsnws = fdsnwsServer;
        }
    }
    
    public Stations getStations() { return _stations; }
    
    public final void setReceiver(SlinkStationReceiver receiver) {
        _receiver = receiver;
    }
    
    /**
     * Does nothing for an empty host, and prints a message if a fetch is already running. Unless
     * retrieveFromHost is set, the cached file is tried first and the server is asked only when no
     * file can be read.
     */
    public void requestStations(boolean startWhenGotten, boolean retrieveFromHost) {
        if(_host.isEmpty()) return;
        if(!_receivingStations) {
            final boolean startWhenGot = startWhenGotten;
            final boolean retFromHost = retrieveFromHost;
            // The flag is set before the thread starts, so a second call made in between is turned
            // away.
            _receivingStations = true;
            final Slinktool slinktool = this;
            Thread t = new Thread("Slinktool stations:" + _host) {
                @Override
                public void run() {
                    String infoString = null;
                    String err = null;
                    
                    if(!retFromHost) {
                        // see if we have a recent one saved to disk...
                        infoString = slinktool.readHostFile();
                    }
                    if(infoString == null) {
                        // Clears _stations and shows a status message to the receiver while the
                        // fetch runs.
                        slinktool.acceptStations(null, "Retrieving from remote server...");
                        boolean success = false;
                        // Each try makes a new reader and stores it in _reader, so stop() can
                        // close it.
                        for(int i=0; i < 5 && !success; i++) {
                            try {
                                _reader = new SeedlinkReader(_address, _port, _timeout);
                                infoString = _reader.getInfoString("STREAMS");
                                _reader.close();
                                success = true;
                            } catch(SeedFormatException sfe) {
                                sfe.printStackTrace(System.out);
                                err = "Seed Format Error: " + sfe.getMessage();
                            } catch(SeedlinkException sle) {
                                sle.printStackTrace(System.out);
                                err = "SeedLink Error: " + sle.getMessage();
                            } catch(UnknownHostException uhe) {
                                uhe.printStackTrace(System.out);
                                err = "Unknown Host: " + _host;
                            } catch(IOException ioe) {
                                ioe.printStackTrace(System.out);
                                err = "IO Error: " + ioe;
                            }
                            if(!success) {
                                if(_reader != null && _reader.isConnected()) _reader.close();
                                // Each failure is shown with its try index appended, for example
                                // "IO Error: ... 2" on the third try.
                                slinktool.acceptStations(null, err + " " + i);
                            }
                        }
                        // When every attempt failed the error stays shown: once the flag is cleared
                        // here, the acceptStations call below no longer notifies the receiver.
                        if(slinktool._receivingStations && !success) {
                            slinktool.acceptStations(null, err);
                            slinktool._receivingStations = false;
                        }
                    }
                    // After five failures infoString is still null, so an empty Stations is stored
                    // and no cache file is written; a later startStreaming then finds no stations
                    // and returns at once.
                    slinktool.acceptStations(infoString);
                    if(startWhenGot) slinktool.startStreaming();
                    _receivingStations = false;
                }
            };
            t.start();
        } else {
            System.out.println("Already requesting stations");
        }
    }
    
    /**
     * Holds the same Station objects as _stations, limited to those with a selected channel; it is
     * empty when no stations are loaded.
     */
    public Stations inUseStations() {
        Stations s = new Stations();
        if(_stations != null) {
            Iterator<Station> iter = _stations.iterator();
            while(iter.hasNext()) {
                Station stn = iter.next();
                if(stn.hasSelectedChannels()) s.add(stn);
            }
        }
        return s;
    }
    
    /**
     * Stops any running stream first. Because startStreaming(Stations) stores its argument,
     * _stations afterwards holds only the stations that have selections.
     */
    public void startStreaming() {
        stop();
        if(_enabled) {
            startStreaming(inUseStations());
        }
    }
    
    public void startStreaming(Stations stns) { 
        // since this is called by jbutton and by another thread we make sure
        // we are not still processing from last call
        long timeout = System.currentTimeMillis() + 60000;
        try {
            while(_receivingMiniseed && System.currentTimeMillis() < timeout) {
                Thread.sleep(1000);
            }
        } catch(InterruptedException ex) {
            Logger.getLogger(Slinktool.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        _receivingMiniseed = true;
        _stopMiniseed = false;
        _stations = stns;

        // An empty selection clears the running flag and starts no thread.
        if(stns == null || stns.isEmpty()) { _receivingMiniseed = false; return; }
        
        //
        // Separate thread for this for now - could be done by schedule service..
        //
        final Slinktool slinktool = this;
        Thread t = new Thread("Slinktool stream:" + _host) {
            @Override
            public void run() {
                SeedlinkReader reader = null;
                String err = null;
                // Each pass opens a new connection, and after a drop or an error the loop starts
                // over until _stopMiniseed is set.
                do {
                    try {

                        System.out.println("Slinktool START " + getHost());
                        reader = new SeedlinkReader(_address, _port, _timeout);
                        _streamReader = reader;

                        System.out.println("IsConnected 1? " + reader.isConnected());
                        
                        // One select and one DATA command for each selected stream, all sent
                        // before endHandshake.
                        for(Station stn : _stations) {
                            Collection<Stream> ss = stn.getStreams().values();
                            for(Stream s : ss) {
                                if(s.isSelected()) {
                                    reader.select(stn.getNetwork(), stn.getName(), s.getLocation(), s.getChannelName());
                                    reader.sendCmd("DATA");
                                }
                            }
                        }
                        System.out.println("IsConnected 2? " + reader.isConnected());
                        reader.endHandshake();
                        System.out.println("IsConnected 3? " + reader.isConnected());
                        System.out.println("IsVerbose ? " + reader.isVerbose());
                        while(reader.hasNext()) {

                            SeedlinkPacket slp = reader.readPacket();

                            byte[] b = slp.getMseedBytes();
                            slinktool.acceptMiniseed(b, null);
                            
                            // The flag is checked after each packet. This reader is also kept in
                            // _streamReader, so stop() can close it while it waits for data.
                            if(_stopMiniseed) reader.close();
                        }
                        // hasNext went false without a stop request, so the server ended the link.
                        if(!_stopMiniseed) err = "SeedLink Connection lost: " + _host;
                    } catch(SeedlinkException sle) {
                        err = "SeedLink Error [" + _host + ":" + _port + "]: " + sle.getMessage();
                    } catch(UnknownHostException uhe) {
                        err = "Unknown Host Error [" + _host + ":" + _port + "]: " + uhe.getMessage();
                    } catch(IOException ioe) {
                        err = "IO Error: " + ioe;
                    }
                    if(reader != null) reader.close();
                    // A null packet sends the message to the error path of acceptMiniseed, which
                    // prints it.
                    if(err != null) slinktool.acceptMiniseed(null, err);
                    // Waits two seconds before reconnecting so a failing server is not retried in
                    // a tight loop.
                    if(!_stopMiniseed) {
                        try {
                            Thread.sleep(2000);
                        } catch(InterruptedException iie) {}
                    }
                } while(!_stopMiniseed);
                // Clears both flags so the next startStreaming does not wait.
                _stopMiniseed = false;
                _receivingMiniseed = false;
            }
        };
        t.start();
    }
    
    /**
     * Closes _reader, the stream-list reader, which ends a pending station fetch. It also closes
     * the stream reader, so a waiting stream thread sees the flag and exits.
     */
    public void stop() {
        _stopMiniseed = true;
        _receivingStations = false;
        if(_streamReader != null) _streamReader.close();
        if(_reader != null && _reader.isConnected()) {
            _reader.close();
        }
    }

    
    /**
     * Joins the non-empty toSlinktoolString values with commas; if the middle of three stations
     * gives "", the result is "A,C", and an empty list gives "".
     */
    public static String makeStationString(ArrayList<Station> stns) {
        String s = "";
        
        for(Station stn : stns) {
            String stnstr = stn.toSlinktoolString();
            if(!stnstr.isEmpty()) {
                if(!s.isEmpty()) s = s + ",";
                s = s + stnstr;
            }
        }
        
        return s;
    }
    
    public void setOutDir(String dir) {
        _outDir = dir;
    }
    
    /**
     * A null packet means error holds a message to print.
     */
    public void acceptMiniseed(byte[] pkt, String error) {
        writeMiniseed(_outDir, pkt, error);
    }
    
    public void setMaxFiles(int n) { _maxFiles = n; }
    
    /**
     * Makes basedir if it is missing and skips the packet once the directory is full. Otherwise it
     * parses the bytes with MiniSeed and writes them to the path built by getPacketPath. Read or
     * write errors are printed, not thrown.
     */
    public void writeMiniseed(String basedir, byte[] pkt, String error) {
        if(pkt == null) {
            System.err.println(error);
        } else {
            File base = new File(basedir);
            if(!base.exists()) base.mkdirs();
            if(base.isDirectory()) {
                int n = base.list().length;
                if(n >= _maxFiles) {
                    return;
                }
            }
            MiniSeed ms = new MiniSeed();
            ByteArrayInputStream is = new ByteArrayInputStream(pkt);
            try {
                ms.read(is);
                SiteDataSet sds = ms.getSiteDataSet();
                if(sds != null) {
                    String path = getPacketPath(basedir, sds);
                    if(path != null) {
                        ms.write(sds, path);
                    }
                }
            } catch(IOException ex) {
                System.out.println("Cant write MS packet:" + ex.getMessage());
            }
        }
    }
    
    /**
     * Builds "<getFilename>_<first channel>.ms" inside baseDir. It returns null when there are no
     * channels, or when the name holds a path separator or NUL that would place the file outside
     * baseDir; writeMiniseed then skips the packet.
     */
    public String getPacketPath(String baseDir, SiteDataSet sds) {
        String path = null;
        if(sds != null) {
            ArrayList<Channel> chans = sds.getChannelsNoSort();
            if(chans.size() > 0) {
                String chanStr = chans.get(0).getName();
                String name = getFilename(sds) + "_" + chanStr + ".ms";
                if(name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                        || name.indexOf(File.separatorChar) >= 0
                        || name.indexOf('\0') >= 0) {
                    return null;
                }
                // "/" joins the parts on every platform.
                path = baseDir + "/" + name;
            }
        }
        return path;
    }
    
    /**
     * Dots and spaces in "<date-time text> <first child name>" become underscores. With no start
     * calendar it returns "", so the packet file is named like "_BHZ.ms".
     */
    public String getFilename(SiteDataSet sds) {
        String str = "";
        SeisCalendar cal = sds.getStartCalendar();
        if(cal != null) {
            str = "" + cal.getDateTimeText(1) 
                + " " 
                + sds.getFirstChild().getName();
            str = str.replace(".", "_");
            str = str.replace(" ", "_");
        }
        return str;
    }

    /**
     * For Slinktool this is called after we get the stations string
     * 
     * @param infoString 
     */
    public void acceptStations(String infoString) {
        Stations stations;
        if(infoString != null && !infoString.isEmpty()) {
            stations = InfoParser.parseStationsXmlString(infoString);
        } else {
            stations = new Stations();
        }
        // convert the infoString to stations
        // pick out what is used and apply to _stations
        acceptStations(stations, null);
        writeHostFile(infoString);
    }
    
    /**
     * Write the stations string. The infoString is saved on the local 
     * file system. This provides a means to save the original list of stations,
     * rather than what the user has changed it to. User still might want
     * to go and get the full list.
     * 
     * @param infoString station string
     */
    public void writeHostFile(String infoString) {
        if(infoString == null || infoString.length() <= 0) return;
        SLINKHOSTS_DIR.mkdirs();
        String path = SEEDLINKHOSTS + _host;
        
        try {
            PrintWriter writer = new PrintWriter(path, "UTF-8");
            writer.print(infoString);
            writer.close();
        } catch(FileNotFoundException | UnsupportedEncodingException e) {
            System.out.println("Error writeHostFile [" + path + "] " 
                + e.getMessage()
            );
        }
    }
    
    /**
     * Returns null when the file is missing or unreadable, which makes requestStations ask the
     * server. Bytes outside 9..126 are only logged, and the text is still returned.
     */
    public String readHostFile() {
        String s = null;
        String path = SEEDLINKHOSTS + _host;
        try {
            
            Path p = Paths.get(path);
            byte[] b = Files.readAllBytes(p);
            for(int i=0; i < b.length; i++) {
                if(b[i] < 9 || b[i] > 126) {
                    System.out.println("Bad Char[" + i + "]=" + b[i]);
                }
            }
            s = new String ( b, StandardCharsets.UTF_8 );
        } catch(IOException e) {
            System.out.println("Error readHostFile [" + path + "] " 
                + e.getMessage());
        }
        return s;
    }
    /**
     * Use stations String to set available Seedlink stations and mark the
     * ones saved in _stations to "isUse()"
     * 
     * @param stations these are meant to be in use
     * @param error 
     */
    public void acceptStations(Stations stations, String error) {
        _stations = stations;
        applyPropChans();
        if(_receiver != null && _receivingStations) {
            _receiver.receiveStations(stations, error);
        }
    }
    
    public void setPropChans(String s) { _propChans = s; }
    /**
     * Builds "NET.STA.LOC.CHAN " for each selected stream, with a trailing space, e.g.
     * "IU.ANMO.00.BHZ ". It also replaces _propChans; with no stations loaded it returns the stored
     * _propChans ("" when none) unchanged.
     */
    public String getPropChans() {
        if(!hasStations()) return _propChans == null ? "" : _propChans;
        String s = "";
        if(_stations != null) {
            for(Station stn : _stations) {
                Collection<Stream> streams = stn.getStreams().values();
                for(Stream strm : streams) {
                    if(strm.isSelected()) {
                        String ss = stn.getNetwork() + "." + stn.getName() + "." 
                                + strm.getLocation() + "." 
                                + strm.getChannelName() + " ";
                        s = s + ss;
                    }
                }
            }
        }
        // This is stored even when empty, so loaded stations with nothing selected leave no saved
        // channels.
        _propChans = s;
        return s;
    }
    
    /**
     * Tokens are split on single spaces, and the trailing space leaves no empty token. Only tokens
     * with four dot-separated pieces are used, and the lookup takes pieces 0, 1 and 3. It only
     * switches streams on, never off.
     */
    public void applyPropChans() {
        if(_propChans != null && _stations != null) {
            String[] streams = _propChans.split(" ");
            for(String strm : streams) {
                String[] pieces = strm.split("\\.");
                if(pieces.length == 4) {
                    Stream sm = _stations.getStream(pieces[0], pieces[1], pieces[3]);
                    if(sm != null) {
                        sm.setUse(true);
                    }
                }
            }
        }
    }
    
    public void setEnabled(boolean enabled) { _enabled = enabled; }
    
    public boolean isEnabled() { return _enabled; }
    
    public String getHost() { return _host; }
    
    public String getFdsnws() { return _fdsnws; }

    public boolean hasStations() { return _stations != null && _stations.size() > 0; }
    
    /**
     * Stores the list without applying _propChans or notifying the receiver.
     */
    public void setStations(Stations stations) {
        _stations = stations;
    }
    
    @Override
    public String toString() { return _host; }
    
    /**
     * Only clears the flag; a fetch in progress keeps running, but its results no longer reach the
     * receiver.
     */
    public void stopStations() { _receivingStations = false; }
    
    @Override
    public Object clone() {
        // The receiver is shared, the stations are cloned, and the flags and readers start fresh,
        // so the copy is idle.
        Slinktool s = new Slinktool();
        s._enabled = _enabled;
        s._host = _host;
        s._address = _address;
        s._fdsnws = _fdsnws;
        s._maxFiles = _maxFiles;
        s._outDir = _outDir;
        s._port = _port;
        s._propChans = _propChans;
        s._receiver = _receiver;
        s._stations = _stations == null ? null : (Stations) _stations.clone(); 
        s._timeout = _timeout;
        return s;
    }

}
