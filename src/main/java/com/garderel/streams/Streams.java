/*
 * Program entry point and holder of shared constants: the version strings, the directory layout
 * under the Streams and EQ suite folders, and the hub and ringserver property objects created when
 * the class initialises. main handles "-v", sets the AWT application name through reflection, and
 * points logging at the log directory. It then touches the alive file, loads or creates the hub
 * props, and starts StreamsApp on a thread named "Livestream". showException reports a crash to
 * the console and, when a display exists, also to a crash file and a modal dialog. isPortInUse
 * probes a port on localhost.
 */
package com.garderel.streams;

import com.garderel.gui.Dpi;
import com.garderel.props.HubProps;
import com.garderel.props.RingserverProps;
import com.garderel.util.FileUtil;
import com.garderel.util.LogFile;
import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;

import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;

import javax.swing.JDialog;
import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;

public class Streams {

    /**
     * Printed by the -v option and included in crash reports.
     */
    public static String PROGRAMNAME = "Streams";
    public static String VERSION = "3.6";
    public static String BUILD = "3601";

    public static final String SEP = System.getProperty("file.separator");
    /**
     * Paths built with "+ SEP" end in a separator and can be prefixed directly to file names.
     * MONITOR_DIR, SLINK_DIR, RING_DIR, RESPONSE_DIR and HISTOGRAM_DIR have no trailing separator.
     */
    public static final String TMP_DIR = PropertyFile.STREAMS_DIR + "tmp" + SEP;
    public static final File TMP_DIR_FILE = new File(TMP_DIR);

    public static final String WEB_DIR          = PropertyFile.STREAMS_DIR + "web" + SEP;
    public static final String SETTINGS_DIR     = PropertyFile.STREAMS_DIR + "settings" + SEP;
    public static final String TIME_DIR         = PropertyFile.STREAMS_DIR + "time" + SEP;
    public static final String MONITOR_DIR      = PropertyFile.STREAMS_DIR + "monitor";
    public static final String SLINK_DIR        = PropertyFile.STREAMS_DIR + "slink";

    public static final String RESPONSE_DIR     = PropertyFile.DEFAULT_EQSUITE_FOLDER + "response";
    public static final String HISTOGRAM_DIR    = PropertyFile.DEFAULT_EQSUITE_FOLDER + "histogram";
    public static final String RING_DIR         = PropertyFile.STREAMS_DIR + "ring/scan";
    public static final String LOG_DIR          = PropertyFile.STREAMS_DIR + "log" + SEP;

    public static final String KH_PROPS_PATH    = SETTINGS_DIR + "kelunjihub.props";

    /**
     * main touches this file at startup and quits if it cannot.
     */
    public static final String TOUCHPATH = Streams.LOG_DIR + "streams.alive";
    public static final File TOUCHFILE   = new File(TOUCHPATH);

    public static HubProps HUB_PROPS;
    public static RingserverProps RING_PROPS;

    // warning dialog if something goes very wrong
    public static JDialog _errDialog = null;

    static {
        // Both objects exist as soon as the class initialises, but HUB_PROPS is filled from disk
        // only in main.
        HUB_PROPS = new HubProps();
        RING_PROPS = new RingserverProps();
    }

    public static void main(String args[]) throws FontFormatException {
        // print the version and quit
        if (args.length > 0 && args[0].startsWith("-v")) {
            System.out.println(Streams.VERSION + "." + Streams.BUILD);
            return;
        }

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        try {
            // The toolkit's private awtAppClassName field is set by reflection. Any failure, such
            // as the field not existing or access being refused, is printed and startup continues.
            System.setProperty("--illegal-access", "permit");
            Field appname = toolkit.getClass().getDeclaredField("awtAppClassName");
            appname.setAccessible(true);
            appname.set(toolkit, "streams");
        }
        catch (Exception ex) {
            System.out.println("Cant set appname: "+ex.getMessage());
        }

        // Set before the first log call so that log output goes to the log directory.
        LogFile.DEFAULT_NAME = LOG_DIR;

        // stop if the alive file can't be touched
        try {
            // Creates the file or updates its modification time. Failure stops the program before
            // any props are loaded.
            FileUtils.touch(TOUCHFILE);
        }
        catch (IOException ioe) {
            System.out.println("Can't touch " + TOUCHPATH + "\n Closing\n");
            return;
        }
        try {
            // If loading fails, storing the defaults creates the file. If that also fails, the
            // error is only printed and startup continues.
            HUB_PROPS.load();
        }
        catch (IOException ex) {
            try {
                HUB_PROPS.store();
            }
            catch (IOException ex3) {
                System.out.println("Cant make " + HUB_PROPS.getPath());
            }
        }

        // The application runs on its own thread, and main returns once that thread has started.
        StreamsApp app = new StreamsApp();
        Thread t = new Thread(app, "Livestream");
        t.start();
    }

    public static void showException(Throwable t) {
        // The dialog is created once, and only when a display is available; it is then reused.
        if (_errDialog == null && !GraphicsEnvironment.isHeadless())
            _errDialog = new JDialog();

        SeisCalendar now = new SeisCalendar();
        String nowTxt = now.getDateTimeText(0);
        String err = "Streams crash - " + nowTxt + "\n" +
            "Version: " + Streams.VERSION + "\n" +
            t.getMessage() + "\n\n";
        StackTraceElement[] ste = t.getStackTrace();
        for (StackTraceElement s : ste)
            err += s.toString() + "\n";

        // The crash file and dialog are produced only when no report is already showing. Headless
        // runs and errors raised while the dialog is open are only printed. The dialog is modal,
        // so this call blocks until it is closed.
        if (_errDialog != null && !_errDialog.isVisible()) {
            String filename = PropertyFile.STREAMS_DIR + "crash." + nowTxt + ".txt";
            FileUtil.writeFile(err, filename, true);
            _errDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            _errDialog.setModal(true);
            _errDialog.setTitle("LiveStream Error - " + nowTxt);
            _errDialog.add(new JTextArea(err));
            // The base 800x600 size is scaled for DPI; a multiplier of 1.5 gives 1200x900.
            _errDialog.setSize(
                (int)(800.0f * Dpi.sizeMultiplier()),
                (int)(600.0f * Dpi.sizeMultiplier()));
            _errDialog.setVisible(true);
        }

        System.out.println(err);
    }


    /**
     *
     * Tries to connect to the port on localhost to determine if it is in use
     *
     * @param  port port to check
     * @return				  true if port is in use
     */
    public static boolean isPortInUse(int port) {

        boolean result;
        // A successful connection means something is listening. Any IOException, such as
        // connection refused, is read as the port being free.
        try {
            (new Socket("127.0.0.1", port)).close();
            result = true;
        }
        catch(IOException ex) {
            result = false;
        }
        return(result);
    }

}
