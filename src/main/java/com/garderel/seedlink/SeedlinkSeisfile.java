package com.garderel.seedlink;

import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedFormatException;
import edu.sc.seis.seisFile.seedlink.SeedlinkException;
import edu.sc.seis.seisFile.seedlink.SeedlinkPacket;
import edu.sc.seis.seisFile.seedlink.SeedlinkReader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Polls a Seedlink server on a single-thread scheduler every TIMEDELAY ms. Each poll writes each
 * selected stream's records to a miniSEED file in the output directory.
 */
public class SeedlinkSeisfile implements Runnable {

    /**
     * The scheduling uses a fixed delay, so a slow poll pushes the next one back instead of
     * overlapping it.
     */
    public static final int TIMEDELAY = 45000; // in milliseconds
    /**
     * Caps the packets read per stream in one poll, so one busy stream cannot hold the poll
     * indefinitely.
     */
    private final int maxRecords = 100; // maximum records read per stream request

    private String directoryPath;
    private volatile boolean run = true;
    private volatile boolean getData = true; // if there are no stations yet when we first start up we don't want to get data
    private String _host = "rtserve.iris.washington.edu";
    private final int _port = 18000;
    private final int timeoutSeconds = 120; // time out for seedlink reads
    boolean verbose = false;
    private volatile HashMap<String, Station> _stnMap;
    private String stations;

    public SeedlinkSeisfile(String host, String outputDir, String stns) {
        _host = host;
        directoryPath = outputDir;
        _stnMap = Station.makeStationsFromString(stns);
        stations = stns;
    }

    @Override
    public void run() {
        // Resetting both flags lets an instance stopped by halt() be started again.
        run = true;
        getData = true;

        // With no stations or no output directory, fetching is off but the scheduler still starts.
        // That way halt() can stop it and setStations can turn fetching back on.
        if (_stnMap.isEmpty() || !new File(directoryPath).exists()) {
            getData = false;
            Logger.getLogger(SeedlinkSeisfile.class.getName()).log(Level.SEVERE, "Unable to create seedlink reader: no stations selected");
        }
        System.out.println(new Date() + " SEEDLINK - Starting seedlink seisfile for host " + _host);
        // use a scheduled executor service to: getdata/setup reader
        final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
        // Each tick fetches first and checks the stop flag second. After halt(), at most one more
        // fetch runs before shutdown.
        final Runnable processDataCmd = new Runnable() {
            @Override
            public void run() {
                if (getData) {
                    // Reads the current _stnMap on every tick, so a replaced station map takes
                    // effect on the next poll.
                    getData(_stnMap, _host);
                }
                if (!run) {
                    System.out.println(new Date() + " SEEDLINK - Stopping seedlink for host " + _host);
                    service.shutdown();
                }
            }
        };
        // An initial delay of 0 makes the first poll immediate. run() returns at once and polling
        // continues on the executor's thread.
        service.scheduleWithFixedDelay(processDataCmd, 0, SeedlinkSeisfile.TIMEDELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * tell this thread to halt
     */
    public void halt() {
        // Only sets the flag; the executor shuts itself down at the end of its next tick.
        run = false;
    }

    /**
     * Get data for a set of stations from serverHost
     *
     * @param stationMap
     * @param serverHost
     */
    private void getData(HashMap<String, Station> stationMap, String serverHost) {
        if (stationMap.isEmpty() || serverHost.length() == 0) {
            return;
        }

        // Make seedlink reader for this host
        SeedlinkReader reader;
        try {
            reader = new SeedlinkReader(serverHost, _port, timeoutSeconds, false);
        } catch (IOException ex) {
            Logger.getLogger(SeedlinkSeisfile.class.getName()).log(Level.SEVERE, "Unable to make seedlinkreader for " + serverHost, ex);
            return;
        }

        try {
            String infoString = reader.getInfoString("STREAMS", true);
            reader.close();
            // update the stream times from the server's stream info
            InfoParser.updateStationTimes(infoString, stationMap);
            for (Station stn : stationMap.values()) {
                for (Stream stream : stn.getStreams().values()) {
                    if (stream.isSelected()) {
                        getDataForStream(stn, stream, serverHost);
                    } else {
                        System.out.println(new Date() + " SEEDLINK - Data unavailable for " + stn.getName() + " "
                                + stream.getChannelName());
                    }
                }
            }
        } catch (IOException | SeedlinkException | SeedFormatException ex) {
            // A failure here skips every remaining station for this poll; the next tick tries
            // again.
            Logger.getLogger(SeedlinkSeisfile.class.getName()).log(Level.SEVERE, null, ex);
            reader.close();
        }
    }

    /**
     * Writes up to maxRecords records for one channel to a file named from the stream time string,
     * station and channel, e.g. "<time> BBOO_BHZ.mseed". An existing file of that name is
     * truncated.
     */
    private void getDataForStream(Station stn, Stream stream, String serverHost) {
        // make the output filename
        String outFile = directoryPath + "/" + stream.getFileTimeString() + " " + stn.getName() + "_" + stream.getChannelName() + ".mseed";
        DataOutputStream dos = null;
        SeedlinkReader reader;
        try {
            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
            reader = new SeedlinkReader(serverHost, _port, timeoutSeconds, false);
        } catch (Exception ex) {
            Logger.getLogger(SeedlinkSeisfile.class.getName()).log(Level.SEVERE, null, ex);
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException closeEx) {
                    Logger.getLogger(SeedlinkSeisfile.class.getName()).log(Level.SEVERE, null, closeEx);
                }
            }
            return;
        }

        // verbose ouput 

        reader.setVerboseWriter(new PrintWriter(System.out, true));
        
        // Read data
        try {
            reader.select(stn.getNetwork(), stn.getName(), stream.getLocation(), stream.getChannelName());
            reader.startData(stream.getPrevEndTimeSlink(), stream.getEndTimeSlink());  // read from end of last one
            for (int i = 0; reader.hasNext() && i < maxRecords; i++) {
                SeedlinkPacket slp = reader.readPacket();
                DataRecord dr = slp.getMiniSeed();
                // Records go into the one file in the order they arrive.
                dr.write(dos);                
            }
        } catch (SeedFormatException | SeedlinkException | IOException ex) {
            Logger.getLogger(SeedlinkSeisfile.class.getName()).log(Level.SEVERE,
                    "Failed to read packet for " + stn.getNetwork() + " " + stn.getName()
                    + " " + stream.getLocation() + " " + stream.getChannelName()
                    + " from " + stream.getPrevEndTime() + " to" + stream.getEndTime(), ex);
        }

        // Runs even after a read failure, so records already written are flushed and kept.
        try {
            dos.close();
        } catch (IOException ex) {
            Logger.getLogger(SeedlinkSeisfile.class.getName()).log(Level.SEVERE, null, ex);
        }
        reader.close();
    }

    /**
     * Demonstration run. The scheduler's non-daemon thread keeps the JVM alive after this thread's
     * run() returns. The station swap assigns the field directly, so the stations string and
     * getData are left as they were.
     */
    public static void main(String[] args) {
        File f = new File("/home/user/seedlink/out.txt");
        SeedlinkSeisfile s = new SeedlinkSeisfile("203.0.113.10", "/home/user/seedlink", "AU_BBOO:BHZ,BHN AU_BN1H:BNZ");
        Thread t = new Thread(s);
        t.start();
        try {
            Thread.sleep(10000L);
        } catch (InterruptedException ex) {
            Logger.getLogger(SeedlinkSeisfile.class.getName()).log(Level.SEVERE, null, ex);
        }
        // replace the stations
        s._stnMap = Station.makeStationsFromString("AU_ARPS:SHN,SHZ,SHE");
    }

    /**
     * setup reader for this host
     *
     * @param host the server to connect to
     */
    private void setupReader(String host) {
        SeedlinkReader reader;
        try {
            System.out.println(new Date() + " SEEDLINK - Setting up seedlink for host: " + host);
            reader = new SeedlinkReader(host, _port, timeoutSeconds, true);
            try {
                // print out all info.           
                reader.setVerboseWriter(new PrintWriter(System.out, true)); // verbose ouput 
                String[] lines = reader.sendHello();
                System.out.println("line 2: " + lines[1]);
                System.out.flush();
            } finally {
                reader.close();
            }
        } catch (IOException | SeedlinkException ex) {
            Logger.getLogger(SeedlinkSeisfile.class.getName()).log(Level.SEVERE, new Date() + " SEEDLINK - Unable to create seedlink reader for host: " + host + " port: " + _port, ex);
        }
    }
    
    /**
     * set the host for this task and set up a reader
     * @param host - the server to get data from
     */
    public void setHost(String host) {
        // Only a changed host triggers the check; the next poll then uses the new host.
        if (!_host.equals(host)) {
            _host = host;
            setupReader(host);
        }
    }
    
    /**
     * Set a new input stations string.
     *
     * @param stations String as a list of station designations, separated by spaces, from which data are required.
     */
    public void setStations(String stations) {
        // An unchanged string keeps the existing map, so per-stream times held in it survive.
        if (!this.stations.equals(stations)) {
            this.stations = stations;
            _stnMap = Station.makeStationsFromString(stations); // convert to HashMap & save
            // This can re-enable fetching after run() disabled it; the output directory is not
            // checked again here.
            getData = !stations.isEmpty(); // getData only if there are some stations
        }
    }

    public String getHost() {
        return _host;
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, Station> getStnMap() {
        return _stnMap;
    }

    /**
     * @return the stations as a formatted string or an empty one if there are none
     */
    public String getStationsString() {
        return stations;
    }

    public boolean isRunning() {
        return run;
    }
}
