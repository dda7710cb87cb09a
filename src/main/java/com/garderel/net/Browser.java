package com.garderel.net;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the desktop's web browser.
 */
public class Browser {

    /**
     * Throws when no browser can be opened here, so the caller can show the URL instead.
     */
    public static void open(String url) throws Exception {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new UnsupportedOperationException("No web browser on this desktop");
        }
        Desktop.getDesktop().browse(new URI(url));
    }
}
