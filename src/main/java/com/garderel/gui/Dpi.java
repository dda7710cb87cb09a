package com.garderel.gui;

import java.awt.Toolkit;

/**
 * Ah, sweet screen density! Or just the measurement of it.
 *
 */
@SuppressWarnings("WeakerAccess")
public class Dpi {

    /** pixels per inch at and above which the screen counts as high resolution */
    public static final int HI_PPI_INT = 120;

    /** pixels per inch at and above which the screen counts as high resolution */
    public static final float HI_PPI_FLOAT = Dpi.HI_PPI_INT;

    /**
     * Is it high resolution, DPI (aka, Pixels/Inch) wise, as reported by
     * the default toolkit?
     *
     * @return T/F
     */
    public static boolean isHiDPI() {
        Toolkit tk = Toolkit.getDefaultToolkit();
        int pixelPerInch = tk.getScreenResolution();

        // E.g. 96 ppi gives false and 144 gives true.
        return pixelPerInch >= Dpi.HI_PPI_INT;
    }

    /** Scale factor for sizes; currently always 1. */
    public static float sizeMultiplier() {
        return 1.0f;
    }
}
