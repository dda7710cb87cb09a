package com.garderel.eqwave;

import com.garderel.util.PropertyFile;
import com.garderel.wave.Channel;
import com.garderel.wave.Waveform;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;

/**
 * Properties for the Waves program.
 */

public class EqWaveProps extends PropertyFile {
    /**
     * Same path the default constructor loads, since it passes this file name to the home-folder
     * constructor.
     */
    public static final String NAME =
            System.getProperty("user.home")
                    + System.getProperty("file.separator")
                    + ".eqwave.props";
    public static final String VERSION = "V4.6";
    public static final String BUILD = "4601";
    public static final String PROGRAM_NAME = "Waves";
    public static final String REGISTRATION_FILEPATH = System
            .getProperty("user.home")
            + System.getProperty("file.separator") + ".lk8yhkIU86f";

    /**
     * Bounds of the speed settings read by getZoomSpeedSetting and getScrollSpeedSetting.
     */
    public static final int scrollMin = 0;
    public static final int scrollMax = 100;

    /**
     * Values returned by getTimeZoneOption; UTC is used when nothing is stored.
     */
    public static final int TIMEZONE_UTC = 0;
    public static final int TIMEZONE_USER = 1;
    public static final int TIMEZONE_FILE = 2;
    public static final int TIMEZONE_LOCAL = 3;

    /**
     * Constructor.
     * @param filename the file name, in the user's home folder, to contain properties.
     */
    public EqWaveProps(String filename) {
        // The file always sits in the user's home folder, joined to the name with the platform
        // separator.
        super(System.getProperty("user.home")
                + System.getProperty("file.separator") + filename);
        // A failed load, such as on a first run with no file yet, is only logged. The object stays
        // usable and every getter returns its default.
        try {
            load();
        } catch (IOException ioe) {
            System.out.println("Can't read Props File:" + ioe.getMessage());
        }
    }

    /**
     * Default Constructor.
     */
    public EqWaveProps() {
        this(".eqwave.props");
    }

    /**
     * Sets the Default Folder.
     * @param s the folder to put data in.
     * @param overwriteDefault if true, overwrite the default flag.
     */
    public void setDefaultFolder(String s, boolean overwriteDefault) {
        // A null folder is ignored, so it never clears a stored one. Once the defined flag is set,
        // only a call with overwriteDefault true replaces the folder, so automatic updates cannot
        // replace a folder the user chose.
        if (s == null) {
            return;
        }
        if (overwriteDefault || !getBoolean("defaultfolderdefined", false)) {
            put("defaultfolder", s);
        }
    }

    /**
     * Sets the Save As Folder.
     * @param s the folder to put data in.
     * @param overwriteDefault if true, overwrite the default flag.
     */
    public void setSaveAsFolder(String s, boolean overwriteDefault) {
        // Same rule as setDefaultFolder, guarded by the saveasfolderdefined flag.
        if (s == null) {
            return;
        }
        if (overwriteDefault || !getBoolean("saveasfolderdefined", false)) {
            put("saveasfolder", s);
        }
    }

    /**
     * Sets the Save Event Folder.
     * @param s the folder to put data in.
     * @param overwriteDefault if true, the defined flag is overwritten.
     */
    public void setSaveEventFolder(String s, boolean overwriteDefault) {
        // Same rule as setDefaultFolder, guarded by the saveeventfolderdefined flag.
        if (s == null) {
            return;
        }
        if (overwriteDefault || !getBoolean("saveeventfolderdefined", false)) {
            put("saveeventfolder", s);
        }
    }

    /**
     * Sets the Quick Save Folder.
     * @param s the folder to put data in.
     * @param overwriteDefault if true, overwrite defined.
     */
    public void setQuickSaveFolder(String s, boolean overwriteDefault) {
        // Same rule as setDefaultFolder, guarded by the quicksavefolderdefined flag.
        if (s == null) {
            return;
        }
        if (overwriteDefault || !getBoolean("quicksavefolderdefined", false)) {
            put("quicksavefolder", s);
        }
    }

    /**
     * Sets whether to use the Save Event Folder.
     * @param use true to use the save event folder.
     */
    public void setUseDefinedSaveEventFolder(boolean use) {
        // Booleans are stored as "true" or "false" text and read back with getBoolean.
        put("saveeventfolderdefined", "" + use);
    }

    /**
     * Sets whether to use the Default Folder.
     * @param use true to use the default folder.
     */
    public void setUseDefinedDefaultFolder(boolean use) {
        put("defaultfolderdefined", "" + use);
    }

    /**
     * Sets whether to use the Save As Folder.
     * @param use return true to use the save as folder.
     */
    public void setUseDefinedSaveAsFolder(boolean use) {
        put("saveasfolderdefined", "" + use);
    }

    /**
     * Sets whether to use the Quick Save Folder.
     * @param use return true to use a quick save folder.
     */
    public void setUseDefinedQuickSaveFolder(boolean use) {
        put("quicksavefolderdefined", "" + use);
    }

    /**
     * Set the local send path.
     * @param s the send path.
     */
    public void setSendPath(String s)
    {
        // Null leaves the stored path unchanged.
        if (s != null)
        {
            put("sendpath", s);
        }
    }

    /**
     * Set the remote Bulk Path.
     * @param s the bulk path.
     */
    public void setBulkPath(String s) {
        if (s != null)
        {
            put("bulkpath", s);
        }
    }

    /**
     * Set the High Hz value.
     * @param filterNum the filter number 0-3.
     * @param hz the High Hz value.
     */
    public void setHighHz(int filterNum, float hz) {
        // One key per filter number, so filter 2 is stored as highpasshz.2.
        put("highpasshz." + filterNum, "" + hz);
    }

    /**
     * Sets the low hz.
     * @param filterNum  the filter number 0-3.
     * @param hz the low hz value.
     */
    public void setLowHz(int filterNum, float hz) {
        // getLowHz reads this same key, so the two must change together.
        put("lowfilterindex." + filterNum, "" + hz);
    }

    /**
     * Sets the High Freq value.
     * @param filterNum the filter number 0-3.
     * @param freq the frequency.
     */
    public void setHighFreq(int filterNum, float freq) {
        put("highfilterfreq." + filterNum, "" + freq);
    }

    /**
     * Sets the Low Freq value.
     * @param filterNum  the filter number 0-3.
     * @param freq the frequency.
     */
    public void setLowFreq(int filterNum, float freq) {
        put("lowfilterfreq." + filterNum, "" + freq);
    }

    /**
     * Whether the data is sorted in the viewer.
     * @param sort if true, sort the data.
     */
    public void setSortOnOpen(boolean sort) {
        put("sortonopen", "" + sort);
    }

    /**
     * Return true if the data should be sorted.
     * @return return true if the data should be sorted.
     */
    public boolean getSortOnOpen() {
        return getBoolean("sortonopen", false);
    }

    /**
     * Shows the arrival list.
     * @param b if true, show the list.
     */
    public void setShowArrivalList(boolean b) {
        put("showarrivallist", "" + b);
    }

    /**
     * Sets the Zero Correction Mode.
     * @param i the new Zero correction Mode.
     */
    public void setZeroCorrectionMode(int i) {
        put("zerocorrectionmode", "" + i);
    }

    /**
     * Sets Group Mode.
     * @param i the Group Mode.
     */
    public void setGroupMode(int i) {
        put("groupmode", "" + i);
    }

    /**
     * Sets Acceleration Mode.
     * @param i Sets the Acceleration Mode.
     */
    public void setAccelMode(int i) {
        put("accelerationmode", "" + i);
    }

    /**
     * Sets the Pressure Mode.
     * @param i the Pressure Mode.
     */
    public void setPressureMode(int i) {
        put("pressuremode", "" + i);
    }

    /**
     * Sets the Show Distances.
     * @param b if true, show the distances.
     */
    public void setShowDistances(boolean b) {
        put("showdistances", "" + b);
    }

    /**
     * Sets the Show Direction.
     * @param b Show Direction.
     */
    public void setShowDirection(boolean b) {
        put("showdirection", "" + b);
    }

    /**
     * Sets the Window Left.
     * @param d the Window Left.
     */
    public void setWindowLeft(double d) {
        put("windowleft", "" + d);
    }
    /**
     * Sets the Window Top.
     * @param d the Window top.
     */
    public void setWindowTop(double d) {
        put("windowtop", "" + d);
    }
    /**
     * Sets the Window Right.
     * @param d Window Right.
     */
    public void setWindowRight(double d) {
        put("windowright", "" + d);
    }
    /**
     * Sets the Window Bottom.
     * @param d Window Bottom.
     */
    public void setWindowBottom(double d) {
        put("windowbottom", "" + d);
    }

    /**
     * Gets the default folder.
     * @return the default folder.
     */
    public String getDefaultFolder() {
        // The hard-coded path is used only when no default folder is stored.
        return getStr("defaultfolder", "d:\\triggers");
    }

    /**
     * Gets the save as Folder.
     * Returns the DefaultFolder if none has been set.
     * @return the save as Folder.
     */
    public String getSaveAsFolder() {
        // Falls back to the default folder, then to its hard-coded path, when no save-as folder is
        // stored. getSaveEventFolder and getQuickSaveFolder use the same chain.
        String s = getStr("saveasfolder", null);
        if (s == null) {
            s = getStr("defaultfolder", "d:\\triggers");
        }
        return s;
    }

    /**
     * Gets the Save Event Folder.
     * Returns the Default Folder if the Save Event Folder has not been set.
     * @return the Save Event Folder.
     */
    public String getSaveEventFolder() {
        String s = getStr("saveeventfolder", null);
        if (s == null) {
            s = getStr("defaultfolder", "d:\\triggers");
        }
        return s;
    }

    /**
     * Returns the Report Logo Path.
     * @return the Report Logo Path.
     */
    public String getReportLogoPath() {
        // The concatenation assumes getEqSuiteFolder ends with a separator.
        String s = getEqSuiteFolder() + "logo.png";
        File f = new File(s);
        // When logo.png is missing, the jpg path is returned without checking that it exists, so
        // callers must still test the file.
        if (!f.exists()) {
            s = s.replace("png", "jpg");
        }
        return s;
    }

    /**
     * Returns the Report default title.
     * @return the Report default title.
     */
    public String getReportDefaultTitle() {
        return getStr("reportitle", "");
    }

    /**
     * Sets the Default Report Title.
     * @param title the Default Report Title.
     */
    public void setReportDefaultTitle(String title) {
        put("reportitle", title);
    }

    /**
     * Returns true if the Default Folder has been defined.
     * @return true if the Default Folder has been defined.
     */
    public boolean hasDefinedDefaultFolder() {
        return getBoolean("defaultfolderdefined", false);
    }

    /**
     * Returns true if the Save Folder has been defined.
     * @return true if the Save Folder has been defined.
     */
    public boolean hasDefinedSaveFolder() {
        return getBoolean("saveasfolderdefined", false);
    }

    /**
     * Returns true if the Save Event Folder has been defined.
     * @return true if the Save Event Folder has been defined.
     */
    public boolean hasDefinedSaveEventFolder() {
        return getBoolean("saveeventfolderdefined", false);
    }

    /**
     * Returns true if the Quick Save Folder has been defined.
     * @return true if the Quick Save Folder has been defined.
     */
    public boolean hasDefinedQuickSaveFolder() {
        return getBoolean("quicksavefolderdefined", false);
    }

    /**
     * Returns the Quick Save Folder.
     * @return the Quick Save Folder.
     */
    public String getQuickSaveFolder() {
        String s = getStr("quicksavefolder", null);
        if (s == null) {
            s = getStr("defaultfolder", "d:\\triggers");
        }
        return s;
    }

    /**
     * Gets the send path.
     * @return the send path.
     */
    public String getSendPath() {
        return getStr("sendpath", null);
    }

    /**
     * Gets the bulk path.
     * @return the bulk path.
     */
    public String getBulkPath() {
        return getStr("bulkpath", "");
    }

    /**
     * Return the high Hz.
     * @param filterNum
     *            the filter number 0-3.
     * @return the high hz.
     */
    public float getHighHz(int filterNum) {
        // Only filter 0 has a nonzero default, a 2 Hz high pass; filters 1 to 3 default to 0.
        float defaultVal = filterNum == 0 ? 2f : 0f;
        return getFloat("highpasshz." + filterNum, defaultVal);
    }

    /**
     * Return the low Hz.
     * @param filterNum
     *            the filter number 0-3.
     * @return the low hz.
     */
    public float getLowHz(int filterNum) {
        // Filter 0 defaults to 400 Hz; other filters default to 0.
        float defaultVal = filterNum == 0 ? 400f : 0f;
        return getFloat("lowfilterindex." + filterNum, defaultVal);
    }

    /**
     * Return true of the arrival list is showing.
     * @return true of the arrival list is showing.
     */
    public boolean getShowArrivalList() {
        return getBoolean("showarrivallist", true);
    }

    /**
     * Returns the Zero Correction Mode.
     * @return the Zero Correction Mode.
     */
    public int getZeroCorrectionMode() {
        return getInt("zerocorrectionmode", Waveform.DISPLAYEDZERO);
    }

    /**
     * Returns the Group Mode.
     * @return the Group Mode.
     */
    public int getGroupMode() {
        return getInt("groupmode", 2);
    }

    /**
     * Return the acceleration mode.
     * @return the acceleration mode.
     */
    public int getAccelMode() {
        return getInt("accelerationmode", Waveform.IN_G);
    }

    /**
     * Return the pressure mode.
     * @return the pressure mode.
     */
    public int getPressureMode() {
        return getInt("pressuremode", 2);
    }

    /**
     * Return true to show distances.
     * @return true to show distances.
     */
    public boolean getShowDistances() {
        return getBoolean("showdistances", true);
    }
    /**
     * Return true to show direction.
     * @return true to show direction.
     */
    public boolean getShowDirection() {
        return getBoolean("showdirection", true);
    }

    /**
     * @return the left coordinate of the waveform views.
     */
    public double getWindowLeft() {
        // Clamps the value so at least 32 pixels of the view stay on screen. On a 1920-wide screen
        // a stored 2000 becomes 1888.
        double d = getDouble("windowleft", 16);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (d > screenSize.getWidth() - 32) {
            d = screenSize.getWidth() - 32;
        }
        return d;
    }

    /**
     * @return the top coordinate of the waveform views.
     */
    public double getWindowTop() {
        // Same 32-pixel clamp against the screen height.
        double d = getDouble("windowtop", 32);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (d > screenSize.getHeight() - 32) {
            d = screenSize.getHeight() - 32;
        }
        return d;
    }

    /**
     * @return the right coordinate of the waveform views.
     */
    public double getWindowRight() {
        // Right and bottom are not clamped. Only their defaults follow the screen size: 32 pixels
        // in from the right edge and 64 up from the bottom.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        return getDouble("windowright", screenSize.getWidth() - 32);
    }

    /**
     * @return the bottom coordinate of the waveform views.
     */
    public double getWindowBottom() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        return getDouble("windowbottom", screenSize.getHeight() - 64);
    }

    /**
     * Returns the waveform view width.
     * @return the waveform view width.
     */
    public double getWindowWidth() {
        // Uses the clamped left, so with defaults on a 1920-wide screen the width is 1888 - 16 =
        // 1872.
        return getWindowRight() - getWindowLeft();
    }

    /**
     * Returns the waveform view height.
     * @return the waveform view height.
     */
    public double getWindowHeight() {
        // With defaults on a 1080-high screen this gives 1016 - 32 = 984.
        return getWindowBottom() - getWindowTop();
    }

    /**
     * Sets the width of the MultiPanner.
     * @param pixels of the width of the MultiPanner data block.
     */
    public void setWaveViewWidth(int pixels) {
        put("waveviewwidth", "" + pixels);
    }

    /**
     * Returns the width of the MultiPanner.
     * @return the width of the MultiPanner data block.
     */
    public int getWaveViewWidth() {
        return getInt("waveviewwidth", 9999);
    }

    /**
     * Sets the Fourier As Log.
     * @param linearLogOrModel the Fourier As Log.
     */
    public void setFourierAsLog(int linearLogOrModel) {
        put("fourieraslog", "" + linearLogOrModel);
    }

    /**
     * Returns the Fourier As Log.
     * @return the Fourier As Log.
     */
    public int getFourierAsLog() {
        return getInt("fourieraslog", 0);
    }

    /**
     * Sets the Time Zone Hours.
     * @param hours the Time Zone Hours.
     */
    public void setTimeZoneHours(double hours) {
        put("timezonehours", "" + hours);
    }

    /**
     * Returns the Time Zone Hours.
     * @return the Time Zone Hours.
     */
    public double getTimeZoneHours() {
        return getDouble("timezonehours", 0.0);
    }

    /**
     * -9999 marks that the option has not been read yet. After the first read the value is cached,
     * so later changes to the file by another instance are not seen.
     */
    int _tzOption = -9999;

    /**
     * Sets the Time Zone Option.
     * @param option the Time Zone Option.
     */
    public void setTimeZoneOption(int option) {
        // Updates the cache and the stored value together, so getTimeZoneOption stays consistent
        // without rereading.
        _tzOption = option;
        put("timezoneoption", "" + option);
    }

    /**
     * Returns the Time Zone Option.
     * @return the Time Zone Option. See the TIMEZONE variables.
     */
    public int getTimeZoneOption() {
        if (_tzOption == -9999) {
            _tzOption = getInt("timezoneoption", TIMEZONE_UTC);
        }
        return _tzOption;
    }

    /**
     * Sets the Event Server Url.
     * @param url the EventServerUrl.
     */
    public void setEqServerUrl(String url) {
        put("eqserver.url", url);
    }

    /**
     * Returns the Event Server Url.
     * @return the Event Server Url.
     */
    public String getEqServerUrl() {
        return getStr("eqserver.url", "eventhub.example");
    }

    /**
     * Sets the User name to use to access the hub.
     * @param user the User.
     */
    public void setEqServerUser(String user) {
        put("eqserver.user", user);
    }

    /**
     * Returns the user name to use with the Event Server.
     * @return the user name.
     */
    public String getEqServerUser() {
        return getStr("eqserver.user", "eq");
    }

    /**
     * Sets the Event Server password.
     * @param pass the password.
     */
    public void setEqServerPass(String pass) {
        // The password is kept only in scrambled form, and getEqServerPass reverses it with
        // unscramble, so the two must stay a matching pair.
        put("eqserver.pass", scramble(pass));
    }

    /**
     * Returns the Event Server password.
     * @return the password.
     */
    public String getEqServerPass() {
        return unscramble(getStr("eqserver.pass", ""));
    }

    /**
     * Sets the Wavefinder duration in minutes.
     * @param minutes the Wavefinder duration.
     */
    public void setWavefinderDuration(int minutes) {
        put("wavefinder.duration", "" + minutes);
    }

    /**
     * Returns the wavefinder duration.
     * @return the wavefinder duration in minutes.
     */
    public int getWavefinderDuration() {
        return getInt("wavefinder.duration", 3);
    }

    /**
     * Sets the Wave Finder Radius.
     * @param km the Wavefinder Radius in km.
     */
    public void setWavefinderRadius(int km) {
        put("wavefinder.radius", "" + km);
    }

    /**
     * Returns the Wavefinder radius.
     * @return the Wavefinder radius in km.
     */
    public int getWavefinderRadius() {
        return getInt("wavefinder.radius", 300);
    }

    /**
     * Returns how many minutes of data to put in monitor plots.
     * @return the number of minutes.
     */
    public int getMonitorMinutes() {
        return getInt("monitorminutes", 5);
    }

    /**
     * Sets Monitor Directory.
     * @param dir the directory.
     */
    public void setMonitorDir(String dir) {
        put("monitordir", dir);
    }

    /**
     * Sets the Monitor Minutes.
     * @param minutes the Monitor Minutes.
     */
    public void setMonitorMinutes(int minutes) {
        put("monitorminutes", "" + minutes);
    }

    /**
     * Sets the Maximum Number of Display Channels. A value of 0 or less
     * stores 50.
     * @param num the Maximum Number of Display Channels.
     */
    public void setMaxNumDisplayChannels(int num) {
        if (num <= 0) {
            num = 50;
        }
        put("numdisplaychannels", "" + num);
    }

    /**
     * Returns the Maximum Number of Display Channels. The default is 6.
     * @return the Maximum Number of Display Channels.
     */
    public int getMaxNumDisplayChannels() {
        return getInt("numdisplaychannels", 6);
    }

    /**
     * Gets the Group Unit Conversion.
     * @return the Group Unit Conversion.
     */
    public boolean getGroupUnitConversion() {
        return getBoolean("groupunitconversion", true);
    }

    /**
     * Sets the Group Unit Conversion.
     * @param selected if true, the group will convert the units so the channels
     *        look the same.
     */
    public void setGroupUnitConversion(boolean selected) {
        put("groupunitconversion", "" + selected);
    }

    /**
     * Gets whether a filter selected should apply to AllChs.
     * @return true if a filter selected should apply to AllChs.
     */
    public boolean getFilterUnitConversion() {
        return getBoolean("filterunitconversion", true);
    }

    /**
     * Sets whether a filter selected should apply to AllChs.
     * @param selected if true, then the filter selected in a MultiMenu
     *        should apply to AllChs.
     */
    public void setFilterUnitConversion(boolean selected) {
        put("filterunitconversion", "" + selected);
    }

    /**
     * Gets the Unit Shift Method.
     * @return the UnitShiftMethod. See UnitDialog.SHIFT...
     */
    public int getUnitShiftMethod() {
        return getInt("shiftmethod", Channel.FOURIER_SHIFT);
    }

    /**
     * Gets the Unit Shift WindowLength in seconds.
     * @return the UnitShift WindowLength in seconds.
     */
    public int getUnitShiftSecs() {
        return getInt("zerowindows", 1500);
    }

    /**
     * Sets the Unit Shift Method. Use UnitDialog.SHIFT...
     * @param method the Unit Shift Method.
     */
    public void setUnitShiftMethod(int method) {
        put("shiftmethod", "" + method);
    }

    /**
     * Sets the Unit Shift Seconds.
     * @param seconds the Unit Shift Seconds.
     */
    public void setUnitShiftSecs(int seconds) {
        put("zerowindows", "" + seconds);
    }

    /**
     * Returns whether to use Minimal Display.
     * @return whether to use Minimal Display.
     */
    public boolean getUseMinimalDisplay() {
        return getBoolean("minimaldisplay", false);
    }

    /**
     * Sets whether to use Minimal Display.
     * @param use if true, use minimal display mode.
     */
    public void setUseMinimalDisplay(boolean use) {
        put("minimaldisplay", "" + use);
    }

    /**
     * Returns whether to use a custom Vector Sum Filter.
     * @return whether to use a custom Vector Sum Filter.
     */
    public boolean vectorSumUseCustomFilter() {
        return getBoolean("vectorSumCustomFilter", true);
    }

    /**
     * Gets the Vector Sum Low Pass.
     * @return the Vector Sum Low Pass.
     */
    public float getVectorSumLowPass() {
        return getFloat("vectorsumlowpass", 400f);
    }

    /**
     * Gets the Vector Sum Hi Pass.
     * @return the Vector Sum Hi Pass.
     */
    public float getVectorSumHiPass() {
        return getFloat("vectorsumhighpass", 2f);
    }

    /**
     * Sets whether to use a Custom Vector Sum Filter.
     * @param custom the Vector Sum Filter.
     */
    public void setVectorSumUseCustomFilter(boolean custom) {
        put("vectorSumCustomFilter", "" + custom);
    }

    /**
     * Sets the Vector Sum Low Pass.
     * @param low the Vector Sum Low Pass.
     */
    public void setVectorSumLowPass(float low) {
        put("vectorsumlowpass", "" + low);
    }

    /**
     * Sets the Vector Sum Hi Pass.
     * @param hi the Vector Sum Hi Pass.
     */
    public void setVectorSumHiPass(float hi) {
        put("vectorsumhighpass", "" + hi);
    }

    /**
     * Gets whether a filter from a single channel in a ChannelMenu should apply
     * to All Channels listed.
     * @return whether a Filter should apply to all Channels.
     */
    public boolean getGlobalFilterAll() {
        return getBoolean("globalfilterall", true);
    }

    /**
     * Whether to apply filters to All channels from a ChannelMenu.
     * @param all if true, apply Filters to all Channels.
     */
    public void setGlobalFilterAll(boolean all) {
        put("globalfilterall", "" + all);
    }

    /**
     * Gets the P Velocity.
     * @return the P Velocity.
     */
    public float getPVelocity() {
        return 6.04f;
    }

    /**
     * Gets the S Velocity.
     * @return the S Velocity.
     */
    public float getSVelocity() {
        return 3.59f;
    }

    /**
     * Sets the P Velocity.
     * @param pvelocity the P Velocity.
     */
    public void setPVelocity(float pvelocity) {
        put("pvelocity.", "" + pvelocity);
    }

    /**
     * Sets the S Velocity.
     * @param svelocity the S Velocity.
     */
    public void setSVelocity(float svelocity) {
        put("svelocity.", "" + svelocity);
    }

    /**
     * Sets the EventDepth.
     * @param depth the EventDepth.
     */
    public void setEventDepth(double depth) {
        put("eventdepth", "" + depth);
    }

    /**
     * Returns the Event Depth.
     * @return the Event Depth.
     */
    public float getEventDepth() {
        return 10f;
    }

    /**
     * Sets the Aml Filter.
     * @param hz the AmlFilter in hz.
     */
    public void setAmlFilter(double hz) {
        put("amlfilter", "" + hz);
    }

    /**
     * Returns the AML Filter.
     * @return the AML Filter.
     */
    public float getAmlFilter() {
        return 1.25f;
    }

    /**
     * Sets the Magnitude Equation.
     * @param equation the Magnitude Equation.
     */
    public void setMagnitudeEquation(String equation) {
        put("equation", "" + equation);
    }

    /**
     * Returns the Magnitude Equation.
     * @return the Magnitude Equation.
     */
    public String getMagnitudeEquation() {
        return "log(A*2080)+log(D)+0.00301*D+0.7";
    }

    /**
     * Sets the Zoom Speed setting.
     * @param value the Zoom Speed setting.
     */
    public void setZoomSpeed(int value) {
        put("zoomspeed", "" + value);
    }

    /**
     * Sets the Horizontal Scroller Speed setting.
     * @param value the Horizontal Scroller Speed setting.
     */
    public void setHorizontalScrollSpeed(int value) {
        put("scrollspeed", "" + value);
    }

    /**
     * Returns the Zoom Speed setting.
     * @return the Zoom Speed setting. A value from 0 to 100, where 50 is a reasonable value.
     */
    public int getZoomSpeedSetting() {
        return getInt("zoomspeed", 50);
    }

    /**
     * Returns the Horizontal Scroller Speed setting.
     * @return the Horizontal Scroller Speed setting. A value from 0 to 100, where 50 is a reasonable value.
     */
    public int getScrollSpeedSetting() {
        return getInt("scrollspeed", 50);
    }

    /**
     * Returns the Zoom Speed amount.
     * @return the Zoom Speed amount as a multiplier. A value of 1.5 means that 150% is displayed after zooming, or that a zoom out requires x /1.5.
     */
    public float getZoomAmount() {
        int zoomSpeedSetting = getZoomSpeedSetting();
        // Maps a setting of 0 to 100 onto a multiplier of 1.0 to 2.0; the default 50 gives 1.5. A
        // setting of 0 would give 1.0, which does not zoom, so it is raised to 1.01.
        float ratio = 1 + (zoomSpeedSetting / 100f);
        return (float) Math.max(1.01, ratio);
    }

    /**
     * Returns the Horizontal Scroller Ratio for the amount the left-right arrow buttons move.
     * @return the Horizontal Scroller Ratio.
     */
    public float getHorizontalScrollRatio() {
        int scrollSpeedSetting = getScrollSpeedSetting();
        // Maps a setting of 0 to 100 onto 0 to 0.5; the default 50 gives 0.25. The 0.01 floor
        // keeps a setting of 0 from making the arrow buttons do nothing.
        float ratio = scrollSpeedSetting / 100f;
        ratio /= 2f;
        return (float) Math.max(0.01, ratio);
    }

    /**
     * Gets the Waves folder.
     * @return the Waves folder.
     */
    public String getWavesFolder() {
        // Appending "waves" directly also relies on the trailing separator from getEqSuiteFolder.
        String f = getEqSuiteFolder();
        f += "waves";
        f += SEP;
        File ff = new File(f);
        // A failed mkdirs is not reported here; the check below catches it.
        if( !ff.exists())
        {
            ff.mkdirs();
        }
        // If the folder could not be made, or the path is a regular file, DEFAULT_EQSUITE_FOLDER
        // is returned instead.
        if(!ff.exists() || !ff.isDirectory())
        {
            f = DEFAULT_EQSUITE_FOLDER;
        }
        return f;
    }

    /**
     * Gets the file path to the directory to use as $EQSUITE/models.
     * @return the file path to the directory to use as $EQSUITE/models.
     */
    public String getModelDir()
    {
        // No trailing separator here, unlike getResponseDir, and the models folder is not created.
        return getWavesFolder() + "models";
    }

    /**
     * Gets the Response Directory, and make it if it is not there.
     * @return the Response Directory, including a trailing slash.
     */
    String getResponseDir()
    {
        // The path is returned even when mkdirs fails, so callers must cope with a missing folder.
        String dir = getWavesFolder() + "response" + File.separator;
        File f = new File(dir);
        if( !f.exists())
        {
            f.mkdirs();
        }
        return dir;
    }

    /**
     * Gets the Event Model. If it is blank, returns the string "Custom".
     * @return return the Event Model.
     */
    public String getEventModel()
    {
        // A stored value that is blank or only whitespace also becomes "Custom", not just a
        // missing key.
        String s = getStr("eventModel", "Custom");
        if(s.trim().length() == 0)
        {
            s = "Custom";
        }
        return s;
    }

    /**
     * Sets the default Event Model.
     * @param str the event Model.
     */
    public void setEventModel(String str)
    {
        put("eventModel", str);
    }

    /**
     * Gets the Filter Decimate Samples per Second.
     * @return the Filter Decimate SPS.
     */
    public int getFilterDecimateSps()
    {
        return getInt("filterdecimatesps", 50);
    }

    /**
     * Gets the Arrival Phase List.
     * @return the Arrival Phase List.
     */
    public String[] getArrivalPhaseList()
    {
        String arrivalPhaseText = getArrivalPhaseText();
        // Phases are one per line. split drops trailing empty strings, so trailing newlines add no
        // blank phases.
        return arrivalPhaseText.split("\\n");
    }

    /**
     * Returns the full text for the arrival Phases.
     * @return the  Arrival Phase Text.
     */
    public String getArrivalPhaseText()
    {
        return getStr("phases", "P\ni+P\ni-P\neP\nPG\nS\niS\neS\nSG\nMAX\nIVmB_BB\nS-Amp\nIVMs_BB");
    }

    /**
     * Sets the Arrival Phase text.
     * @param text the Arrival Phase text.
     */
    public void setArrivalPhaseList( String text)
    {
        // Expects newline-separated text, the format getArrivalPhaseList splits.
        put("phases", text);
    }

    /**
     * Returns the Default Initials.
     * @return the Default Initials.
     */
    public String getDefaultInitials()
    {
        return getStr("initials", "user");
    }
    /**
     * Sets the Default Initials.
     * @param text the  Default Initials.
     */
    public void setDefaultInitials(String text)
    {
        put("initials", text);
    }

    /**
     * Returns the Default Authority.
     * @return the Default Authority.
     */
    public String getDefaultAuthority()
    {
        return getStr("authority", "wavs");
    }
    /**
     * Sets the Default Authority.
     * @param text the  Default Authority.
     */
    public void setDefaultAuthority(String text)
    {
        put("authority", text);
    }

    /**
     * Return the default FDSN WS Url.
     * @return the default FDSN WS Url.
     */
    public String getFdsnUrl()
    {
        return getStr("fdsnurl", "http://service.iris.edu");
    }

    /**
     * Set the default FDSN WS Url.
     * @param url the default FDSN WS Url.
     */
    public void setFdsnUrl(String url)
    {
        put("fdsnurl", url);
    }

    /**
     * Gets the Map Zoom.
     * @return the Map Zoom.
     */
    public int getMapZoom()
    {
        return getInt("defaultZoom", 8);
    }

    /**
     * Gets whether the Map Zoom is fixed.
     * @return whether the Map Zoom is fixed.
     */
    public boolean getFixedMapZoom()
    {
        return getBoolean("fixedZoom", false);
    }

    /**
     * Sets the Default Map Zoom.
     * @param zoom the Default Map Zoom.
     */
    public void setDefaultMapZoom(int zoom)
    {
        put("defaultZoom" , "" + zoom);
    }

    /**
     * Sets whether the Map Zoom is Fixed.
     * @param fixed if true, the Map Zoom is Fixed.
     */
    public void setFixedMapZoom(boolean fixed)
    {
        put("fixedZoom", "" + fixed);
    }
}
