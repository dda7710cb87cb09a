/*
 * A dialog that shows a read-only HTML page loaded from the classpath; init sizes it, places it
 * and loads the page.
 */
package com.garderel.streams;

import com.garderel.util.LogFile;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class HtmlDialog extends JDialog {

    public HtmlDialog () {
        super();
    }

    public HtmlDialog (Dialog d, String title) {
        super(d, title);
    }

    public HtmlDialog (Frame f, String title) {
        super(f, title);
    }

    public HtmlDialog (Window w, String title) {
        super(w, title);
    }

    /**
     * Call this after construction with a parent that is showing on screen, since the position
     * comes from the parent's screen location. The dialog opens 30 pixels to the right of it and
     * 30 pixels below.
     */
    public void init (int wid, int hei, String urlpath) {


        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        
        setSize (wid, hei);
        Point loc = getParent().getLocationOnScreen();
        setLocation (loc.x+30, loc.y+30);


        JEditorPane htmlPane = new JEditorPane();
        htmlPane.setMargin(new Insets(10, 10, 10, 10));

        JScrollPane scroll = new JScrollPane(htmlPane);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        ClassLoader cl = this.getClass().getClassLoader();
        // urlpath is a classpath resource path. If loading fails the error is only logged and the
        // pane stays empty.
        URL url = cl.getResource(urlpath);

        try {
            htmlPane.setPage(url);
        } catch (Exception e) {
            LogFile.debug (e.getMessage());
        }

        htmlPane.setEditable(false);
        getContentPane().add(scroll);

    }

}
