/*
 * Gives a background and foreground colour for a dark or a light scheme; the no-argument getters
 * choose the scheme from the DARK flag.
 */
package com.garderel.wavegui;

import java.awt.Color;

import javax.swing.JButton;

public class Colours {
    /**
     * Public and mutable; changing it switches what the no-argument getters return on later calls.
     */
    public static boolean DARK = true;
    public static final Color DARK_BACKGOUND = new Color(0x38332e);
    /**
     * Taken from a new button's default background when the class loads, so it reflects the look
     * and feel in place at that moment.
     */
    public static final Color LIGHT_BACKGOUND = new JButton().getBackground();
    public static final Color DARK_FOREGOUND = Color.white;
    public static final Color LIGHT_FOREGOUND = Color.BLACK;
    
    public static Color getBackground() {
        return getBackground(DARK);
    }
    public static Color getBackground(boolean dark) {
        return  dark ? DARK_BACKGOUND : LIGHT_BACKGOUND;
    }
    
    public static Color getForeground(boolean dark) {
        return dark ? DARK_FOREGOUND : LIGHT_FOREGOUND;
    }
    
    public static Color getForeground() {
        return  getForeground(DARK);
    }
}
