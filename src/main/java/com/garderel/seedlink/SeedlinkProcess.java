/*
 * Runs the external slinktool program as a child process for one host and a comma-separated list
 * of stream selectors. slinktool writes miniSEED files into an output folder using an archive name
 * pattern, and the child is restarted whenever it dies. run checks the selectors and the tool
 * folder, then repeats runProcess, which launches the command and checks every 30 seconds that the
 * child is alive. Stopping uses two flags: the static keepRunningProcess, shared by every
 * instance, and the per-instance runThread, cleared by quit. The object's monitor guards the
 * process field p. makeSites builds the selector list from Station objects, and getStreamList runs
 * slinktool -Q to read the server's stream list.
 */
package com.garderel.seedlink;

import com.garderel.util.Exec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SeedlinkProcess implements Runnable {

    private String directoryPath = "/home/jdoe/mel/slink";
    /**
     * Starts with a slash because it is appended directly to the output folder to form the -A
     * argument.
     */
    private static String FILENAME = "/%Y-%j_%H%M_%n_%s.mseed";
    /**
     * Appended to the folder, the "." segment is the current directory, so the path resolves to
     * slinktool inside that folder.
     */
    private static final String SLINKTOOL = "/./slinktool";
    private String sites = "S_AUALB:BHZ,S_AUAYR:BHZ,S_AUBSH:BHZ";
    /**
     * Without one given, as in the host-only constructor, slinktool is looked for in the output
     * folder.
     */
    private String slinktoolDir = directoryPath;

    private Process p = null;
    /**
     * Static, so clearing it stops the monitoring loop of every instance at once; the shutdown
     * hooks do this.
     */
    public static volatile boolean keepRunningProcess = true;
    /**
     * Per-instance stop flag: run sets it, and quit clears it.
     */
    public volatile boolean runThread = true;
    private String host = "rtserve.iris.washington.edu";
    private String slinktool;
    private String outFile;

    /**
     * Constructor
     *
     * @param directoryPath output directory string
     * @param slinktoolDir slinktool directory string
     * @param sites data list string
     * @param host host string
     */
    public SeedlinkProcess(String directoryPath, String slinktoolDir, String sites, String host) {
        this.directoryPath = directoryPath;
        this.slinktoolDir = slinktoolDir;
        this.sites = sites;
        this.host = host;
        slinktool = slinktoolDir + SLINKTOOL;
        outFile = directoryPath + FILENAME;
    }

    public SeedlinkProcess(String directoryPath, String slinktoolDir, Collection<Station> stations, String host) {
        this.directoryPath = directoryPath;
        this.slinktoolDir = slinktoolDir;
        this.sites = makeSites(stations);
        this.host = host;
        slinktool = slinktoolDir + SLINKTOOL;
        outFile = directoryPath + FILENAME;
    }

    public SeedlinkProcess(String host) {
        this.host = host;
        // Field initialisers run before this body, so slinktoolDir and directoryPath both still
        // hold their default folder here.
        slinktool = slinktoolDir + SLINKTOOL;
        outFile = directoryPath + FILENAME;
    }

    /**
     * Leaves outFile null. getStreamList, which needs only slinktool and host, does not use it.
     */
    public SeedlinkProcess(String slinktoolDir, String host) {
        this.slinktoolDir = slinktoolDir;
        this.host = host;
        this.slinktool = slinktoolDir + SLINKTOOL;
    }

    @Override
    public void run() {
        if (sites == null || sites.length() == 0) {
            System.out.println("SEEDLINK - no sites selected for seedlink host " + host);
            return;
        }
        File slinkDir = new File(slinktoolDir);
        if (!slinkDir.exists()) {
            System.out.println("SEEDLINK - No slinktool directory exists at " + slinktoolDir);
            return;
        }
        // quit destroys any earlier child and clears runThread, so runThread must be set back to
        // true after it and under the same lock.
        synchronized (this) {
            quit();
            runThread = true;
        }
        boolean restart;
        do {
            // Runs again only when runProcess reports that the child died while both flags were
            // still set.
            restart = runProcess();
        } while (restart);

    }

    /**
     * Starts slinktool and watches it until it dies or is stopped.
     *
     * @return true if the process died and should be restarted
     */
    public boolean runProcess() {
        // exec(String) splits this on whitespace, so each selector list must hold no spaces;
        // makeSites output has none.
        String command = slinktool + " -S " + sites + " -A " + outFile + " " + host;

        try {
            System.out.println(new Date() + "About to start seedlink process for " + host);

            p = Runtime.getRuntime().exec(command);
            System.out.println(new Date() + "Slinktool process started - " + command);
        } catch (IOException ex) {
            System.out.println("Slinktool process failed to start " + command);
        }

        while (keepRunningProcess && runThread) {
            try {
                // A stop request is seen only at the next check, up to 30 seconds later, because
                // quit's notify does not end Thread.sleep.
                Thread.sleep(1000 * 30);
                if (!isAlive()) {
                    // The flags are checked again because they may have been cleared during the
                    // sleep. A deliberately stopped child must not be reported for restart.
                    if (keepRunningProcess && runThread) {
                        synchronized (this) {
                            if (p != null) {
                                p.destroy();
                            }
                            p = null;
                        }
                        return true;
                    }
                }
            } catch (InterruptedException ex) {
                // The interrupt is only logged and the loop goes on, so interrupting this thread
                // does not stop it.
                Logger.getLogger(SeedlinkProcess.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Reached when a flag was cleared; destroys the child and reports that no restart is
        // wanted.
        quit();
        return false;
    }

    /**
     * Called from the monitoring thread and from other threads (halt, shutdown hooks). The lock
     * keeps destroying and clearing p atomic with respect to the same steps in runProcess.
     */
    public void quit() {
        synchronized (this) {
            if (p != null) {
                p.destroy();
            }
            p = null;
            runThread = false;
            notify();
        }
    }

    public boolean isAlive() {
        // False both when no child was started and when it has exited.
        boolean alive = (p == null || !p.isAlive()) ? false : true;
        if (!alive) {
            if (p == null) {
                System.out.println("SeedlinkProcess.isAlive p==null");
            } else {
                System.out.println("SeedlinkProcess.isAlive p.isAlive()==false");
            }
            // The process listing is printed only when the child is found dead.
            String s = Exec.exec("ps -Af | grep slinktool");
            System.out.println("running slinktools:\n" + s);
        }
        return alive;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Uses the default folder and selectors from the field initialisers. At exit the hook
        // clears the static flag and joins t, which can take up to 30 seconds while t sleeps.
        SeedlinkProcess s = new SeedlinkProcess("rtserve.iris.washington.edu");
        final Thread t = new Thread(s);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("exit");
                SeedlinkProcess.keepRunningProcess = false;
                try {
                    t.join();
                } catch (InterruptedException ex) {
                    Logger.getLogger(SeedlinkProcess.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }));
        t.start();
        try {
            Thread.sleep(1000 * 180);
        } catch (InterruptedException ex) {
            Logger.getLogger(SeedlinkProcess.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println("quitting");
        System.exit(0);
    }

    /**
     * Each station gives one NET_STA:CHAN entry per stream. For example, AU_BBOO with BHZ and BHN
     * becomes "AU_BBOO:BHZ,AU_BBOO:BHN".
     */
    private String makeSites(Collection<Station> stations) {
        StringBuilder sb = new StringBuilder();
        for (Station stn : stations) {
            for (Stream stream : stn.getStreams().values()) {
                sb.append(stn.getNetwork());
                sb.append("_");
                sb.append(stn.getName());
                sb.append(":");
                sb.append(stream.getChannelName());
                sb.append(",");
            }
        }

        // Drops the trailing comma. With no stations, or no streams, there is no comma and the
        // result is empty, so run returns early.
        int index = sb.lastIndexOf(",");
        if (index > 0) {
            return sb.substring(0, index);
        } else {
            return "";
        }
    }

    public String getSites() {
        return sites;
    }

    public String getHost() {
        return host;
    }


    /**
     * 
     * @return list of streams available
     */
    public String getStreamList(){
        // Declare variables to hold references to the Process and its streams for Exec
        java.lang.Process proc = null;
        BufferedReader input = null;
        FileWriter fw = null;
        String line;
        // -Q asks the server for its stream list instead of fetching data.
        String cmd = slinktool + " -Q " + host;

        // Construct a string which will hold results
        String lastLine, infoString = "";

        try {
            // Execute the command
            try {
                proc = Runtime.getRuntime().exec(cmd);
                System.out.println("Slinktool process started - " + cmd);
            } catch (IOException ex) {
                Logger.getLogger(SeedlinkProcess.class.getName()).log(Level.SEVERE, null, ex);
                System.out.println("Slinktool process failed to start " + cmd);
                // An empty result can mean either a failed start or an empty listing.
                return "";
            }

            // Get the input stream for the process
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            input = new BufferedReader(isr);
            // Read each line from the process and append to string
            while ((line = input.readLine()) != null) {

                lastLine = line;
                infoString += lastLine;
                infoString += "\n";
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
            e.printStackTrace(System.out);
        } finally {

            // Now close everything and destroy the process
            try {
                if (proc != null) {
                    // All three pipes are closed before destroy, even when reading stopped on an
                    // IOException.
                    proc.getErrorStream().close();
                    proc.getInputStream().close();
                    proc.getOutputStream().close();
                    proc.destroy();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ee) {
                System.out.println(ee.getMessage());
                ee.printStackTrace(System.out);
            }
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                System.out.println(e.getMessage());
                e.printStackTrace(System.out);
            }

        }
        return infoString;
    }

}
