package com.garderel.wavegui;

import com.garderel.gui.Dpi;
import com.garderel.seismology.Arrival;
import com.garderel.util.SeisCalendar;
import com.garderel.util.TimespanUser;
import com.garderel.wave.Channel;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SiteProps;
import com.garderel.wave.SortedChannels;
import com.garderel.wave.WaveArrival;
import com.garderel.wave.Waveform;
import com.garderel.wave.fourier.WaveformFourier;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Contains all the channel panels for the event
 * Also puts together Peis panel and Fourier Panel to display one panel
 */

public class SiteDataSetPanel extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener, Printable, TimespanUser, Runnable {

    public static final String WAVE_STALTA = "WAVESTALTA";


    /** Number of printable channels - that is how many will fit on a page */
    public static int NUMPRINTABLECHANNELS = 5;

 /**
     * Flag indicating sorting by sites/stations, that is channels grouped by site
      * and sorted by distance
     */
    public static final int BY_ALL = 0;
     /**
     * Flag indicating sorting by location
     */
    public static final int BY_LOCATION = 1;
    /**
     * Flag indicating sorting by channel
     */
    public static final int BY_CHANNEL = 2;
    /**
     * Flag indicating sorting by fixed (same order as last)
     */
    public static final int BY_FIXED = 3;
    /** Maximum size of the selected channel queue */
    public static final int MAX_QUEUE_SIZE = 2;

    static final int SMALLY = 12; // Y amount for small panels
    boolean fPrinting = false;
    /**
     * Scaled by the screen size multiplier once, when the class loads; it is shared by all
     * instances.
     */
    public static float fXZero = 85.0f * Dpi.sizeMultiplier();
    // length from left edge of panel to time zero
    public int fBorderGapXLeft = 0; // pixels to left of plot (ie axis label)
    public int fBorderGapXRight = 0;// pixels to right of plot (ie P,S legend)
    public int fSortBy = BY_LOCATION; // Criterion sorted on
    int fPrintingStartChannel = 0; // index of first channel panel to start printing at
    protected SiteDataSet fSites = null;
    public WaveTitlePanelInterface fTitle; // Must be set from outside
    protected TimeLine fTimeline = null;
    protected TimeLine fExternalTimeline = null;
    protected int fTimelineHeight = TimeLine.TIMELINE_HEIGHT; //=0 for no timeline visible
    protected SeisCalendar fCursorCalendar = null;
    protected SeisCalendar fSelectionStartCal = null;
    protected SeisCalendar fSelectionStopCal = null;
    protected int fCursorSample = 0;
    protected Channel fCursorChannel = null;
    String fNoteText = "";
    protected long fMicrosecs = 0; // Number of microseconds in the time line
    protected SeisCalendar fStart = null; // time line start time
    // Used for selecting regions
    // flag of which mouse button was pressed 1==true==left, 2==false==right
    protected boolean fMouse1 = true;
    // X of current region point 1 (in pixels)
    protected int fRegionStart = -1;
    // Y of current region point 1 (in pixels)
    protected int fRegionStartY = -1;
    // After first click on a panel set to true. Then after first repaint
    // set back to false. - Prevents hitting cursor button before prev.
    // call finishes.
    protected boolean fActivatedButNotPainted = false;
    protected boolean fIgnoreMouse = false; // Used to freeze panel
    protected boolean fShowTimeline = true; // should timeline be visible?
    // Used for display variables
    protected int fZeroCorrectionMode = 3;
    protected int fGroupMode = 1;
    protected int fAccelMode = 1;
    protected int fPressureMode = 1;
    protected float fPeakAmpMultiplier = 1;
    protected int fMaxNumChannels = 6;
    // Sets minimum height of individual channel panels.
    // Leave enough room for the scrollbar! and the border gap
    public static int DEFAULT_MIN_CHAN_HEIGHT = 84;
    protected int fMinChannelHeight = DEFAULT_MIN_CHAN_HEIGHT; // pixels
    // Sets maximum number of pixels of one panel. If <= 0 ignored
    protected int fMaxChannelHeight = 0;   // If <= 0 no limit is set

    FourierPanel fFourierPanel = null;

    /**
     * Selected channel is the current channel that the mouse is hovering over
     */
    public ChannelPanel fSelectedPanel = null;

    /**
     * Channels that are selected are placed on this queue
     */
    private final ArrayBlockingQueue fSelectedPanels = new ArrayBlockingQueue(MAX_QUEUE_SIZE);
    SiteProps _siteProps = null;

    boolean fChanged = false;
    private boolean fGroupUnitConversion;
    private boolean fFilterUnitConversion;

    protected float fZoomAmount = 2; // zoom factor used by the mouse wheel
    private float fHorizontalScrollRatio = .25f; // how much to move horizontally when wheel is used
    public boolean _isVectorSum;
    boolean fGlobalFilterAll = true;
    public int fDisplayHeight = 0;
    private float fPVelocity = 0;
    private float fSVelocity = 0;
    private float fAmlFreq = 1.25f;
    private String fMagnitudeEquation = "";
    SortedChannels sortedChans = new SortedChannels();
    PEISPanel fPeisPanel = new PEISPanel();


    public SiteDataSetPanel() {
        super();
        setLayout(null);
        setBackground(Color.white);
    }



    /**
     * Fill panel with wave forms from the specified site data set
     * <b>sds</b> contains the site data set to make wave forms for
     */
    public SiteDataSetPanel(SiteDataSet sds) {
        this(sds, BY_LOCATION);
    }

    /**
     * Fill panel with wave forms from the specified site data set, sorted by
     * <b>sds</b> must contain the site data set to make wave forms for
     * <b>sortBy</b> sort order for displaying, one of BY_ALL, BY_LOCATION,
     * BY_CHANNEL or BY_FIXED
     */
    public SiteDataSetPanel(SiteDataSet sds, int sortBy) {
        this();
        setSiteDataSet(sds, sortBy, false);
    }



    /**
     * Returns true if the list of channels are the same.
     * Used to determine if channel panels need to be created.
     *
     * @param sds    channel list to compare to
     * @param sortBy sort criteria
     * @return true if the list of channels are the same.
     */
    public boolean isUnchanged(SiteDataSet sds, int sortBy) {
        boolean unchanged = false;

        if (sds == null) {
            return false;
        }

        if (fSites == null) {
            return false;
        }
        if (fSortBy == sortBy) {
            unchanged = true;        // 1st step at least same sort
        } else {
            return false;
        }

        // Make sure there are same number
        ArrayList newChans = sds.getChannelsNoSort();
        ArrayList oldChans = fSites.getChannelsNoSort();

        if (unchanged) {
            unchanged = newChans.size() == oldChans.size();
        } else {
            return false;
        }

        if (unchanged) {
            // Only dotted names are compared, with no count of repeats. Old A, A, B and new A, B,
            // B are treated as unchanged.
            for (Object newChan : newChans) {
                Channel aNewChan = (Channel) newChan;
                boolean found = false;
                for (Object oldChan : oldChans) {
                    Channel anOldChan = (Channel) oldChan;
                    String old = anOldChan.getDottedName();
                    if (aNewChan.getDottedName().equals(old)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    unchanged = false;
                    break;
                }
            }     // end of for each aNewChan
        } else {
            return false;
        }

        return unchanged;

    }

    /**
     * Set WaveForms to the specified site data set
     * <b>sds</b> contains the site data set to make wave forms for
     * <b>sortBy</b> sort order for displaying, one of BY_ALL, BY_LOCATION,
     * BY_CHANNEL or BY_FIXED
     */
    public final void setSiteDataSet(SiteDataSet sds, int sortBy, boolean unchanged) {
        add(fPeisPanel);
        fSites = sds;
        fSortBy = sortBy;
        fCursorChannel = null;         // waveform that the mouse is hovering over
        if (fSites != null) {
            if (fSites.getStartCalendar() != null) {
                fStart = new SeisCalendar(fSites.getStartCalendar());
            } else {
                fStart = null;
            }
            SeisCalendar stop = fSites.getStopCalendar();
            // When either end of the data set is missing, the previous duration is kept.
            if (fStart != null && stop != null) {
                fMicrosecs = stop.getMicrosec() - fStart.getMicrosec();
            }
            makeChannelPanels(unchanged);

            removeMouseWheelListener(this);
            addMouseWheelListener(this);
        }
    }



    public SiteDataSet getSiteDataSet() {
        return fSites;
    }

    /**
     * Set the timeline panel
     * <b>pan</b> external timeline panel to set.
     * Can have only one timeline. To be set to null
     * to remove.
     */
    public void setExternalTimelinePanel(TimeLine pan) {
        fExternalTimeline = pan;
        if (fExternalTimeline != null) {
            fExternalTimeline.setSiteDataSet(fSites);
            fExternalTimeline.setStartCalendar(fStart);
            fExternalTimeline.setDurationMicrosecs(fMicrosecs);
        }
    }


    /**
     *  Set the fourier panel reference
     */
    public void setFourierPanel(FourierPanel pan) {
        fFourierPanel = pan;
    }

    /**
     *  Set the StaLta properties reference
     */
    public void setStaLtaProps(SiteProps p) {
        _siteProps = p;
    }


    /**
     *  Set whether the time line should be visible or not
     */
    public void setTimelineVisible(boolean show) {
        fShowTimeline = show;
    }

    /**
     * This method can be used to force a minimum channel (YAxis) size.
     * This is a virtual hight in pixels.
     */
    public final void setMinChanHeight(int h) {
        fMinChannelHeight = h;
    }

    /**
     * This method can be used to force a Y size different from the size of the container.
     * If not set the size the entire container will be covered with channels as
     * determined by the ResizablePanel state settings.
     *
     * @param h max Y size in pixels
     */
    public void setMaxChannelHeight(int h) {
        // The limit is static on ResizablePanel, so it applies to every panel, and the timeline
        // height is taken off it.
        ResizablePanel.setMaxPanelHeight(h - getTimelineHeight());
    }

    /**
     * Resizes this panel to at least the minimum height needed by the
     * visible channel panels and the timeline, then lays out the channel panels.
     */
    @Override
    public void setSize (int x, int displayHeight) {


        displayHeight = displayHeight - 4;  // remove fudge factor to try to prevent accumulation due to rounding
        int height = displayHeight;
        int reqHeight = getMinHeight(height);
        if(reqHeight < height){
            reqHeight = height;
        }

        fDisplayHeight = displayHeight;
        
        // stops the ratcheting up of the y size that occurs on some systems
        if (x != getWidth() || Math.abs(reqHeight - getHeight()) >= 2) {

            // Both the size and the preferred size are set, so an enclosing layout or scroll pane
            // sees the new height.
            super.setSize(x, reqHeight);

            setPreferredSize(new Dimension(x, reqHeight));
        }


        // Children are laid out against the actual height, which after the resize is at least the
        // display height.
        setSizeChildren(x, getHeight());
    }


    /**
     * Set the Waveform title/panel used for displaying / editing current
     * cursor position or selected wave form.
     */
    public void setWaveTitlePanel(WaveTitlePanelInterface title) {
        fTitle = title;
    }

    /**
     * Set the start time of the current waveform displays
     */
    @Override
    public void setStartCalendar(SeisCalendar cal)  {
        if (fStart == null) {
            fStart = new SeisCalendar(cal);

        } else {
            fStart.set(cal);
        }
        Component pans[] = getComponents();
        for (Component comp : pans) {
            // Every child component must implement TimespanUser, since the cast is unchecked.
            TimespanUser pan = (TimespanUser) comp;
            pan.setStartCalendar(cal);
        }
        if (fExternalTimeline != null) {
            fExternalTimeline.setStartCalendar(cal);
        }
    }

    /**
     * Set the duration, in microseconds, of current waveform displays
     */
    @Override
    public void setDurationMicrosecs(long ms){
        fMicrosecs = ms;
        Component pans[] = getComponents();
        for (Component comp : pans) {
            TimespanUser pan = (TimespanUser) comp;
            pan.setDurationMicrosecs(ms);
        }
        if (fExternalTimeline != null) {
            fExternalTimeline.setDurationMicrosecs(ms);
        }
    }


    /**
     * Just a convenience method.
     * Returns true if the component <b>c</b> is a ChannelPanel
     * else false
     */
    private boolean isChannelPanel(Component c) {
        return c instanceof ChannelPanel;
    }

    /**
     * Set first channel in the list to begin printing
     *
     * @param start
     */
    public void setPrintingStartChannel(int start) {
        fPrintingStartChannel = start;
    }

    /**
     * Changes sync of the active channel.
     *
     * @param s sync in ms.
     */
    public void setSync(double s) {

        if (fCursorChannel != null && fSites != null) {
            fCursorChannel.setSync(s);
            Component pans[] = getComponents();
            // The loop stops one short because the timeline is the last component.
            for (int i = 0; i < pans.length - 1; i++) {
                if (isChannelPanel(pans[i])) {
                    ChannelPanel pan = (ChannelPanel) pans[i];
                    pan.updateChannel();
                }
            }
            setStartCalendar(fStart);
            setDurationMicrosecs(fMicrosecs);
            repaintWaveAndTimeline();
        }
    }

    /**
     * Called after the sds has been reloaded or unables or disables converting
     * to true values.
     * Updates the channels by setting the sds
     * doing necessary recalibrating or adding onto list of waves
     */
    public void updateChannels() {
        if (fSites != null) {
            Component pans[] = getComponents();
            for (int i = 0; i < pans.length; i++) {
                if (isChannelPanel(pans[i])) {
                    ChannelPanel pan = (ChannelPanel) pans[i];
                    pan.updateChannel();
                }
            }
            setStartCalendar(fStart);
            setDurationMicrosecs(fMicrosecs);
            repaintWaveAndTimeline();
        }
    }

    /**
     * Sets the channel group mode.
     */
    public void setGroupMode(int g) {
        fGroupMode = g;

    }

    public void setAccelMode(int g) {
        fAccelMode = g;
    }

    public void setPressureMode(int g) {
        fPressureMode = g;
    }

    public void setZeroCorrectionMode(int z) {
        fZeroCorrectionMode = z;

    }

    public void setPeakAmpMultiplyer(float m) {
        fPeakAmpMultiplier = m;
    }

    public float getPeakAmpMultiplier() {
        return fPeakAmpMultiplier;
    }

    /**
     * Called to set amplitude multiplier, zero correction mode and group mode
     * on the individual waveform channelPanels within this wave display
     */
    public void setWaveDisplayParams() {
        setWaveDisplayParams(fPeakAmpMultiplier, fZeroCorrectionMode,
                fGroupMode, fAccelMode, fPressureMode);
    }

    /**
     * Called to set amplitude multiplyer, zero correction mode, and group mode
     * on the individual waveform channelPanels within this wave display
     */
    public void setWaveDisplayParams(double ampMultiplyer, int zeroMode,
                                     int groupMode) {
        setWaveDisplayParams(fPeakAmpMultiplier, fZeroCorrectionMode,
                fGroupMode, 1, 1);
    }

    /**
     * Called to set amplitude multiplyer, zero correction mode, group mode,
     * and band recalibration modes on the individual waveform
     * channelPanels with this wave display
     */
    public void setWaveDisplayParams(float ampMultiplyer, int zeroMode,
                                     int groupMode, int accelMode, int pressureMode) {
        if (fSites != null) {
            eraseSelection();
            Component pans[] = getComponents();
            for (int i = 0; i < pans.length; i++) {
                if (isChannelPanel(pans[i])) {
                    ChannelPanel pan = (ChannelPanel) pans[i];
                    pan.setWaveDisplayParams(ampMultiplyer, zeroMode,
                            groupMode, accelMode, pressureMode);

                }
            }
        }
    }

    /**
     * Repaint all the wave forms on this and timeline
     */
    public void repaintWaveAndTimeline() {
        repaint();
        repaintTimeline();
    }

    public void setShowDistances(boolean show) {
        if (fSites != null) {
            Component pans[] = getComponents();
            for (int i = 0; i < pans.length - 1; i++) {
                if (isChannelPanel(pans[i])) {
                    ChannelPanel pan = (ChannelPanel) pans[i];
                    pan.setShowDistances(show);
                }
            }
        }
    }

    /**
     * Sets whether STA/LTA is shown on the channel panels
     */
    public void setShowStaLta(boolean show) {
        if (fSites != null) {
            Component pans[] = getComponents();
            for (int i = 0; i < pans.length - 1; i++) {
                if (isChannelPanel(pans[i])) {
                    ChannelPanel pan = (ChannelPanel) pans[i];
                    pan.setShowStaLta(show);
                }
            }
        }
    }

    /**
     * Set user note at bottom of set of channels.
     * Only useful when loading printerJob for multiple pages
     */
    public void setNoteText(String txt) {
        fNoteText = txt;
    }

    /**
     * Return true is Timeline is visible. (Even if the timeline size is set to zero.)
     * This is the choice that the user made in the JMenuBar.
     * NOT what is really on the screen.
     */
    public boolean getTimelineVisible() {
        return fShowTimeline;
    }

    /**
     * Returns max channel height specified by user
     */
    public int getMaxChannelHeight() {
        return ResizablePanel.getMaxPanelHeight();
    }

    /**
     * Returns minimum height of panels.
     * Minimum panel size set ether by the fMinChannelHeight or the display height
     * divided by the maximum number of channels.
     * Also includes the timelineHeight
     */
    public int getMinHeight(int displayHeight) {
        // Height per normal channel is the larger of an equal share and the minimum. A 600 px
        // display with 6 channels gives max(100, 84) = 100.
        int ht = Math.max(displayHeight / fMaxNumChannels, this.fMinChannelHeight);
        if (fSites == null) {
            return 0;
        }
        //  Get visibilities etc
        Component pans[] = getComponents();
        boolean maxFound = false;

        int state;
        int n = 0;
        for (int i = 0; i < pans.length && !maxFound; i++) {
            if (pans[i] instanceof ResizablePanel) {
                ResizablePanel pan = ((ResizablePanel) pans[i]);
                state = pan.getSizeState();
                switch (state) {
                    // Removed and small panels add nothing to the required height.
                    case -1:    // removed
                    case 0:     // small
                        break;
                    case 1:     // normal
                        n += ht;
                        break;
                    case 2:     // max
                        // A maximized panel replaces the running total with a single channel
                        // height and ends the scan.
                        n = ht;                  // If this is max!
                        maxFound = true;
                        break;
                }
            }
        }
        n += getTimelineHeight();
        return n;
    }
    /*
     *  Returns the height of the timeline (apparent, not what was set using setTimelineVisible
     */

    public int getTimelineHeight() {
        int height = 0;
        if (fSites != null && fSites.getChildren() != null && fShowTimeline) {
            if (fPrinting) {
                // Some timelines have 1 or more extra arrivals and do not fit
                // unless there is extra space - Try to add an extra line under timeline when printing
                height = 38 + (fSites.getArrivals().size() / 8) * 9;
            } else {
                height = TimeLine.TIMELINE_HEIGHT;
            }
        }
        return height;
    }

    /**
     * Returns start of waveform set
     */
    public SeisCalendar getStartCalendar() {
        return fStart;
    }

    /**
     * Returns stop of waveform set
     */
    public SeisCalendar getStopCalendar() {
        SeisCalendar cal = new SeisCalendar(fStart);
        cal.addMicroseconds(fMicrosecs);
        return cal;
    }

    /**
     * Returns start of selected region
     */
    public SeisCalendar getSelectedStartCalendar() {
        return fSelectionStartCal;
    }

    /**
     * Returns stop of selected region
     */
    public SeisCalendar getSelectedStopCalendar() {
        return fSelectionStopCal;
    }

    /**
     * Returns the Sync time
     */
    public double getSync() {
        if (fSites != null && fCursorChannel != null) {
            return fCursorChannel.getSync();
        }
        return 0;
    }

    public SiteDataSet getSites() {
        return fSites;
    }

    public void setSites(SiteDataSet sites) {
        fSites = sites;
    }

    /**
     * Returns number of microseconds displayed in timeline
     * (may be < than total start to stop date range if zoomed)
     */
    public long getDurationMicrosecs() {
        return fMicrosecs;
    }

    /**
     * Set new sort criteria
     */
    public final void sortChannelPanels(int sortBy) {
        fSortBy = sortBy;
        if (fSites != null) {
            //  Re-add the channel panels in sorted order, timeline last
            sortedChans = fSites.getChannels();
            setChannelsSortBy(sortedChans);
            sortedChans.resort();

            Iterator e = sortedChans.iterator();
            while (e.hasNext() && Waveform.OUTOFMEMORY == false) {
                Channel chan = (Channel) e.next();
                ChannelPanel chanPan = this.getChannelPanel(chan);
                if (chanPan != null) {
                    // Removing and re-adding each panel in sorted order rebuilds the component
                    // order to match the sort.
                    remove(chanPan);
                    add(chanPan);
                }
            }
            // The timeline is moved back to the end, where the length - 1 loops expect it.
            remove(fTimeline);
            add(fTimeline);
        }
    }
    /*
     * Sets the sort criteria for the panels
     */

    private void setChannelsSortBy(SortedChannels chans){
        sortedChans = chans;
        switch (fSortBy) {
            case BY_ALL:
                chans.setSort(0);
                break;
            case BY_LOCATION:
                chans.setSort(1);
                break;
            case 7: {  // Spiral out from earliest P arrival.
                SiteData site = fSites.getEarliestPSite();
                if (site != null) {
                    chans.setSortByPosition(site.getPosition());
                }
                break;
            }
            case 9:
                chans.setSort(9);
                break;
            // Sort codes without their own case, including BY_CHANNEL and BY_FIXED, sort the same
            // way as BY_LOCATION.
            default:
                chans.setSort(1);
                break;
        }
    }

    /**
     * Reads the SiteDataSet to create its ChannelPanels
     * If sameChannels is true then the ChannelPanels are just resampled, not created as new.
     *
     * @param sameChannels
     */
    public void makeChannelPanels(boolean sameChannels) {

        if (fSites != null) {
            boolean bad;
            //  Create a channel panel for each active channel
            SortedChannels chans = fSites.getChannels();
            if (!sameChannels) {
                setChannelsSortBy(chans);
                chans.resort();
            }

            // If reuse was requested but some channel has no panel, the loop starts over and
            // builds every panel from scratch.
            do {
                bad = false;
                if (!sameChannels) {
                    removeAll();
                }
                Iterator e = chans.iterator();
                while (e.hasNext() && Waveform.OUTOFMEMORY == false){
                    Channel chan = (Channel) e.next();
                    if (!sameChannels) {
                        ChannelPanel chanPan = newChannelPanel(chan, this);
                        // Panels are not added once memory has run out or when they have no main
                        // wave, so there can be fewer panels than channels.
                        if (Waveform.OUTOFMEMORY==false && chanPan.fMainWave != null) {
                            chanPan.addMouseListener(this);
                            chanPan.addMouseMotionListener(this);
                            add(chanPan);
                            // The first channel whose panel is added becomes the cursor channel.
                            if (fCursorChannel == null) {
                                fCursorChannel = chan;
                            }

                        }
                    } else {  // just reset the panels
                        ChannelPanel chanPan = getChannelPanel(chan);
                        if (chanPan == null) {
                            bad = true;
                            sameChannels = false;
                            break;
                        }

                        chanPan.setChannel(chan);
                    }
                }
            } while (bad);
        }

        if (Waveform.OUTOFMEMORY == true) {
            JOptionPane.showMessageDialog(this, "Out Of Memory.\n Not all waveforms are displayed",
                    "Out Of Memory", JOptionPane.WARNING_MESSAGE);
        }


        if (fTimeline == null) {
            fTimeline = new TimeLine(this);
        } else {
            remove(fTimeline);
        }

        fTimeline.setStartCalendar(fStart);
        fTimeline.setDurationMicrosecs(fMicrosecs);
        fTimeline.setSiteDataSet(fSites);
        // Loops that stop at pans.length - 1 rely on the timeline being the last component.
        add(fTimeline); // add last gets drawn last
        if (fExternalTimeline != null) {
            fExternalTimeline.setSiteDataSet(fSites);
            fExternalTimeline.setStartCalendar(fStart);
            fExternalTimeline.setDurationMicrosecs(fMicrosecs);

        }
        if (fStart != null) {
            setStartCalendar(fStart);
            setDurationMicrosecs(fMicrosecs);
            setPeakAmpMultiplyer(fPeakAmpMultiplier);

        }
        setWaveDisplayParams();
    }

    public ChannelPanel newChannelPanel(Channel chan, SiteDataSetPanel sdsPanel) {
        if(chan.isDataWaveform()){
            return new DataChannelPanel(chan, sdsPanel);
        }else {
             return new ChannelPanel(chan, sdsPanel);
        }
    }


    /**
     * Updates the timeline  and repaint it.
     * Used when the arrivals have been filtered.
     */
    public void repaintTimeline(){
        if(fExternalTimeline != null){
            fExternalTimeline.setSiteDataSet(fSites);
            fExternalTimeline.repaint();
        }
    }

    /**
     * Find the waveform panel corresponding the the specified channel
     */
    public ChannelPanel getChannelPanel(Channel chan) {
        ChannelPanel cp;

        //  First get all ChannelPanels
        // Then loop through getting their channels
        Component comps[] = getComponents();
        for (Component comp1 : comps) {
            if (isChannelPanel(comp1)) {
                cp = (ChannelPanel) comp1;
                Channel aChan = cp.getChannel();
                // Panels match on channel name and site code; a panel whose site code is null
                // never matches.
                if (aChan.getName().equals(chan.getName())) {
                    String aSite = aChan.getSiteCode();
                    if (aSite != null && aSite.equals(chan.getSiteCode())) {
                        return cp;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Called by mouse events
     */
    public void mouseClicked(MouseEvent event) {
        if (SwingUtilities.isRightMouseButton(event)) {
            if (event.getClickCount() == 2) {
                // A right double-click shows the whole event; a left double-click halves the
                // window about the cursor.
                full();
            }
        }
        if (SwingUtilities.isLeftMouseButton(event)) {
            if (event.getClickCount() == 2) {
                zoom(0.5f, false);
            }
        }
    }

    /**
     * Called by mouse events
     */
    public void mousePressed(MouseEvent e) {
        // A press that arrives before the previous one has been painted is dropped. Its drag and
        // release are then ignored too, until mouseReleased clears both flags.
        if (fActivatedButNotPainted) {
            fIgnoreMouse = true;
            return;
        }
        int modx = e.getModifiersEx();
        if ((modx & InputEvent.ALT_DOWN_MASK) != 0) {
            // Alt with the extra buttons 4 and 5 scrolls the view instead of placing a cursor.
            if (e.getButton() == 4) {
                right(0.25f);
                return;
            }
            if (e.getButton() == 5) {
                right(-0.25f);
                return;
            }
        }

        fMouse1 = true; // Left or right button?
        // Right, middle, Alt or Ctrl starts a region selection; a plain left press places the
        // cursor.
        if ((modx & InputEvent.BUTTON3_DOWN_MASK) != 0 || (modx & InputEvent.BUTTON2_DOWN_MASK) != 0
            || (modx & InputEvent.ALT_DOWN_MASK) != 0 || (modx & InputEvent.CTRL_DOWN_MASK) != 0) {
            fMouse1 = false;
        }
        int mousex = (int) e.getPoint().getX();
        int mousey = (int) e.getPoint().getY();
        // The source is always a ChannelPanel, because mouse and motion listeners are only
        // attached to channel panels in makeChannelPanels.
        ChannelPanel selectedPan = (ChannelPanel) e.getSource();
        // A press in the top-left 40 × SMALLY corner cycles the main wave of every panel instead
        // of placing a cursor.
        if (mousex < 40 && mousey < SMALLY) {
            nextMainWave();
        } else {
            ChannelPanel maxPan = (ChannelPanel) getMaxPanel();

            if (fMouse1) {
                mouse1Pressed(e.getPoint(), maxPan, selectedPan);
            } else {
                mouse2Pressed(e.getPoint(), maxPan, selectedPan);
            }
        }
        // Every press, including one in the corner, selects the pressed panel and makes its
        // channel the cursor channel.
        setSelectedChannelPanel(selectedPan);
    }

    /**
     * Called to set the current channel on this site data set panel
     */
    public void focusOnChannel(ChannelPanel pan) {
        Channel chan = pan.getChannel();

        if (fTitle != null) {
            if (fTitle.getArrivalListPanel() != null) {
                fTitle.getArrivalListPanel().setCommentsChannel(chan);
            }
            fTitle.setSync(chan.getSync());
            fTitle.getFilterPanel().setFilter(chan.getHighPassHz(), chan.getLowPassHz());
        }
        fCursorChannel = chan;
        if (fTimeline != null) {
            fTimeline.setSelectedChannel(chan);
        }
        if (fExternalTimeline != null) {
            fExternalTimeline.setSelectedChannel(chan);
        }
        eraseSelection();

    }

    /**
     * Called by mouse events
     */
    public void mouseReleased(MouseEvent e) {
        // Release of a dropped press: both gates are cleared here so the next press is accepted.
        if (fIgnoreMouse) {
            fIgnoreMouse = false;
            fActivatedButNotPainted = false;
            return;
        }

        int mousex = (int) e.getPoint().getX();
        ChannelPanel selectedPan = (ChannelPanel) e.getSource();
        ChannelPanel maxPan = (ChannelPanel) getMaxPanel();
        if (fMouse1) {
            mouse1Released(e.getPoint(), maxPan, selectedPan);

        } else {
            mouse2Released(e.getPoint(), maxPan, selectedPan);
        }
    }

    /**
     * Called by mouse events
     */
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Called by mouse events
     */
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Called by mouse events
     */
    public void mouseDragged(MouseEvent e) {
        if (fIgnoreMouse) {
            return;
        }

        int modx = e.getModifiersEx();
        int mousex = (int) e.getPoint().getX();
        ChannelPanel selectedPan = (ChannelPanel) e.getSource();
        ChannelPanel maxPan = (ChannelPanel) getMaxPanel();
        if (fMouse1) {
            mouse1Dragged(mousex, maxPan, selectedPan);
        } else {
            mouse2Dragged(mousex, maxPan, selectedPan);
        }
    }

    /**
     * Called by mouse events
     */
    public void mouseMoved(MouseEvent e) {

    }

    /**
     * Makes a WaveArrival for the specified wave and phase code at the
     * current cursor position or call the current selection region.
     *
     * @param phase - phase code for the arrival
     * @param onset - onset character such as 'i', 'e', 0 ('questionable')
     */
    public WaveArrival makeArrival(String phase, char onset, char firstMotion) {
        SeisCalendar cal;
        if (fCursorCalendar == null || fCursorChannel == null) {
            return null;
        }
        cal = new SeisCalendar(fCursorCalendar);
        // The base time uncertainty is one sample period in milliseconds. At 100 samples per
        // second that is 10 ms. Onset 'e' raises it to 100 ms, 'i' keeps 10 ms, and any other
        // onset gives 20 ms.
        float millisecs = 1000.0f / fCursorChannel.getIntSamplesPerSecond(); // time uncertainty
        if (getSelectedStartCalendar() == null || getSelectedStopCalendar() == null) { // no selected region?
            if (onset == 'e') {
                millisecs *= 10.0f;
            } else if (onset == 'i') {
                // do nothing
            } else 	// default onset of blank or 0
            {
                millisecs *= 2.0f;
            }
        } else {
            // With a selection, the arrival is put at the selection midpoint with an uncertainty
            // of half its width. A 400 ms selection gives start + 200 ms and 0.2 s, and the cast
            // drops any fractional millisecond.
            millisecs = fSelectionStartCal.deltaMillisecs(fSelectionStopCal) / 2.0f;
            cal = new SeisCalendar(fSelectionStartCal);
            cal.addMilliseconds((int) millisecs);
        }

        //  Adjust calendar by channel offset.
        double offset = fCursorChannel.getOffset();
        cal.addSeconds(-offset);
        WaveArrival arr = new WaveArrival();
        arr.setFirstMotion(firstMotion);
        arr.phase = phase;
        arr.setTime(cal);
        arr.setOnset(onset);
        arr.setChannel(fCursorChannel);
        // The uncertainty is stored in seconds, while it was worked out in milliseconds.
        arr.setTimeUnc(millisecs / 1000.0f);
        // For MAX and the amplitude phases, the time, amplitude and frequency are replaced from
        // the waveform. The amplitude phases need a count converter, and without one no arrival is
        // made at all.
        if (phase.equals("MAX")) {     // if MAX then make sure amplitude and time are cursor or selection
            arr = makeMaxArrival(arr, cal);
        } else if (phase.equalsIgnoreCase("IVmB_BB") || phase.equalsIgnoreCase("S-AMP") ||
                phase.equalsIgnoreCase("IVMs_BB") || phase.equalsIgnoreCase("PEAK")) { // All of the M arrivals
            if (arr.getChannel().getCountConverter() == null) {
                return null;    // Must have a valid converter
            }
            arr = makeMaxArrival(arr, cal);
        }
        return arr;
    }

    /**
     * Sets the time uncertainty of the P and S arrivals on the cursor site
     * using the region between the selection boundaries.
     */
    public void setArrivalTimeUnc() {
        if (fCursorCalendar == null || fCursorChannel == null) {
            return;
        }
        if (getSelectedStartCalendar() != null && getSelectedStopCalendar() != null) {
            SiteData site = fCursorChannel.getSite();
            if (site != null) {
                ArrayList arrs = site.getArrivalsBetween(fSelectionStartCal, fSelectionStopCal);
                for (Object arr1 : arrs) {
                    Arrival arr = (Arrival) arr1;
                    if (arr != null && ("P".equalsIgnoreCase(arr.getPhaseName()) || "S".equalsIgnoreCase(arr.getPhaseName()))) {
                        SeisCalendar arrTime = arr.getTime();
                        // The uncertainty is the larger distance from the arrival to either
                        // selection edge. An arrival 0.2 s after the start and 0.6 s before the
                        // stop gets 0.6 s. Only P and S arrivals are changed, matched
                        // case-insensitively.
                        float delta1 = Math.abs(arrTime.deltaMillisecs(fSelectionStartCal));
                        float delta2 = Math.abs(arrTime.deltaMillisecs(fSelectionStopCal));
                        arr.setTimeUnc(Math.max(delta1, delta2) / 1000.0f);
                    }
                }
            }
        }
    }

    /**
     * Fills out a WaveArrival calculated using the current cursor position, correct channel
     * and other parameters found in <b>arr</b>
     */
    private WaveArrival makeMaxArrival(WaveArrival arr, SeisCalendar cal) {
        SeisCalendar start, stop;
        if (fSelectionStartCal == null) { // no selected region?
            start = new SeisCalendar(fCursorCalendar);
            // With no selection, the peak is searched in a one-second window centred on the
            // cursor.
            start.addSeconds(-0.5);        // default 1 second for frequency
            stop = new SeisCalendar(fCursorCalendar);
            stop.addSeconds(0.5);

        } else {                        // set arrival variables based on selected region
            start = fSelectionStartCal;
            stop = fSelectionStopCal;
        }
        fCursorChannel.getFilteredWave();
        WaveformFourier fourier = new WaveformFourier();

        Waveform cursorWave = fCursorChannel.getWaveform();
        if (cursorWave != null) {
            // The frequency is 0 when the cursor channel has no waveform.
            arr.frequency = fourier.getPeakFrequency(cursorWave, start, stop);
        } else {
            arr.frequency = 0;
        }

        // Get units.
        float amplitude = fCursorChannel.getPeak(start, stop, 2) ;

        CountConverter cc = fCursorChannel.getCountConverter();
        // MAX always keeps counts ('c'). Other phases are converted to true values only when the
        // converter units are velocity or acceleration; any other units stay in counts.
        if (cc != null && arr.phase.equalsIgnoreCase("MAX") == false) {
            switch (cc.getUnits()) {
                case 2: {   // velocity
                    arr.amplitude = fCursorChannel.getTrueValueM(amplitude);
                    arr.ampunits = 'v';
                    break;
                }
                case 3: {   // acceleration
                    arr.amplitude = fCursorChannel.getTrueValueM(amplitude);
                    arr.ampunits = 'a';
                    break;
                }
                default: {
                    arr.amplitude = amplitude;
                    arr.ampunits = 'c';
                    break;
                }

            }
        } else {
            arr.amplitude = amplitude;     // Just use what the present amp is
            arr.ampunits = 'c';
        }



        // The arrival time becomes the time of the peak inside the window, replacing the cursor or
        // selection time set earlier.
        cal = fCursorChannel.getPeakCalendar(start, stop);
        arr.setTime(cal);

        return arr;

    }

    /**
     * Adjusts the scale amplification (multiplier) by the specified
     * multiplyer
     *
     * @param ratio the multiplyer for the current scale amplification
     */
    public void ampAdjust(float ratio) {
        if (ratio != 1.0) {
            // The scale is multiplied, not replaced: two calls with 2 give 4 times. A ratio of 1
            // does nothing.
            setPeakAmpMultiplyer(ratio * fPeakAmpMultiplier);
            setWaveDisplayParams();
            repaintWaveAndTimeline();
        }
    }

    /**
     * Set the view to full. That is set the wave and timeline panels to display the whole event.
     */
    public void full() {
        if (fSites != null && fSites.getStartCalendar() != null) {
            fMicrosecs = fSites.getStopCalendar().getMicrosec() - fSites.getStartCalendar().getMicrosec();
            fStart = new SeisCalendar(fSites.getStartCalendar());
            setStartCalendar(fStart);
            setDurationMicrosecs(fMicrosecs);
            // Showing the whole event also resets the amplitude multiplier to 1.
            setPeakAmpMultiplyer(1.0f);
            setWaveDisplayParams();
        }
        repaintWaveAndTimeline();
    }

    /**
     * zoom in if 0 < <b>ratio</b> < 1; otherwise zoom out.
     * A ratio of 0 zooms to the current selection.
     *
     * @param ratio  a value between 0 and 1 to zoom in or > 1 to zoom out
     * @param center
     */
    public void zoom(float ratio, boolean center) {
        if (fStart != null) {
            // Ratio 0 zooms exactly to the selection, but only when both ends are set. Otherwise
            // ratio 0 goes through the branches below like any other ratio.
            if (fSelectionStartCal != null && fSelectionStopCal != null && ratio == 0.0f) {
                fStart = new SeisCalendar(fSelectionStartCal);
                fMicrosecs = fSelectionStopCal.getMicrosec() - fSelectionStartCal.getMicrosec();
            } else if (center) {
                // Centre mode scales the width and puts the cursor in the middle. With no cursor,
                // or a cursor before the start, only the width changes and the start stays put.
                fMicrosecs = (long) (fMicrosecs * ratio);
                if (fCursorCalendar != null && !fCursorCalendar.before(fStart)) {
                    fStart = new SeisCalendar(fCursorCalendar);
                    fStart.addMicroseconds(-fMicrosecs / 2);
                }
            } // zoom about cursor or screen center
            else {
                long prevMicrosecs = fMicrosecs;
                fMicrosecs = (long) (fMicrosecs * ratio);
                // Cant zoom past one sample.
                if (fSelectedPanel != null && fSelectedPanel.fChannel != null) {
                    double sps = fSelectedPanel.fChannel.getDoubleSamplesPerSecond();
                    // A zoom that would show one sample period or less is refused and the old
                    // duration is restored. At 100 samples per second the floor is 10,000
                    // microseconds.
                    if (fMicrosecs <= 1F/sps*1000000) {
                        fMicrosecs = prevMicrosecs;
                        return;
                    }
                }
                if (fSites != null) {
                    if (ratio > 1) {
                        long duration = fSites.getStopCalendar().getMicrosec() - fSites.getStartCalendar().getMicrosec();
                        // Zooming out is capped at twice the full data span. A 60 s event is never
                        // shown wider than 120 s.
                        if (fMicrosecs > 2 * duration) {
                            fMicrosecs = 2 * duration;
                        }
                    }
                }
                // With no cursor set, the zoom centres on the middle of the old window, and that
                // point becomes the cursor.
                if (fCursorCalendar == null && fStart != null) {
                    fCursorCalendar = new SeisCalendar(fStart);
                    fCursorCalendar.addMicroseconds(prevMicrosecs / 2);
                }
                // Fraction of the old window at which the cursor sits. The start moves by that
                // fraction of the change in width, so the cursor keeps its place on screen.
                // Example: a 10 s window with the cursor 3 s in (0.3), zoomed by 0.5 to 5 s, moves
                // the start forward by 0.3 × 5 s = 1.5 s, and the cursor is still 30% across.
                float xPosRelative = (fCursorCalendar.getMicrosec() - fStart.getMicrosec()) / (float) prevMicrosecs;
                if (fCursorCalendar != null && !fCursorCalendar.before(fStart)) {
                    incrementStart((long) (xPosRelative * (prevMicrosecs - fMicrosecs)));
                }
            }

            setStartCalendar(fStart);
            setDurationMicrosecs(fMicrosecs);
            setWaveDisplayParams();
        }
        repaintWaveAndTimeline();

    }

    /**
     * Called by mouse wheel events.
     */
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (e.isAltDown()) {
            if (e.getWheelRotation() > 0) {
                right(0.25f);
            } else {
                right(-0.25f);
            }
        } else if (SwingUtilities.isRightMouseButton(e) || e.isControlDown()) {
            if (fSelectedPanel == null) {
                ChannelPanel[] channelPanels = getChannelPanels();
                // With nothing selected yet, the first component is used, and it must be a channel
                // panel or the wheel event is ignored.
                if (channelPanels.length <= 0 || channelPanels[0] == null) {
                    return;
                }
                fSelectedPanel = channelPanels[0];
            }
            // The pointer position becomes the cursor, so the zoom keeps the time under the
            // pointer in place.
            fCursorCalendar = fSelectedPanel.xToTime((float) e.getPoint().getX());
            float amount;
            amount = fZoomAmount;
            // Rotation away from the user zooms out by fZoomAmount, and rotation toward the user
            // zooms in. With the default 2, a 10 s window becomes 20 s or 5 s.
            if (e.getWheelRotation() > 0) {
                zoom(amount, false);
            } else {
                zoom(1.0f / amount, false);
            }
        } else {
            eraseSelection();
            java.awt.Container cont = getParent();

            // A plain wheel event is handed to the parent so the parent can handle it.
            cont.dispatchEvent(e);
        }
    }

    @Override
    public void repaint() {
        super.repaint();
    }

    /**
     * Shift the time line right if <b>proportion</b> > 0, otherwise left,
     * by the horizontal scroll ratio
     */
    public void right(float proportion) {
        if (fStart != null) {
            long msecs;
            // Only the sign of proportion matters; the distance is always fHorizontalScrollRatio
            // of the window. A 20 s window with ratio 0.25 shifts by 5 s.
            if (proportion < 0) {
                proportion = -fHorizontalScrollRatio;
            } else {
                proportion = fHorizontalScrollRatio;
            }
            msecs = (long)(fMicrosecs * proportion);
            fStart.addMicroseconds(msecs);
            setStartCalendar(fStart);
            setWaveDisplayParams();
        }
        repaintWaveAndTimeline();
    }

    /**
     * Allow printing of multiple pages.
     */
    public int print(Graphics g, PageFormat format, int pageIndex) throws PrinterException {
        RepaintManager rm = RepaintManager.currentManager(this);
        boolean wasDoubleBuffered = rm.isDoubleBufferingEnabled();
        rm.setDoubleBufferingEnabled(false);
        // fPrinting must be set before setSize below, because it makes getTimelineHeight reserve
        // room for extra arrival lines.
        fPrinting = true;
        Graphics2D g2 = (Graphics2D) g;
        setVisible(true);
        boolean tvis = getTimelineVisible();
        setTimelineVisible(true);

        double xx = format.getImageableX();
        double yy = format.getImageableY();
        double w = format.getImageableWidth();
        double h = format.getImageableHeight();

        // Each printed channel gets an equal share of the printable height, one fifth with the
        // default of 5 per page.
        setMinChanHeight((int) (h / NUMPRINTABLECHANNELS));
        setSize((int) w, (int) h);


        g.translate((int) xx, (int) yy);

        Component pans[] = getComponents();
        int counter = 0;
        int startY = 0;
        boolean okay = false;

        for (int i = 0; i < pans.length - 1; i++) {
            if (isChannelPanel(pans[i])) {
                ChannelPanel pan = (ChannelPanel) pans[i];
                // Page n prints the visible panels numbered n × NUMPRINTABLECHANNELS onward. With
                // the default of 5, page 1 prints visible panels 5 to 9. Hidden panels are not
                // counted.
                fPrintingStartChannel = pageIndex * NUMPRINTABLECHANNELS;
                if (pan.isVisible()) {
                    if (counter >= fPrintingStartChannel && counter < fPrintingStartChannel + NUMPRINTABLECHANNELS) {
                        if (counter == fPrintingStartChannel) {
                            // The first panel on a page is shifted to the top of the printable
                            // area, and the rest keep their spacing relative to it.
                            startY = pan.getY();
                        }
                        g.translate(pan.getX(), pan.getY() - startY);
                        pan.setPrinting();
                        pan.paintComponent(g);
                        g.translate(-pan.getX(), -(pan.getY() - startY));
                        okay = true;
                    }
                    counter++;
                }

            }
        }
        if (!okay) {
            fPrinting = false;
            rm.setDoubleBufferingEnabled(wasDoubleBuffered);
            // Returning NO_SUCH_PAGE when nothing was drawn is what ends the print job.
            return NO_SUCH_PAGE;
        }
        if (fTimeline != null) {
            // The timeline is drawn at the bottom of the printable area, whatever its on-screen
            // position.
            g.translate(fTimeline.getX(), (int)(h - fTimeline.getHeight()));
            fTimeline.setPrinting();
            fTimeline.paintComponent(g);
            g.translate(-fTimeline.getX(), -(int)(h - fTimeline.getHeight()));
        }

        g2.setColor(Color.black);
        g2.setStroke(new BasicStroke(1));
        g2.drawRect(0, 0, (int) w, (int) h);

        // getSites() must be non-null while printing. The magnitude label is only drawn when it is
        // above 0.
        if (getSites().getAvgMagnitudeML() > 0) {

            g2.setFont(new Font("SansSerif", Font.BOLD, 12));

            String mag = String.format("MLv %.1f", getSites().getAvgMagnitudeML());
            int x = getWidth() - g2.getFontMetrics().stringWidth(mag) - 4;
            int y = g2.getFontMetrics().getHeight() + 12;
            g2.drawString(mag, x, y);
        }
        setTimelineVisible(tvis);
        fPrinting = false;
        rm.setDoubleBufferingEnabled(wasDoubleBuffered);
        return PAGE_EXISTS;
    }

    @Override
    public void update(Graphics g) {
        super.update(g);
    }


    @Override
    public void paintComponent(Graphics g) {

        // The background is only cleared when there are no child panels.
        if (getComponentCount() == 0) {
            super.paintComponent(g);
        }
        // The first paint after a press clears the flag that blocks further presses.
        fActivatedButNotPainted = false;
    }

    /**
     * Repaint arrivals on sites within the event panel
     */
    public void repaintArrivals() {
        Component pans[] = getComponents();
        for (Component pan : pans) {
            if (pan instanceof ChannelPanel && pan.isVisible()) {
                ((ChannelPanel) pan).repaintArrivals();
            }
        }


        // erase any selections and cursors that have been made
        clearSelectionAndCursor();

     repaintTimeline();

    }
    /**
     * Delete the arrival with the given phase from the site of the cursor channel.
     */
    public void deleteArrival(String phase) {
        if (fCursorChannel != null) {
            SiteData site = fCursorChannel.getSite();
            if (site != null) {
                site.removeArrival(phase);
                repaintArrivals();
            }
        }
    }

    @Override
    public void removeAll() {
        super.removeAll(); 
    }

    /**
     * Clean up if closing event panel. Does not remove ChannelPanels from panel.
     */
    public void erase() {
        fCursorChannel = null;
        fCursorCalendar = null;
        fSites = null;
        fStart =  null;

        if (fTimeline != null) {
            fTimeline.setSiteDataSet(null);
            fTimeline.setStartCalendar(null);
            fTimeline = null;
        }
        if (fExternalTimeline != null) {
            fExternalTimeline.setSiteDataSet(null);
            fExternalTimeline.setStartCalendar(null);
        }

        fTitle = null;
        Component pans[] = getComponents();
        for (int i = 0; i < pans.length; i++) {
            if (isChannelPanel(pans[i])) {
                ChannelPanel pan = (ChannelPanel) pans[i];
                pan.fChannel = null;
                pan.fWaves.clear();
            }
        }
        // The out-of-memory flag is reset so the next data set can build all its panels again.
        Waveform.OUTOFMEMORY = false;
    }

    /**
     * Return a panel that has state MAX. Returns null
     * if no MAX state panel. If more than one, the last is returned.
     */
    ResizablePanel getMaxPanel() {
        Component pans[] = getComponents();
        ResizablePanel pan;
        ResizablePanel maxPan = null;

        for (int i = 0; i < pans.length; i++) {
            if (pans[i] instanceof ResizablePanel) {
                pan = ((ResizablePanel) pans[i]);
                // When more than one panel is maximized, the last one in component order wins.
                if (pan.getSizeState() == ResizablePanel.MAX) {    // max
                    maxPan = pan;
                }
            }
        }
        return maxPan;
    }

    public int getNumPanelsOfState(int sizeState) {

        int n;
        Component pans[] = getComponents();
        n = 0;
        for (int i = 0; i < pans.length - 1; i++) {
            if (pans[i] instanceof ResizablePanel) {
                ResizablePanel pan = (ResizablePanel) pans[i];
                if (pan.getSizeState() == sizeState) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Sees if only one station is not removed.
     * If so return true.
     * <BR>If no station is selected then return true.
     * <BR>If more than one station is selected then return false.
     */
    public boolean isOnlyOneVisibleStation() {
        Component pans[] = getComponents();
        String sitecode = null;
        for (int i = 0; i < pans.length - 1; i++) {
            if (isChannelPanel(pans[i])) {
                ChannelPanel pan = (ChannelPanel) pans[i];
                // A maximized panel counts as one station whatever the others are set to.
                if (pan.getSizeState() == ResizablePanel.MAX) {    // max
                    return true;
                }
                if (pan.getSizeState() == ResizablePanel.NORM) {    // normal
                    if (sitecode == null) {
                        sitecode = pan.fChannel.getSiteCode();
                    } else if (!sitecode.equals(pan.fChannel.getSiteCode())) {
                        return false;       // Found more than one station
                    }
                }
            }
        }
        return true;        // No panel or only one.
    }

    /**
     * Returns the 1st visible station.
     * Never return a removed panel.
     * Returns  "" if no visible station found.
     */
    public String getFirstVisibleSite() {
        Component pans[] = getComponents();
        for (int i = 0; i < pans.length - 1; i++) {
            if (isChannelPanel(pans[i])) {
                ChannelPanel pan = (ChannelPanel) pans[i];
                if (pan.getSizeState() == ResizablePanel.MAX) {    // max
                    return pan.fChannel.getSiteCode();
                }
                if (pan.getSizeState() == ResizablePanel.NORM) {    // normal
                    return pan.fChannel.getSiteCode();
                }
            }
        }
        return "";
    }

    /**
     * Returns number of panels that are currently being displayed.
     * Returns 1 if a panel is maximized.
     */
    public int getNumDisplayedPanels() {
        if (getNumPanelsOfState(ResizablePanel.MAX) > 0) {
            return 1;
        } else {
            return getNumPanelsOfState(ResizablePanel.NORM);
        }
    }

    /**
     * Called by mouse pressed events
     */

    protected void mouse1Pressed(Point p, ChannelPanel maxPan, ChannelPanel selectedPan) {
        int mousex = (int) p.getX();
        setCursor(mousex, selectedPan);
        // The press must be strictly inside the selection to zoom to it.
        if (fSelectionStartCal != null && fSelectionStopCal != null
            && fSelectionStartCal.before(fCursorCalendar) && fSelectionStopCal.after(fCursorCalendar)) {
            zoom(0.0f, false);
        }
    }

    /**
     * Called by mouse pressed events
     */
    protected void mouse2Pressed(Point p, ChannelPanel maxPan, ChannelPanel selectedPan) {
        eraseSelection();
        fRegionStart = (int) p.getX();
        fRegionStartY = (int) p.getY();

    }

    /**
     * Called by mouse released events
     */
    protected void mouse1Released(Point p, ChannelPanel maxPan,
                                  ChannelPanel selectedPan) {
        Component pans[] = getComponents();
        int mousex = (int) p.getX();
        if (maxPan == null) {
            for (int i = 0; i < pans.length - 1; i++) {
                if (isChannelPanel(pans[i])) {
                    ChannelPanel pan = (ChannelPanel) pans[i];
                    pan.setIdleCursor();
                    pan.drawCursor(mousex);
                }
            }
        } else {
            maxPan.setIdleCursor();
            maxPan.drawCursor(mousex);
        }
        setCursor(mousex, selectedPan);

    }

    /**
     * Called by mouse dragged events
     */
    protected void mouse1Dragged(int mousex, ChannelPanel maxPan, ChannelPanel selectedPan) {
        Component pans[] = getComponents();
        if (maxPan == null) {
            for (int i = 0; i < pans.length - 1; i++) {
                if (isChannelPanel(pans[i])) {
                    ChannelPanel pan = (ChannelPanel) pans[i];
                    pan.setActiveCursor();
                    pan.drawCursor(mousex);
                }
            }
        } else {
            maxPan.setActiveCursor();
            maxPan.drawCursor(mousex);
        }
        setCursor(mousex, selectedPan);
    }

    /**
     * Called by mouse dragged events
     */
    protected void mouse2Dragged(int mousex, ChannelPanel maxPan, ChannelPanel selectedPan) {
        Component pans[] = getComponents();
        if (maxPan == null) {
            for (int i = 0; i < pans.length - 1; i++) {
                // Every component but the last is cast without a check, so only channel panels may
                // precede the timeline here.
                ChannelPanel pan = (ChannelPanel) pans[i];
                pan.drawSelection(fRegionStart, mousex);
            }
        } else {
            maxPan.drawSelection(fRegionStart, mousex);
        }
        setCursor(mousex, selectedPan);
    }

    /**
     * Called by mouse released events
     */
    protected void mouse2Released(Point p, ChannelPanel maxPan, ChannelPanel selectedPan) {

        fSelectionStartCal = selectedPan.getSelectionStartCalender();
        fSelectionStopCal = selectedPan.getSelectionStopCalender();
        Channel chan = selectedPan.getChannel();

        setFourierPanelChannel(chan);

    }

    public void setFourierPanelChannel(Channel chan) {
        if (fFourierPanel != null) {
            // Data waveforms clear the Fourier panel instead of showing a spectrum.
            if (!chan.isDataWaveform()) {
                fFourierPanel.setChannel(chan, fSelectionStartCal, fSelectionStopCal, this);
            } else {
                fFourierPanel.setChannel(null, null, null, this);
            }
        }
    }
    
    void updateFourierPanelWave(Channel channel) {
        if (fFourierPanel != null && fFourierPanel.getChannel() != null) {
            // The Fourier panel is only refreshed when it already shows this channel.
            if (fFourierPanel.getChannel().equals(channel)) {
                setFourierPanelChannel(channel);
            }
        }
    }


    /**
     * Gets the current channel Panel that the cursor is (mouse is) hovering over.
     */
    public ChannelPanel getFocusedChannelPanel() {
        for (ChannelPanel pan : getChannelPanels()) {
            if (pan != null && pan.isInFocus()) {
                return pan;
            }
        }
        return null;
    }

    /**
     * Set the location and size of each channel panel in this.
     * Size states: -1 removed, 0 small, 1 normal, 2 max.
     */
    public void setSizeChildren(int x, int y) {

        // EventPanel instances only take the size here and skip the channel layout below.
        if (this instanceof EventPanel) {
            super.setSize(x, y);
            return;
        }
        fTimelineHeight = getTimelineHeight();
        ChannelPanel pan;
        //  Get visibilities etc
        Component pans[] = getComponents();
        int width = getWidth();
        int ht = getHeight();


        int norm = 0;
        int min = 0;
        ChannelPanel maxPan = null;
        int numPans = pans.length;   // pans includes timeline.
        int enlarged = 0;  // Size of enlarged channel in pixels
        for (Component comp : pans) {
            if (isChannelPanel(comp)) {
                pan = (ChannelPanel) comp;
                if (pan.getSizeState() == ResizablePanel.NORM) {

                    norm++;
                    if (pan._enlargedy > 0) {
                        enlarged = pan._enlargedy;
                    }
                }
                if (pan.getSizeState() == ResizablePanel.MIN) {
                    min++;
                }
                if (pan.getSizeState() == ResizablePanel.MAX) {
                    maxPan = pan;
                }
            }
        }

        int chanHeight = 0;

        int nextY = 0;
        if (maxPan == null) {
            int smallTotal = min * SMALLY;
            int total1;
            if (norm > 0) {
                // Normal panels share what is left after the timeline and the small panels. 700 px
                // with a 40 px timeline and 3 panels gives 220 each.
                chanHeight = (ht - fTimelineHeight - smallTotal) / norm;
                total1 = chanHeight * norm;
                if(enlarged > chanHeight  &&  norm > 1){
                    // When an enlarged panel is taller than the equal share, the other normal
                    // panels split what remains. The difference is then given back to the enlarged
                    // panel so the total matches the equal split. For example, 662 px and 3 panels
                    // gives 220 × 3 = 660; with enlarged 300 the others get 181 each (662 total),
                    // so enlarged becomes 298.
                    chanHeight = (ht - fTimelineHeight - smallTotal - enlarged) / (norm-1);
                    int total2 = chanHeight * (norm-1) + enlarged;
                    int diff = total1 - total2;
                    enlarged = enlarged + diff;
                }
            } else {
                // Size all panels to normal. Rest will be the timeline
                smallTotal = 0;
                for (Component comp : pans) {
                    if (isChannelPanel(comp)) {
                        pan = ((ChannelPanel) comp);
                        pan.setSizeState(ResizablePanel.NORM);
                    }
                    // When no panel is normal, all of them are made normal, and the divisor is the
                    // full component count including the timeline.
                    norm = numPans;
                    chanHeight = (ht - fTimelineHeight - smallTotal) / norm;
                }
            }
            for (Component comp : pans) {
                if (isChannelPanel(comp)) {
                    pan = ((ChannelPanel) comp);
                    int oldY = pan.getY();
                    if (oldY != nextY) {
                        pan.setLocation(0, nextY);
                    }
                    if (pan.getSizeState() == ResizablePanel.INVISIBLE) {
                        pan.setVisible(false);
                    }
                    if (pan.getSizeState() == ResizablePanel.NORM) {
                        pan.setVisible(true);
                        int oldHeight = pan.getHeight();
                        int oldWidth = pan.getWidth();
                        int chanH;
                        if(norm <= 1){
                            chanH = chanHeight;
                        }else {
                           // With more than one normal panel, an enlarged panel gets the enlarged
                           // height and the rest get the shared height. A lone normal panel always
                           // takes the shared height.
                           chanH = Math.max(chanHeight, pan._enlargedy > 0 ? enlarged : 0);
                        }
                        // If fewer than SMALLY pixels would be left below this panel (against the
                        // height passed in as y), the panel absorbs them so no thin strip is left
                        // over.
                        int remainder = y -  (nextY + chanH);
                        if(remainder >= 0 && remainder < SMALLY){
                            chanH = chanH + remainder;
                        }

                        if (oldHeight != chanH || width != oldWidth)//else we just mess up the dotted selection box
                        {
                            pan.setSize(width, chanH);
                        }
                        nextY += chanH;
                    }
                    if (pan.getSizeState() == ResizablePanel.MIN) {
                        pan.setVisible(true);
                        pan.setSize(width, SMALLY);
                        nextY += SMALLY;
                    }
                }
            }
        } else {
            // Maximized layout: every channel panel is hidden except the max panel, which fills
            // the height above the timeline.
            chanHeight = getHeight() -fTimelineHeight;
            nextY = chanHeight;
            for (Component comp : pans) {
                if (isChannelPanel(comp)) {
                    pan = ((ChannelPanel) comp);
                    pan.setVisible(false);
                }
            }
            maxPan.setVisible(true);
            maxPan.setLocation(0, 0);
            maxPan.setSize(getWidth(), chanHeight);
            // Maximizing also makes the max panel's channel the cursor channel, which clears any
            // selection.
            focusOnChannel(maxPan);
        }
        if (fTimeline != null) {
            fTimeline.setVisible(fShowTimeline);
            if (fShowTimeline) {
                // The timeline is placed directly below the last laid-out panel.
                fTimeline.setLocation(0, nextY);
                fTimeline.setSize(width, fTimelineHeight);
                nextY += fTimelineHeight;
            }
        }
        if (fExternalTimeline != null) {
            int oldWidth = fExternalTimeline.getWidth();
            if (oldWidth != width) {
                // For the external timeline only the width follows this panel; its height is
                // always TIMELINE_HEIGHT.
                fExternalTimeline.setSize(width, TimeLine.TIMELINE_HEIGHT);
            }
        }

    } // end of set bounds

    /**
     * Called by mouse press, drag and release events
     *
     * @param mousex
     * @param pan currently selected (dragging) pan
     */
    void setCursor(int mousex, ChannelPanel pan) {
        if (pan == null) {
            return;
        }
        int wid = getWidth();
        fCursorChannel = pan.fChannel;
        // The cursor only moves while x lies between fXZero and the right border gap, that is,
        // inside the plot area.
        if (mousex >= fXZero && mousex <= wid - fBorderGapXRight) {
            if (fMouse1) {                         // mouse1 Event
                fCursorCalendar = pan.xToTime(mousex);
                SeisCalendar tzCal = new SeisCalendar(fCursorCalendar);
                if (fSites != null) {
                    // The display time-zone offset is in hours and is applied in whole minutes.
                    // -5.5 becomes -330 minutes.
                    int minutes = (int) (fSites.getDisplayTimeZoneOffset() * 60.0);
                    tzCal.addMinutes(minutes);
                }
                if (fExternalTimeline != null) {
                    fExternalTimeline.setCursorPos(tzCal, mousex);
                }
                Waveform wave = pan.getAppropriateWave();

                if (wave != null) {
                    fCursorSample = wave.getSampleNumAtCalendar(fCursorCalendar);
                    // The sample index is clamped to 0 .. numSamples - 1, so times outside the
                    // waveform show its first or last sample.
                    if (fCursorSample > wave.getNumSamples() - 1) {
                        fCursorSample = wave.getNumSamples() - 1;
                    }
                    if (fCursorSample < 0) {
                        fCursorSample = 0;
                    }
                    if (wave.getSamples() != null && wave.getNumSamples() > 0) {
                        float sample = wave.getSample(fCursorSample) - pan.getZeroCorrection();

                        //  Now do stalta
                        if (fTitle != null) {
                            float stalta = pan.getStaLtaAt(fCursorCalendar);
                            fTitle.setCursor(tzCal, sample, stalta, fCursorChannel);
                            fTitle.setRotationText(fCursorChannel.getRotationText());
                        }
                    }
                }
            } // end mouse1 event
            else // fMouse1 == false
            {
                fSelectionStartCal = pan.getSelectionStartCalender();
                fSelectionStopCal = pan.getSelectionStopCalender();
                // In selection mode the cursor time is the selection midpoint. The panel's
                // selection calendars must be non-null at this point.
                fCursorCalendar = (SeisCalendar) fSelectionStartCal.clone();
                int halfDelta = (int) (fSelectionStopCal.getMillisec() - fSelectionStartCal.getMillisec()) / 2;
                fCursorCalendar.addMilliseconds(halfDelta);
                SeisCalendar tzStart = new SeisCalendar(fSelectionStartCal);
                SeisCalendar tzStop = new SeisCalendar(fSelectionStopCal);
                if (fSites != null) {
                    int minutes = (int) (fSites.getDisplayTimeZoneOffset() * 60.0);
                    tzStart.addMinutes(minutes);
                    tzStop.addMinutes(minutes);
                }
                if (fTitle != null) {
                    fTitle.setCursor(tzStart, tzStop, pan.fChannel);
                    fTitle.setRotationText(fCursorChannel.getRotationText());
                }
                if (fExternalTimeline != null) {
                    Rectangle sel = pan.getSelection();
                    if (sel != null) {
                        fExternalTimeline.setSelectionRange(tzStart, sel.x,
                                tzStop, sel.x + sel.width);
                    }
                }
            } // end mouse2 event
        } // end mouse within bounds event
    }

    /**
     * Make specified channel(s) visible. Sets the other ChannelPanels as removed
     * Accepted visibles:
     * <BR>"all" makes all visible
     * <BR>"chan site chan site site:chan"
     */
    public void setVisibleChannels(String visibles) {

        Component pans[] = getComponents();
        int numVis = 0;
        ChannelPanel panVis = null;
        for (int i = 0; i < pans.length; i++) {
            if (isChannelPanel(pans[i])) {
                ChannelPanel pan = (ChannelPanel) pans[i];
                if (pan.setVisibility(visibles)) {
                    numVis++;
                    panVis = pan;
                }
            }
        }
        if (numVis == 1 && panVis != null) {
            // A single matching panel is maximized.
            panVis.setSizeState(ResizablePanel.MAX);    // max
        }
        if (numVis == 0 && !visibles.equalsIgnoreCase("all")) {
            // If nothing matched, everything is shown instead. The "all" check stops this from
            // calling itself again.
            setVisibleChannels("all");
        }
        eraseSelection();


    }

    void nextMainWave() {
        Component pans[] = getComponents();
        for (int i = 0; i < pans.length; i++) {
            if (isChannelPanel(pans[i])) {
                ChannelPanel pan = (ChannelPanel) pans[i];
                pan.nextMainWave();
            }
        }
    }

    /**
     * Sets the specified filter parameters and repaints the waveform.
     *
     * @param highPassFreq
     * @param lowPassFreq
     */
    public void doFilter(float highPassFreq, float lowPassFreq, int channelGrouping, int index) {
        eraseSelection();

        if (fCursorChannel != null) {
            SiteDataSet sds;
            SiteData sd;

            switch (channelGrouping) {
                case 1:  // for just this channel
                    setChannelFilter(fCursorChannel, highPassFreq, lowPassFreq, index);
                    break;


                case 2:  // for the channel set of this channel
                    setSeisItemFilter(fCursorChannel.getChannelSet(), highPassFreq, lowPassFreq, index);
                    break;

                case 3:
                    sd = fCursorChannel.getSite(); // site is "SiteParent" of cursor channel
                    setSeisItemFilter(sd, highPassFreq, lowPassFreq, index);
                    break;

                // With fGlobalFilterAll false, only channels whose panels are currently visible
                // are filtered.
                case 4:
                    // Filter all of the channels.
                    if (fGlobalFilterAll) {
                        sds = getSites();
                        setSeisItemFilter(sds, highPassFreq, lowPassFreq, index);
                    } else {
                        // Just filter all the channels that are visible.
                        for (ChannelPanel pan : getChannelPanels()) {
                            if (pan != null && pan.isVisible()) {
                                Channel chan = pan.fChannel;
                                setSeisItemFilter(chan, highPassFreq, lowPassFreq, index);
                            }

                        }

                    }

                    break;
                default:
                    System.out.println("SiteDataSet.doFilter() We should never get here!");
            }

            if (fSelectedPanel != null && fSelectedPanel.getChannel() != null) {
                updateFourierPanelWave(fSelectedPanel.getChannel());
            }

        } // end there is current channel
    }

    /**
     * Clear any selections and cursors
     */
    public void clearSelectionAndCursor() {
        //call the cp to clear the selection and cursor Waveform lines
        Component[] pans = this.getComponents();
        for (int i = 0; i < pans.length; i++) {
            if (isChannelPanel(pans[i])) {
                ChannelPanel cp = (ChannelPanel) pans[i];
                cp.clearSelectionAndCursor();
            }
        }
        fSelectionStartCal = null;
        fSelectionStopCal = null;
    }

    /**
     * Clear the selection dotted  boxes
     */
    public void eraseSelection() {
        Component pans[];
        ChannelPanel maxPan = (ChannelPanel) getMaxPanel();
        if (maxPan == null) {
            pans = getComponents();
            for (Component pan : pans) {
                if (isChannelPanel(pan)) {
                    ((ChannelPanel) pan).eraseSelection();
                }
            }
        } else {
            maxPan.eraseSelection();
        }
        fSelectionStartCal = null;
        fSelectionStopCal = null;
    }

    /**
     * Set the SeisItem's (channels) filter params and repaint the waveform.
     * Just calls setChannelFilter for each channel of the item.
     */
    public void setSeisItemFilter(SeisItem si, float hiPassFreq, float loPassFreq, int index) {
        if (si != null) {
            ArrayList<Channel> chans = si.getChannelsNoSort();
            if (chans != null) {
                for (Channel chan : chans) {
                    setChannelFilter(chan, hiPassFreq, loPassFreq, index);
                }
            }
        }
    }

    /**
     * Set the filter params and repaint the waveform panel of the specified channel
     *
     * @param chan        to set
     * @param hiPassFreq
     * @param loPassFreq
     */
    public void setChannelFilter(Channel chan, float hiPassFreq, float loPassFreq, int index) {
        System.out.println("Channel " + chan.toString());
        System.out.println("Highpass " + hiPassFreq);
        System.out.println("loPassFreq " + loPassFreq);
        System.out.println("Index " + index);
        System.out.println("Units " + chan.getUnits());
        System.out.println("------------------------");

        ChannelPanel chanPan = this.findChannelPanel(chan);
        if (chanPan != null) {

            // Index 0 and 1 set a band filter; 2 turns filtering off; 3 adds a notch; 4 and 5 go
            // to setOddFilter. Other values leave the filter unchanged but still refresh the
            // panel.
            switch (index) {
                case 0:
                case 1:
                    chan.clearNotchFilters();
                    chan.setFilter(hiPassFreq, loPassFreq);
                    break;
                case 2:     // no filter
                    chan.clearNotchFilters();
                    chan.setFilter(false);
                    break;
                case 3:     // notch
                    // Notch filters accumulate; they are only cleared by index 0, 1 or 2.
                    chan.addNotchFilter(hiPassFreq, loPassFreq);
                    break;
                case 4:
                case 5:
                    chan.setOddFilter(index);
                    break;
                default:
                    break;
            }
            // Setting the channel and timespan again makes the panel redraw from the newly
            // filtered wave.
            chanPan.setChannel(chan);
            chanPan.setStartCalendar(getStartCalendar());
            chanPan.setDurationMicrosecs(fMicrosecs);
            chanPan.setFilterType(index);
            chanPan.setWaveDisplayParams(fPeakAmpMultiplier, fZeroCorrectionMode, fGroupMode, fAccelMode, fPressureMode);
        }
    }

    /**
     * Returns null if waveform for this channel not created!
     */
    public ChannelPanel findChannelPanel(Channel chan) {
        ChannelPanel pan;
        Component pans[] = getComponents();
        for (Component comp : pans) {
            if (isChannelPanel(comp)) {
                pan = (ChannelPanel) comp;

                // Matches with isSameChannel, unlike getChannelPanel, which compares name and site
                // code.
                if (pan.getChannel().isSameChannel(chan)) {
                    return pan;
                }
            }
        }
        return null;
    }

    public int getAccelMode() {
        return fAccelMode;
    }

    public int getPressureMode() {
        return fPressureMode;
    }

    /**
     * Returns the channel beneath the cursor. Returns null is cursor not displayed.
     */
    public Channel getCursorChannel() {
        return fCursorChannel;
    }

    /**
     * Returns the entire selected channels queue.
     */
    public ArrayBlockingQueue getSelectedChannels() {
        return fSelectedPanels;
    }

    /**
     * Sets a channel panel to selected mode.
     */
    public void setSelectedChannelPanel(ChannelPanel selectedPan) {
        focusOnChannel(selectedPan);
        if (fSelectedPanel == null) {
            fSelectedPanel = selectedPan;
            fSelectedPanel.setFocus(true);
        } else if (fSelectedPanel != selectedPan) {

            fSelectedPanel.setBorder(null);

            // The previous panel stays highlighted if it is still in the selected queue, which
            // holds at most MAX_QUEUE_SIZE panels.
            if (fSelectedPanels.contains(fSelectedPanel)) {
                fSelectedPanel.setFocus(true);
            } else {
                fSelectedPanel.setFocus(false);
            }

            fSelectedPanel = selectedPan;
            fSelectedPanel.setFocus(true);

        }
    }


    /**
     * Returns the current cursor selected site dataset
     */
    public SiteDataSet getCursorSite() {
        if (fCursorChannel != null) {
            return fCursorChannel.getSiteDataSet();
        }
        return null;
    }

    /**
     * Clears filter
     */
    public void clearFilter(ChannelPanel c) {
        setSelectedChannelPanel(c);
        // Grouping 1 applies to this channel only; index 2 removes its filter.
        filter(0.0f, 0.0f, 1, 2);
        if (fTitle != null) {
            fTitle.getFilterPanel().setFilter(0.0f, 0.0f);
        }
    }

    /**
     * Set filter corners from the filter panel for the given channel panel.
     *
     * @param index The type of filter (index from the multifilterpanel
     *              such as normal, group,etc.
     */
    public void setFilter(ChannelPanel c, int index) {

        setSelectedChannelPanel(c);

        // fTitle must be set before this is called.
        MultiFilterPanel filterPan = fTitle.getFilterPanel();
        float highPass = filterPan.getHighPass(index);
        float lowPass = filterPan.getLowPass(index);

        filter(highPass, lowPass, 1, index); // by channel

        filterPan.setFilter(highPass, lowPass); //repaint just the selected filter graph
        c.setFilterType(index);     //pass the filter type, graph color label changes accordingly
        updateFourierPanelWave(fSelectedPanel.getChannel());

    }


    /**
     * Set low pass and high pass limits of current filter. If equal 0 then no
     * filter is installed. If loPass 0 then highpass. If highPass 0 then
     * lowpass. If loPass < hiPass is band reject
     */
    public void filter(float highPass, float lowPass,
                       int channelGrouping, int index) {

        // setStaLtaProps must have been called before filtering, because _siteProps is used
        // without a check.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        doFilter(highPass, lowPass, channelGrouping, index);
        //  StaLta changes like filters.
        // So set the old waves to the new filtered ones
        uninstallStaLta();
        if (_siteProps.getShowStaLta()) {
            installStaLta();
        }
        setCursor(null);

        repaint();

    }

    /**
     * Deinstalls the StaLta drawable wave if present.
     */
    public void uninstallStaLta() {
        StaLtaDrawableWave.uninstall(this, new StaLtaDrawableWave().getClass(), WAVE_STALTA);
    }

    public void installStaLta() {
        installStaLtaThread();
    }

    /**
     * Allows installStaLta to to be put on a thread.
     */
    @Override
    public void run() {
        installStaLtaThread();
    }

    public void installStaLtaThread() {
        // STA/LTA is only installed when the whole data set has fewer than 25,000,000 samples.
        if (_siteProps.getShowStaLta() && getSites() != null && getSites().getNumSamples() < 25000000) {
            // Ok it works well on smaller waveforms.
            StaLtaDrawableWave.install(this, _siteProps.getSta(), _siteProps.getLta(), _siteProps.getThreshold(), _siteProps.getDamping(), _siteProps.getFilterStaLta(), _siteProps.getZeroCorrectStaLta(), Color.ORANGE, WAVE_STALTA);
        }
    }

    /**
     * Checks if anything has changed on this panel.
     */
    public boolean isChanged() {
        return fChanged;
    }

    /**
     * Set the chage flag
     */
    public void setChanged(boolean c) {
        fChanged = c;
    }

    /**
     * Gets the current panel states.
     */
    public int[] getSizeStates() {
        ChannelPanel[] chans = getChannelPanels();
        int[] states = new int[chans.length];
        for (int i = 0; i < chans.length; i++) {
            if (chans[i] != null) {
                states[i] = chans[i].getSizeState();
            } else {
                // Non-channel slots report normal, so the array lines up with getChannelPanels.
                states[i] = 1;    // normal
            }
        }
        return states;
    }

    /**
     * Sets the states of the panels to be the states passed in.
     */
    public void setSizeStates(int[] states) {
        ChannelPanel[] chans = getChannelPanels();
        for (int i = 0; i < chans.length; i++) {
            if (chans[i] != null) {
                // states must be at least as long as the component list.
                chans[i].setSizeState(states[i]);
            }
        }
    }

    /**
     * Get all the channel panels both rotated and un-rotated.
     */
    public ChannelPanel[] getChannelPanels() {
        Component[] pans = getComponents();
        // The array is as long as the component list and has null where the component is not a
        // channel panel, so index i matches component i.
        ChannelPanel[] chans = new ChannelPanel[pans.length];
        for (int i = 0; i < pans.length; i++) {
            if (isChannelPanel(pans[i])) {
                chans[i] = (ChannelPanel) pans[i];
            } else {
                chans[i] = null;
            }
        }
        return chans;
    }

    /**
     * Sets the unit shift mode and the zero seconds used by waveforms,
     * then clears the filtered waves.
     *
     * @param method  unit shift mode
     * @param seconds zero seconds
     */
    public void setUnitShiftMode(int method, int seconds) {
        Channel._unitShiftMode = method;
        Waveform._zeroSecs = seconds;
        SiteDataSet sds = getSites();
        if (sds != null) {
            // Filtered waves are cleared so they are rebuilt with the new shift mode and zero
            // seconds.
            sds.clearFilteredWaves();
        }

    }

    /**
     * Sets the max number of channels per event.
     * Values <= 0 are replaced by 50.
     */
    public void setMaxNumChannels(int maxNumChannels) {
        // This keeps the divisor used in getMinHeight above zero.
        if (maxNumChannels <= 0) {
            maxNumChannels = 50;
        }
        fMaxNumChannels = maxNumChannels;
    }

    public int getMaxNumChannels() {
        return fMaxNumChannels;
    }

    public boolean isGroupUnitConversion() {
        return fGroupUnitConversion;
    }

    public boolean isFilterUnitConversion() {
        return fFilterUnitConversion;
    }

    public void setGroupUnitConversion(boolean groupUnitConversion) {
        this.fGroupUnitConversion = groupUnitConversion;
    }

    public void setFilterUnitConversion(boolean filter) {
        this.fFilterUnitConversion = filter;
    }

    /**
     * Show spectrograms on all ChannelPanels.
     */
    public void toggleAllSpectrograms(boolean show) {
        for (ChannelPanel pan : getChannelPanels()) {
            if (pan != null) {
                pan._showShading = show;
                pan.showHideFourierShading();
                pan.repaint();
            }
        }
    }

    /**
     * @param globalFilterAll Set whether the filtering is applied to all or currently visible
     */
    public void setGlobalFilterAll(boolean globalFilterAll) {
        this.fGlobalFilterAll = globalFilterAll;
    }

    public void setPVel(float fPVel) {
        this.fPVelocity = fPVel;
    }

    public void setSVel(float fSVel) {
        this.fSVelocity = fSVel;
    }

    public void setAmlFreq(float hz) {
        fAmlFreq = hz;
    }

    public void setMagnitudeEquation(String fMagnitudeEquation) {
        this.fMagnitudeEquation = fMagnitudeEquation;
    }

    public float getPVelocity() {
        return fPVelocity;
    }

    public float getSVelocity() {
        return fSVelocity;
    }

    public float getAmlFreq() {
        return fAmlFreq;
    }

    public String getMagnitudeEquation() {
        return fMagnitudeEquation;
    }

    /**
     * Calls the SiteDataSet.calcAvgMagnitudeML() function
     * which calculates the average ML Magnitude for the event
     */
    public void calcAvgMagnitudeML(boolean b) {
        if (getSites() != null) {
            getSites().calcAvgMagnitudeML(true, fPVelocity, fSVelocity, fMagnitudeEquation, fAmlFreq);
        }
    }

    public void setPrinting(boolean fPrinting) {
        this.fPrinting = fPrinting;
    }

    public float getTruePeak(SeisCalendar startCal, SeisCalendar stopCal, int zeroOffsetType, int units ,  boolean hasTrueValues  ) {
        ChannelPanel[] chans = getChannelPanels();
        float peak = 0;
        for (ChannelPanel pan : chans) {
            if (pan != null) {
                if (pan.isVisibleState() && pan.getChannel() != null) {
                    Channel chan = pan.getChannel();
                    if (chan.getUnits() == units && hasTrueValues == chan.hasTrueValues() ) {
                        float aPeak = chan.getPeak(startCal, stopCal, zeroOffsetType);
                        // The peak is converted to true values here, unlike getSitePeak, which
                        // returns raw peaks.
                        aPeak = chan.getTrueValueM(aPeak );
                        if (aPeak > peak) {
                            peak = aPeak;
                        }
                        // A maximized panel's peak is returned at once; otherwise the largest peak
                        // among visible panels with matching units and true-value flag is
                        // returned.
                        if (pan.getSizeState() == ResizablePanel.MAX) {    // max
                            return aPeak;
                        }
                    }
                }
            }
        }
        return peak;
    }


    public float getSitePeak(SeisCalendar startCal, SeisCalendar stopCal, int zeroOffsetType, int units, String sitename) {
        ChannelPanel[] chans = getChannelPanels();
        float peak = 0;
        for (ChannelPanel pan : chans) {
            if (pan != null) {
                if (pan.isVisibleState() && pan.getChannel() != null) {
                    Channel chan = pan.getChannel();
                    if (chan.getSiteCode().equals(sitename) && chan.getUnits() == units) {
                        float aPeak = chan.getPeak(startCal, stopCal, zeroOffsetType);
                        if (aPeak > peak) {
                            peak = aPeak;
                        }
                        if (pan.getSizeState() == ResizablePanel.MAX) {    // max
                            return aPeak;
                        }
                    }
                }
            }
        }
        return peak;
    }

    public void setZoomAmount(float amount) {
        fZoomAmount = amount;
    }

    public void setHorizonalscroll(float ratio) {
        fHorizontalScrollRatio = ratio;
    }

    public  SiteDataSet removeSelectedWaveform() {
        SiteDataSet left = fSites;
        if(fSelectionStartCal != null && fSelectionStopCal != null) {
            // The part after the selection is cloned, the data set is cut back to the selection
            // start, and the two are merged. left refers to fSites itself, so the returned set is
            // the one this panel holds.
            SiteDataSet right =(SiteDataSet) fSites.clone(fSelectionStopCal, fSites.getStopCalendar() );
            left.trim(fSites.getStartCalendar(), fSelectionStartCal);
            left.merge(right);
        }
        return left;
    }

    public void doGeckoFilter() {
        // Index 4 with zero corners goes to setOddFilter for every channel in the set.
        setSeisItemFilter(fSites, 0.0f, 0.0f, 4);
        if (fSelectedPanel != null && fSelectedPanel.getChannel() != null) {
            updateFourierPanelWave(fSelectedPanel.getChannel());
        }
    }
    public void doIIRFilter() {
        // Index 5 with zero corners goes to setOddFilter for every channel in the set.
        setSeisItemFilter(fSites, 0.0f, 0.0f, 5);
        if (fSelectedPanel != null && fSelectedPanel.getChannel() != null) {
            updateFourierPanelWave(fSelectedPanel.getChannel());
        }
    }

    /**
     * Increments the start time by the given number of microseconds.
     */
    void incrementStart(long ms) {
        fStart.addMicroseconds(ms);
    }

    /**
     * Iterates through the channels in the EventPanel and  makes them visible.
     * If there is more than one station visible then only the selected or 1st station is displayed
     * @param direction
     */
    public void iterateChannels(int direction)  {
        if(sortedChans.size() <= 1) return;

        // When more than one station is visible, the view first narrows to the selected panel's
        // station, or to the first sorted channel's station.
        if(!isOnlyOneVisibleStation()) {
           if(fSelectedPanel != null) {
               setVisibleChannels(fSelectedPanel.getChannel().getSiteCode());
           }else {
               setVisibleChannels(sortedChans.get(0).getSiteCode());
           }
        } else {
           String currentSite = getFirstVisibleSite();
            // Starting from the last channel's site lets backward stepping from the first site
            // wrap to the last.
            String prevSite = sortedChans.last().getSiteCode();

            for (int i = 0; i < sortedChans.size(); i++) {
                Channel c = sortedChans.get(i);
                String sitename = c.getSiteCode();
                if(sitename.equals(currentSite)) {
                   if(direction > 0) {
                        // Forward stepping takes the next channel with a different site code, so
                        // it expects a site's channels to be next to each other in sort order.
                        for(; i < sortedChans.size()-1; i++ ) {
                            String nextSite = sortedChans.get(i+1).getSiteCode();
                            if(!nextSite.equals(currentSite)) {
                                setVisibleChannels(nextSite);
                                return;
                            }
                        }
                       // Stepping past the last site wraps around to the first.
                       setVisibleChannels(sortedChans.first().getSiteCode());
                   }else {
                       // prevSite holds the site of the channel just before the current site's
                       // first channel.
                       setVisibleChannels(prevSite);
                   }
                   return;
               }
               prevSite = sitename;
            }
        }

    }

}
