/*
 * Shows a live window of recent waveforms as one LSChannelPanel per channel of the current
 * SiteDataSet, and moves that window forward on each update. setSiteDataSet is the entry point: it
 * sets the window to end at the current UTC time plus a clock offset learned from the data, then
 * makeChannelPanels makes the child panel count match the channel count, hands each panel its
 * channel and pushes the same window to the external timeline. Painting holds a ReentrantLock that
 * outside code can also take with doPaintLock and doPaintUnlock, and each paint may then make a
 * web image. Channel settings are written to StreamsProps when panels are added or removed, or
 * when a channel is removed.
 */
package com.garderel.streams;

import com.garderel.streams.wave.LSChannel;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SortedChannels;
import com.garderel.wave.Waveform;
import com.garderel.wavegui.ChannelPanel;
import com.garderel.wavegui.SiteDataSetPanel;
import com.garderel.wavegui.TimeLine;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JOptionPane;

public class LSSiteDataSetPanel extends SiteDataSetPanel {

    /**
     * Passed to setMinChanHeight in the constructor; the field is not final, so a change only
     * affects panels built after it.
     */
    public static int MONITOR_MIN_CHAN_HEIGHT = 56;

    //display parameters
    private int _minutes = 5; //display time for monitor, in minutes
    private StreamsProps _props = null; 
    private LSTitlePanel _titlePanel = null;
    /**
     * Seconds added to the current UTC time to get the end of the display window; it changes only
     * after the same rounded offset has been seen several updates in a row.
     */
    private long _adjustSecs = 0L;
    /**
     * Latest rounded offset candidate, compared on the next changed update to see whether the
     * offset is steady.
     */
    private long _pendingSecs = 0L;
    /**
     * Counts consecutive changed updates whose rounded offset equalled the previous one; it is
     * reset on any mismatch and after each adoption.
     */
    private int _pendingCounter = 0;
    private static final int PENDING_COUNT_MAX = 3;
    private static final int ADJUST_CLUNK = 20;
    /**
     * Starts true so the first setSiteDataSet rebuilds everything; setMinutes sets it again when
     * the length really changes.
     */
    public boolean _changedMinutes = true;
    /**
     * While true, paint skips drawing and the lock but still lets the logic make its web image.
     */
    public boolean _makingWeb = false;
    /**
     * Keeps the out-of-memory dialog to at most one showing for the life of this panel.
     */
    public boolean _outOfMemoryMessageWasDisplayed = false;

    protected StreamsFrame _frame = null;

    /**
     * The supplied TimeLine becomes the external timeline and the built-in one is hidden, so
     * refreshTimeline and the clock warning act directly on tl.
     */
    public LSSiteDataSetPanel(StreamsProps props, TimeLine tl, StreamsFrame frame) {
        super();
        _frame = frame;
        fSortBy = 0;
        _props = props;
        this.fMaxNumChannels = 15;
        setMinChanHeight(MONITOR_MIN_CHAN_HEIGHT);
        setExternalTimelinePanel(tl);
        setTimelineVisible(false);
        setBackground(Color.WHITE);
    }

    public void setTitlePanel(LSTitlePanel pan) {
        _titlePanel = pan;
    }

    /**
     * Null when there is no frame, which is why paint checks it before asking for a web image.
     */
    public StreamsLogic logic() {
        if (_frame != null) {
            return  _frame.logic();
        }
        return null;
    }

    public StreamsFrame frame() {
        return _frame;
    }

    /**
     * Shared by paint and by any caller of doPaintLock, so a holder on another thread blocks
     * painting until doPaintUnlock; because it is reentrant, the holder's own thread can still
     * paint. Each doPaintUnlock needs a matching earlier doPaintLock on the same thread.
     */
    private final ReentrantLock _paintLock = 
            new ReentrantLock();

    public void doPaintLock() {
        _paintLock.lock();
    }
    public void doPaintUnlock() {
        _paintLock.unlock();
    }

    @Override
    public void paint(Graphics g) {
        if (_makingWeb) {
            System.out.println("MAKING WEB");
        } else {
            doPaintLock();
            try {
                super.paint(g);
            } finally {
                doPaintUnlock();
            }
        }
        // Runs after the lock is released, whether or not drawing took place.
        if (logic() != null) {
            logic().maybeMakeWebImage();
        }
    }

    public void showChannelProperties(Channel chan) {
        if (_frame != null) {
            _frame.showChannelProperties(chan);
        }
    }

    /**
     * Does resizing and channel assignment only when changed is true; otherwise it only gives
     * existing panels their channels again and refreshes sizes and the timeline.
     */
    @Override
    public void makeChannelPanels(boolean changed) {
        try {
            // Keeps the caller's flag for setChannel, because changed is reused below to record
            // whether panels were actually added or removed.
            boolean ccchanges = changed;
            SortedChannels chans = fSites.getChannels();
            if (changed) {
                // Marks only the panels that already exist; panels added below are marked by the
                // second call near the end.
                setChanPansChanged();
                changed = false;
                int numChans = chans.size();
                int numChanPans = getComponentCount();
                // Extra panels are removed from the end, so the panels kept keep their positions.
                while (numChanPans > numChans) {
                    Component c = getComponent(numChanPans - 1);
                    remove(c);
                    numChanPans = getComponentCount();
                    changed = true;
                }
                while (numChanPans < numChans) {
                    LSChannelPanel chanpan = new LSChannelPanel();
                    chanpan.init(this);
                    add(chanpan);
                    numChanPans = getComponentCount();
                    changed = true;
                }
                numChanPans = getComponentCount();
                // Keeps one empty panel when there are no channels; storeProps skips it because
                // its channel is null.
                if (numChanPans == 0) { //just to make sure there's a panel
                    LSChannelPanel chanpan = new LSChannelPanel();
                    chanpan.init(this);
                    add(chanpan);
                }
                // Defaults the cursor to the first channel in sorted order, and leaves it null
                // when the set is empty.
                if (fCursorChannel == null) {
                    if (!chans.isEmpty()) {
                        fCursorChannel = chans.get(0);
                    }
                }

                setWaveDisplayParams();
            }

            // The properties file is written only when the panel count changed; a changed call
            // that adds or removes nothing does not write it.
            if (changed) {
                try {
                    _props.store();
                } catch (IOException t) {
                    System.err.println("Error writing props: " + t.getMessage());
                }
            }

            int i = 0;
            // Panel i receives the i-th channel in the data set's sort order, and the cast assumes
            // every channel here is an LSChannel.
            for (Channel chn : chans) {
                LSChannel chan = (LSChannel) chn;
                int n = this.getComponents().length;
                if (n > i) {

                    LSChannelPanel pan = (LSChannelPanel) getComponent(i);

                    pan.setChannel(chan, _minutes, fStart, ccchanges);
                } else {
                    System.out.println("Why?");
                }
                i++;
            }

            setSizeChildren(getWidth(), getHeight());
            // The flag is global to Waveform; the dialog is modal and shown on the calling thread.
            if (Waveform.OUTOFMEMORY && !_outOfMemoryMessageWasDisplayed) {
                _outOfMemoryMessageWasDisplayed = true;
                String msg = "Out Of Memory.\n Not all waveforms are displayed";
                JOptionPane.showMessageDialog(this, msg, "Out Of Memory", JOptionPane.WARNING_MESSAGE);
            }
            refreshTimeline();

            // Applies the window computed by setSiteDataSet; before the first call fStart is null
            // and the panels keep their earlier range.
            if (fStart != null) {
                setStartCalendar(fStart);
                setDurationMicrosecs(fMicrosecs);
            }
            if (changed) {
                setChanPansChanged();
            }

        } catch (Throwable t) {
            Streams.showException(t);
        }
    }

    private void setChanPansChanged() {
        for (ChannelPanel cp : getChannelPanels()) {
            LSChannelPanel lscp = (LSChannelPanel) cp;
            lscp.setChanged();
        }
    }

    /**
     * Needs the external timeline set in the constructor; it gets the same data set and window as
     * the panels so their time axes match.
     */
    protected void refreshTimeline() {
        fExternalTimeline.setSiteDataSet(fSites);
        fExternalTimeline.setStartCalendar(fStart);
        fExternalTimeline.setDurationMicrosecs(fMicrosecs);
        fExternalTimeline.setSizeParams();
        fExternalTimeline.repaint();
    }
    
    /**
     * Only records the new length; it takes effect on the next setSiteDataSet, which then rebuilds
     * all panels.
     */
    public void setMinutes(int minutes) {
        if (_minutes != minutes) {
            _changedMinutes = true;
        }
        _minutes = minutes;
    }

    public int getMinutes() {
        return _minutes;
    }

    public final void setSiteDataSet(SiteDataSet sds, boolean changed) {
        fSites = sds;

        // A changed length forces a full rebuild once, and clearing the flag keeps later updates
        // from repeating it.
        if (_changedMinutes) { //rewrite everything
            changed = true;
            _changedMinutes = false;
        }
        //set calendar for latest waveform
        SeisCalendar stop = SeisCalendar.getUtcTimeNow(); 
        SeisCalendar sdsFin = null;
        if (sds.hasWaveforms()) {
            sdsFin = sds.getStopCalendar();
        }
        // The offset between the data's last sample and the local clock is checked again only on
        // changed updates that have waveforms.
        if  ((sdsFin != null) && changed) {  
            // Both divisions truncate toward zero. Data ending 45 s ahead gives secsDiff 45, ps
            // 40, and then 60 because secsDiff is above 1; data 25 s behind gives -20; a gap of 0
            // or 1 s gives 0.
            long secsDiff = (sdsFin.getMillisec() - stop.getMillisec())/1000L;
            long ps =  (secsDiff/ADJUST_CLUNK) * ADJUST_CLUNK;
            if (secsDiff > 1L) ps += ADJUST_CLUNK;
            // The first update only records ps; three more updates with the same ps make the
            // counter reach 3, and on that fourth update ps is adopted.
            if (_pendingSecs == ps) {
                _pendingCounter++;
                if (_pendingCounter >= PENDING_COUNT_MAX){
                    _adjustSecs = ps;
                    // An adopted offset more than 30 s negative is dropped to 0, so the window is
                    // never moved back further than one 20 s step.
                    if (_adjustSecs < -30L) _adjustSecs = 0L;
                    _pendingCounter = 0;// start counting again
                    long absSecs = Math.abs(_adjustSecs);
                    // The warning is set or cleared only when an offset is adopted; for example
                    // 360 s gives "CHECK CLOCKS" and 60 s clears it.
                    String warning = (absSecs > 5*60L) ? "CHECK CLOCKS   " : null;
                    fExternalTimeline.setTimeWarning(warning);
                }
            } else {
                _pendingCounter = 0;// start counting again
            }
            _pendingSecs = ps;
        }

        stop.addSeconds(_adjustSecs);
        // After the first call the same fStart object is reset in place instead of replaced.
        if (this.fStart == null) { 
            this.fStart = stop.cloneCal();
        } else {
            this.fStart.set(stop);
        }
        this.fStart.addMinutes(-this._minutes);
        // The int minutes times a long literal gives a long product; for 5 minutes fMicrosecs is
        // 300,000,000.
        this.fMicrosecs = this._minutes * 60000000L;
        makeChannelPanels(changed);
    }

    public StreamsProps getProps() {
        return _props;
    }

    /**
     * Clears all stored channel entries and writes one per panel that has a channel, with indices
     * numbered 0, 1, 2 and so on with no gaps, then saves the file; an IOException is only logged.
     */
    public void storeProps() {
        try {
            ChannelProps.clear(_props);
            int index = 0;
            for (Component comp : getComponents()) {
                LSChannelPanel chanpan = (LSChannelPanel) comp;
                // The empty panel kept when there are no channels has nothing to store.
                if (chanpan.getChannel() != null) {
                    new ChannelProps(chanpan.getChannel()).store(_props, index);
                    index++;
                }
            }
            _props.store();
        } catch (IOException ioe) {
            System.err.println("Error storing _props in LSSiteDataSetPanel");
            ioe.printStackTrace(System.err);
        }
    }

    @Override
    public void focusOnChannel(ChannelPanel pan) {
        Channel chan = pan.getChannel();
        this.fCursorChannel = chan;
        if (this.fExternalTimeline != null) {
            this.fExternalTimeline.setSelectedChannel(chan);
        }
        // Moving focus to another channel clears any existing selection.
        eraseSelection();
    }

    /**
     * Sends zero corners and grouping 1, the same values setFilter uses for vector-sum channels.
     */
    @Override
    public void clearFilter(ChannelPanel c) {
        setSelectedChannelPanel(c);
        float highPass = 0.0f;
        float lowPass = 0.0f;
        int sum = 1;
        filter(highPass, lowPass, sum);
    }

    @Override
    public void setFilter(ChannelPanel c, int index) {
        setFilter(c);
    }

    /**
     * Vector-sum channels always get the zero corners; other channels take their corners from the
     * title panel's filter panel, so setTitlePanel must have been called first.
     */
    public void setFilter(ChannelPanel c) {
        setSelectedChannelPanel(c);
        float highPass;
        float lowPass;
        int sum;
        if (c.getChannel().isVectorSum()) {
            highPass = 0.0f;
            lowPass = 0.0f;
            sum = 1;
        } else {
            LSFilterPanel filterPan = _titlePanel.getLSFilterPanel();
            highPass = filterPan.getHighPass();
            lowPass = filterPan.getLowPass();
            sum = 1;


        }
        filter(highPass, lowPass, sum);
    }

    @Override
    public void filter(float highPass, float lowPass, int channelGrouping, int index) {
        filter(highPass, lowPass, channelGrouping);
    }
    /**
     * After filtering, revalidate lays the panel out again.
     */
    public void filter(float highPass, float lowPass, int channelGrouping) {
        doFilter(highPass, lowPass, channelGrouping, 1);
        revalidate();
    }

    @Override
    public void setChannelFilter(Channel chan, float hiPassFreq, 
            float loPassFreq, int index) {
        // The filter is set only on channels shown here; the index is ignored.
        LSChannelPanel chanPan = (LSChannelPanel) findChannelPanel(chan);
        if (chanPan != null) {
            chan.setFilter(hiPassFreq, loPassFreq);
        }
    }

    /**
     * Removes the channel from both the data set and the display, rewrites channel entries from
     * the panels that remain, then reloads the file so the properties in memory match it.
     */
    void removeChannel(LSChannelPanel c) {
        fSites.removeChannel(c.getChannel());
        remove(c);
        storeProps();
        try {
            _props.load();
        } catch (IOException e) {
            System.out.println("Can load props in RemoveChannel");
        }
    }

    @Override
    public void setWaveDisplayParams() {
        if (fSites != null) {
            Component[] pans = this.getComponents();
            for (int i = 0; i < pans.length; i++) {
                if (pans[i] instanceof com.garderel.streams.LSChannelPanel) {
                    LSChannelPanel pan = (LSChannelPanel) pans[i];
                    // Skips panels whose own flag shows they are already applying parameters, and
                    // skips components that are not channel panels.
                    if (!pan._settingParams) {
                        pan.setWaveDisplayParams(fAccelMode, fPressureMode);
                    }
                }

            }
        }
    }

    public void showGeckoSettings(Channel chan) {
        if (frame() != null) {
            frame().showGeckoSettings(chan);
        }
    }

    public void updateInfoPanels() {
        Component[] comps = this.getComponents();
        for (Component comp : comps) {
            if (comp instanceof LSChannelPanel) {
                LSChannelPanel pan = (LSChannelPanel) comp;
                pan.updateInfoPanel();
            }
        }
    }

    /**
     * Null until loadDisplayLevels has read the levels from the properties.
     */
    float[][] _levels = null;

    protected void loadDisplayLevels() {
        _levels = _props.getLevels();
    }

    protected float[][] getLevels() {
        return _levels;
    }

    @Override
    public void update(Graphics g) {
        // Goes straight to the locking paint above.
        paint(g);
    }
    
    @Override
    public void repaint() {
        super.repaint();
    }

    /**
     * Needs every channel panel's info panel to exist.
     */
    void setFilterIndex(int filterIndex) {
        Component[] comps = this.getComponents();
        for (Component comp : comps) {
            if (comp instanceof LSChannelPanel) {
                LSChannelPanel pan = (LSChannelPanel) comp;
                pan._infoPanel.setFilterIndex(filterIndex);
            }
        }
    }

}
