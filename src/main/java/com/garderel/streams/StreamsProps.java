/*
 * Persistent settings for the program, stored in streams.props under the settings directory and
 * loaded in the constructor; if reading fails, the error is printed and the defaults apply. Each
 * getter reads a key through PropertyFile with a default value, and each setter puts the value as
 * a string; none of the setters shown here writes to disk. The acceleration mode and the
 * local-time flag are cached in fields after their first read. The class also defines the three
 * display levels with their colours, the per-motion-unit thresholds and their text forms read by
 * StatusJson, and per-channel size and filter settings. Registration depends only on whether a
 * marker file exists in the user's home folder.
 */
package com.garderel.streams;

import com.garderel.seismology.MotionUnits;
import com.garderel.util.PropertyFile;
import com.garderel.wave.Channel;
import com.garderel.wave.Waveform;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

public class StreamsProps extends PropertyFile {

    public static final String REGISTRATION_FILEPATH = System.getProperty("user.home") +
        System.getProperty("file.separator") + ".lk8yhkIU86g";
    /**
     * isRegistered only checks whether this file exists, and register creates it empty.
     */
    File REGO_FILE = new File(REGISTRATION_FILEPATH);

    /**
     * level for the display levels
     */
    //=======================================================================
    public static final int GREEN_LEVEL = 0;
    /**
     * Level indices run from 0 to NUM_LEVELS-1. They index the colour arrays below and form part
     * of the threshold keys; only amber and red have stored thresholds.
     */
    public static final int AMBER_LEVEL = 1;
    public static final int RED_LEVEL = 2;
    public static final int NUM_LEVELS = 3;

    /**
     * Indexed by the level constants. LIGHT_LEVEL_COLORS holds paler versions in the same order.
     */
    public static Color[] LEVEL_COLORS = {
        new Color( 10, 150,  40), // green
        new Color(220, 160,   0), // amber
        new Color(220,  40,  20) // red
    };

    public static Color[] LIGHT_LEVEL_COLORS = {
        new Color(218, 239,  223), // green
        new Color(250, 241,  217), // amber
        new Color(250, 223,  220) // red
    };

    public static String PROP_PATH = Streams.SETTINGS_DIR +
        "streams.props";


    public StreamsProps() {

        super(PROP_PATH);

        try {

            load();


        } catch (IOException ioe) {
            System.out.println("Can't read Props File:" + ioe.getMessage());
        }
    }


    public String getSaveAsFolder() {

        return getStr("saveasfolder", FileSystemView.getFileSystemView().getHomeDirectory().getAbsolutePath());
    }

    /**
     * @param path
     */
    public void setSaveAsFolder(String path) {

        put("saveasfolder", path);
    }

    /**
     * @param mode
     */
    public void setZeroCorrectionMode(int mode) {

        put("zerocorrectionmode", "" + mode);
    }

    /**
     * @param mode
     */
    public void setGroupMode(int mode) {

        put("groupmode", "" + mode);
    }

    /**
     * @param mode
     */
    public void setAccelMode(int mode) {

        // Updates the cache as well as the stored value, so getAccelMode sees the new mode
        // immediately.
        _accelMode = mode;
        put("accelerationmode", "" + mode);
    }

    /**
     * @param mode
     */
    public void setPressureMode(int mode) {

        put("pressuremode", "" + mode);
    }

    /**
     * @param left
     */
    public void setWindowLeft(double left) {

        // The window coordinates are truncated to int, e.g. 100.7 is stored as "100".
        put("windowleft", "" + (int) left);
    }

    /**
     * @param top
     */
    public void setWindowTop(double top) {

        put("windowtop", "" + (int) top);
    }

    /**
     * @param right
     */
    public void setWindowRight(double right) {

        put("windowright", "" + (int) right);
    }

    /**
     * @param bottom
     */
    public void setWindowBottom(double bottom) {

        put("windowbottom", "" + (int) bottom);
    }

    public int getFilterIndex() {

        return getInt("filterindex", 0);
    }

    public void setFilterIndex(int idx) {

        put("filterindex", "" + (idx));
    }

    public int getZeroCorrectionMode() {

        return getInt("zerocorrectionmode", Waveform.DISPLAYEDZERO);
    }

    public int getGroupMode() {

        return getInt("groupmode", 2);
    }

    /**
     * The value 0 also means "not loaded yet", so a stored mode of 0 is read again on every call.
     */
    private int _accelMode = 0;

    public int getAccelMode() {

        if (_accelMode == 0) {
            _accelMode = getInt("accelerationmode", Waveform.IN_G);
        }
        return _accelMode;
    }

    public boolean useG() {

        return (getAccelMode() == Waveform.IN_G);
    }

    public int getPressureMode() {

        return getInt("pressuremode", 2);
    }

    /**
     * Return the Left section of the current window dimensions
     *
     * @return
     */
    public int getWindowLeft() {

        return getInt("windowleft", 16);
    }

    public int getWindowTop() {
        return getInt("windowtop", 32);
    }

    /**
     * The default is the screen width minus 32, e.g. 1920 gives 1888. A stored value takes
     * precedence.
     */
    public int getWindowRight() {
        // max out the default window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        int width = (int) screenSize.getWidth();
        width -= 32;

        return getInt("windowright", width);
    }

    /**
     * The default is the screen height minus 96, e.g. 1080 gives 984.
     */
    public int getWindowBottom() {
        // set the default based on the screen size
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int height = (int) screenSize.getHeight();

        height -= 96;

        return getInt("windowbottom", height);
    }

    /**
     * Width of the window from the stored left and right edges.
     *
     * @return
     */
    public int getWindowWidth() {

        // With the defaults on a screen 1920 pixels wide, this gives 1888 - 16 = 1872.
        return getWindowRight() - getWindowLeft();
    }

    /**
     * Height of the window from the stored top and bottom edges.
     *
     * @return
     */
    public int getWindowHeight() {

        return getWindowBottom() - getWindowTop();
    }

    /**
     * @param pixels
     */
    public void setWaveViewWidth(int pixels) {

        put("waveviewwidth", "" + pixels);
    }

    public int getWaveViewWidth() {
        return getInt("waveviewwidth", 9999);
    }

    /**
     * @param hours
     */
    public void setTimeZoneHours(double hours) {

        put("timezonehours", "" + hours);
    }

    public double getTimeZoneHours() {

        return getDouble("timezonehours", 0.0d);
    }

    public int getMonitorMinutes() {

        return getInt("monitorminutes", 5);
    }

    /**
     * @param minutes
     */
    public void setMonitorMinutes(int minutes) {

        put("monitorminutes", "" + minutes);
    }


    public void setMaxNumDisplayChannels(int num) {
        // A zero or negative count is stored as 50, while the getter's default when nothing is
        // stored is 6.
        if (num <= 0) {
            num = 50;
        }
        put("numdisplaychannels", "" + num);
    }

    public int getMaxNumDisplayChannels() {
        return getInt("numdisplaychannels", 6);
    }

    boolean getGroupUnitConversion() {
        return getBoolean("groupunitconversion", false);
    }

    void setGroupUnitConversion(boolean b) {
        put("groupunitconversion", "" + b);
    }


    boolean getFilterUnitConversion() {
        return getBoolean("filterunitconversion", false);
    }

    void setFilterUnitConversion(boolean b) {
        put("filterunitconversion", "" + b);
    }


    public int getUnitShiftMethod() {

        return getInt("shiftmethod", Channel.FOURIER_SHIFT);
    }

    public int getUnitShiftSecs() {
        return getInt("zerowindows", 1500);
    }

    public void setUnitShiftMethod(int method) {
        put("shiftmethod", "" + method);
    }

    public void setUnitShiftSecs(int seconds) {
        put("zerowindows", "" + seconds);
    }


    public boolean getUseMinimalDisplay() {
        return getBoolean("minimaldisplay", false);
    }

    public void setUseMinimalDisplay(boolean use) {
        put("minimaldisplay", "" + use);
    }

    public int getEventDelay() {
        return getInt("eventdelay", 10);
    }

    /**
     * -1 means not yet read, 1 means true and 0 means false.
     */
    private int _showLocalTime = -1;

    public boolean getShowLocalTime() {
        if (_showLocalTime == -1) {
            // If the read throws, false is returned without caching, so the next call tries again.
            try {
                _showLocalTime =
                    getBoolean("showlocaltime", false) ?
                    1 : 0;
            } catch (Exception e) {
                System.out.println("getShowLocalTime exception:" + e.getMessage());
                return false;
            }
        }
        return _showLocalTime == 1;
    }

    public void setShowLocalTime(boolean b) {
        _showLocalTime = b ? 1 : 0;
        put("showlocaltime", "" + b);
    }

    //=======================================================================

    /**
     * get the channel size state for the panel
     *
     * @param c
     * @return
     */
    public int getSizeState(Channel c) {

        // Each channel gets its own key, "size." plus its dotted name, with a default of 1.
        String key = "size." + c.getDottedName();
        return getInt(key, 1);
    }

    /**
     * @param c
     * @param sz
     */
    public void setSizeState(Channel c, int sz) {

        String key = "size." + c.getDottedName();

        put(key, "" + sz);
    }

    //=======================================================================

    // separate levels get stored for different types of motions
    public float getLevel(int level, int motionUnits) {
        // The key combines the level and the unit number. Defaults: amber is 1 mm/s for velocity
        // and 98.0665 mm/s² (0.01 g) for acceleration; red is 10 mm/s and 980.66504 mm/s² (0.1 g);
        // every other combination is 1.
        String key = "displaylevel." + level + "." + motionUnits;

        float dflt;

        switch (level) {
            case AMBER_LEVEL:
                switch (motionUnits) {
                    case MotionUnits.VELOCITY:
                        dflt = 1.0f; // mm/s
                        break;
                    case MotionUnits.ACCELERATION:
                        dflt = 98.0665f; // mm/s^2
                        break;
                    default:
                        dflt = 1.0f;
                }
                break;
            case RED_LEVEL:
                switch (motionUnits) {
                    case MotionUnits.VELOCITY:
                        dflt = 10.0f; // mm/s
                        break;
                    case MotionUnits.ACCELERATION:
                        dflt = 980.66504f; // mm/s^2
                        break;
                    default:
                        dflt = 1.0f;
                }
                break;
            default:
                dflt = 1.0f;
        }

        return getFloat(key, dflt);
    }


    public void setLevel(int level, int motionUnits, float val) {
        String key = "displaylevel." + level + "." + motionUnits;
        put(key, "" + val);
    }

    public float[][] getLevels() {
        // Row 0 (green) stays at 0 because the loop starts at level 1.
        float[][] levels = new float[NUM_LEVELS][MotionUnits.NUM_UNITS];
        for (int level = 1; level < NUM_LEVELS; level++)
            for (int units = 0; units < MotionUnits.NUM_UNITS; units++) {
                levels[level][units] = getLevel(level, units);
            }
        return levels;
    }

    public String[] getVelocityLevelStrs() {
        // Index 0 is left null. With the defaults, amber reads "1.00mm/s" and red reads
        // "10.00mm/s".
        String[] levels = new String[NUM_LEVELS];
        for (int level = 1; level < NUM_LEVELS; level++) {
            float l = getLevel(level, MotionUnits.VELOCITY); // this returns mm/s
            levels[level] = String.format("%.2fmm/s", l);
        }
        return levels;
    }

    public String[] getAccelLevelStrs() {
        String[] levels = new String[NUM_LEVELS];
        for (int level = 1; level < NUM_LEVELS; level++) {
            float l = getLevel(level, MotionUnits.ACCELERATION); // this returns mm/s^2
            // Divides by 9806.65 mm/s² per g. For example, the default amber 98.0665 becomes
            // "0.0100g".
            l /= 9806.65f; // mm/s^2 to g
            levels[level] = String.format("%.4fg", l);
        }
        return levels;
    }

    public boolean isRegistered() {
        return REGO_FILE.exists();
    }

    public void register() {
        try {
            REGO_FILE.createNewFile();
        } catch (IOException ioe) {
            System.err.println("Registration file failed: " + ioe.getMessage());
        }
    }

    String getAdvertImagePath() {
        return DEFAULT_EQSUITE_FOLDER + "banner.gif";
    }

    String getAdvertImageUrl() {
        return "http://www.vendor.example/images/banner.gif";
    }

    /**
     * Per-channel filter index, keyed like the size state. It is 0 when the panel has no channel
     * or nothing is stored.
     */
    int getChannelFilterIndex(LSChannelPanel cp) {

        int idx = 0;

        Channel c = cp.getChannel();
        if (c != null) {
            String key = "channelFilter." + c.getDottedName();
            idx = getInt(key, 0);
        }
        return idx;
    }

    /**
     * Stores the info panel's current filter index, and does nothing when the panel has no
     * channel.
     */
    void setChannelFilterIndex(LSChannelPanel cp) {

        Channel c = cp.getChannel();
        if (c != null) {
            String key = "channelFilter." + c.getDottedName();
            put(key, "" + cp._infoPanel.getFilterIndex());
        }
    }

    /**
     * The default is true. StatusJson uses this to choose the station-code display mode and the
     * site description.
     */
    public boolean getShowStationCode() {
        return getBoolean("showstationcode", true);
    }

    public void setShowStationCode(boolean show) {
        put("showstationcode", "" + show);
    }

}
