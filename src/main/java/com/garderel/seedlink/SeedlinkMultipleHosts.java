/*
 * Starts and stops groups of SeedLink fetchers. Each fetcher is a slinktool-driving
 * SeedlinkProcess for one host. The constructor pairs hosts and station strings by index and
 * builds a SeedlinkProcess for each usable pair. run checks the output directory, starts the
 * seisfile readers, registers a shutdown hook that clears the static keepRunningProcess flag and
 * quits each process, then starts threads for the processes and the continuous readers. halt stops
 * all three kinds and then kills any slinktool process still running.
 */
package com.garderel.seedlink;

import com.garderel.util.Exec;
import com.garderel.util.LogFile;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SeedlinkMultipleHosts {

    public static final String GA_SERVER = "192.104.43.82";

    private String directoryPath;
    boolean verbose = false;

    private final LinkedList<SeedlinkSeisfile> seedlinks = new LinkedList<>();
    private final LinkedList<SeedlinkProcess> seedlinkProcesses = new LinkedList<>();
    private final LinkedList<SeedlinkContinuous> seedlinkContinuous = new LinkedList<>();
    
    /**
     * Entry i of allStns lists the stations for host i. In main, one host and four station strings
     * give a single process for "AU_ARMA:BHZ"; the three strings without a host are ignored. An
     * empty host string skips that index.
     */
    public SeedlinkMultipleHosts(ArrayList<String> hosts, String outputDir, ArrayList<String> allStns, String slinktoolDir) {
        this.directoryPath = outputDir;

        for (int i = 0; i < hosts.size(); i++) {
            if (hosts.get(i).length() > 0) {
                if (allStns.size() > i) {
                    ArrayList<Station> stationList = Station.makeStationListFromString(allStns.get(i));
                    SeedlinkProcess p = new SeedlinkProcess(directoryPath, slinktoolDir, stationList, hosts.get(i));
                    seedlinkProcesses.add(p);
                }
            }
        }
    }

    public void run() {
        File out = new File(directoryPath);
        // Returning here also skips registering the shutdown hook, so no thread is started.
        if (!out.exists()) {
            LogFile.add("Unable to create seedlink reader: directory doesnt exist:", directoryPath);
            return;
        }
        for (SeedlinkSeisfile seedlink : seedlinks) {
            if (seedlink != null) {
                if (seedlink.getStnMap().isEmpty() || !(out.exists())) {
                    LogFile.add("Unable to create seedlink reader: no stations selected for host:", seedlink.getHost());
                } else {
                    Thread t = new Thread(seedlink, seedlink.getHost());
                    t.start();
                }
            }
        }
        final Thread mainThread = Thread.currentThread();
        // The hook clears the static flag first, so no runProcess loop restarts its child, and
        // then quits each process. It returns only after the thread that called run has ended.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                SeedlinkProcess.keepRunningProcess = false;
                for (SeedlinkProcess seedlink : seedlinkProcesses) {
                    if (seedlink != null) {
                        seedlink.quit();
                        // notify needs the object's monitor, which is also the lock that quit
                        // takes.
                        synchronized (seedlink) {
                            seedlink.notify();
                        }
                    }
                }
                try {
                    mainThread.join();
                } catch (InterruptedException ex) {
                    Logger.getLogger(SeedlinkMultipleHosts.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }));
        for (SeedlinkProcess seedlink : seedlinkProcesses) {
            // A process whose station list produced no selectors gets no thread.
            if (seedlink != null && !seedlink.getSites().isEmpty()) {
                Thread t = new Thread(seedlink);
                t.start();
            }
        }
        for (SeedlinkContinuous seedlink : seedlinkContinuous) {
            if (seedlink != null) {
                Thread t = new Thread(seedlink);
                t.start();
            }
        }
    }

    /**
     * Each fetcher is stopped through its own flag. A SeedlinkProcess thread still notices the
     * stop only at its next 30-second check.
     */
    public void halt() {
        for (SeedlinkSeisfile seedlink : seedlinks) {
            if (seedlink != null) {
                seedlink.halt();
            }
        }
        for (SeedlinkProcess seedlink : seedlinkProcesses) {
            if (seedlink != null) {
                seedlink.quit();
            }
        }
        for (SeedlinkContinuous seedlink : seedlinkContinuous) {
            if (seedlink != null) {
                seedlink.halt();
            }
        }
        // killall matches by name, so it ends every slinktool this user can signal, including ones
        // this object did not start.
        Exec.exec("killall slinktool");
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        File out = new File("/home/asmith/seedlink/out.txt");
        ArrayList<String> hosts = new ArrayList();
        ArrayList<String> sites = new ArrayList();
        hosts.add("rtserve.iris.washington.edu");
        sites.add("AU_ARMA:BHZ");
        sites.add("AU_BBOO:BHZ,BHN AU_BN1H:BNZ");
        sites.add("S_AUMTS:BHZ");
        sites.add("S_AUALB:BHZ,BHN S_AUAYR:BHZ S_AUBSH:BHZ");
        // With one host only the first station string is used; the others have no host at the same
        // index.
        SeedlinkMultipleHosts s = new SeedlinkMultipleHosts(hosts, "/home/asmith/slink",sites,"/home/asmith/slink");
        s.run();
        try {
            Thread.sleep(1000 * 180);
        } catch (InterruptedException ex) {
            Logger.getLogger(SeedlinkSeisfile.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println("halt");
        // halt is reached after three minutes; the shutdown hook registered by run fires later,
        // when the JVM exits.
        s.halt();
    }

}
