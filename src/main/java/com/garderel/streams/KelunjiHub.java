/*
 * Runs a watchdog thread that launches the kelunjihub program, relaunches it after it exits, and
 * echoes its output to standard output. start() first clears leftover ringserver processes and
 * then starts the watchdog thread. Every few seconds the watchdog's run() loop checks the process;
 * when it has exited, the loop kills stray copies, builds the command line with getExe(), and
 * hands the new Process to a ProcessStreamer running on its own thread. The _thread field is the
 * stop signal: killKelunjihub(), which stop() calls, sets it to null, and that ends the loop. A
 * static block prints the system properties and a version and memory summary when the class loads.
 */
package com.garderel.streams;

import com.garderel.util.FileUtil;
import com.garderel.util.LogFile;
import com.garderel.util.Os;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.security.ProtectionDomain;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

/**
 * Starts the kelunjihub process and restarts it whenever it is no longer running.
 */
public class KelunjiHub implements Runnable {

    /**
     * Watchdog thread. run() keeps looping only while this field equals the current thread, so
     * setting it to null or replacing it ends the old loop; volatile makes a change made from
     * another thread visible to that loop.
     */
    volatile Thread _thread = null;
    /**
     * Current kelunjihub process, replaced by run() on each relaunch; it is null until the first
     * launch.
     */
    Process _khProcess = null;
    ProcessStreamer _khStreamer = null;
    Thread _streamThread = null;

    /**
     * Accepts any Process as a parameter. Copies its stdout and stderr
     * to System.out.
     */
    private static class ProcessStreamer implements Runnable {

        /**
         * Cleared by kill(), by an interrupt or when the loop ends; the watchdog reads it through
         * isAlive() to decide whether to start a fresh copy thread.
         */
        boolean _alive = false;
        private InputStream _is = null;
        private InputStream _err = null;
        private Process _p = null;

        public ProcessStreamer(Process p) {
            _p = p;
            _is = p.getInputStream();
            _err = p.getErrorStream();
        }

        @Override
        public void run() {
            Reader isr = new InputStreamReader(_is);
            Reader errr = new InputStreamReader(_err);
            _alive = true;
            boolean running = isRunning(_p);
            int counter = 0;
            int sz = 1024; // buffer size
            char buf[] = new char[sz];
            String str;
            // Polls with available() instead of blocking reads, so one thread can serve both
            // streams and the flags are checked at least every 100 ms.
            while (_p != null && running && _alive) {
                try {
                    // available() counts bytes while the reader returns chars, so it is only an
                    // upper bound for the read, and it is capped at the 1024-char buffer.
                    int avail = _is.available(); // number of bytes waiting
                    if (avail > sz) {
                        avail = sz;
                    }
                    if (avail > 0) {
                        avail = isr.read(buf, 0, avail);
                        // Only the first avail chars are printed, because buf still holds chars
                        // from earlier, longer reads beyond that point.
                        str = new String(buf).substring(0, avail);
                        System.out.print(str);
                    }

                    avail = _err.available();
                    if (avail > sz) {
                        avail = sz;
                    }
                    if (avail > 0) {
                        avail = errr.read(buf, 0, avail);
                        str = new String(buf).substring(0, avail);
                        System.out.print(str);
                    }

                    Thread.sleep(100);
                } catch (IOException ioe) {
                    System.out.println(ioe.getMessage());
                } catch (InterruptedException iee) {
                    System.out.println(iee.getMessage());
                    _alive = false;
                    running = false;
                }
                // counter runs 0 to 11 before the reset, so the process is rechecked every 12
                // passes, at least 1.2 s with the 100 ms sleep.
                if (counter++ > 10) {
                    running = isRunning(_p);
                    counter = 0;
                }
            }
            // Marked dead on any exit, so the watchdog's isAlive() check can start a new copy
            // thread on this streamer.
            _alive = false;
        }

        public boolean isAlive() {
            return _alive;
        }

        /**
         * Only clears the flag; the loop sees it on its next pass, and the process itself is left
         * running.
         */
        private void kill() {
            System.out.println("kill() process Streamer called");
            _alive = false;
        }

    }

    /**
     * Kills leftover ringserver processes first, then starts the watchdog only if none is
     * recorded; a second call prints a message and does nothing else.
     */
    public void start() {
        killRingserver();

        if (_thread == null) {
            _thread = new Thread(this, "kelunjihub");
            _thread.start();
        } else {
            System.err.println("KelunjiHub thread already running");
        }
    }

    // Kills old and leftover ringserver processes
    public void killRingserver() {
        pkiller("ringserverkh");
    }

    /**
     * On systems other than Windows, runs pkill with the program name as a pattern; on Windows it
     * does nothing. The pkill process is not waited for.
     */
    public void pkiller(String program) {
        if (Os.isWin() == false) {
            try {
                Runtime.getRuntime().exec("pkill " + program);
            } catch (IOException ex) {
                System.out.println("Error killing " + program + ": " + ex.getMessage());
            }
        }
    }

    public void stop() {
        killRingserver();
        killKelunjihub();
    }

    /**
     * Clearing _thread first makes the watchdog loop exit instead of relaunching the process being
     * killed. If the process is still alive after destroyForcibly, the call waits up to 15 s and
     * throws when it has not exited; _khProcess is set to null only when the process was already
     * gone right after destroyForcibly.
     */
    public void killKelunjihub() {
        System.out.println("Stopping KH");
        _thread = null;
        if (_khProcess != null) {
            _khProcess.destroyForcibly();
            if (_khProcess.isAlive()) {
                boolean exited = false;
                try {
                    exited = _khProcess.waitFor(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
                if (!exited)
                {
                  throw new RuntimeException("Failed to destroy process kelunjihub");
                }
            } else {
                _khProcess = null;
            }
        }
        if (_khStreamer != null) {
            _khStreamer.kill();
        }
        // The pkill also ends any other process whose name matches kelunjihub.
        pkiller("kelunjihub");
    }

    public boolean isRunning() {
        return isRunning(_khProcess);
    }

    /**
     * exitValue() throws IllegalThreadStateException while the process has not ended, and that is
     * the only path that returns true; an exited or null process gives false.
     */
    public static boolean isRunning(Process p) {
        try {
            if (p != null) {
                int val = p.exitValue();
                System.out.println("isRunning p.exitValue()=" + val);
                System.out.println("isRunning==false");
                return false;
            } else {
                System.out.println("KH Process is null");
                return false;
            }

        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    @Override
    public void run() {
        while (_thread == Thread.currentThread()) {
            try {
                // A failed check is confirmed after another 4 s, so a launch, including the very
                // first one while _khProcess is null, comes at least 8 s after the check cycle
                // begins.
                Thread.sleep(4000);
                if (!isRunning(_khProcess)) {
                    Thread.sleep(4000);
                    if (!isRunning(_khProcess)) { // double check to make sure
                        String killer;
                        if (Os.isWin()) {
                          killer = "taskkill /F /IM kelunjihub.exe /T";
                          System.out.println("killing kelunjihub");
                        }
                        else
                            killer = "killall kelunjihub";
                        // Removes any remaining kelunjihub process by name (taskkill on Windows,
                        // killall elsewhere) before the new one starts; the sleeps give these
                        // steps time to take effect.
                        Runtime.getRuntime().exec(killer);
                        Thread.sleep(3000);
                        // The old copy thread is stopped before the new process gets its own
                        // streamer.
                        if (_khStreamer != null) {
                            _khStreamer.kill();
                            Thread.sleep(1000);
                        }
                        String command = getExe();
                        System.out.println("Running: " + command);
                        _khProcess = Runtime.getRuntime().exec(command);
                        _khStreamer = new ProcessStreamer(_khProcess);
                        _streamThread = new Thread(_khStreamer, "KH Process Streamer");
                        _streamThread.start();
                        Thread.sleep(1000);
                    }
                }
                // If the process is alive but its copy thread has ended, a new thread is started
                // on the same ProcessStreamer.
                if ((isRunning(_khProcess) == true) && (_khStreamer.isAlive() == false)) {
                    _streamThread = new Thread(_khStreamer, "KH Process Streamer restarted");
                    _streamThread.start();
                }
            } catch (IOException | InterruptedException t) {
                System.err.println(t.getMessage());
                t.printStackTrace(System.err);
                _thread = null;
                JOptionPane.showMessageDialog(null,
                        "Server Failed to Start\n" + t.getMessage(),
                        "Server Failed", JOptionPane.ERROR_MESSAGE);
            }
        }
        // stop() runs on every way out of the loop unless a newer watchdog has taken over, even
        // when killKelunjihub() already ran it.
        if (_thread == null) {
            stop();
        }
        System.err.println("KELUNJIHUB LOOP FINISHED");
    }

    private native void startKH();

    private native void stopKH();

    public native static String getSocketMessage();

    /**
     * When the java command ends in ".jar" or the OS name starts with "mac", returns the folder
     * that holds this class's code source, such as the jar's folder. Otherwise, or on a URI error,
     * it falls back to the working directory user.dir.
     */
    public static String getJarDir() {
        String os = System.getProperty("os.name").toLowerCase();
        boolean isMac = os.startsWith("mac");
        String dir = System.getProperty("sun.java.command");
        if (dir.endsWith(".jar") || isMac) {
            try {
                ProtectionDomain pd = KelunjiHub.class.getProtectionDomain();
                File ff = new File(pd.getCodeSource().getLocation().toURI());
                dir = ff.getParent();
            } catch (URISyntaxException ex) {
                dir = null;
            }
        } else {
            dir = null;
        }
        if (dir == null) {
            dir = System.getProperty("user.dir");
        }
        return dir;
    }

    /**
     * Returns a full command line: the Windows path is quoted and " --streams" is appended. The
     * ringserver path is the binary path with every "kelunjihub" replaced. For example,
     * /opt/streams/lib/app/kh/pi/kelunjihub becomes /opt/streams/lib/app/kh/pi/ringserver. Both
     * get mode 755. Other OS values use the "kelunjihub" setting of kelunjihub.props, or the
     * kelunjihub program in the jar folder.
     */
    public static String getExe() {
        String dir = KelunjiHub.getJarDir();
        Os.OS os = Os.getOs();
        switch (os) {
            case WIN:
                  dir = "\"" + dir + "\\app\\kh\\win\\kelunjihub.exe\"";
                  break;
            case MAC:
                  dir = dir + "/kh/mac/kelunjihub";
                  break;
            case UBUNTU:
                  String opt = "/opt/streams/lib/app/kh/ubu/kelunjihub";
                  // A jar folder ending in javacode/streams uses the binary under its own app
                  // folder; any other folder uses the fixed /opt path.
                  if (dir.endsWith("javacode/streams")) // dev
                    dir = dir + "/app/kh/ubu/kelunjihub";
                  else // deploy - app image
                    dir = "/opt/streams/lib/app/kh/ubu/kelunjihub";
                  break;
            case CENTOS7:
                  dir = "/opt/streams/lib/app/kh/centos7/kelunjihub";
                  break;
            case RASPBIAN:
                  dir = "/opt/streams/lib/app/kh/pi/kelunjihub";
                  break;
            default:
                  // other systems: the program that the "kelunjihub" setting names, else kelunjihub in the jar folder
                  dir = Streams.HUB_PROPS.getPath("kelunjihub", dir + File.separator + "kelunjihub");
                  break;
        }
        // chmod runs before " --streams" is appended, so it gets the bare binary path.
        FileUtil.chmod(dir, "755");
        String ring = dir.replace("kelunjihub", "ringserver");
        FileUtil.chmod(ring, "755");
        dir += " --streams";
        LogFile.add(dir);
        return dir;
    }

    /**
     * Empties Streams.TIME_DIR by deleting the folder with its contents and recreating it; if the
     * delete throws, mkdirs is skipped and only the error is printed.
     */
    public static void deleteTimeFiles() {
        try {
            File timedir = new File(Streams.TIME_DIR);
            FileUtils.deleteDirectory(timedir);
            timedir.mkdirs();
        } catch (IOException ex) {
            System.out.println("FAILED TO DELETE " + Streams.TIME_DIR);
            System.out.println(ex.getMessage());
        }
    }

    static {
        getJarDir();
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("sun.arch.data.model");
        String libpath = System.getProperty("java.library.path");
        long mb = 1024 * 1024;
        Runtime runtime = Runtime.getRuntime();
        // memory in Megs
        int used = (int) ((runtime.totalMemory() - runtime.freeMemory()) / mb);
        System.getProperties().list(System.out);
        String str = Streams.VERSION
                + "\n\n Java Version: " + System.getProperty("java.version") + "  " + arch + "bit"
                + "\n Java Dir: " + System.getProperty("java.home")
                + "\n Java Library Path: " + libpath
                + "\n Operating System: " + os + " " + System.getProperty("os.arch")
                + "\n Memory Used: " + used + "MB";
        System.out.println(str);
        System.out.println("All LOADING DONE");
    }
}
