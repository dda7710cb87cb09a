/*
 * Draws one seismic channel as a strip in a streaming display: the trace, green, amber and red
 * amplitude bands, arrival markers and labels on the left. setChannel binds an LSChannel, applies
 * the info panel's filters and the time window, and rebuilds the LSDrawableWave through
 * makeDrawableWave when the channel's stop time has moved or the caller forces it. paintComponent
 * draws bands and trace into an offscreen snapshot only while _changed is set, which happens on
 * setChanged or a size change. Otherwise it reuses the image and shifts it to where its recorded
 * start time now falls, then draws arrivals and axes over it. Size state (-1 off, 1 small, 2
 * large) is filtered by setSizeState and saved in StreamsProps, and init must run first because it
 * sets fSdsPanel, on which getSdsPanel, getProps and getFrame depend.
 */
package com.garderel.streams;

import com.garderel.seismology.Arrival;
import com.garderel.seismology.MotionUnits;
import com.garderel.streams.wave.LSChannel;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteProps;
import com.garderel.wave.Waveform;
import com.garderel.wavegui.ChannelPanel;
import com.garderel.wavegui.DrawableWave;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.AbstractList;
import java.util.Locale;

import javax.swing.JButton;

public class LSChannelPanel extends ChannelPanel {

    /**
     * Holds the same object as the inherited fChannel, cast once in setChannel so that
     * setDisplayValues, getDecimatedWaveform and getDisplayPeak need no cast.
     */
    protected LSChannel _lsChannel = null;
    /**
     * Created on the first makeDrawableWave and then refreshed in place through update, so
     * fMainWave keeps pointing at one object.
     */
    protected LSDrawableWave _dw = null;
    /**
     * Start time at which the snapshot image was last drawn; while nothing has changed, paint
     * places the old image at timeToX of this time, so the cached trace moves with the window
     * without being redrawn.
     */
    protected SeisCalendar _snapCal = new SeisCalendar("1970-01-01");
    LSChanInfoPanel _infoPanel = new LSChanInfoPanel(this);
    public static int ENLARGE_SIZE = 226;
    /**
     * Starts true so the first paint renders the snapshot; cleared at the end of every paint that
     * reaches the drawing code.
     */
    private boolean _changed = true;

    public void init(LSSiteDataSetPanel sdsPanel) {
        fShowStaLta = false;
        fZeroLineColor = Color.GRAY;
        fSdsPanel = sdsPanel;
        fZeroCorrectionMode = 1;
        fZeroCorrection = 0;
        // Both site-code fonts are scaled by MULTI; drawAxes picks the small one when the panel is
        // shorter than _smallHeight.
        _siteCodeFont = new Font("SansSerif", Font.BOLD, (int) (14 * MULTI));
        _smallSiteCodeFont = new Font("SansSerif", Font.BOLD, (int) (14 * MULTI));
        // Panels shorter than 70 pixels are labelled with SMALLERFONT and a tighter line offset in
        // drawAxes.
        _smallHeight = 70;

        setBackground(fBackColor);
        addMouseListener(this);
        addMouseMotionListener(this);
        setFocusable(true);

        setLayout(new BorderLayout());
        this.add(_infoPanel, BorderLayout.EAST);
        // The info panel sits on the east side, so the parent's right border gap is its preferred
        // width plus 4 pixels; paintComponent subtracts this gap from the snapshot width so the
        // trace stops before the panel.
        int w = _infoPanel.getPreferredSize().width + 4;
        fSdsPanel.fBorderGapXRight = w;
    }

    @Override
    public void unitsChanged(int units) {
        // Saves the properties after the superclass applies the new units, so the choice is kept.
        super.unitsChanged(units);
        getSdsPanel().storeProps();
    }

    @Override
    public void SizeChanged(int units) {
        super.SizeChanged(units); 
        // A panel switched off whose channel holds no waveforms is removed from the set instead of
        // being kept hidden.
        if (fSizeState == -1 && fChannel.getWaveforms().isEmpty()) {
            getSdsPanel().removeChannel(this);
        }
    }

    /**
     * Forces the next paint to redraw the snapshot image instead of shifting the cached one.
     */
    public void setChanged() {
        _changed = true;
    }
    
    protected void updateProps() {
        getProps().setChannelFilterIndex(this);
    }
    
    protected StreamsProps getProps() {
        return getSdsPanel().getProps();
    }
    
    protected boolean showLocalTime() {
        return getProps().getShowLocalTime();
    }

    // initialize a new Channel to draw in this panel.
    public final void setChannel(LSChannel chan, int minutes, SeisCalendar start,
            boolean changed) {

        try {
            // Work tied to a new channel, such as resetting the site number, fetching its source
            // and restoring its saved size state, runs only when the channel differs; the same
            // channel passed again skips it.
            if (chan != fChannel || fChannel == null) {
                _sitenum = -1;
                fChannel = chan; // reference to the channel we're going to draw
                _lsChannel = (LSChannel) fChannel;
                if (fChannel != null) {
                    getFrame().logic().getSource(chan);
                    int sz = getProps().getSizeState(fChannel);
                    this.setSizeState(sz);
                    _infoPanel.organise();
                }
            }

            if (fChannel != null) {
                // make sure the filters are correct per panel.
                float high = _infoPanel.getHighFilter();
                float low = _infoPanel.getLowFilter();
                fChannel.setFilter(high, low);

                fChannel.setDisplayUnits(fChannel.getUnits());

                setStartCalendar(start);
                // The cast to long comes before the multiplication: 10 minutes gives 600,000,000
                // microseconds, but 40 minutes would give 2,400,000,000, which is past the int
                // range.
                setDurationMicrosecs((long) minutes * 60 * 1000000L);

                if (fChannel.hasWaveforms()) {
                    if (_dw == null) {
                        makeDrawableWave();
                    }
                    if (_dw != null) {
                        Waveform dwWave = _dw.getWave();
                        if (dwWave != null) {
                            SeisCalendar dwStop = dwWave.getStopCalendar();

                            if (dwStop != null) {
                                long dwms = dwStop.getMillisec();
                                long chanms = fChannel.getStopCalendar().getMillisec();

                                // Rebuilds when the channel's stop time differs from that of the
                                // wave already drawn, meaning new data arrived, or when the caller
                                // passes changed.
                                if (chanms != dwms || changed) {
                                    makeDrawableWave();
                                    // update drawn waves when we know we're making a change
                                    int hz = 0;
                                    if (fMainWave != null) {
                                        hz = fMainWave.fWave.getIntSamplesPerSecond();
                                    }
                                    if (hz <= 10) {
                                        _arrivalFormat = "%.1f";
                                    } else if (hz <= 100) {
                                        _arrivalFormat = "%.2f";
                                    } else if (hz <= 1000) {
                                        _arrivalFormat = "%.3f";
                                    } else {
                                        _arrivalFormat = "%.4f";
                                    }
                                    createInfo();
                                    _infoPanel.updateAmp();
                                }
                            }
                        }
                    }
                }
                // Color and filter index are refreshed on every call, even when the channel has no
                // waveforms yet.
                _infoPanel.updateColor();
                _infoPanel.setFilterIndex(getProps().getChannelFilterIndex(this));
            }
        } catch (Throwable t) {
            Streams.showException(t);
        }
    }

    /**
     * Returns false when there are no site properties or no channel; otherwise the site's
     * fixed-amplitude setting decides.
     */
    public boolean isFixedAmplitude() {
        SiteProps siteProps = getSiteProps();
        if (siteProps != null && fChannel != null) {
            return getSiteProps().isFixedDisplayAmplitude();
        }
        return false;
    }

    private int _dwCounter = 0;

    /**
     * While _drawingWave is set, calls only count up, and the 11th skipped call clears the flag so
     * later calls rebuild again.
     */
    private void makeDrawableWave() {
        // create LSDrawableWave from the LSChannel we hold

        if (!_drawingWave) {
            // Passes the plot width in pixels and the window length in seconds so the channel can
            // decimate to the screen; skipped while the panel has no width yet.
            int xr = (int) fXRange;
            int secs = getSdsPanel().getMinutes() * 60;
            if (xr > 0 && secs > 0) {
                _lsChannel.setDisplayValues(xr, secs);
            }

            _dwCounter = 0;
            if (_lsChannel.hasWaveforms()) {
                // Data is requested from the panel start, or from the channel's first sample if
                // that is later, then 6 seconds earlier. For example, a window starting 12:00:00
                // with data from 12:00:30 requests from 12:00:24, so the trace reaches the left
                // edge.
                SeisCalendar cal = fStartTime.cloneCal();
                if (_lsChannel.getStartCalendar().after(cal)) { // is data available yet?
                    cal = _lsChannel.getStartCalendar().cloneCal();
                }
                cal.addSeconds(-6);
                Waveform drawWave = _lsChannel.getDecimatedWaveform(cal); // get the data
                if (drawWave != null) {
                    // get peak amplitude from the current displayed data
                    float wavePeak = _lsChannel.getDisplayPeak(fStartTime);
                    float peak;

                    if (isFixedAmp) {
                        peak = fixedAmp;
                    } else {
                        peak = wavePeak;
                    }
                    // Only this one wave is drawn in the panel, so the list is emptied before it
                    // is added again.
                    fWaves.clear();

                    if (_dw == null) {
                        _dw = new LSDrawableWave(drawWave, this, peak);
                    } else {
                        _dw.update(drawWave, this, peak);
                    }
                    _dw.setColor(getMainWaveColor());
                    fMainWave = _dw;
                    fMainWave.setWavePeak(wavePeak);
                    addDrawableWave(_dw);
                }
            }
        } else {
            _dwCounter++;
            if (_dwCounter > 10) {
                _drawingWave = false; // shouldn't really need this
                _dwCounter = 0;
            }
        }
    }

    @Override
    public void setSize(Dimension d) {
        super.setSize(d);
    }

    @Override
    public void setSize(int x, int y) {
        super.setSize(x, y);
    }

    // This determines what is displayed
    @Override
    public void setSizeState(int state) {

        // states:
        // -1 - off
        //  1 - small
        //  2 - large

        String name;
        String sitecode;
        SeisItem parent;

        // ignore unwanted channels
        if (fChannel == null) {
            name = "";
            sitecode = "";
            parent = null;
        } else {
            name = fChannel.getName();
            sitecode = fChannel.getSiteCode();
            parent = fChannel.getParent();
        }
        String parentName;
        if (parent == null) {
            parentName = "";
        } else {
            parentName = parent.getName();
        }

        // Checked in this order: a name of "(null)" in any case, "_" or an empty site code turns
        // the panel off first.
        if (name.equalsIgnoreCase("(null)") || sitecode.length() == 0 || name.equals("_")) {
            state = -1;
        } else if (parentName.startsWith("-3")) {
            state = -1;
        } else if (name.equalsIgnoreCase("nowave") && parent != null && parent.getChildren().size() > 1) {
            state = -1;
        }

        // Hides a channel with no data of its own when its parent does have data, so only channels
        // with data show for that parent.
        if (fChannel != null && parent != null && !fChannel.hasWaveforms() && parent.hasWaveforms()) {
            state = -1;
        }

        super.setSizeState(state);
        if (fChannel != null) {
            // Saves the state the superclass settled on, keyed by channel, so setChannel can
            // restore it later.
            getProps().setSizeState(fChannel, getSizeState());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        Object src = e.getSource();

        // Buttons that have a name are dispatched by that name; the dedicated filter and info
        // button fields are then checked by identity.
        if (src instanceof JButton) {
            JButton jButton = (JButton) src;
            String key = jButton.getName();
            switch (key) {
                case "min":
                    // Maximise/minimise the channel panel when the "min" button is
                    // pressed.
                    if (getSizeState() == 2) {
                        this.setSizeState(1);
                    } else {
                        setSizeState(-1);
                    }
                    break;
                case "filter":
                    if (fChannel != null) {
                        // The filter button toggles: any high-pass or low-pass setting clears the
                        // filter, and otherwise filter index 0 is applied.
                        if (fChannel.getHighPassHz() > 0 || fChannel.getLowPassHz() > 0) {
                            fSdsPanel.clearFilter(this);
                        } else {
                            fSdsPanel.setFilter(this, 0);
                        }
                    }   break;
                // The remaining two keys hand the channel, or its site, to the frame.
                case "gecko":
                    getFrame().showGeckoSettings(fChannel);
                    break;
                case "download":
                    getFrame().getFromKelunjiHub(fChannel.getSite());
                    break;
            }
        }
        if (src == fFilterClearButton) {
            fSdsPanel.clearFilter(this);
            repaint();
        } else if (src == fFilter1Button) {
            fSdsPanel.setFilter(this, 0);
            repaint();
        } else if (src == fInfoButton) {
            getSdsPanel().showChannelProperties(fChannel);
        }

        // Properties are saved after every action, including events from sources that matched no
        // button.
        getSdsPanel().storeProps();
    }

    LSSiteDataSetPanel getSdsPanel() {
        return (LSSiteDataSetPanel) fSdsPanel;
    }

    StreamsFrame getFrame() {
        return getSdsPanel().frame();
    }

    @Override
    public boolean setVisibility(String vis) {
        String lowvis = vis.toLowerCase();
        if (lowvis.contains("all")) {
            setSizeState(1);
            return true;
        }

        if (lowvis.contains("vertical")) {
            if (fChannel != null && fChannel.isVertical()) {
                setSizeState(1);
                return true;
            }
            setSizeState(-1);
            return false;
        }
        if (lowvis.contains("active")) {
            if (!(fChannel.getWaveforms().isEmpty())) {
                setSizeState(1);
                return true;
            }
            setSizeState(-1);
            return false;
        }

        SiteData site = fChannel.getSite();

        if (site != null && site.getName().equalsIgnoreCase(vis)) {
            setSizeState(1);
            return true;
        }
        setSizeState(-1);
        return false;
    }

    @Override
    protected void setupFilterButtons() {
        // do nothing here
    }

    @Override
    protected void resizeButtons() {
        // Only the filter panel is moved; setupFilterButtons creates no buttons in this panel.
        locateFilterPanel();
    }

    protected boolean _settingParams = false;

    public void setWaveDisplayParams(int accelMode, int pressureMode) {
        // The flag only triggers a console message on a nested call; the settings below are
        // applied either way.
        if (_settingParams) {
            System.out.println("Already _settingParams!");
        }
        _settingParams = true;
        // set all wave-display settings

        setFixedAmplitudeSettings(isFixedAmplitude());

        fAccelMode = accelMode;
        fPressureMode = pressureMode;

        // Marks the timespan as changed and drops the cached shading so the next draw recomputes
        // both with the new modes.
        fTimespanChanged = true;
        _shading = null;
        _settingParams = false;
    }

    private final SeisCalendar ZONECAL = new SeisCalendar();

    @Override
    public void drawArrivals(Graphics g, AbstractList<Arrival> arrs, boolean picked) {
        // Nothing is drawn for size state 0, a null graphics or an empty list.
        if (fSizeState == 0 || g == null || arrs == null || arrs.isEmpty()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setStroke(new BasicStroke(1.0f));
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setFont(LARGERFONT);
        // Only the last visible channel of a site, or a large panel, gets time labels, so a site's
        // channels do not repeat the same text.
        boolean weAreLast = isLastVisibleChannelOfSite();
        Color oldColor = g.getColor();
        g2.setPaintMode();
        SeisCalendar arrCal = new SeisCalendar();
        for (Arrival arr : arrs) {
            SeisCalendar cal = arr.getTime();
            int x = (int) timeToX(cal);
            // Arrivals left of the axis area or past the right edge are skipped.
            if (x > fXZero && x < getWidth()) {
                String phase = arr.getPhaseName();
                String ph;
                final int ht = getHeight();
                // Only P or S arrivals are drawn: "PG" in red with its name before the time, and
                // other phases in black with no name.
                if (arr.isPS()) {
                    switch (phase) {
                        case "PG":
                            g2.setColor(Color.red);
                            ph = phase + " ";
                            break;
                        default:
                            g2.setColor(Color.black);
                            ph = "";
                            break;
                    }
                    g2.drawLine(x, 0, x, ht - 1);

                    if (weAreLast || fSizeState == 2) {
                        int tzMinutes = 0;
                        if (fChannel != null) {
                            // The offset is in hours and converted to minutes, so 10.5 becomes 630
                            // minutes added to a copy of the arrival time.
                            tzMinutes = (int) (fChannel.getSiteDataSet().getDisplayTimeZoneOffset() * 60.0);
                        }
                        arrCal.set(cal);
                        arrCal.addMinutes(tzMinutes);
                        String str = ph + arrCal.getTimeText(true, 1);
                        Rectangle2D bounds = g.getFontMetrics().getStringBounds(str, g);
                        int textWidth = (int) bounds.getWidth();
                        int textHeight = (int) bounds.getHeight();
                        // The label is right-aligned so it ends 3 pixels left of the line, on a
                        // white box at the panel's bottom edge.
                        int xpos = x - (textWidth + 3);

                        g2.setColor(Color.white);
                        g2.fillRect(xpos - 1, ht - (textHeight - 2), textWidth + 2, textHeight - 3);
                        g2.setColor(Color.black);
                        g2.drawString(str, xpos, ht);
                    }
                }
            }
            // The caller's color is restored after each arrival.
            g.setColor(oldColor);
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    @Override
    // fast way of drawing waveform -- no interpolation -- vertical lines between the minimum and maximum values at each x, joined by connecting lines
    protected void fastDrawPolyLine(Graphics2D g, int[] x, int[] y, int len) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        // Same-x points form one group whose minimum and maximum become one vertical bar; when x
        // changes, the bar is drawn with a connector to the next point. For x={5,5,5,6} and
        // y={10,30,20,25} this gives a bar from 10 to 30 at x 5, a line from (5,20) to (6,25), and
        // a zero-length bar at x 6.
        if (fXRange > 0 && len > 1) {

            int loy;
            int hiy;

            loy = y[0];
            hiy = y[0];

            for (int i = 1; i < len; i++) {

                if (y[i - 1] > hiy) {
                    hiy = y[i - 1];
                }

                if (y[i - 1] < loy) {
                    loy = y[i - 1];
                }

                if (x[i - 1] != x[i]) {

                    // Integer.MIN_VALUE marks a gap: a group whose extreme is that value draws no
                    // bar, and no connector touches such a point.
                    if (loy != Integer.MIN_VALUE && hiy != Integer.MIN_VALUE) {
                        g.drawLine(x[i - 1], loy, x[i - 1], hiy);       // vertical line
                    }
                    
                    if (y[i]!= Integer.MIN_VALUE && y[i -1]!= Integer.MIN_VALUE) {
                        g.drawLine(x[i - 1], y[i - 1], x[i], y[i]);         // sloping line that connects the dots
                    }
                    // The new group starts from the point that changed x; its own y is added to
                    // the group on the next pass.
                    loy = y[i];
                    hiy = y[i];
                }
            }
            // The last point is never folded in inside the loop, so it is added here before the
            // final bar is drawn.
            if (y[len - 1] > hiy) {
                hiy = y[len - 1];
            }
            if (y[len - 1] < loy) {
                loy = y[len - 1];
            }
            if (loy != Integer.MIN_VALUE && hiy != Integer.MIN_VALUE) {
                g.drawLine(x[len - 1], loy, x[len - 1], hiy);       // vertical line
            }
        }
        // Antialiasing is switched back on for the drawing that follows.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    @Override
    public void repaint() {
        super.repaint();
    }

    /**
     * Graphics of the current snapshot image, replaced whenever the image is recreated.
     */
    private Graphics2D _snapg = null;
    /**
     * Graphics being painted on; a second paint on the same object while it is set is refused.
     */
    private Graphics _paintingOn = null;
    /**
     * Height used by the last paint, compared with the new height before anything is drawn.
     */
    private int _previousHeight = 0;
    
    @Override
    public void paintComponent(Graphics g) {
        paintComponent(g, getWidth(), getHeight());
    }

    public void paintComponent(Graphics g, int width, int height) {

        Graphics2D g2 = (Graphics2D) g;
        // A nested paint on the same graphics logs a stack trace and returns without drawing.
        if (_paintingOn == g) {
            String name = "noname";
            if (fChannel != null) {
                name = fChannel.getDottedName();
            }
            Exception e = new Exception("isPainting on " + name);
            e.printStackTrace(System.err);
            return;
        }
        _paintingOn = g;
        try {
            fCurrentCursorColor = null;
            fPreviousColor = null;
            int delta = Math.abs(height - _previousHeight);
            // Drawing happens only when the height equals that of the last paint; a paint with a
            // new height only records it, and the strip is drawn on the following paint.
            if (delta == 0) {
            
                height = _previousHeight;
                
            int xz, xzero, snapWidth, snapHeight;
            xz = (int) fXZero;
            xzero = (int) fXZero;

            if (fSizeState == 1 || fSizeState == 2) {

                // The snapshot covers the plot area, which is the width minus the left axis area
                // and the right gap, clamped to at least 1 pixel because createCompatibleImage
                // needs a positive size.
                snapWidth = width - xzero - fSdsPanel.fBorderGapXRight;
                snapHeight = height;

                if (snapWidth < 1) {
                    snapWidth = 1;
                }
                if (snapHeight < 1) {
                    snapHeight = 1;
                }
                // A missing snapshot or one of the wrong size is rebuilt as an opaque image for
                // the default screen, and marked changed so it gets drawn.
                if (fSnapshot == null
                        || fSnapshot.getWidth(this) != snapWidth
                        || fSnapshot.getHeight(this) != snapHeight) {

                    setChanged();
                    if (fSnapshot != null) {
                        fSnapshot.flush();
                    }
                    
                GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
                GraphicsDevice device = env.getDefaultScreenDevice();
                GraphicsConfiguration config = device.getDefaultConfiguration();
                fSnapshot = config.createCompatibleImage(snapWidth, snapHeight, Transparency.OPAQUE);
                
                _snapg = fSnapshot.createGraphics();
                }
                // When changed, bands and trace are drawn into the image and its start time
                // recorded; otherwise the old image is placed at the x where that recorded time
                // now falls.
                if (_changed) {
                    try {
                        drawColorLevels(_snapg);
                        if (_dw != null) {
                            drawWave(_snapg, _dw, _dw.fZeroPos);
                            _snapCal.set(getStartCalendar());
                        }
                    } catch (Exception npe) {
                        npe.printStackTrace(System.out);
                    }
                } else {
                    xz = (int) timeToX(_snapCal);
                }
                    // finWave is where the placed image ends, never left of the axis; finX is
                    // where the plot area ends before the right gap.
                    int finWave = Math.max(xz + snapWidth, xzero);  //where the end of the drawn included trace is.
                    int finX = width - fSdsPanel.fBorderGapXRight;  // where the end of the gap is.
                    // The whole plot area gets level colors first, so any strip the shifted image
                    // leaves uncovered still shows them.
                    backfillColorLevels(g2, (int) fXZero, finX - (int) fXZero, height);
                    
                    g.drawImage(fSnapshot, xz, 0, null); // this draws onto 'g' graphics of the panel.
                    // With a reused image, the zero line is drawn from the image's end to the
                    // plot's end, and the left boundary is redrawn.
                    if (!_changed) {
                        g.setColor(fZeroLineColor);
                        DrawableWave dw = getMainWave();
                        if (dw != null) {
                            int half = (int) dw.getZeroPixel(this.getHeight());
                            g.drawLine(finWave, half, finX, half);
                            g.setColor(Color.black);
                        }
                        // draw the left-hand boundary
                        g.drawLine(xzero, fBorderGapY, xzero, height);
                    }

                
                // Later paints reuse the image until setChanged or a size change sets the flag
                // again.
                _changed = false;

                if (fChannel != null) {
                    // Arrivals and labels are drawn on the panel itself each paint, not into the
                    // snapshot, so they are placed for the current time and not shifted with the
                    // image.
                    drawArrivals(g, fChannel.getSite().getArrivals(), true);
                }

                drawAxes(g); // this draws the channel labels and peak values on the left
            }
            
            }
            _previousHeight = height;
        } catch (HeadlessException e) {
            Streams.showException(e);
        }
        // Cleared so the next paint on this graphics is allowed.
        _paintingOn = null;
    }

    public void updateInfoPanel() {
        // The info panel is rearranged only while the panel is shown small or large and is
        // visible.
        if ((fSizeState == 2 || fSizeState == 1)
                && (isVisible())) {
            _infoPanel.organise();
        }
    }

    public int getLevel() {
        // Stays GREEN unless the display units are velocity or acceleration and the channel can
        // convert counts.
        int level = StreamsProps.GREEN_LEVEL;
        int unit = fChannel.getDisplayUnits();
        if (unit == MotionUnits.VELOCITY || unit == MotionUnits.ACCELERATION) {
            if (fChannel.hasCountConverter()) {
                float peakCounts = getWavePeakCounts();
                // Peak counts are turned into metres, then multiplied by 1000 to get millimetres,
                // which is what the level table compares. For example, with amber 0.1 and red 1.0,
                // a 0.5 mm peak gives AMBER.
                float peakAmpMM = fChannel.getTrueValueM(peakCounts) * 1000.0f;
                float amber = getSdsPanel().getLevels()[StreamsProps.AMBER_LEVEL][unit];
                float red = getSdsPanel().getLevels()[StreamsProps.RED_LEVEL][unit];
                if (peakAmpMM > amber && amber > 0) {
                    level = StreamsProps.AMBER_LEVEL;
                }
                // Red is tested after amber so it overrides it; a threshold of 0 disables that
                // level.
                if (peakAmpMM > red && red > 0) {
                    level = StreamsProps.RED_LEVEL;
                }
            }
        }
        return level;
    }

    /**
     * Returns 0 for units other than velocity and acceleration or with no channel, and callers
     * treat 0 as having no bands.
     */
    public float getLevelAmp(int colorLevel) {
        float amp = 0.0f;
        if (fChannel != null) {
            int unit = fChannel.getDisplayUnits();
            if (unit == MotionUnits.VELOCITY || unit == MotionUnits.ACCELERATION) {
                amp = getSdsPanel().getLevels()[colorLevel][unit];
            }
        }
        return amp;
    }

    // called by PaintComponent()
    private void drawColorLevels(Graphics2D g) {
        float amberAmp = getLevelAmp(StreamsProps.AMBER_LEVEL);
        float redAmp = getLevelAmp(StreamsProps.RED_LEVEL);

        Color oldColor = g.getColor();
        int xr = (int) fXRange - 1;

        // One plain green fill is used when there is no amber level or when no count conversion
        // applies, since countsToUnits is then left at 1.
        if (amberAmp == 0) {
            g.setColor(StreamsProps.LIGHT_LEVEL_COLORS[StreamsProps.GREEN_LEVEL]);
            g.fillRect(1, 0, xr, getHeight());
        } else {

            float countsToUnits = 1.0f;
            if (fChannel != null && fChannel.hasCountConverter()) {
                countsToUnits = fChannel.getCountConverter().getCountsToUnits();
            }

            if (countsToUnits == 1.0f) {
                g.setColor(StreamsProps.LIGHT_LEVEL_COLORS[StreamsProps.GREEN_LEVEL]);
                g.fillRect(1, 0, xr, getHeight());
            } else {

                int amberPlus = (int) ampToY(0);
                int amberMinus = amberPlus;
                if (amberAmp > 0 && countsToUnits != 1.0f) {
                    // Converts a level to counts by dividing by countsToUnits and by 1000: an
                    // amber of 0.5 with countsToUnits 0.0000005 gives 1,000,000 divided by 1000,
                    // or 1000 counts.
                    float counts = (amberAmp / countsToUnits / 1000.0f);
                    amberPlus = (int) ampToY(counts);
                    amberMinus = (int) ampToY(-counts);

                    // color the band within the amber level
                    g.setColor(StreamsProps.LIGHT_LEVEL_COLORS[StreamsProps.GREEN_LEVEL]);
                    // The green band spans the rows from ampToY of plus the amber counts to ampToY
                    // of minus the amber counts.
                    g.fillRect(1, amberPlus, xr, amberMinus - amberPlus);
                }

                // Without a red level, red stays at the panel's top and bottom, so the amber fills
                // below reach both edges.
                int redPlus = 0;
                int redMinus = this.getHeight();
                if (redAmp > 0 && countsToUnits != 1.0f) {

                    float counts = (redAmp / countsToUnits / 1000.0f);
                    redPlus = (int) ampToY(counts);
                    redMinus = (int) ampToY(-counts);

                    // color beyond the red level
                    g.setColor(StreamsProps.LIGHT_LEVEL_COLORS[StreamsProps.RED_LEVEL]);
                    g.fillRect(1, 0, xr, redPlus);
                    g.fillRect(1, redMinus, xr, redPlus);
                }

                // Amber fills the rows between each red line and the matching amber line, drawn
                // after green and red.
                if (amberAmp > 0 && countsToUnits != 1.0f) {

                    // color rest "amber"
                    g.setColor(StreamsProps.LIGHT_LEVEL_COLORS[StreamsProps.AMBER_LEVEL]);
                    g.fillRect(1, redPlus, xr, amberPlus - redPlus);
                    g.fillRect(1, amberMinus, xr, redMinus - amberMinus);
                }
            }
        }

        g.setColor(oldColor);
    }

    /**
     * Uses the default locale's digit grouping, so 12345 prints as "12,345" in an English locale.
     */
    private static final NumberFormat COMMAFORMAT = NumberFormat.getNumberInstance(Locale.getDefault());

    public String getCountString(boolean displayPeak) {
        int peakCounts;
        if (displayPeak) {
            // Display peak or whole-wave peak, cut to a whole number before formatting.
            peakCounts = (int) getDisplayPeakCounts();
        } else {
            peakCounts = (int) getWavePeakCounts();
        }
        return COMMAFORMAT.format(peakCounts);
    }

    /**
     * Returns a single space when there is no channel, no count converter, or one unit per count,
     * so the label line keeps its place.
     */
    public String getPeakString(boolean displayPeak) {
        Channel chan = getChannel();
        String txt;
        if (chan != null) {
            CountConverter cc = chan.getCountConverter();
            float peakCounts;
            if (displayPeak) {
                peakCounts = getDisplayPeakCounts();
            } else {
                peakCounts = getWavePeakCounts();
            }

            if (cc != null && cc.getUnitsPerCount() != 1.0f) {
                float peakAmp = chan.getTrueValueM(peakCounts);
                int units = chan.getUnits();
                int scale;
                // Amplitudes below 0.000001 are formatted with scale 1, and larger ones with scale
                // 3.
                if (peakAmp < 0.000001f) {
                    scale = 1;
                } else {
                    scale = 3;
                }
                String peakStr = cc.getValueStringIn(peakAmp, units, scale);
                switch (units) {
                    // For units code 3, accel mode 2 or 3 replaces the text with g or gal values;
                    // for code 4, pressure mode 2 gives decibels.
                    case 3:
                        switch (getAccelMode()) {
                            case 2:
                                peakStr = CountConverter.getValueStringInG(peakAmp, units);
                                break;
                            case 3:
                                peakStr = CountConverter.getValueStringInGal(peakAmp, units);
                                break;
                            default:
                                break;
                        }   break;
                    case 4:
                        if (getPressureMode() == 2) {
                            peakStr = cc.getValueStringInDB(peakAmp);
                        }   break;
                    default:
                        break;
                }
                txt = peakStr;
            } else {
                txt = " ";
            }
        } else {
            txt = " ";
        }
        return txt;
    }

    // called by PaintComponent()
    @Override
    protected void drawAxes(Graphics g) {
        g.setColor(fBackColor);
        // Clears the left label area each time, because labels are drawn on the panel and not in
        // the snapshot.
        fillRect(g, 0, 0, (int) fXZero, getHeight());

        if (fChannel == null) {
            return;
        }
        String siteCode = fChannel.getSite().getName();
        boolean small = getHeight() < _smallHeight;
        Font font;
        Font siteFont;
        if (small) {
            font = SMALLERFONT;
            siteFont = _smallSiteCodeFont;
        } else {
            font = LARGERFONT;
            siteFont = _siteCodeFont;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.black);
        g.setFont(siteFont);
        int fontHeight = g.getFontMetrics().getHeight();
        int yOffset = fontHeight / 2 - 2;
        g.setColor(getNaturalUnitsColor());
        // The site name is centred on the panel's zero line, about half a font height below it.
        int siteY = getYZero() + yOffset;
        g.drawString(siteCode, fSdsPanel.fBorderGapXLeft, siteY);

        g.setFont(font);
        // Falls back to 8 pixels when the font reports no height.
        fontHeight = g.getFontMetrics().getHeight() > 0 ? g.getFontMetrics().getHeight() : 8;
        yOffset += fontHeight;
        if (small) {
            yOffset -= 3;
        }
        String chanName;

        String cName = fChannel.getName();
        // A "nowave" channel has no name line; others show name and location, trimmed when the
        // location is empty.
        if (cName.equalsIgnoreCase("nowave")) {
            chanName = "";
        } else {
            chanName = fChannel.getName() + " " + fChannel.getChannelSet().getMiniSeedLocation();
            chanName = chanName.trim();
        }
        String chanName2 = null;
        // Names over 10 characters split at the first character that is neither a letter nor a
        // digit, dropping that character, or at 9 characters if there is none. For example,
        // "HHZ_EXTRA 00" becomes "HHZ" and "EXTRA 00".
        if (chanName.length() > 10) {
            int ii = 9;
            int skip = 0;
            for (int i = 0; i < chanName.length(); i++) {
                char c = chanName.charAt(i);
                if (!(Character.isAlphabetic(c) || Character.isDigit(c))) {
                    ii = i;
                    skip = 1;
                    break;
                }
            }
            chanName2 = chanName.substring(ii + skip);
            chanName = chanName.substring(0, ii);
        }
        g.drawString(chanName, fSdsPanel.fBorderGapXLeft, getYZero() + yOffset);
        yOffset += fontHeight;
        if (chanName2 != null) {
            g.drawString(chanName2, fSdsPanel.fBorderGapXLeft, getYZero() + yOffset);
        }

        g.setColor(Color.black);
        String peakStr = getPeakString(true);
        String countStr = getCountString(true);
        // Peak and count texts are right-aligned 2 pixels left of the plot, on the first and
        // second text rows from the top.
        int x = (int) fXZero - g.getFontMetrics().stringWidth(peakStr) - 2;

        int x2 = (int) fXZero - g.getFontMetrics().stringWidth(countStr) - 2;
        int y = g.getFontMetrics().getHeight() - 2;
        int y2 = y * 2;
        g.drawString(peakStr, x, y);
        g.drawString(countStr, x2, y2);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    // fills in the color levels behind the area where the drawn trace is placed.
    private void backfillColorLevels(Graphics2D g, int startx, int drawWidth, int height) {
        // Uses the same band scheme as drawColorLevels, but in panel coordinates from startx
        // across drawWidth, so it lies behind where the snapshot is placed.
        float amberAmp = getLevelAmp(StreamsProps.AMBER_LEVEL);
        float redAmp = getLevelAmp(StreamsProps.RED_LEVEL);

        Color oldColor = g.getColor();

        if (amberAmp == 0) {
            g.setColor(StreamsProps.LIGHT_LEVEL_COLORS[StreamsProps.GREEN_LEVEL]);
            g.fillRect(startx, 0, drawWidth, getHeight());
        } else {

            float countsToUnits = 1.0f;
            if (fChannel != null && fChannel.hasCountConverter()) {
                countsToUnits = fChannel.getCountConverter().getCountsToUnits();
            }

            if (countsToUnits == 1.0f) {
                g.setColor(StreamsProps.LIGHT_LEVEL_COLORS[StreamsProps.GREEN_LEVEL]);
                g.fillRect(startx, 0, drawWidth, getHeight());
            } else {

                int amberPlus = (int) ampToY(0);
                int amberMinus = amberPlus;
                // The count conversion is tested only once above, since a countsToUnits of 1
                // already took the plain green branch.
                if (amberAmp > 0) {
                    float counts = (amberAmp / countsToUnits / 1000.0f);
                    amberPlus = (int) ampToY(counts);
                    amberMinus = (int) ampToY(-counts);
                    g.setColor(StreamsProps.LIGHT_LEVEL_COLORS[StreamsProps.GREEN_LEVEL]);
                    g.fillRect(startx, amberPlus, drawWidth, amberMinus - amberPlus);
                }

                int redPlus = 0;
                int redMinus = this.getHeight();
                if (redAmp > 0) {

                    float counts = (redAmp / countsToUnits / 1000.0f);
                    redPlus = (int) ampToY(counts);
                    redMinus = (int) ampToY(-counts);

                    // color beyond the red level
                    g.setColor(StreamsProps.LIGHT_LEVEL_COLORS[StreamsProps.RED_LEVEL]);
                    g.fillRect(startx, 0, drawWidth, redPlus);
                    g.fillRect(startx, redMinus, drawWidth, redPlus);
                }

                if (amberAmp > 0) {

                    // color with "amber"
                    g.setColor(StreamsProps.LIGHT_LEVEL_COLORS[StreamsProps.AMBER_LEVEL]);
                    g.fillRect(startx, redPlus, drawWidth, amberPlus - redPlus);
                    g.fillRect(startx, amberMinus, drawWidth, redMinus - amberMinus);
                }
            }
        }

        g.setColor(oldColor);
    }

    @Override
    protected void drawBackground(Graphics2D g, int width, int height, Rectangle clipBounds) {
        // Paint mode is set so the fill overwrites rather than combining with an earlier XOR mode.
        g.setPaintMode();
        g.setColor(fBackColor);
        fillRect(g, 0, 0, width, height);
    }
}
