/*
 * Timeline for the live panel whose three fonts are 13 times Dpi.sizeMultiplier, for example 26 at
 * a multiplier of 2.0; the big bold font is plain monospaced.
 */
package com.garderel.streams;

import com.garderel.gui.Dpi;
import com.garderel.wavegui.TimeLine;

import java.awt.Font;

public class LSTimeLine extends TimeLine {
    LSTimeLine(LSSiteDataSetPanel sds) {
        super(sds, false);
        float multi = Dpi.sizeMultiplier();

        int sz = (int) (13*multi);
        fPlainFont  = new java.awt.Font("SansSerif", Font.PLAIN, sz);
        fBoldFont = new java.awt.Font("SansSerif", Font.BOLD, sz);
        fBigBoldFont = new java.awt.Font("Monospaced", Font.PLAIN, sz);
    }
}
