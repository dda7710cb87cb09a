/*
 * Runnable started by Streams.main that sets the font anti-aliasing properties and the system look
 * and feel, then prepares the log folder. It extracts settings, deletes the hub's time files and
 * constructs StreamsLogic. A look-and-feel failure is only printed, and the finally block lets
 * startup continue. Any later exception is reported through Streams.showException, stops the hub
 * if one exists, and exits with status 1.
 */
package com.garderel.streams;

import java.io.File;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class StreamsApp implements Runnable {

    @Override
    public void run() {

        // tweak for anti-aliasing fonts
        System.setProperty("apple.awt.antialiasing", "false");
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");

        StreamsLogic kt = null;
        try {

            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
            | UnsupportedLookAndFeelException e) {
            System.out.println("Ugh. Look And Feed error:" + e.getMessage());
        } finally {

            // start the logic thread
            try {

                // make sure the log folder exists
                File f = new File(Streams.LOG_DIR);
                // A plain file sitting where the log folder belongs is deleted so the directory
                // can be created.
                if (f.isFile())
                    f.delete();
                if (!f.exists())
                    f.mkdir();

                if (!f.exists())
                    f.mkdir();

                f.mkdir();
                // Settings extraction and time-file cleanup both happen before StreamsLogic is
                // constructed.
                ExtractSettings.extract();

                KelunjiHub.deleteTimeFiles();

                kt = new StreamsLogic();
            }
            catch (Exception e) {
                Streams.showException(e);
                // kt is set only after the StreamsLogic constructor returns.
                if (kt != null && kt._kh != null)
                    kt._kh.stop();
                System.exit(1);
            }
        }

    }
}
