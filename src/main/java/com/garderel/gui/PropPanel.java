/*
 * Builds a one-label panel that displays a property key in readable form, and stores that key's
 * value read from the PropertyFile.
 */
package com.garderel.gui;

import com.garderel.util.PropertyFile;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PropPanel extends JPanel {

    JLabel fKeyLabel = new JLabel();
    String fKey = null;
    String fSpaceKey = null;
    String fValue = null;

    public PropPanel(PropertyFile props, String key) {
        fKey = key;
        fValue = props.getProperty(key);

        // Insert a space before each upper-case letter after the first character
        fSpaceKey = "";
        for (int i = 0; i < fKey.length(); i++) {
            char c = fKey.charAt(i);
            // Example: the key "maxFileSize" becomes "max File Size:  " once the suffix below is
            // added.
            if (c >= 'A' && c <= 'Z' && i > 0) {
                fSpaceKey = fSpaceKey + " " + c;
            } else {
                fSpaceKey = fSpaceKey + c;
            }
        }
        fSpaceKey = fSpaceKey + ":  ";

        fKeyLabel.setText(fSpaceKey);
        add(fKeyLabel);
    }
}
