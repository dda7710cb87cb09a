/*
 * Streams miniSEED records for one network, station and channel from a SeedLink server into
 * timestamped files in an existing output directory, running on its own thread. run checks the
 * directory and hands over to getData, which loops: connect, select the stream, write each
 * packet's record, start a new file every ten records, and reconnect after a read failure or the
 * end of the stream. The volatile run flag is shared by the reading thread, halt and isRunning.
 * The inner read loop tests only the reader, so halt is acted on once the current connection ends.
 * setHost opens a separate, short connection to the new host.
 */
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SeedlinkContinuous implements Runnable {

    private String directoryPath;
    /**
     * Volatile because halt and isRunning are called from threads other than the one in getData.
     */
    private volatile boolean run = true;
    private String _host = "rtserve.iris.washington.edu";
    private final int _port = 18000;
    /**
     * Passed to every SeedlinkReader this class opens, both in getData and in setupReader.
     */
    private final int timeoutSeconds=120; 
    boolean verbose = false;
    private String station;
    private String channel;
    private String network;

    public SeedlinkContinuous(String host, String outputDir, String network, String station, String channel) {
        this._host = host;
        directoryPath = outputDir;
        this.network = network;
        this.station = station;
        this.channel = channel;
    }

    @Override
    public void run() {
        // Setting the flag here means a halt that comes before the thread starts is overridden.
        run = true;
        File out = new File(directoryPath);
        // The directory is only checked, never created; without it nothing is read.
        if (!out.exists()) {
            run = false;
            System.out.println(new Date() + "Unable to create seedlink reader: no out directory");
        }

        if (run) {
            getData();
        }
    }

    public void halt() {
        run = false;
    }

    private void getData() {
        // Declared outside the loop so the cleanup after the try closes whichever stream is
        // current, including one opened by a rollover.
        DataOutputStream dos = null;
        while (run) {
            SeedlinkReader reader;
            try {
                // A failed connect ends the thread for good, unlike a failed read, which leads to
                // a reconnect.
                reader = new SeedlinkReader(_host, _port, timeoutSeconds, true);
            } catch (IOException ex) {
                Logger.getLogger(SeedlinkContinuous.class.getName()).log(Level.SEVERE, null, ex);
                run = false;
                return;
            }
            reader.setVerboseWriter(new PrintWriter(System.out, true));
            System.out.println(new Date() + " SEEDLINK - Getting mseed packets for " + network + "_" + station + " " + channel);
            // Names have one-second resolution, so two files for the same station and channel
            // opened within the same second share a name, and the later FileOutputStream appends
            // to the earlier file.
            String outFile = directoryPath + "/" + currentUTCtime() + " " + station + "_" + channel + ".mseed";
            try {
                dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outFile, true)));
                // The empty third argument is passed through unchanged to the reader's stream
                // selection.
                reader.select(network, station, "", channel);
                reader.startData();
                int i = 0;
                while (reader.hasNext()) {
                    SeedlinkPacket slp = reader.readPacket();
                    DataRecord dr = slp.getMiniSeed();
                    dr.write(dos);

                    // start a new output file every 10 records
                    i++;
                    // Records 1 to 10 go to the first file. After the tenth write, closing the
                    // stream flushes its buffer, and the next record opens a file named from the
                    // current time.
                    if (i == 10) {
                        i = 0;
                        dos.close();
                        outFile = directoryPath + "/" + currentUTCtime() + " " + station + "_" + channel + ".mseed";
                        dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outFile, true)));
                    }
                }
            } catch (SeedFormatException | SeedlinkException | IOException ex) {
                Logger.getLogger(SeedlinkContinuous.class.getName()).log(Level.SEVERE, "Failed to read packet for " + network + " " + station + " " + channel, ex);

            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ex) {
                    Logger.getLogger(SeedlinkContinuous.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // _host is read again on each pass, so a host changed through setHost is used from the
            // next reconnect.
            reader.close();
        }
    }


    /**
     * Starts one reader thread and sleeps ten seconds without calling halt, so the non-daemon
     * thread keeps the JVM alive.
     */
    public static void main(String args[]) {
        SeedlinkContinuous s = new SeedlinkContinuous("192.104.43.82","/home/jdoe/mel/seedlink","AU","BBOO","BHZ");
        Thread t = new Thread(s);
        t.start();
        try {
            Thread.sleep(1000*10);
        } catch (InterruptedException ex) {
            Logger.getLogger(SeedlinkContinuous.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens a short connection, sends HELLO, prints the second reply line and closes. It does not
     * touch the reader used by getData.
     */
    private void setupReader(String host) {
        try {
            System.out.println(new Date() + " SEEDLINK - Setting up seedlink for host: " + host);
            SeedlinkReader reader = new SeedlinkReader(host, _port, timeoutSeconds, true);
            try {
                reader.setVerboseWriter(new PrintWriter(System.out, true));
                String lines[] = reader.sendHello();
                System.out.println("line 2: " + lines[1]);
                System.out.flush();
            } finally {
                reader.close();
            }
        } catch (IOException | SeedlinkException ex) {
            Logger.getLogger(SeedlinkContinuous.class.getName()).log(Level.SEVERE, new Date() + " SEEDLINK - Unable to create seedlink reader for host: " + host + " port: " +_port, ex);
        }
    }

    public void setHost(String host) {
        // Only a real change of host triggers the connection check.
        if (!(this._host.equals(host))) {
            this._host = host;
            setupReader(host);
        }
    }

    public String getHost() {
        return _host;
    }

    public boolean isRunning() {
        return run;
    }

    /**
     * The pattern gives year-month-day, then hours and minutes run together, then seconds, all in
     * UTC. A new formatter on each call means no SimpleDateFormat instance is shared between
     * threads.
     */
    public String currentUTCtime() {
        Date d = new Date(); // Now
        TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HHmm ss");
        formatter.setTimeZone(timeZoneUTC);
        return formatter.format(d.getTime());
    }
}
