/*
 * Runs one viewer window for seismic waveform data. Files are opened, merged or stepped through
 * with Next and Previous, and each result is handed to setSiteDataSet, which recomputes
 * magnitudes, builds or reuses the SiteDataSetPanel inside a scroller with a timeline and a
 * collapsible Fourier panel, and reapplies the display settings held in EqWaveProps. The frame's
 * own menu items, title panel buttons and key bindings end in actionPerformed or small Action
 * classes; most of them change modes, save, or open derived data such as vector sums, clips,
 * stacks and despiked copies in new frames built by get. An event view swaps the wave view for an
 * EventPanel, an EventTitlePanel and a map, and relocates through WavesEvent whenever arrivals,
 * depth or the layer model change. Settings are shared through EqWaveProps and a static SiteProps,
 * and a Talker created after the window opens exchanges arrival and place messages with other
 * programs.
 */
package com.garderel.eqwave;

import com.garderel.arrivalgui.ArrivalListTablePanel;
import com.garderel.bulkgui.BulkFileFrame;
import com.garderel.eqwave.events.EventSavedDialog;
import com.garderel.eqwave.events.EventUploadRequest;
import com.garderel.eqwave.events.ExistingEventsDialog;
import com.garderel.eqwave.events.ExistingEventsRequest;
import com.garderel.eqwave.events.SaveEventDialog;
import com.garderel.eqwave.events.WavesEvent;
import com.garderel.eqwave.kelunjihub.KHDialog;
import com.garderel.eqwave.settings.LocationSettingsDialog;
import com.garderel.eqwave.settings.WavesSettingsDialog;
import com.garderel.fileformat.DateChecker;
import com.garderel.fileformat.FileFormat;
import com.garderel.fileformat.FileFormatDecider;
import com.garderel.fileformat.ResponseFormat;
import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.bulk.BulkFile;
import com.garderel.fileformat.csv.CsvResponseSpectra;
import com.garderel.fileformat.fourier.FourierTextFormat;
import com.garderel.fileformat.googleearth.KmlArrival;
import com.garderel.fileformat.json.wave.JsonWaveFormat;
import com.garderel.fileformat.seisan.CopyPasteArrivalsWriter;
import com.garderel.fileformat.sud.SUDS;
import com.garderel.fileformat.textwave.TextWaveFormat;
import com.garderel.geo.GeoPosition;
import com.garderel.gui.AutoDismissDialog;
import com.garderel.gui.MenuScroller;
import com.garderel.gui.OpenDialog;
import com.garderel.gui.SaveDialog;
import com.garderel.gui.TextPopup;
import com.garderel.jgroup.Paket;
import com.garderel.jgroup.TalkListener;
import com.garderel.jgroup.Talker;
import com.garderel.registration.Register;
import com.garderel.responsedb.Response;
import com.garderel.seismology.Arrival;
import com.garderel.seismology.Magnitude;
import com.garderel.seismology.MotionUnits;
import com.garderel.seismology.Seismograph;
import com.garderel.seismology.hypocenter.ExtractModelsFromFiles;
import com.garderel.seismology.hypocenter.LayerModel;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.util.FileUtil;
import com.garderel.util.PrintThread;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SeisHash;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SiteDataSetUser;
import com.garderel.wave.SiteProps;
import com.garderel.wave.TimeSeries;
import com.garderel.wave.WaveArrival;
import com.garderel.wave.Waveform;
import com.garderel.wave.average.WaveAverage;
import com.garderel.wave.filter.BandIIRFilter;
import com.garderel.wave.stalta.StaLtaPicker;
import com.garderel.wave.vectorsum.VectorSum;
import com.garderel.wavegui.ChannelPanel;
import com.garderel.wavegui.ChannelPropertiesDialog;
import com.garderel.wavegui.EventListener;
import com.garderel.wavegui.EventPanel;
import com.garderel.wavegui.EventStationButton;
import com.garderel.wavegui.EventTitlePanel;
import com.garderel.wavegui.FourierPanel;
import com.garderel.wavegui.MultiFilterPanel;
import com.garderel.wavegui.ResizablePanel;
import com.garderel.wavegui.SiteDataSetPanel;
import com.garderel.wavegui.StaLtaMultiDrawableWave;
import com.garderel.wavegui.TimeLine;
import com.garderel.wavegui.WaveSaveAsChooser;
import com.garderel.wavegui.WaveTitlePanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javafx.embed.swing.JFXPanel;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import garvizo.ArrivalsMap;

import org.apache.commons.math3.util.FastMath;

import reportwaves.Report;
import reportwaves.SaveAsReportDialog;

/**
 * User interface for the Waves program.
 */


public class WaveFrame extends JFrame implements ActionListener,ClipboardOwner,
ComponentListener,WindowListener,SiteDataSetUser,TalkListener,Runnable, MenuListener, EventListener {

    /**
     * Label used both when ChannelMenu.fill builds the info item and when
     * ChannelMenu.actionPerformed recognises it, so both must keep using this constant.
     */
    private static final String CHANNEL_INFO = "Channel Info...";
    /**
     * Number of open frames across the class; init increments it and close decrements it, and
     * close treats zero as "last window" when choosing between emptying the window, quitting and
     * hiding it.
     */
    private static int _frameCount = 0;
    /**
     * Shared by every frame: it holds the STA/LTA display flag read by showSTALTA and
     * isShowingSTALTA, and the sta, lta, threshold and damping values used by autopick.
     */
    private static final SiteProps _siteProps = new SiteProps(EqWaveProps.NAME, 0);
    private File _file = null;
    /**
     * Sorted listing of the current file's folder, built by createNextFiles; _nextFilesPos is the
     * index of the current file in it and is stepped by next and back.
     */
    private File[] _nextFiles = null;
    private int _nextFilesPos = 0;
    private WaveTitlePanel _titlePanel = null;
    private SiteDataSetPanel _wavePanel = null;
    private TimeLine _timelinePanel = null;
    /**
     * Read only by refreshStaLtaLines to decide whether STA/LTA lines are put back after being
     * removed.
     */
    boolean defaultStaLta = true;
    /**
     * Sort key passed to SiteDataSetPanel: 0 sorts by station code, 1 by P arrival (the default,
     * matching fMenuSortByP being preselected in makeMenuBarItems), and 7 by distance from the
     * closest station.
     */
    private int fSortBySetting = 1;
    /**
     * Vertical scrolling only, so the wave panel's width always follows the viewport;
     * componentResized relies on this when it sizes the panel to the viewport.
     */
    private final JScrollPane _waveScroller = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    private final JPanel _waveTimelinePanel = new JPanel();
    private final FourierPanel _fourierPanel = new FourierPanel();
    /**
     * Top side holds the scroller with the timeline below it, bottom side the Fourier panel; a
     * divider location of 1.0 collapses the Fourier panel, which is how init and clearSiteDataSet
     * hide it.
     */
    final JSplitPane _waveFourierSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, _waveTimelinePanel,_fourierPanel);
    /**
     * Static, so the first non-null listener given to init is reused by the DropTarget of every
     * later frame, including frames built by get with a null listener.
     */
    private static DropTargetListener _dropListener = null;
    /**
     * Created together with the Arrivals menu items the first time a non-null data set arrives;
     * the null test in setSiteDataSet keeps those items from being added twice.
     */
    private ArrivalListTablePanel _arrivalPanel = null;
    private final JMenuItem fMenuOpen = new JMenuItem("Open");
    private final JMenuItem fMenuNext = new JMenuItem("Next File");
    private final JMenuItem fMenuBack = new JMenuItem("Previous File");
    private final JMenuItem fMenuSave = new JMenuItem("Save");
    private final JMenuItem fMenuSaveAs = new JMenuItem("Save As");
    private final JMenuItem fMenuSaveAsReport = new JMenuItem("Generate Report");
    private final JMenuItem fMenuAutoSave = new JMenuItem("Auto Save");
    private final JMenuItem fMenuSaveScreenShot = new JMenuItem("Save Screen Shot");
    private final JMenuItem fMenuKml = new JMenuItem("Save Kml View");
    private final JMenuItem fMenuSaveFourier = new JMenuItem("Save Fourier");
    private final JMenuItem fMenuPrint = new JMenuItem("Print");
    private final JMenuItem fMenuSine = new JMenuItem("Sine Wave");
    private final JMenuItem fMenuDecimate = new JMenuItem("Decimate");
    private final JMenuItem fMenuClose = new JMenuItem("Close");
    private final JMenuItem fMenuQuit = new JMenuItem("Quit");
    private final JMenuItem fMenuCopy = new JMenuItem("Copy Arrivals");
    private final JMenuItem fAutopick = new JMenuItem("Autopick");
    private final JMenuItem fMenuDeleteAll = new JMenuItem("Delete All Arrivals");
    private final JMenuItem fMenuSettings = new JMenuItem("Settings...");
    private final JMenuItem fMenuRegister = new JMenuItem("Remove Startup Image...");
    private final JMenuItem fMenuShiftSettings = new JMenuItem("Unit Shift Settings...");
    private final JMenuItem fMenuClip = new JMenuItem("Copy Visible to New File");
    private final JMenuItem fMenuStack = new JMenuItem("Stack to New File");
    private final JRadioButtonMenuItem fNoZero = new JRadioButtonMenuItem("None");
    private final JRadioButtonMenuItem fDisplayedZero = new JRadioButtonMenuItem("Displayed");
    private final JRadioButtonMenuItem fAllZero = new JRadioButtonMenuItem("All");
    private final JRadioButtonMenuItem fPeakZero = new JRadioButtonMenuItem("Peak to Peak");
    private final ButtonGroup fZeroGroup = new ButtonGroup();
    private final JRadioButtonMenuItem fAllGroup = new JRadioButtonMenuItem("All");
    private final JRadioButtonMenuItem fLocationGroup = new JRadioButtonMenuItem("Location");
    private final JRadioButtonMenuItem fIndividualGroup = new JRadioButtonMenuItem("Individual");
    private final JRadioButtonMenuItem fFixedGroup = new JRadioButtonMenuItem("Fixed");
    private final JMenuItem fMenuEqServer = new JMenuItem("Get Waveforms");
    private final JMenuItem fMenuKelunjiHub = new JMenuItem("Get From Kelunji Hub");
    private final ButtonGroup fAccelGroup = new ButtonGroup();
    private final JRadioButtonMenuItem fMSS = new JRadioButtonMenuItem(MotionUnits.UNIT_SUFFIX[MotionUnits.ACCELERATION]);
    private final JRadioButtonMenuItem fG = new JRadioButtonMenuItem("g");
    private final JRadioButtonMenuItem fGal = new JRadioButtonMenuItem("gal");
    private final ButtonGroup fPressureGroup = new ButtonGroup();
    private final ButtonGroup fGroupGroup = new ButtonGroup();
    private final JMenuItem fMenuVectorDisplay2D = new JMenuItem("2D Peak Motion");
    private final JMenuItem fMenuVectorDisplay3D = new JMenuItem("3D Peak Motion");
    private final JMenuItem fMenuRemoveSpikes = new JMenuItem("Remove Spikes");
    private final JMenuItem fMenuSpectrogramOn = new JMenuItem("Show Spectrograms");
    private final JMenuItem fMenuSpectrogramOff = new JMenuItem("Hide Spectrograms");
    private final JMenuItem fMenuFourier = new JMenuItem("Show/Hide FFT");
    private final ButtonGroup fSortGroup = new ButtonGroup();
    private final JRadioButtonMenuItem fMenuSortBySite = new JRadioButtonMenuItem("Station Code");
    private final JRadioButtonMenuItem fMenuSortByP = new JRadioButtonMenuItem("P arrival");
    private final JRadioButtonMenuItem fMenuSortBydistanceFromP = new JRadioButtonMenuItem("Distance from Closest Station");
    private final JMenuItem fAbout = new JMenuItem("About Waves...");
    private final JMenu fFileMenu = new JMenu("File");
    private final JMenu fEditMenu = new JMenu("Edit");
    private final JMenu fDisplayMenu = new JMenu("Display",true);
    private final ChannelMenu fChannelMenu = new ChannelMenu("Channels",true);
    private final JMenu fArrivalMenu = new JMenu("Arrivals");
    /**
     * Not final because erase replaces it with a new empty bar after removing the old one from the
     * content pane.
     */
    private JMenuBar fMenuBar = new JMenuBar();
    private WavesSettingsDialog fSettingsPanel;
    private SiteDataSet _data = null;
    private boolean fDoQuit = false;
    private EqWaveProps _eqWaveProps;
    private final JMenuItem fXMenuItem = new JMenuItem("Set Stacking Marker");
    private final JMenuItem fRemoveMenuItem = new JMenuItem("Erase Selection");
    private final JMenuItem fErrorMenuItem = new JMenuItem("Set Arrival Error");
    private final JMenuItem fImprovePMenuItem = new JMenuItem("Improve P");
    private final JMenuItem feqFocusMenuItem = new JMenuItem("Send to eqFocus");
    private Talker fTalker = null;
    private String _place = null;
    private GeoPosition _position = null;
    private UnitShiftFrame _shiftFrame = null;
    /**
     * While true, the Save item goes through Save As; it is cleared after Save goes through Save
     * As, after Save As, and after a successful Auto Save, and it is set again whenever files are
     * merged into this frame.
     */
    private boolean fMustSaveAs = true;
    /**
     * Height to return to when leaving the minimal display, where an empty frame shrinks to menu
     * bar plus title panel; scrollHeight and scrollWidth hold the last viewport size pushed into
     * the wave panel.
     */
    private int fullHeight;
    private int scrollHeight;
    private int scrollWidth;
    private boolean _useMinimalDisplay;
    /**
     * Static and loaded once per process (the constructor only loads when the list is empty);
     * _layerModel is the entry currently used for event locations and is also static.
     */
    private static LinkedList<LayerModel> modelsList = new LinkedList<LayerModel>();
    private static LayerModel _layerModel = new LayerModel(null,"");
    /**
     * Event state stays null until initEventUI succeeds; setSiteDataSet and clearSiteDataSet set
     * _event back to null so a new data set always builds a fresh event.
     */
    WavesEvent _event;
    ArrivalsMap _eventMap;
    JFXPanel _eventMapPanel;
    EventPanel _eventPanel;
    EventTitlePanel _eventTitlePanel;
    JSplitPane _eventSplitPane;
    /**
     * Map divider position as a fraction of the event split pane's width; saved when leaving the
     * event view and reapplied on entry.
     */
    private double _eventSplitPaneDividerPosition = 0.7;

    /**
     * Convenience constructor: not quit-on-close, fresh EqWaveProps and no drop listener of its
     * own.
     */
    public WaveFrame(SiteDataSet sds)
    {
        this(sds,false,new EqWaveProps(),null);
        // Turning off focus traversal keys lets Tab and Shift-Tab reach the ChannelIterationAction
        // bindings instead of moving keyboard focus.
        setFocusTraversalKeysEnabled(false);
    }
    
    /**
     * Order matters: the title panel and split pane must exist before init, init sets _eqWaveProps
     * before loadModels reads it, and the key bindings are added last on the finished root pane.
     */
    public WaveFrame(SiteDataSet sds,boolean doQuit,
            EqWaveProps prefs, DropTargetListener dropListener)
    {
        String title = "Waves V4.6";
        setTitle(title);
        try {
            // A failed load is ignored and the shared SiteProps keep whatever values they already
            // hold.
            _siteProps.load();
        } catch (IOException ioe) {
        }
        _titlePanel = new WaveTitlePanel(this);
        _titlePanel.setArrivalFieldText(prefs.getArrivalPhaseList());
        getContentPane().add(_titlePanel);
        _waveScroller.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        _waveScroller.getVerticalScrollBar().setUnitIncrement(40);
        getContentPane().add(_waveFourierSplit);
        // A fractional divider location set before the split pane is shown is provisional; init
        // later collapses the Fourier panel with setDividerLocation(1.0).
        _waveFourierSplit.setDividerLocation(.90);
        System.out.println("split "+ _waveFourierSplit.getLastDividerLocation());
        // A resize weight of 1 gives all extra height to the wave side, so enlarging the window
        // never grows the Fourier panel.
        _waveFourierSplit.setResizeWeight(1);
        _waveFourierSplit.setOneTouchExpandable(false);
        _waveFourierSplit.setDividerSize(10);
        init(sds,doQuit,prefs,dropListener);

        // The models list is static, so only the first frame in the process reads the model
        // directory; a read failure is printed and leaves the list empty, so the next frame tries
        // again.
        if(modelsList.isEmpty()) {
            try{
                loadModels(); 
            } catch(IOException ex) {
                System.out.println("error in WaveFrame.loadModels(): "+ ex.getMessage());
            }
        }
        addWindowListener(this);
        addComponentListener(this);
        _waveScroller.addComponentListener(this);
        // Registers this frame as a drop target with the shared listener; drops are accepted as
        // copy or move.
        new DropTarget(this,DnDConstants.ACTION_COPY_OR_MOVE,_dropListener,true);
        // The close button does nothing by itself so that windowClosing can route through close,
        // which may ask to save, empty the window or quit.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setFocusable(true);

        // no frame icon on Mac
        String os = System.getProperty("os.name").toLowerCase();
        if( !os.contains("mac") ) {
            ClassLoader cl = this.getClass().getClassLoader();
            URL iconUrl = cl.getResource("com/garderel/eqwave/waves.png");
            ImageIcon icon = new ImageIcon(iconUrl);
            setIconImage(icon.getImage());
        }
        
        setFocusable(true);
        addKeyBindings();    
    }
    
    /**
     * Reads the model directory and the current event model name in upper case, lets
     * ExtractModelsFromFiles fill the static modelsList, and keeps its returned model as the
     * current one.
     */
    private void loadModels() throws IOException {
        String modelDir = _eqWaveProps.getModelDir();
        String currentLocalModel = _eqWaveProps.getEventModel().toUpperCase();
        
        ExtractModelsFromFiles extractor = new ExtractModelsFromFiles();
        _layerModel = extractor.loadModels(modelDir,currentLocalModel,modelsList);
    }
    
    /**
     * Key-bound action that presses the title panel's Max, P or S button; it does nothing while
     * the wave panel is missing or hidden, for example during the event view.
     */
    private class ArrivalAction extends AbstractAction
    {
        char arrival;
        public ArrivalAction(char arrivalType) {
            arrival = arrivalType;
        }
        @Override
        public void actionPerformed(ActionEvent ae) {
            if (_wavePanel == null || !_wavePanel.isVisible()) return;
            switch (arrival) {
                case 'm' :
                    _titlePanel.hitMaxButton();
                    break;
                case 'p' :
                    _titlePanel.hitPButton();
                    break;
                case 's' :
                    _titlePanel.hitSButton();
                    break;
            }
        }
    }
    
    /**
     * Arrow-key action that works on the event panel when it is showing and on the wave panel
     * otherwise: UP scales amplitude by 0.5, DOWN by 2.0, and LEFT and RIGHT call right with -0.25
     * and 0.25.
     */
    private class WaveViewAction extends AbstractAction
    {
        String direction;
        public WaveViewAction(String direction) {
            this.direction = direction;
        }
        @Override
        public void actionPerformed(ActionEvent ae) {
            SiteDataSetPanel sdsp = _wavePanel;
            if(_eventPanel != null && _eventPanel.isVisible()) {
                sdsp = _eventPanel;
            }
            if(sdsp == null) return;
            switch (direction) {
                case "UP" :
                    sdsp.ampAdjust(0.5f);
                    break;
                case "DOWN" :
                    sdsp.ampAdjust(2.0f);
                    break;
                case "LEFT" :
                    sdsp.right(-0.25f);
                    break;
                case "RIGHT" :
                    sdsp.right(0.25f);
                    break;
            }
        }
    }

    /**
     * Tab and Shift-Tab step the wave panel through its channels by +1 or -1, then positionPanels
     * re-lays out the frame for the new visible set.
     */
    private class ChannelIterationAction extends AbstractAction
    {
        int direction;
        public ChannelIterationAction(int direction) {
            this.direction = direction;
        }
        @Override
        public void actionPerformed(ActionEvent ae) {
            SiteDataSetPanel sdsp = _wavePanel;
            if (sdsp == null || !sdsp.isVisible()) return;
            sdsp.iterateChannels(direction);
            positionPanels();
        }
    }
    /**
     * Flips the stored STA/LTA display flag; showSTALTA persists the new value and redraws.
     */
    private class StaLtaAction extends AbstractAction
    {
        public StaLtaAction() {
        }
        @Override
        public void actionPerformed(ActionEvent ae) {
            showSTALTA(!_siteProps.getShowStaLta());
        }
    }
    /**
     * Bound to the O key; runs the wave panel's gecko filter.
     */
    private class GeckoFilterAction extends AbstractAction
    {
        public GeckoFilterAction() {
        }
        @Override
        public void actionPerformed(ActionEvent ae) {
            _wavePanel.doGeckoFilter();
        }
    }
    private class IIRFilterAction extends AbstractAction
    {
        public IIRFilterAction() {
        }
        @Override
        public void actionPerformed(ActionEvent ae) {
            _wavePanel.doIIRFilter();
        }
    }
    
    /**
     * getInputMap here is the root pane's WHEN_FOCUSED map, so these keys act only while the root
     * pane holds focus; toggleEventView ends by requesting that focus, which keeps them live after
     * switching views.
     */
    private void addKeyBindings() {
        JRootPane pane = getRootPane();
        
        pane.getInputMap().put(KeyStroke.getKeyStroke("P"),"P");
        pane.getActionMap().put("P",new ArrivalAction('p'));
        
        pane.getInputMap().put(KeyStroke.getKeyStroke("S"),"S");
        pane.getActionMap().put("S",new ArrivalAction('s'));
        
        pane.getInputMap().put(KeyStroke.getKeyStroke("M"),"M");
        pane.getActionMap().put("M",new ArrivalAction('m'));
        
        pane.getInputMap().put(KeyStroke.getKeyStroke("A"),"A");
        pane.getActionMap().put("A",new StaLtaAction());
        
        pane.getInputMap().put(KeyStroke.getKeyStroke("O"),"O");
        pane.getActionMap().put("O",new GeckoFilterAction());
        
        pane.getInputMap().put(KeyStroke.getKeyStroke("I"),"I");
        pane.getActionMap().put("I",new IIRFilterAction());
        
        pane.getInputMap().put(KeyStroke.getKeyStroke("DOWN"),"DOWN");
        pane.getActionMap().put("DOWN",new WaveViewAction("DOWN"));
        
        pane.getInputMap().put(KeyStroke.getKeyStroke("UP"),"UP");
        pane.getActionMap().put("UP",new WaveViewAction("UP"));
        
        pane.getInputMap().put(KeyStroke.getKeyStroke("LEFT"), "LEFT");
        pane.getActionMap().put("LEFT", new WaveViewAction("LEFT"));

        pane.getInputMap().put(KeyStroke.getKeyStroke("RIGHT"), "RIGHT");
        pane.getActionMap().put("RIGHT", new WaveViewAction("RIGHT"));

        pane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "TAB");
        pane.getActionMap().put("TAB", new ChannelIterationAction(1));
        
        pane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), "STAB");
        pane.getActionMap().put("STAB", new ChannelIterationAction(-1));

        // Without this, Tab and Shift-Tab would be consumed as focus traversal keys before
        // reaching the TAB and STAB bindings.
        pane.setFocusTraversalKeysEnabled(false);
    }
    /**
     * Pushes the offset chosen by getTimeZoneHours into the data set for display; with no data it
     * has nothing to update.
     */
    public void setDataTimeZoneHours()
    {
        double tzHours = getTimeZoneHours();
        if (_data != null)
            _data.setDisplayTimeZoneOffset(tzHours);
    }
    public EqWaveProps getWaveProps() {return _eqWaveProps;}
    
    public void setFile(File f) {_file = f;}
    
    /**
     * Re-applies the current data set to the display.
     */
    public void refreshSiteDataSet() {
        setSiteDataSet(_data);
    }

    /**
     * Central entry for showing a data set: magnitudes and P arrivals are prepared, the wave panel
     * and timeline are created on first use or re-fed, the Arrivals menu is built once, display
     * modes are reapplied from the props, and any event view state is dropped. A null set is
     * accepted and leaves an empty panel.
     */
    public void setSiteDataSet(SiteDataSet sds)
    {
        // Never set to true in this method, so the refresh block under !unchanged always runs.
        boolean unchanged = false;
        if (sds != null) {
            // Average ML magnitude is computed with the configured P and S velocities, magnitude
            // equation and AML filter before the set is stored and displayed.
            sds.calcAvgMagnitudeML(true,
                    _eqWaveProps.getPVelocity(),
                    _eqWaveProps.getSVelocity(),
                    _eqWaveProps.getMagnitudeEquation(),
                    _eqWaveProps.getAmlFilter());
            // An empty frame in minimal display is shrunk to menu and title height, so loading
            // data restores the remembered full height first.
            if (_useMinimalDisplay) {
                setSize(getWidth(),fullHeight);
            }
            sds.removeExcessPArrivals();
        }
        _data = sds;
        setDataTimeZoneHours();
        // First use: the panel is wired to the Fourier panel, the STA/LTA props and the title
        // panel, and its own timeline is hidden because the external TimeLine added below is shown
        // instead.
        if (_wavePanel == null) {
            _wavePanel = new SiteDataSetPanel(_data,fSortBySetting);
            _wavePanel.setFourierPanel(_fourierPanel);
            _wavePanel.setStaLtaProps(_siteProps);
            _wavePanel.setTimelineVisible(false);
            applySettingsFromPropsToSDSP();
            _wavePanel.setWaveTitlePanel(_titlePanel);
        }
        else {
            _wavePanel.setStaLtaProps(_siteProps);
            _wavePanel.setSiteDataSet(sds,fSortBySetting,unchanged);
        }
        // Detaches the panel from the scroller before setViewportView puts it back as the view.
        _waveScroller.remove(_wavePanel);
        // Built once; _waveTimelinePanel stacks the scroller above the shared timeline along the Y
        // axis, forming the top side of the Fourier split.
        if (_timelinePanel == null) {
            _timelinePanel = new TimeLine(_wavePanel);
            _timelinePanel.setXOffset(1);
            _waveTimelinePanel.removeAll();
            _waveTimelinePanel.setLayout(new BoxLayout(_waveTimelinePanel,BoxLayout.Y_AXIS));
            _waveTimelinePanel.add(_waveScroller);
            _waveTimelinePanel.add(_timelinePanel);
        }
        _wavePanel.setExternalTimelinePanel(_timelinePanel);
        installStaLta();
        _waveScroller.setViewportView(_wavePanel);
        // Runs once, on the first non-null data set: the Arrivals menu gains copy, autopick,
        // improve P, delete all and send-for-location items, and the ArrivalListTablePanel is
        // embedded in the menu itself.
        if (_arrivalPanel == null && _data != null) {
            fArrivalMenu.add(fMenuCopy);
            fMenuCopy.setAccelerator(KeyStroke.getKeyStroke(
                    KeyEvent.VK_C,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
            fMenuCopy.addActionListener(this);
            fArrivalMenu.add(fAutopick);
            fAutopick.addActionListener(this);
            fArrivalMenu.add(fImprovePMenuItem);
            fImprovePMenuItem.addActionListener(this);
            fArrivalMenu.add(fMenuDeleteAll);
            fMenuDeleteAll.setAccelerator(KeyStroke.getKeyStroke(
                    KeyEvent.VK_D,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
            fMenuDeleteAll.addActionListener(this);
            fArrivalMenu.add(feqFocusMenuItem);
            feqFocusMenuItem.setAccelerator(KeyStroke.getKeyStroke(
                    KeyEvent.VK_F,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
            feqFocusMenuItem.addActionListener(this);
            _arrivalPanel = new ArrivalListTablePanel(null,this);
            fArrivalMenu.add(_arrivalPanel);
            fArrivalMenu.addMenuListener(this);
        }
        if (!unchanged) {
            if (_arrivalPanel != null) {
                _arrivalPanel.setSeisItem(_data);
                _arrivalPanel.refresh();
                _titlePanel.setArrivalListPanel(_arrivalPanel);
            }
            _titlePanel.setSiteDataSetPanel(_wavePanel);
            _titlePanel.setRotationText("");
            // Each mode is reapplied from the props with store false, since the values already
            // come from the stored settings.
            setShowDistances(_eqWaveProps.getShowDistances());
            setZeroCorrectionMode(_eqWaveProps.getZeroCorrectionMode(),false);
            setGroupMode(_eqWaveProps.getGroupMode(),false);
            setAccelMode(_eqWaveProps.getAccelMode(),false);
            setPressureMode(_eqWaveProps.getPressureMode(),false);
            _wavePanel.setWaveDisplayParams();
            // Rebuilds the Channels menu from the sites in the new data set.
            fChannelMenu.fill();
        }
        positionPanels();
        _wavePanel.setChanged(false);
        // Any event built for the previous data set is discarded; the next event view builds a new
        // one.
        _event = null;
    }

    /**
     * Copies the display-related settings from EqWaveProps into the wave panel and picks the layer
     * model whose name equals the upper-cased event model name; with no match the current model
     * stays, and with several matches the last one wins because the loop does not break.
     */
    private void applySettingsFromPropsToSDSP() {
        if(_wavePanel == null) {
            return;
        }
        _wavePanel.setGroupUnitConversion(_eqWaveProps.getGroupUnitConversion());
        _wavePanel.setFilterUnitConversion(_eqWaveProps.getFilterUnitConversion());
        _wavePanel.setGlobalFilterAll(_eqWaveProps.getGlobalFilterAll());
        _wavePanel.setUnitShiftMode(_eqWaveProps.getUnitShiftMethod(),_eqWaveProps.getUnitShiftSecs());
        _wavePanel.setMaxNumChannels(_eqWaveProps.getMaxNumDisplayChannels());
        _wavePanel.setPVel(_eqWaveProps.getPVelocity());
        _wavePanel.setSVel(_eqWaveProps.getSVelocity());
        _wavePanel.setAmlFreq(_eqWaveProps.getAmlFilter());
        _wavePanel.setMagnitudeEquation(_eqWaveProps.getMagnitudeEquation());
        _wavePanel.setZoomAmount(_eqWaveProps.getZoomAmount());
        _wavePanel.setHorizonalscroll(_eqWaveProps.getHorizontalScrollRatio());
        _wavePanel.setAccelMode(_eqWaveProps.getAccelMode());
        _wavePanel.setPressureMode(_eqWaveProps.getPressureMode());
        _wavePanel.setShowDistances(_eqWaveProps.getShowDistances());
        
        String currentLocalModel = _eqWaveProps.getEventModel().toUpperCase();
        for(LayerModel m : modelsList) {
            if(m.getName().equals(currentLocalModel)) {
                _layerModel = m;
            }
        }
        if(_eventPanel != null) {
            _eventPanel.setZoomAmount(_eqWaveProps.getZoomAmount());
        }        
    }

    public SiteDataSetPanel getWavePanel() {return _wavePanel;}

    public void uninstallStaLta()
    {
        if (_wavePanel != null)
            _wavePanel.uninstallStaLta();
    }
    public void installStaLta()
    {
        if (_wavePanel != null)
            _wavePanel.installStaLta();
    }

    /**
     * Selects the matching radio item, applies the mode to the panel, optionally persists it, and
     * returns a label for the popup; a value outside the four Waveform constants selects nothing
     * and returns an empty string.
     */
    public String setZeroCorrectionMode(int t,boolean store)
    {
        String  mode = "";
        switch (t)
        {
            case Waveform.NOZERO:   
                fNoZero.setSelected(true);
                mode = "NONE";
                break;
            case Waveform.DISPLAYEDZERO:   
                fDisplayedZero.setSelected(true);
                mode = "DISPLAYED";
                break;
            case Waveform.ALLZERO:  
                fAllZero.setSelected(true);
                mode = "ALL";
                break;
            case Waveform.PEAKZERO:   
                fPeakZero.setSelected(true);
                mode = "PEAK";
                break;
        }
        if (_wavePanel != null) {
            // The data set's filtered waves are cleared before the panel switches to the new zero
            // correction mode.
            if (_data != null) _data.clearFilteredWaves();
            _wavePanel.setZeroCorrectionMode(t);
        }
        if (store) {
            try {
                _eqWaveProps.setZeroCorrectionMode(t);
                _eqWaveProps.store();
            } catch (IOException ex) {
                Logger.getLogger(WaveFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return mode;
    }
    /**
     * Mode numbers map as 0 to All, 1 to Location, 2 to Individual and 3 to Fixed; the returned
     * label is shown by displayText when the title panel button toggles the mode. Storage failures
     * are ignored.
     */
    public String setGroupMode(int t,boolean store)
    {
        String  mode = "";
        switch (t)
        {
            case 0 :
                fAllGroup.setSelected(true);
                mode = "ALL";
                break;
            case 1 :
                fLocationGroup.setSelected(true);
                mode = "LOCATION";
                break;
            case 2 :
                fIndividualGroup.setSelected(true);
                mode = "INDIVIDUAL";
                break;
            case 3 :
                fFixedGroup.setSelected(true);
                mode = "FIXED";
                break;
        }
        if (_wavePanel != null)
            _wavePanel.setGroupMode(t);
        if (store) {
            _eqWaveProps.setGroupMode(t);
            try {
                _eqWaveProps.store();
            } catch (IOException ioe2) {
            }
        }
        return mode;
    }
    /**
     * Only the panel and the props change here; the acceleration radio items are selected from the
     * props in makeMenuBarItems or by the user clicking them.
     */
    public void setAccelMode(int t,boolean store)
    {
        if (_wavePanel != null)
            _wavePanel.setAccelMode(t);
        if (store) {
            _eqWaveProps.setAccelMode(t);
            try {
                _eqWaveProps.store();
            } catch (IOException ioe2) {
            }
        }
    }
    public void setPressureMode(int t,boolean store)
    {
        if (_wavePanel != null)
            _wavePanel.setPressureMode(t);
        if (store) {
            _eqWaveProps.setPressureMode(t);
            try {
                _eqWaveProps.store();
            } catch (IOException ioe) {
                System.out.println(ioe.toString());
            }
        }
    }
    
    /**
     * Reloads EqWaveProps from storage, then reapplies the STA/LTA flag held in the shared
     * SiteProps; a load failure skips the reapply.
     */
    public void refreshSTALTA()
    {
        try {
            _eqWaveProps.load();
            showSTALTA(_siteProps.getShowStaLta());
        } catch (IOException ioe2) {
            System.out.println("Cant write STALTA properties " + ioe2.toString());
        }
    }
    
    /**
     * Persists the flag with a store and load round trip through both property sets so other
     * frames reading them see the same value, then removes the STA/LTA lines and installs them
     * again only when show is true. Storage failures are ignored and the display still changes.
     */
    public void showSTALTA(boolean show)
    {
        try {
            _eqWaveProps.store();
            _siteProps.load();
            _siteProps.setShowStaLta(show);
            try {
                _siteProps.store();
                _eqWaveProps.load();
            } catch (IOException ioe2) {
            }
        } catch (IOException ioe) {
        }
        if (_wavePanel != null) {
            uninstallStaLta();
            if (show) {
                installStaLta();
            }
            _wavePanel.repaint();
        }
    }
    public boolean isShowingSTALTA()
    {
        return _siteProps.getShowStaLta();
    }
    /**
     * Removes the STA/LTA lines and reinstalls them only when defaultStaLta is set, then repaints.
     */
    private void refreshStaLtaLines() {
        uninstallStaLta();
        if (defaultStaLta) installStaLta();
        _wavePanel.repaint();
    }
    
    public void setShowDistances(boolean b) {
        _eqWaveProps.setShowDistances(b);
        if(_wavePanel != null) {
            _wavePanel.setShowDistances(b);
        }
    }

    /**
     * Installs or removes the multi-window STA/LTA drawable under the key "staltamulti"; removal
     * identifies it by the StaLtaMultiDrawableWave class and that key.
     */
    public void showSTALTAMulti(boolean b)
    {
        if (b)
            StaLtaMultiDrawableWave.install(_wavePanel,Color.MAGENTA,"staltamulti");
        else
            StaLtaMultiDrawableWave.uninstall(_wavePanel,
                    new StaLtaMultiDrawableWave().getClass(),
                    "staltamulti");
    }

    /**
     * Reads the mode back from the radio items; when none of the first three is selected the
     * result is ALLZERO.
     */
    public int getZeroCorrectionMode()
    {
        if (fNoZero.isSelected()) return Waveform.NOZERO;
        if (fDisplayedZero.isSelected()) return Waveform.DISPLAYEDZERO;
        if (fPeakZero.isSelected()) return Waveform.PEAKZERO;
        else return Waveform.ALLZERO;
    }
    /**
     * Returns 1 when fMSS is selected and 3 for gal, otherwise 2 for g; makeMenuBarItems uses the
     * same numbering when it selects accelItems[mode - 1].
     */
    public int getAccelMode()
    {
        if (fMSS.isSelected()) return 1;
        if (fGal.isSelected()) return 3;
        else return 2;
    }
    
    public boolean getShowStaLta() { return _siteProps.getShowStaLta(); }
    
    /**
     * Shared setup called from the constructor: props and static values are set first, the menu
     * bar is rebuilt, the first data set is shown, the Fourier panel is collapsed and filter
     * values are restored, and the frame count goes up. The window is then sized either to the
     * minimal empty height or to the stored width and height.
     */
    public final void init(SiteDataSet sds,boolean doQuit,
            EqWaveProps prefs, DropTargetListener dropListener)
    {
        _eqWaveProps = prefs;
        if (dropListener != null) _dropListener = dropListener;
        // Static on Channel, so every frame shares the decimation rate last passed to init.
        Channel._oddFilterDecimateSps = prefs.getFilterDecimateSps();
        _useMinimalDisplay = prefs.getUseMinimalDisplay();
        fDoQuit = doQuit;
        // The content pane uses a null layout and the menu bar is a plain child placed by
        // positionPanels, not a JMenuBar set on the frame; it is removed here and added again
        // after the data set is shown.
        getContentPane().remove(fMenuBar);
        getContentPane().setLayout(null);
        setLocation((int)_eqWaveProps.getWindowLeft(),(int)_eqWaveProps.getWindowTop());
        fullHeight = (int)_eqWaveProps.getWindowHeight();
        setSiteDataSet(sds);
        updateTitle();
        getContentPane().add(fMenuBar);
        makeMenuBar();
        makeMenuBarItems();
        fMenuBar.revalidate();
        
        //Collapse the FFT panel
        _waveFourierSplit.setDividerLocation(1.0d);
        
        if (_fourierPanel != null) {
            _fourierPanel.setSiteDataSetUser(this);
            _fourierPanel.setState(_eqWaveProps.getFourierAsLog());
        }
        
        // Restores each filter slot's high and low pass values from the props; storePrefs writes
        // them back the same way.
        MultiFilterPanel mfp = _titlePanel.getFilterPanel();
        for (int i = 0; i < mfp.getNumFilters(); i++) {
            mfp.setHighPass(_eqWaveProps.getHighHz(i),i);
            mfp.setLowPass(_eqWaveProps.getLowHz(i),i);
        }
        setDataTimeZoneHours();
        _frameCount++;

        // An empty frame in minimal display gets the reduced height; otherwise the stored window
        // width and height are used.
        if (sds == null && _useMinimalDisplay) {
            setEmptySize();
        }
        else {
            setSize((int)_eqWaveProps.getWindowWidth(),(int)_eqWaveProps.getWindowHeight());
        }
    }

    /**
     * Writes the Fourier filter band (slot 1), the window bounds as left, top, right and bottom,
     * and every filter slot's band into EqWaveProps and stores them; a store failure is only
     * printed.
     */
    public void storePrefs() {
        _eqWaveProps.setHighFreq(1,_titlePanel.getFourierPanel().getHighPass());
        _eqWaveProps.setLowFreq(1,_titlePanel.getFourierPanel().getLowPass());
        _eqWaveProps.setWindowLeft(getLocation().getX());
        _eqWaveProps.setWindowTop(getLocation().getY());
        _eqWaveProps.setWindowRight(getLocation().getX() + getSize().getWidth());
        // In minimal display the window may be shrunk, so fullHeight keeps its remembered value;
        // e.g. a top of 100 with fullHeight 700 is stored as bottom 800.
        if (!_useMinimalDisplay) {
            fullHeight = getHeight();
        }
        _eqWaveProps.setWindowBottom(getLocation().getY() + fullHeight);
        MultiFilterPanel mfp = _titlePanel.getFilterPanel();
        for (int i = 0; i < mfp.getNumFilters(); i++) {
            _eqWaveProps.setHighHz(i,mfp.getHighPass(i));
            _eqWaveProps.setLowHz(i,mfp.getLowPass(i));
        }
        try {
            _eqWaveProps.store();
        } catch(IOException ioe) {
            System.out.println("Can't store prefs: " + ioe.getMessage());
        }
    }

    /**
     * Manual layout for the null-layout content pane: menu bar at the top at its preferred height,
     * title panel below it at full width, and the Fourier split filling the rest. E.g. an
     * 800-pixel pane with a 22-pixel menu bar and a 90-pixel title panel puts the split at y 112
     * with height 800 - 90 - 22 + 2 = 690.
     */
    public void positionPanels()
    {
        int y = 0;
        Dimension s = getContentPane().getSize();
        fMenuBar.setLocation(0,0);
        Dimension d2 = fMenuBar.getPreferredSize();
        y += d2.height;
        fMenuBar.setSize(s.width,d2.height);
        _titlePanel.setLocation(0,y);
        Dimension d3 = _titlePanel.getPreferredSize();
        d3.width = s.width;
        _titlePanel.setSize(d3);
        y += d3.height;
        
        int height = s.height - d3.height - d2.height + 2;
        _waveFourierSplit.setLocation(0,y);
        _waveFourierSplit.setSize(s.width,height);
                
        fMenuBar.validate();
        _titlePanel.validate();
        _waveFourierSplit.validate();
        
        // The wave panel is matched to the viewport height after the split is validated, so it
        // uses the new viewport size.
        if (_wavePanel != null && _wavePanel.isVisible()) {
            _wavePanel.setMaxNumChannels(_eqWaveProps.getMaxNumDisplayChannels());
           _wavePanel.setSize(_wavePanel.getWidth(),_waveScroller.getViewport().getSize().height);
        }
        validate();
    }
    /**
     * After the first layout the file chooser and Talker are set up on a separate thread through
     * run, so opening the window does not wait for them.
     */
    @Override
    public void windowOpened(WindowEvent e)
    {
        positionPanels();
        if (_data == null) setEmptySize();
        Thread t = new Thread(this,"Setup fTalker and Menus");
        t.start();
    }
    @Override
    public void windowClosing(WindowEvent e)
    {
        close();
    }
    @Override
    public void windowClosed(WindowEvent e) {}
    @Override
    public void windowIconified(WindowEvent e) {}
    @Override
    public void windowDeiconified(WindowEvent e) {}
    @Override
    public void windowActivated(WindowEvent e) {}
    @Override
    public void windowDeactivated(WindowEvent e) {}
    /**
     * Any resize clears the current selection on the wave panel and the event panel. Frame resizes
     * re-lay out all panels; scroller resizes push the viewport size into the wave panel, but only
     * when height or width changed by more than 2 pixels.
     */
    @Override
    public void componentResized(ComponentEvent e)
    {
        if (_wavePanel != null)
            _wavePanel.eraseSelection();
        if (e.getComponent() == this)
            positionPanels();
        if (e.getComponent() == _waveScroller && _wavePanel != null) {
            _wavePanel.setLocation(0,0);
            int wid = _waveScroller.getViewport().getSize().width;
            int hi = _waveScroller.getViewport().getSize().height;
            if (Math.abs(scrollHeight - hi) > 2 || Math.abs(scrollWidth - wid) > 2) {
                scrollHeight = hi;
                scrollWidth = wid;
                _wavePanel.setMaxChannelHeight(hi);
                _wavePanel.setSize(wid,hi);
            }
        }
        if (_eventPanel != null) {
            _eventPanel.eraseSelection();
        }
    }
    /**
     * Before the window has a width, the stored window width is used; the result compares against
     * the title panel's threshold for large icons.
     */
    public boolean isBigIconSize() {
        int width = getWidth();
        if (width == 0) width = (int)_eqWaveProps.getWindowWidth();
        return width > WaveTitlePanel.MIN_BIG_ICON_SCREEN_WIDTH;
    }
    @Override
    public void componentMoved(ComponentEvent e) {}
    @Override
    public void componentShown(ComponentEvent e) {}
    @Override
    public void componentHidden(ComponentEvent e) {}

    /**
     * Single handler for the frame's menu items and title panel buttons, tested source by source;
     * branches without a return fall through to the tests below, which compare against other
     * sources.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // While the event view is shown, actions update the location
        if (_eventPanel != null && _eventPanel.isVisible()) {
            if (e.getSource() instanceof EventStationButton) {
                EventStationButton b = (EventStationButton)e.getSource();
                fChannelMenu.setSelected(b.getChan().getSiteCode());
                toggleEventView(false,b.getChan());
            }
            else updateLocation();       
            return;
        }
        // While other events are still queued, Next File and Previous File commands are dropped,
        // so a burst of presses does not load one file per press.
        EventQueue theQueue = getToolkit().getSystemEventQueue();
        AWTEvent next = theQueue.peekEvent();
        if (next != null) {
            String cmd = e.getActionCommand();
            if ("Next File".equals(cmd) || "Previous File".equals(cmd))
                return;  // discard while other events are pending
        }

        Object source = e.getSource();

        if (source == fMenuOpen) {
            mergeOrOpen();
            return;
        }
        
        if (source == fMenuRemoveSpikes) {
            removeSpikes();
            return;
        }
        
        if (source == fMenuClose) {
            close();
            return;
        }
        
        if (source == fMenuNext) {
            next(true);
            return;
        }
        if (source == fMenuBack) {
            back();
            return;
        }
        
        if (source == fMenuSine) {
            openSineWave();
            return;
        }
        
        if (source == fMenuDecimate) {
            openDecimate();
            return;
        }

        // The first Save in a frame goes through Save As; later saves write straight to _file
        // through save(File).
        if (source == fMenuSave) {
            if (fMustSaveAs)
            {
                saveAs();
                fMustSaveAs = false;
            } else
                save(_file);
            return;
        }
        if (source == fMenuSaveAs){
            saveAs();
            fMustSaveAs = false;
            return;
        }
        if(source == fMenuSaveAsReport) {
            saveAsReport();
            return;
        }
        // A successful Auto Save also moves on to the next file in the folder.
        if (source == fMenuAutoSave) {
            if (autoSave()) {
                fMustSaveAs = false;
                next(true);
            }
            return;
        }
        // KML export: a file name is proposed from the data, an existing file is overwritten only
        // after confirmation, and the configured event depth is written with the arrivals; errors
        // are printed and shown.
        if (source == fMenuKml) {
            String kmlName = KmlArrival.getKmlFileName(_data);
            String[] descriptions = new String[] { "GoogleEarth" };
            String[] extensions = { ".kml" };
            String[] names = new String[] { kmlName };
            SaveDialog asker = new SaveDialog(_eqWaveProps,descriptions,extensions,names);
            int result = asker.showSaveDialog(this);
            if(result != JFileChooser.CANCEL_OPTION) {
                File f = asker.getSelectedFile();
                if(f.exists()) {
                    if (JOptionPane.showConfirmDialog(null,
                            "File exists. Overwrite?","File Viewer",
                            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
                }
                try {
                    KmlArrival.write(_data,f,kmlName,_eqWaveProps.getEventDepth());
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                    JOptionPane.showMessageDialog(this,ex.getMessage(),"Error Saving",JOptionPane.ERROR_MESSAGE);
                }
            }
            return;
        }
        if (source == fMenuSaveScreenShot)
        {
            saveScreenShot();
            return;
        }
        if (source == fMenuSaveFourier)
        {
            saveFourier();
            return;
        }
        if (source == fMenuPrint) {
            print();
            return;
        }
        if (source == fMenuClip) {
            clip();
        }
        if (source == fMenuStack) {
            stack();
        }
        if (source == fMenuQuit) {
            quit();
        }
        // Display mode items need a wave panel; each handled item stores its new mode, and a
        // single refresh of display parameters and repaint follows when any of them matched.
        if (_wavePanel != null) {
            boolean displayAltered = false;
            if (source == fNoZero)   {
                setZeroCorrectionMode(Waveform.NOZERO,true);
                displayAltered = true;
            }
            if (source == fDisplayedZero)   {
                setZeroCorrectionMode(Waveform.DISPLAYEDZERO,true);
                displayAltered = true;
            }
            if (source == fAllZero)  {
                setZeroCorrectionMode(Waveform.ALLZERO,true);
                displayAltered = true;
            }
            if (source == fPeakZero)  {
                setZeroCorrectionMode(Waveform.PEAKZERO,true);
                displayAltered = true;
            }
            // The zero button toggles between none and displayed; from any other mode it goes to
            // none, e.g. ALLZERO becomes NOZERO. The new label is shown in a popup.
            if (e.getSource() == _titlePanel.fZeroButton) {
                int mode = getZeroCorrectionMode();
                if (mode == Waveform.NOZERO) {
                    mode = Waveform.DISPLAYEDZERO;
                } else {
                    mode = Waveform.NOZERO;
                }
                String zeroText = setZeroCorrectionMode(mode,true);
                displayText("Zero Offset:", zeroText);
                displayAltered = true;
            }
            // The amplitude group button toggles between 2 (Individual) and 3 (Fixed); from 0 or 1
            // it goes to 2.
            if (e.getSource() == _titlePanel.fAmpGroupButton) {
                int mode = _eqWaveProps.getGroupMode();
                if (mode == 2) {
                    mode = 3;
                } else {
                    mode = 2;
                }
                String groupMode = setGroupMode(mode, true);
                displayText("Amplitude Group:", groupMode);
                displayAltered = true;
            }
            if (source == fIndividualGroup)   {
                setGroupMode(2,true);
                displayAltered = true;
            }
            if (source == fLocationGroup)   {
                setGroupMode(1,true);
                displayAltered = true;
            }
            if (source == fAllGroup)  {
                setGroupMode(0,true);
                displayAltered = true;
            }
            if (source == fFixedGroup)  {
                setGroupMode(3,true);
                displayAltered = true;
            }
            if (source == fMSS)   {
                setAccelMode(Waveform.IN_MSS,true);
                displayAltered = true;
            }
            if (source == fG)  {
                setAccelMode(Waveform.IN_G,true);
                displayAltered = true;
            }
            if (source == fGal)  {
                setAccelMode(Waveform.IN_GAL,true) ;
                displayAltered = true;
            }
            if (displayAltered) {
                _wavePanel.setWaveDisplayParams();
                _wavePanel.repaintWaveAndTimeline();
            }      
        }
        if (source == fMenuCopy)
        {
            copyArrivalsToClip(getToolkit().getSystemClipboard());
            return;
        }
        if (source == fAutopick)
        {
            autopick();
            return;
        }
        // showConfirmDialog returns YES_OPTION for Yes, which has the same value as OK_OPTION in
        // Swing, so this test matches the Yes button.
        if (source == fMenuDeleteAll) {
            if (JOptionPane.showConfirmDialog(this,"Are you sure you want to delete all arrivals?") == JOptionPane.OK_OPTION)
            {
                _arrivalPanel.deleteAllArrivals();
                _wavePanel.repaint();
            }
        }
        if (source == feqFocusMenuItem) {
            sendDoLocation();
        }
        // The unit shift window is built once per frame and then only moved next to the frame and
        // shown again.
        if (source == fMenuShiftSettings) {
            if (_shiftFrame == null) {
                _shiftFrame = new UnitShiftFrame();
                _shiftFrame.init(getWavePanel(),_eqWaveProps);
            }
            _shiftFrame.setLocation(getX() + 80,getY() + 80);
            _shiftFrame.setVisible(true);
            return;
        }

        // Runs the registration flow with fixed product details; failure and success are reported
        // in separate dialogs, so a run can show one, both or neither.
        if (source == fMenuRegister) {
            Register register = new Register(EqWaveProps.REGISTRATION_FILEPATH, "http://eqserver.vendor.example/eqserver", "public/registration", "Waves", "V4.6");

            boolean result = register.register();
            if (!result) {
                JOptionPane.showMessageDialog(null,
                        "<html><p align='center'>"
                        + "Error: Unable to register this product."
                        + "</p><p>"
                        + "Please contact https://www.vendor.example/contact/" 
                        + "</p></html>",
                        "Error", JOptionPane.PLAIN_MESSAGE);
            }

            if (register.isSuccess()) {
                JOptionPane.showMessageDialog(null,
                        "<html><p align='center'>"
                        + "Successfully Registered"
                        + "</p></html>",
                        "", JOptionPane.PLAIN_MESSAGE);
            }
        }
            
        // Settings: the props are stored first so the dialog reads current values, then after the
        // dialog returns both property sets are reloaded and pushed into the filter panel, arrival
        // phase text, time zone, channel count and display. setEmptySize only resizes when the
        // frame holds no data, and showSTALTA finally applies the STA/LTA flag.
        if (source == fMenuSettings)
        {
            try { 
                _eqWaveProps.store();
                fSettingsPanel = new WavesSettingsDialog(this,_eqWaveProps,_siteProps, modelsList);
                fSettingsPanel.setVisible(true);
                _eqWaveProps.load();
                _siteProps.load();
                if (_titlePanel.getFilterPanel() != null) {
                    _titlePanel.getFilterPanel().setHighPass(_eqWaveProps.getHighHz(0),0);
                    _titlePanel.getFilterPanel().setLowPass(_eqWaveProps.getLowHz(0),0);
                }
                _titlePanel.setArrivalFieldText(_eqWaveProps.getArrivalPhaseList());
                setDataTimeZoneHours();
                if (_wavePanel != null) {
                    if (_wavePanel.getMaxNumChannels() != _eqWaveProps.getMaxNumDisplayChannels()) {
                        _wavePanel.setMaxNumChannels(_eqWaveProps.getMaxNumDisplayChannels());
                        positionPanels();
            }
                    applySettingsFromPropsToSDSP();
                }
                if (_wavePanel != null && _wavePanel.getSites() != null) {
                    _wavePanel.setWaveDisplayParams();
                    _wavePanel.repaintWaveAndTimeline();
                }
                _useMinimalDisplay = _eqWaveProps.getUseMinimalDisplay();
                setEmptySize();
                
            }
            catch (IOException ioe) {
                System.out.println("Can't read STALTA properties: " + ioe.getMessage());
            }
            showSTALTA(getShowStaLta());
            return;
        }
        if (_titlePanel != null)
        {
            // Filter buttons apply slot 0 or slot 1 to every channel; the clear button calls
            // filter with zero corners, grouping 4 and slot 2.
            if (source == _titlePanel.getFilterPanel().getFilter0Button()) {
                applyFilterToAllChans(0);
            }
            if (source == _titlePanel.getFilterPanel().getFilter1Button()) {
                applyFilterToAllChans(1);
            }
            if (source == _titlePanel.getFilterPanel().getFilterClearButton())
                filter(0f,0f,4,2);
            if(source == _titlePanel.fEventButton) {
                toggleEventView(true);
                return;
            }
        }
        if (source == fMenuSortBySite) {
            fSortBySetting = 0;
            sortChannels();
            return;
        } 
        if (source == fMenuSortByP) {
            fSortBySetting = 1;
            sortChannels();
            return;
        } 
        // Sorting by distance needs a site with an earliest P arrival; otherwise the radio
        // selection goes back to the previous sort setting and nothing is re-sorted.
        if (source == fMenuSortBydistanceFromP) {
            if ((_wavePanel.getSites() == null)||(_wavePanel.getSites().getEarliestPSite() == null)) {
                JOptionPane.showMessageDialog(this,"A P arrival must be created first at a site with a known longitude/latitude");
                if (fSortBySetting == 1) fMenuSortByP.setSelected(true);
                else if (fSortBySetting == 0) fMenuSortBySite.setSelected(true);
            }
            else {
                fSortBySetting = 7;
                sortChannels();
            }
            return;
        } 
        // About box, with the program icon scaled to 48 by 48 pixels.
        if (source == fAbout) {
            String str = "Waves V4.6.4601"
                    + "\n Java version " + System.getProperty("java.version")
                    + "\n\u00a9 2023 Acme Instruments\n www.vendor.example";
               
            ClassLoader cl = this.getClass().getClassLoader();
            URL iconUrl = cl.getResource("com/garderel/eqwave/waves.png");
            ImageIcon icon = new ImageIcon(iconUrl);
            Image image = icon.getImage();
            Image newimg = image.getScaledInstance(48, 48,  
                java.awt.Image.SCALE_SMOOTH); 
            icon = new ImageIcon(newimg);
            JOptionPane.showMessageDialog( this,
                    str, "Waves",
                    JOptionPane.INFORMATION_MESSAGE,icon);
            return;
        } 
        if (source == fMenuSpectrogramOn) {
            if (_wavePanel == null) {
                JOptionPane.showMessageDialog(this,"No Data.");
                return;
            }
            _wavePanel.toggleAllSpectrograms(true);
        } 
        if (source == fMenuSpectrogramOff) {
            if (_wavePanel == null) {
                JOptionPane.showMessageDialog(this,"No Data.");
                return;
            }
            _wavePanel.toggleAllSpectrograms(false);
        }
        if (source == fMenuFourier) {
            toggleFourierPanel();
        }
        // The 3D vector sum uses all channels of the set, the 2D one only the horizontal channels.
        if (source == fMenuVectorDisplay3D || source == _titlePanel.fVector3DButton) {
            makeVectorSum(3);
        }
        if (source == fMenuVectorDisplay2D || source == _titlePanel.fVector2DButton) {
            makeVectorSum(2);
        }
        if (source == _titlePanel.fTrimButton) {
            trim();
        }
        if (source == fXMenuItem) {
            _titlePanel.hitXButton();
            return;
        }
        // The panel returns a new data set without the selected waveform; it replaces the current
        // one and the frame is marked changed.
        if (source == fRemoveMenuItem) {
            if (_wavePanel != null) {
                SiteDataSet newSds = _wavePanel.removeSelectedWaveform();
                setSiteDataSet(newSds);
                _wavePanel.setChanged(true);
            }
            return;
        }
        if (source == fErrorMenuItem) {
            _titlePanel.setArrivalError();
            return;
        }
        if (source == fMenuEqServer) {
            getFromEqServer();
            return;
        }
        if(source == fMenuKelunjiHub) {
            getFromKelunjiHub();
            return;
        }
        if (source == fImprovePMenuItem)
            doImproveP();
    }

    /**
     * Builds a peak particle motion plot from the channel under the cursor: its channel set with
     * matching units is summed by VectorSum, optionally with the custom filter band, and shown in
     * a new frame stripped down to the summed trace.
     */
    public void makeVectorSum(int dimension) throws HeadlessException
    {
        if (_wavePanel == null) {
            JOptionPane.showMessageDialog(this,"No Data.");
            return;
        }
        if (_wavePanel.getCursorChannel() == null)
            return;
        Channel channel = _wavePanel.getCursorChannel();
        if (channel.getParent() == null) {
            JOptionPane.showMessageDialog(this,"No channel selected.");
            return;
        }

        ArrayList<Channel> channelSet = channel.getChannelSetWithSameUnits();

        String numChans = "Triaxial";
        if (dimension == 2) {
            numChans = "Horizontal";
            // For a 2D sum the last vertical channel found is dropped; when none is vertical,
            // remove(null) finds nothing and the set stays whole.
            Channel remove = null;
            // Peak particle 2D
            for (Channel c : channelSet) {
                if (c.isVertical()) {
                    remove = c;
                }
            }
            channelSet.remove(remove);
        }

        VectorSum vectorSum = new VectorSum(channelSet);
        if (_eqWaveProps.vectorSumUseCustomFilter()) {
            vectorSum.setFilter(_eqWaveProps.getVectorSumHiPass(), _eqWaveProps.getVectorSumLowPass());
        }
        SiteDataSet sds = vectorSum.getSiteDataSet();
        WaveFrame frame = get(sds, fDoQuit, _eqWaveProps, _dropListener);
        frame.uninstallStaLta();

        Component[] pans = frame._wavePanel.getComponents();

        // Every component except the last is checked; channel panels in the new frame lose their
        // DVA display, close button and filter panel.
        for (int i = 0; i < pans.length - 1; i++) {
            Component component = pans[i];
            if (component instanceof ChannelPanel) {
                ChannelPanel pan = (ChannelPanel) component;
                pan.fDvaPanel.hideDVA();
                pan.fDvaPanel.hideCloseButton();
                pan.removeFilterPanel();
                pan.setZeroPosition(1);
            }
        }

        frame._titlePanel.setIsVectorSum(vectorSum.getHighPass(), vectorSum.getLowPass());
        frame.setZeroCorrectionMode(Waveform.NOZERO, false);
        // The new frame uses no zero correction and mode 2 (Individual amplitude groups), and
        // neither is stored.
        frame.setGroupMode(2, false);
        frame.setWaveDisplayParams();

        frame.setTitle(frame.getTitle() + " " + numChans + " Peak Particle Plot");
        frame.setVisible(true);
        frame._wavePanel.setChanged(false);
        frame._titlePanel._upper.setVisible(false);

        // hide the menu bar
        frame.fMenuBar.setPreferredSize(new Dimension(0, 0));
        frame.fMenuBar.setVisible(false);
    }

    /**
     * Reads the high and low pass of the given filter slot from the title panel and applies them
     * with channel grouping 4.
     */
    private void applyFilterToAllChans(int index) {
        float highPass = _titlePanel.getFilterPanel().getHighPass(index);
        float lowPass = _titlePanel.getFilterPanel().getLowPass(index);
        filter(highPass,lowPass,4,index);
    }

    /**
     * Re-sorts the channel panels by fSortBySetting and resizes the panel to the viewport height.
     */
    private void sortChannels()
    {
        if (_wavePanel != null) {
            _wavePanel.sortChannelPanels(fSortBySetting);
            _wavePanel.setSize(_wavePanel.getWidth(),_waveScroller.getViewport().getSize().height);
        }
    }
    /**
     * Two-channel resultant: needs exactly two queued panels with the same units and the same
     * sample interval, takes the overlap from the later start to the earlier stop, and shows each
     * sample as sqrt(a*a + b*b) after removing each channel's zero offset, e.g. 3 and 4 give 5.
     * The result opens in a new frame as channel Vec of set SUM.
     */
    private void selectedVectorDisplay(ArrayBlockingQueue waves)
    {
        ChannelPanel[] pans = new ChannelPanel[2];
        if (waves.size() != 2) { 
            JOptionPane.showMessageDialog(this,
            "Selected Vector Display\nNeed two channels to calculated vector sum.\nShift-click on two traces to select.",
            "Warning",JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            pans[0] = (ChannelPanel)waves.take();
            pans[1] = (ChannelPanel)waves.take();
        } catch (InterruptedException ie) {
            JOptionPane.showMessageDialog(this,
            "Selected Vector Display\nNo Data.",
            "Warning",JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (pans[0].getChannel().getUnits() != pans[1].getChannel().getUnits()) {
            JOptionPane.showMessageDialog(this,
            "Selected Vector Display\nChannels are not the same units.",
            "Warning",JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (pans[0].getChannel().getMicrosecsPerSample() != pans[1].getChannel().getMicrosecsPerSample()) {
            JOptionPane.showMessageDialog(this,
            "Selected Vector Display\nChannels are not the same samples per second.",
            "Warning",JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The overlap window starts at the later of the two start times and stops at the earlier
        // of the two stop times.
        long microsecsPerSample = pans[0].getChannel().getMicrosecsPerSample();
       int units = pans[0].getChannel().getUnits();
       SeisCalendar start = pans[0].getChannel().getWaveform().getStartCalendar();
       if (start.getMillisec() < pans[1].getChannel().getWaveform().getStartCalendar().getMillisec())
           start = pans[1].getChannel().getWaveform().getStartCalendar();
       SeisCalendar end = pans[0].getChannel().getWaveform().getStopCalendar();
       if (end.getMillisec() > pans[1].getChannel().getWaveform().getStopCalendar().getMillisec())
           end = pans[1].getChannel().getWaveform().getStopCalendar();
        
        Channel a1 = pans[0].getChannel();
        Channel a2 = pans[1].getChannel();
        if (a1 == null || a2 == null) {
            JOptionPane.showMessageDialog(this,
            "Selected Vector Display\nCould not get data for one or more channels.",
            "Warning",JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        CountConverter a1cc = a1.getCountConverter();
        CountConverter a2cc = a2.getCountConverter();
        if (a1cc == null || a2cc == null) {
            JOptionPane.showMessageDialog(this,
            "Selected Vector Display\nUnable to determine units for waveform.",
            "Warning",JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        
        float a1Zero = a1.getZeroOffset();
        float a2Zero = a2.getZeroOffset();

        try {
            float[] wave1 = pans[0].getChannel().getWaveform().getWaveSubset(start,end);
            float[] wave2 = pans[1].getChannel().getWaveform().getWaveSubset(start,end);
            // The loop count is the smaller of the two waveforms' total sample counts.
            int numberSamples = pans[0].getChannel().getWaveform().getNumSamples();
            if (numberSamples > pans[1].getChannel().getWaveform().getNumSamples())
                numberSamples = pans[1].getChannel().getWaveform().getNumSamples();
            float[] samples = new float[numberSamples];
            for (int i = 0; i < numberSamples; i++) {
               float a1Sample = wave1[i] - a1Zero;
               float a2Sample = wave2[i] - a2Zero;
               samples[i] = (float)FastMath.sqrt((FastMath.pow(a1Sample,2) + FastMath.pow(a2Sample,2)));
            }
            pans[0].setFocus(false);
            pans[1].setFocus(false);
            waves.clear();
            
            SiteDataSet sds = new SiteDataSet(pans[0].getChannel().getSiteCode());
            TimeSeries ts = new TimeSeries();
            ts.fSamples = samples;
            ts.fNumSamples = numberSamples;
            ts.fMicrosecsPerSample = microsecsPerSample;
            ts.fStartTime = start;
            ts.fChannelName = "Vec";
            ts.fChannelSetName = "SUM";
            ts.fUnits = units;
            ts.fSiteName = pans[0].getChannel().getSiteCode();
            sds.insertTimeseries(ts,true);
            SeisItem item = sds;
            Channel chan = item.getChannelsNoSort().get(0);
            // The summed channel takes the first channel's count converter so its values carry
            // that channel's units.
            chan.setCountConverter(a1cc);
            WaveFrame frame = get(sds,fDoQuit,_eqWaveProps,_dropListener);
            frame.setZeroCorrectionMode(Waveform.NOZERO,true);
            _wavePanel.setWaveDisplayParams();
            frame.setTitle(pans[0].getChannel().getSiteCode() + " Peak Particle Plot");
            frame.setVisible(true);
            
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
    /**
     * Runs the panel filter with a wait cursor, then removes and reinstalls the STA/LTA lines and
     * refreshes the arrival list.
     */
    public void filter(float highPass, float lowPass, int channelGrouping, int index)
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        _wavePanel.doFilter(highPass,lowPass,channelGrouping,index);
        uninstallStaLta();
        installStaLta();
        if (_arrivalPanel != null)
            _arrivalPanel.refresh();
        setCursor(null);
        _wavePanel.repaint();
    }
    
    /**
     * Improves the P arrival in the data, then re-shows the set so the display and arrival list
     * pick up the change.
     */
    private void doImproveP() {
        _data.improvePArrival();
        setSiteDataSet(_data);
    }

    /**
     * Only when checkClose allows it (saved, discarded or unchanged) is the current data cleared
     * before choosing and opening new files.
     */
    public void openClose()
    {
        if (checkClose())
        {
            clearSiteDataSet();
            open();
        }
    }
    
    public void openClose(File file)
    {
        if (checkClose())
        {
            clearSiteDataSet();
            open(file);
        }
    }

    /**
     * Opens at most 30 of the chosen files; the first lands in this frame when it is empty and the
     * rest open in new frames through open(File). The folder of the first file becomes the default
     * folder.
     */
    public void open() {
        JFileChooser chooser
        = EqWaveApp.getFileChooser();
        chooser.setCurrentDirectory(new File(_eqWaveProps.getDefaultFolder()));
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File[] files = chooser.getSelectedFiles();
            int l = files.length;
            if (l > 30) l = 30;
            for(int i = 0; i < l; i++) {
                open(files[i]);
            }
            if (_eqWaveProps != null && l > 0) {
                _eqWaveProps.setDefaultFolder(files[0].getParent(),false);
                storePrefs();
            }
        }
    }

    /**
     * Merges a folder on a background thread. The frame merges it itself only while it has no data
     * and has not opened a folder before; otherwise a new frame is made and asked to open the
     * folder, which then merges there because that frame is still empty.
     */
    protected void openFolder(final File folder) {
        // Computed before open(File) sets _openedAFolder, so the first folder opened into an empty
        // frame merges here.
        final boolean mergeHere = _data == null && !_openedAFolder;
        Thread mergeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The merged result is named after the folder with a .merge.dmx suffix, as a
                    // relative path.
                    String mergePath = folder.getName() + ".merge.dmx";
                    File f = new File(mergePath);
                    if (mergeHere) {
                        merge(folder);
                        _file = f;
                        addResponse(_data);
                        setSiteDataSet(_data);
                        _wavePanel.setChanged(true);
                        setCursor(null);
                        fMustSaveAs = true;
                    } else {
                        WaveFrame frame = get(null,fDoQuit,_eqWaveProps,
                            _dropListener);
                        frame.setVisible(true);
                        frame.openFolder(folder);
                    }
                } catch (Throwable e) {
                    System.out.println("Error: " + e.getMessage());
                }
                System.gc();
            }
        });
        mergeThread.setName("Open Folder");
        mergeThread.start();
    }
    
    private boolean _openedAFolder = false;
    /**
     * Loads one file by its detected format: folders are merged, bulk files open a BulkFileFrame,
     * response files are applied to the current data and copied to the response folder, and
     * waveform files are parsed into a SiteDataSet. The first waveform file goes into this frame;
     * later ones open new frames with this frame's zero, acceleration and pressure modes.
     */
    public void open(File file) {
        if (file == null) return;
        if (file.isDirectory()) {
            openFolder(file);
            _openedAFolder = true;
            return;
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try (InputStream is = FileFormat.getInputStream(file)) {
            FileFormat ff = FileFormatDecider.getFormat(is);
            ff.setFile(file);
            if (ff instanceof BulkFile) {
                BulkFileFrame bulkFrame = new BulkFileFrame(file,_eqWaveProps);
                bulkFrame.setVisible(true);
                setCursor(null);
                return;
            }
            if (ff instanceof ResponseFormat) {
                readAndSaveResponse((ResponseFormat) ff,is,file);
                setCursor(null);
                return;
            }
            if (!(ff instanceof WaveFormat)) {
                setCursor(null);
                throw new IOException("Not a Waveform");
            }
            SiteDataSet sds = null;
            WaveFormat wf = (WaveFormat)ff;
            IOException bad = null;
            try {
                sds = wf.getSiteDataSet(is);
            } catch (IOException bfe) {
                bad = bfe;
            }
            is.close();
            // A parse error is only fatal when no channels came back; partial data from a failed
            // parse is still shown.
            if ((sds == null || sds.getChannelsNoSort().size() <= 0) && bad != null) {
                setCursor(null);
                throw bad;
            }
            if (sds == null) {
                setCursor(null);
                throw new IOException("Not a Waveform");
            }
            addResponse(sds);
            if (_data == null) {
                _file = file;
                setSiteDataSet(sds);
                _data.clearFilteredWaves();
                updateTitle();
                fChannelMenu.fill();
                positionPanels();
                // The folder listing used by next and back is built only when none exists yet.
                if (_nextFiles == null) createNextFiles();
            } else {
                WaveFrame frame = get(sds,fDoQuit,_eqWaveProps,
                    _dropListener);
                frame.setZeroCorrectionMode(getZeroCorrectionMode(),false);
                frame.setAccelMode(getAccelMode(),false);
                frame.setPressureMode(_eqWaveProps.getPressureMode(),false);
                frame._wavePanel.setWaveDisplayParams();
                frame._titlePanel.setRotationText(wf.getFileTypeName());
                frame._file = file;
                frame.updateTitle();
                frame.setVisible(true);
                frame.createNextFiles();
            }
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(this,
            file.getName() + " - " + ioe.getMessage(),"Bad Format",
            JOptionPane.WARNING_MESSAGE);
            // A bad file still becomes the current file and the folder list is rebuilt around it,
            // so Next and Previous can step past it.
            _file = file;
            createNextFiles();
        }
        setCursor(null);
    }
    
    /**
     * Attaches instrument response information from the response folder and the configured FDSN
     * service URL.
     */
    private void addResponse(SiteDataSet sds) {
        String responseDir = _eqWaveProps.getResponseDir();
        String fdsnUrl = _eqWaveProps.getFdsnUrl();
        Response.addResponseInfo(sds,responseDir,null,false,fdsnUrl);      
    }

    /**
     * The response is applied only when data is loaded, but the file is copied into the response
     * folder in every case.
     */
    private void readAndSaveResponse(ResponseFormat rf,InputStream is,File file) throws IOException {
        if (_data != null) {
            rf.read(is,_data);
            if (_wavePanel != null) {
                _wavePanel.setWaveDisplayParams();
                _wavePanel.repaint();
                _wavePanel.repaintWaveAndTimeline();
                repaint();
            }
        }
        is.close();
        saveResponseFile(rf,file);
    }
    
    /**
     * Offers files and folders in the details view (errors while switching view are ignored). The
     * merge option merges all choices into this frame; otherwise one file is opened, and several
     * are merged here when the frame is empty or into a new frame when it holds data.
     */
    public void mergeOrOpen() {
        OpenDialog chooser = new OpenDialog();
        chooser.setCurrentDirectory(new File(_eqWaveProps.getDefaultFolder()));
        chooser.setMultiSelectionEnabled(true);
        try {
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            Action details = chooser.getActionMap().get("viewTypeDetails");
            details.actionPerformed(null);
        } catch (Exception e) {
        }

        int returnVal = chooser.showDialog(this,"Select Files or Folders");
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File[] files = chooser.getSelectedFiles();
            if (_eqWaveProps != null && files.length > 0) {
                _eqWaveProps.setDefaultFolder(files[0].getParent(),false);
                storePrefs();
                if (chooser.isMergeIntoFile()) merge(files);
                else if (files.length == 1) open(files[0]);
                else {
                    if (_data == null) merge(files);
                    else {
                        WaveFrame newWaveFrame = get(null,fDoQuit,_eqWaveProps,_dropListener);
                        newWaveFrame.merge(files);
                    }
                }
            }
        }
    }
    
    /**
     * Merges the files on a background thread, one at a time, then adds response data and switches
     * to the event dispatch thread to show the result, mark it changed and require Save As.
     */
    public void merge(final File[] files) throws OutOfMemoryError {
        Thread mergeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < files.length; i++) {
                    try {
                        merge(files[i]);
                        // After the last file the output name comes from the data start time in
                        // the first file's folder, with a counter added until the name is free:
                        // first <start>.merge.dmx, then <start>.merge.1.dmx, and so on.
                        if (i == files.length - 1) {
                            int counter = 0;
                            do {
                                String dateStr = _data.getStartCalendar().getDateTimeText("", false, 0);
                                String mergePath;
                                if (counter == 0) {
                                    mergePath = files[0].getParent() + File.separator + dateStr + ".merge.dmx";
                                } else {
                                    mergePath = files[0].getParent() + File.separator + dateStr + ".merge." + counter + ".dmx";
                                }
                                _file = new File(mergePath);
                                counter++;
                            } while (_file.exists());
                        }
                    } catch (Throwable e) {
                        System.out.println("Error: " + e.getMessage());
                    }
                }
                System.gc();
                addResponse(_data);
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        setSiteDataSet(_data);
                        _wavePanel.setChanged(true);
                        setCursor(null);
                        fMustSaveAs = true;
                        updateTitle();
                        setVisible(true);
                    }
                });
            }
        });
        mergeThread.setName("Merging");
        mergeThread.start();
    }
    
    /**
     * Merges one file into _data, or every entry of a folder recursively; for a folder the result
     * is that of the last entry. Nothing is merged once Waveform.OUTOFMEMORY is set.
     */
    public boolean merge(File file) throws Throwable {
        boolean ok = false;
        if (Waveform.OUTOFMEMORY) return false;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                ok = merge(f);
            }
            System.gc();
            return ok;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            Throwable bad = null;
            InputStream is = FileFormat.getInputStream(file);
            FileFormat ff = FileFormatDecider.getFormat(is);
            ff.setFile(file);
            if (file.getName().endsWith("xml")) {
                System.err.println("File=" + file.getName());
                System.err.println("Format=" + ff.getFormatName());
            }
            // Response files are applied and copied instead of merged; other non-waveform files
            // are skipped with a message and false.
            if (!ff.isWaveType()) {
                if (ff.isResponseType()) {
                    readAndSaveResponse((ResponseFormat)ff,is,file);
                    return true;
                } 
                else {
                    setCursor(null);
                    if(is != null) is.close();
                    System.err.println("Troubled merging " + file.getName() + ": Not a Waveform");
                    return false;
                }
            }
            SiteDataSet sds = null;
            WaveFormat wf = (WaveFormat)ff;
            try {
                sds = wf.getSiteDataSet(is);
            } catch (Throwable e) {
                System.err.println("Troubled merging " + file.getName() + ": " + e.getMessage());
                e.printStackTrace(System.out);
                bad = e;
            }
            if(is != null) is.close();
            if (sds == null) {
                setCursor(null);
                return false;
            }
            if (sds.getChannelsNoSort().size() <= 0 && bad != null) {
                setCursor(null);
                throw bad;
            }
            // The first waveform file becomes _data; later ones are merged only when their start
            // is within 48 hours (2880 minutes) of the current start, unless the format is a
            // histogram type. E.g. files 3 days apart give 4320 minutes and are rejected.
            if (_data == null) {
                _data = sds;
            } else {
                SeisCalendar sdsStart = sds.getStartCalendar();
                if(sdsStart != null) {
                    long ms1 = _data.getStartCalendar().getMillisec();
                    long ms2 = sdsStart.getMillisec();
                    long delta = Math.abs(ms1 - ms2)/(1000 * 60);
                    if(delta > 60 * 48 && !wf.isHistogramType()) {
                        System.err.println("bad delta = " + delta);
                        ok = false;
                    }
                    else {
                        _data.merge(sds);
                        if (file.getName().endsWith("xml")) {
                            AbstractList<Arrival> arrs = _data.getArrivals();
                            for (Arrival arr : arrs) {
                                System.out.println(arr);
                            }
                        }
                        ok = true;
                    }    
                }
                else {
                    ok = false;
                }
            }
        } catch(Exception e) {
            System.err.println(file.getName() + ": " + e.getMessage());
            _titlePanel.setMessage(file.getName() + ": " + e.getMessage());
        }
        _data.setChanged(ok);
        return ok;
    }

    private SeisCalendar _startTrim = new SeisCalendar();

    /**
     * Asks only when the wave panel reports unsaved changes: Save returns the result of saveAs,
     * Discard returns true, and Cancel returns false.
     */
    public boolean checkClose() {
        boolean doClose = true;
        if (_wavePanel != null && _wavePanel.isChanged()) {
            Object[] options = {"Save", "Discard", "Cancel"};
            String filename = "";
            if (_file != null) filename = _file.getName();
                int n = JOptionPane.showOptionDialog(
                this, "The file \"" + filename + "\" has been modified.\n" +
                        "Do you want to save your changes?",
                        "Save File?", JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            switch (n)
            {
                case 0 :
                    doClose = saveAs();
                    break;
                case 1 :
                    break;
                case 2 :
                    doClose = false;
            }
        }
        return doClose;
    }
    
    /**
     * Stores prefs and, if closing is allowed, counts the frame out. The last frame in
     * quit-on-close mode keeps its window: with data it is emptied and left open, without data the
     * user is asked to quit and the count is restored if they decline. Other frames are cleared,
     * erased and hidden.
     */
    public void close() {
        storePrefs();
        if (checkClose()) {
            _titlePanel.getFilterPanel().clear();
            _frameCount--;
            if (_frameCount == 0 && _data != null && fDoQuit) {
                clearSiteDataSet();
                _nextFiles = null;
                _nextFilesPos = 0;
                _frameCount++;
                if (_fourierPanel != null) {
                    _eqWaveProps.setFourierAsLog(_fourierPanel.getLinearLogOrModel());
                }
                fChannelMenu.fill();
                setEmptySize();
                return;
            }
            else if (_frameCount == 0 && fDoQuit) {
                if (!quit()) {
                    _frameCount++;
                    fChannelMenu.fill();
                    return;
                }
            }
            clearSiteDataSet();
            erase();
            fChannelMenu.fill();
            setVisible(false);
        }
    }

    public void trash() {
    }

    /**
     * Steps forward through the sorted folder list, skipping files whose name lacks the title
     * panel's next-filter text and files that are not waveform formats. Past the end it shows
     * "Last File" for 800 ms, undoes the last step and returns false.
     */
    public boolean next(boolean showMessages) {
        FileFormat ff;
        if (_data == null && _file == null) {
            if (showMessages) {
                JOptionPane.showMessageDialog(this,
            "Open a file first.","No Next",
            JOptionPane.INFORMATION_MESSAGE);
            }
            return false;
        }
        if (_file == null) {
            if (showMessages) {
                JOptionPane.showMessageDialog(this,
                "Not a file.","No Next",
                JOptionPane.INFORMATION_MESSAGE);
            }
            return false;
        }
    
        File nextFile = null;
        while(true) {
            _nextFilesPos++;
            if (_nextFiles != null &&
                _nextFilesPos < _nextFiles.length) {
                nextFile = _nextFiles[_nextFilesPos];
                ff = null;
                String filt = _titlePanel.getNextFilter();
                if (filt.length() == 0 ||
                    nextFile.getName().contains(filt)) {
                    try {
                        ff = FileFormatDecider.getFormat(nextFile);
                    } catch(IOException ioe) {ff = null;}
                }
                if (ff != null && ff instanceof WaveFormat) {
                    break;
                }
            } else {
                if (showMessages) {
                    AutoDismissDialog.showMessageDialog( this, "No Next",
                        "Last File", 800);
                }
                _nextFilesPos--;
                return false;
            }
        }
        if (nextFile != null) {
            openClose(nextFile);
            drawNextFileMessage();
        }
        return true;
    }

    /**
     * The position text appears 200 ms later, once, so it is drawn after openClose;
     * clearSiteDataSet empties _nextFiles, and open rebuilds it through createNextFiles, so the
     * text uses the rebuilt list, e.g. "3 / 12".
     */
    private void drawNextFileMessage() {
        Timer timer = new Timer(200, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                _titlePanel.setMessage((_nextFilesPos + 1) + " / " + _nextFiles.length);
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Steps backward with the same filter and format tests as next, also skipping the current
     * file; before the first entry it resets the position to 0 and shows "First File" for 800 ms.
     */
    public boolean back() {
        File backFile = null;
        FileFormat ff;
        if (_data == null) {
            JOptionPane.showMessageDialog(this,
            "Open a file first.","No Next",
            JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        if (_file == null) {
            JOptionPane.showMessageDialog(this,
            "Not a file.","No Next",
            JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        
        while(true) {
            _nextFilesPos--;
            if (_nextFilesPos >= 0) {
                backFile = _nextFiles[_nextFilesPos];
                String filt = _titlePanel.getNextFilter();
                ff = null;
                if (filt.length() == 0 ||
                    backFile.getName().contains(filt)) {
                    try {
                        ff = FileFormatDecider.getFormat(backFile);
                    } catch(IOException ioe) {ff = null;}
                }
                if (ff != null && ff instanceof WaveFormat) {
                    if (!backFile.equals(_file)) {
                        break;
                    }
                }
            } else {
                _nextFilesPos = 0;
                AutoDismissDialog.showMessageDialog( this, "No Back",
                        "First File", 800);
                return false;
            }
        }
        openClose(backFile);
        drawNextFileMessage();
        return true;
    }


    /**
     * Asks for a name and format in the save-as folder, saves, and remembers the chosen folder as
     * both save-as and quick-save folder; returns false without data, without a start time, on
     * cancel or on a write error.
     */
    public boolean saveAs() {
        if(_data == null) return false;
        SeisCalendar cal = _data.getStartCalendar();
        if (cal == null) return false;
        String defFolder = _eqWaveProps.getSaveAsFolder();
        WaveSaveAsChooser chooser = new WaveSaveAsChooser(
                _data, _place, _eqWaveProps, new File(defFolder));
        int returnVal = chooser.showSaveDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            File destFile = chooser.getSelectedFile();
            try {
                save(destFile, chooser.getFileFormat());
                destFile.getAbsolutePath();
                _eqWaveProps.setSaveAsFolder(destFile.getParent(),false);
                _eqWaveProps.setQuickSaveFolder(destFile.getParent(),false);
                _eqWaveProps.store();
                return true;
            } catch (IOException ie) {
                JOptionPane.showMessageDialog(this,
                        destFile.getName() + " could not be saved.", "Error Saving",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return false;
    }
    
    /**
     * Builds a report for the selected channel (or the first channel panel) from a copy of the
     * data cut to the visible time window; an existing file is overwritten only after
     * confirmation, and the chosen title becomes the next default title.
     */
    public boolean saveAsReport() {
        if(_data == null) return false;
        SeisCalendar cal = _data.getStartCalendar();
        if (cal == null) return false;
        Channel selected = getSelectedChannel();	
        if (selected == null) return false;
        
        SaveAsReportDialog chooser = new SaveAsReportDialog(
                _eqWaveProps.getSaveAsFolder(),
                _eqWaveProps.getReportLogoPath(),
                _eqWaveProps.getReportDefaultTitle(),
                selected.getIntSamplesPerSecond());
        int returnVal = chooser.showSaveDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            SiteDataSet sds = (SiteDataSet)_data.clone(_wavePanel.getStartCalendar(),_wavePanel.getStopCalendar());
            File destFile = chooser.getSelectedFile();
            if(destFile.exists()) {
                int result = JOptionPane.showConfirmDialog(this,
                    "\"" + destFile.getName() + "\" already exists.  Overwrite this file?", "Overwrite?",
                    JOptionPane.YES_NO_OPTION);
                if (result != JOptionPane.YES_OPTION) return false;
            }              
            _eqWaveProps.setReportDefaultTitle(chooser.getTitle());
            try {
                Report.makeReport(sds, selected.getSiteCode(), destFile,
                        chooser.isWaveforms(), chooser.isFourier(),
                        chooser.isZeroCrossing(), chooser.getSitename(),
                        chooser.getLocationStr(), chooser.getTitle(),
                        chooser.getNotes(), _eqWaveProps.getReportLogoPath(),
                        chooser.getFreqLimit(), _eqWaveProps.getAccelMode(),
                        _eqWaveProps.getPressureMode());
                _eqWaveProps.store();
                return true;

            } catch (Exception ie) {
                JOptionPane.showMessageDialog(this,
                        destFile.getName() + " could not be saved.", "Error Saving",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return false;
    }

    /**
     * Writes to the quick-save folder under the current file name, with the format taken from that
     * name. Falls back to Save As when there is no current file, or while a Save As is still due
     * and no quick-save folder is set.
     */
    public boolean autoSave()
    {
        if ((fMustSaveAs && !_eqWaveProps.hasDefinedQuickSaveFolder()) || _file == null)
            return saveAs();
        if(_data != null) {
            String destFolder = _eqWaveProps.getQuickSaveFolder();
            File destFile = new File(destFolder,_file.getName());
            return save(destFile);
        } else return false;
    }
    
    /**
     * Writes the Fourier panel's current spectrum as text, proposing a name from the start time
     * and site code; nothing happens until the panel has a channel and a time window.
     */
    public void saveFourier() {
        Channel chan = _fourierPanel.getChannel();
        SeisCalendar startCal = _fourierPanel.getStartCal();
        SeisCalendar stopCal = _fourierPanel.getStopCal();
        if (startCal == null || stopCal == null || chan == null) return;
        FourierTextFormat fourier = new FourierTextFormat();
        fourier.putData(chan,startCal,stopCal, _fourierPanel.getUnits());
        String filename = startCal.getDateTimeText("-",true,0)
                + " " + chan.getSiteCode() + "." + fourier.getExtension();
        File ff = new File(filename);
        JFileChooser chooser = new JFileChooser(ff);
        chooser.setSelectedFile(ff);
        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File destFile = chooser.getSelectedFile();
            try {
                fourier.write(destFile);
            } catch (IOException ie) {
                JOptionPane.showMessageDialog(this,
                        destFile.getName() + " could not be saved.", "Error Saving",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Writes the data in the given format. Existing files need confirmation, response spectra
     * first ask for a damping percentage between 0 and 100 (default 5), names ending in .gz are
     * gzip-compressed, and KML output gets the event depth. On success the file becomes current
     * and the panel is marked unchanged.
     */
    public boolean save(File f, WaveFormat format) throws IOException
    {
        String name = f.getName();
        if(f.exists()) {
            int result = JOptionPane.showConfirmDialog(this,
                "\"" + name + "\" already exists.  Overwrite this file?", "Overwrite?",
                JOptionPane.YES_NO_OPTION);
            if (result != JOptionPane.YES_OPTION) {
                _titlePanel.setMessage("Canceled");
                return false;
            }            
        }
        if (format instanceof CsvResponseSpectra) {
            String s = JOptionPane.showInputDialog(this, "Damping percentage:", "5");
            double damping = 5d;
            try {
                damping = Double.parseDouble(s);
                if (damping < 0d || damping > 100d) {
                    JOptionPane.showMessageDialog(this, "Damping percentage must be a value between 0 and 100. Unable to save response sprectra");
                    return false;
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Damping percentage must be a number between 0 and 100. Unable to save response sprectra");
                return false;
            }
            CsvResponseSpectra rs = (CsvResponseSpectra) format;
            rs.setDamping(damping);
        }
        _titlePanel.setMessage("* Saving " + name + " *");
        try (BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream(f) )) {
        OutputStream os;
        if (name.endsWith(".gz")) {
            os = (OutputStream)new GZIPOutputStream(bos);
        }
        else {
            os = bos;
        }  
            if (format instanceof KmlArrival) {
                KmlArrival kml = (KmlArrival) format;
                kml.setDepth(_eqWaveProps.getEventDepth());
            }
                
            format.write(_data, os);
            os.flush();
            os.close();  
            // Response spectra also produce a time series file beside the main one: x.csv becomes
            // x_timeseries.csv, and a name without .csv gets _timeseries.csv appended.
            if (format instanceof CsvResponseSpectra) {
                String s = f.getAbsolutePath();
                if (s.contains(".csv")) {
                    s = s.replace(".csv", "_timeseries.csv");
                } else s = s.concat("_timeseries.csv");
                
                File wfFile = new File(s);
                try (BufferedOutputStream bos2 = new BufferedOutputStream( new FileOutputStream(wfFile) )) {
                    CsvResponseSpectra rs = (CsvResponseSpectra) format;
                    rs.writeTimeseriesFile(bos2);
                }
            }
        }
        _titlePanel.setMessage("Saved " + name);
        createNextFiles();
        _file = f;
        updateTitle();
        _wavePanel.setChanged(false);
        return true;
    }

    /**
     * Chooses the format from the file's extension: text or JSON when it matches those formats,
     * SUDS otherwise, with the extension rewritten to match. A null file means the current file.
     */
    public boolean save(File f) {
        File file = f;
        if (file == null) file = _file;
        SUDS sud = new SUDS();
        TextWaveFormat text = new TextWaveFormat();
        JsonWaveFormat json = new JsonWaveFormat();
        try {
            WaveFormat wave;
            if(file.getName().endsWith(text.getExtension())) {
                wave = text;
            }
            else if(file.getName().endsWith(json.getExtension())) {
                wave = json;
            }
            else {
                wave = sud;
            }
            String filename = wave.changeExtension(file.getName());
            File ff = new File(file.getParent(), filename);
            return save(ff, wave);
        }
        catch(IOException ioe) {
            _titlePanel.setMessage("ERROR:" + ioe.getMessage());
            return false;
        }
    }

    /**
     * The timeline is shown only while the panel is painted into the image, so the picture
     * includes the time axis, and is hidden again before the save dialog opens. The proposed name
     * is the current file name plus .png.
     */
    private void saveScreenShot()
    {
        _wavePanel.setTimelineVisible(true);
        positionPanels();
        Dimension size = _wavePanel.getSize();
        BufferedImage myImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = myImage.createGraphics();
        _wavePanel.paint(g2);
        _wavePanel.setTimelineVisible(false);
        positionPanels();
        g2.dispose();
        String fileName = _file + ".png";
        JFileChooser chooser = EqWaveApp.getFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter("PNG Images", "png");
        chooser.setFileFilter(filter);
        chooser.setSelectedFile(new File(fileName));
        int returnVal = chooser.showSaveDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            if (f.exists()) {
                int response = JOptionPane.showConfirmDialog(this,
                        "File exists. Overwrite?","Confirm",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                        if (response == JOptionPane.NO_OPTION) return;
            }
            try {
                ImageIO.write(myImage, "png", f);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this,
                        "Failed to save screenshot file.");
            }

        }
    }
    /**
     * Prints a landscape copy of the display: a new panel is built with the same modes, time
     * window and per-channel size, amplitude, shading and zero position, and appended once per
     * group of NUMPRINTABLECHANNELS panels; e.g. 25 panels with 10 per page give 3 pages. The job
     * then runs on a PrintThread.
     */
    public void print()
    {
        PrinterJob job = PrinterJob.getPrinterJob();
        if (!job.printDialog()) return;
        Book book = new Book();
        PageFormat format = job.defaultPage();
        format.setOrientation(PageFormat.LANDSCAPE);
        SiteDataSetPanel pan = new SiteDataSetPanel(_data,fSortBySetting);
        pan.setZeroCorrectionMode(getZeroCorrectionMode());
        pan.setGroupMode(_eqWaveProps.getGroupMode());
        pan.setAccelMode(getAccelMode());
        pan.setTimelineVisible(true);
        pan.makeChannelPanels(false);
        pan.setStartCalendar(_wavePanel.getStartCalendar());
        pan.setDurationMicrosecs(_wavePanel.getDurationMicrosecs());
        pan.setShowDistances(_eqWaveProps.getShowDistances());
        ChannelPanel[] chanPans = pan.getChannelPanels();
        ChannelPanel[] ourChanPans = _wavePanel.getChannelPanels();
        for(int i = 0; i < chanPans.length; i++) {
            ChannelPanel chanPan = chanPans[i];
            ChannelPanel ourChanPan = ourChanPans[i];
            if(chanPan != null && ourChanPan != null) {
                chanPan.setSizeState(ourChanPan.getSizeState());
                chanPan.setDisplayPeakAmp(ourChanPan.getDisplayPeakCounts());
                chanPan._showShading = ourChanPan._showShading;
                chanPan.setZeroPosition(ourChanPan.getZeroPosition());
            }
        }
        pan.setWaveDisplayParams();
        pan.repaintWaveAndTimeline();
        for (int start = 0; start < chanPans.length; start += SiteDataSetPanel.NUMPRINTABLECHANNELS)
        {
            if (_file != null) pan.setNoteText(_file.getName());
            book.append(pan, format);
        }
        job.setPageable(book);
        PrintThread pt = new PrintThread(job);
        pt.start();
    }
    /**
     * In quit-on-close mode the app exits once the user confirms, and false is returned if not;
     * otherwise the window is closed and false is returned.
     */
    public boolean quit(){
        storePrefs();
        boolean okay = false;
        if(fDoQuit) {
            if(askQuit()) {
                System.exit(0);
                okay = true;
            }
        } else {
            close();
        }
        return okay;
    }
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
        System.out.println("Contents taken from " + clipboard.getName());
    }
    /**
     * Opens the visible part (time window and shown channels) in a new frame that keeps this
     * frame's amplitude multiplier and file name and is marked changed.
     */
    public void clip()
    {
        if (_data == null || _wavePanel == null)
            return;
        SiteDataSet clipped = getClippedSiteDataSet();
        WaveFrame frame = get(clipped,fDoQuit,_eqWaveProps,_dropListener);
        frame._wavePanel.ampAdjust(_wavePanel.getPeakAmpMultiplier());
        frame._file = _file;
        frame.updateTitle();
        frame.setVisible(true);
        frame._wavePanel.setChanged(true);
    }
    /**
     * Replaces this frame's data with the visible part and marks it changed.
     */
    public void trim()
    {
        if (_data == null || _wavePanel == null)
            return;
        SiteDataSet clipped = getClippedSiteDataSet();
        setSiteDataSet(clipped);
        _wavePanel.setChanged(true);
    }
    /**
     * Averages the visible channels with WaveAverage in the units of the first one and shows the
     * result in a new frame named "stacked" plus the current file name; an invalid average shows
     * WaveAverage's error message instead.
     */
    public void stack() {
        if (_data == null || _wavePanel == null)
            return;
        SiteDataSet clipped = getClippedSiteDataSet();
        if (clipped == null || clipped.getChannels() == null ||
                clipped.getChannels().size() < 1) {
            JOptionPane.showMessageDialog(this,"No visible channels");
            return;
        }
        int units = clipped.getChannels().getChannel(0).getUnits();
        WaveAverage waveAverage = new WaveAverage(clipped.getChannelsNoSort(),units);
        if (!waveAverage.isValid()) {
            JOptionPane.showMessageDialog(this,waveAverage.getErrorMsg());
        }
        else {
            SiteDataSet average = waveAverage.getSiteDataSet();
            WaveFrame frame = get(average,fDoQuit,_eqWaveProps,_dropListener);
            if (_file != null) {
                frame._file = new File(_file.getParentFile(), "stacked " + _file.getName());
            }
            frame.updateTitle();
            frame.setVisible(true);
            frame._wavePanel.setChanged(true);
        }
    }
    /**
     * Copies the data between the panel's start and stop times, keeping only the channels to be
     * shown, then drops sites left without waveforms. Every component but the last is cast to
     * ChannelPanel.
     */
    private SiteDataSet getClippedSiteDataSet()
    {
        SeisCalendar startCal = new SeisCalendar(_wavePanel.getStartCalendar());
        SeisCalendar stopCal = new SeisCalendar(_wavePanel.getStopCalendar()) ;
        ChannelPanel maxPan = null;
        Component[] pans = _wavePanel.getComponents();
        HashMap<String, Boolean> processedSites = new HashMap<>();
        for (int i = 0; i < pans.length - 1; i++) {
            ChannelPanel pan = (ChannelPanel)pans[i];
            // For panels in state 2, or in state 1 when no panel is in ResizablePanel.MAX state,
            // each site's arrivals are moved from the site onto that channel, once per site code.
            boolean max = (_wavePanel.getNumPanelsOfState(ResizablePanel.MAX) > 0);
            if (pan.getSizeState() == 2 ||
                    (pan.getSizeState() == 1 && !max)){
                Channel chan = pan.getChannel();
                if(processedSites.get(chan.getSiteCode()) == null) {
                    processedSites.put(chan.getSiteCode(), true);
                    AbstractList<Arrival> arrivalsAll = chan.getSite().getArrivals();
                    chan.getSite().removeArrivals();
                    chan.addArrivals(arrivalsAll);
                }
            }
        }
        SiteDataSet clipped = (SiteDataSet)_data.clone(startCal,stopCal);
        for (int i = 0; i < pans.length - 1; i++) {
            ChannelPanel pan = (ChannelPanel)pans[i];
            if (pan.getSizeState() == 2)
                maxPan = pan;
        }
        for (int i = 0; i < pans.length - 1; i++) {
            ChannelPanel pan = (ChannelPanel)pans[i];
            // Channels in states 0 and -1 are removed, and when a panel is in state 2 every other
            // channel is removed too.
            if (pan.getSizeState() == 0 ||
                    pan.getSizeState() == -1 ||
                    (maxPan != null && pan != maxPan)) {
                Channel chan = pan.getChannel();
                clipped.removeChannel(chan);
            }
        }
        boolean startAgain;
        // Each removal restarts the scan because the loop's iterator over the children map is not
        // used again after the map is changed.
        do {
            Iterator kids = clipped.getChildren().values().iterator();
            startAgain = false;
            while(kids.hasNext()) {
                SeisItem kid = (SeisItem)kids.next();
                if (!kid.hasWaveforms()) {
                    String name = kid.getName();
                    clipped.getChildren().remove(name);
                    startAgain = true;
                    break;
                }
            }
        } while(startAgain);
        return clipped;
    }

    /**
     * Lists the current file's folder in name order and points _nextFilesPos at the current file;
     * if the name is not found the position is 0.
     */
    protected void createNextFiles()
    {
        if (_file != null) {
            File parent = _file.getParentFile();
            if (parent != null) {
                _nextFiles = parent.listFiles();
                _nextFilesPos = 0;
                if (_nextFiles != null) {
                    Arrays.sort(_nextFiles);
                    for (int i = 0; i < _nextFiles.length; i++) {
                        if (_file.getName().equals(_nextFiles[i].getName()))
                            _nextFilesPos = i;
                    }
                }
            }
        }
    }
    /**
     * Copies every arrival as text to the given clipboard; with no arrivals the clipboard is left
     * unchanged.
     */
    protected void copyArrivalsToClip(Clipboard clip)
    {
        if (_data == null) return;
        LinkedList<Arrival> arrs = new LinkedList<Arrival>(_data.getArrivals());
        if (arrs.size() > 0) {
            StringWriter sw = new StringWriter();
            BufferedWriter bw = new BufferedWriter(sw);
            try {
                CopyPasteArrivalsWriter.write(bw,new LinkedList<Arrival>(arrs));
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(this,
                        "Could not copy arrivals - try again.","Warning",
                        JOptionPane.INFORMATION_MESSAGE);
            }
            StringBuffer buffy = sw.getBuffer();
            StringSelection content = new StringSelection(buffy.toString());
            clip.setContents(content,null);
        }
    }
    /**
     * Tears down the wave panel, data and event panels and replaces the menu bar with an empty new
     * one.
     */
    protected void erase()
    {
        if (_titlePanel != null) {
            _titlePanel.setVisible(true);
            _titlePanel.erase();
        }
        if (fMenuBar != null) fMenuBar.setVisible(true);
        if (_wavePanel != null)
        {
            _wavePanel.erase();
            remove(_wavePanel);
            _wavePanel = null;
        }
        if (_data != null)
        {
            _data.setChildren(null);
            _data = null;
        }
        if(_eventPanel != null) {
            _eventPanel.erase();
            remove(_eventPanel);
            _eventPanel = null;
        }
        if(_eventTitlePanel != null) {
            _eventTitlePanel.erase();
            remove(_eventTitlePanel);
            _eventTitlePanel = null;
        }
        getContentPane().remove(fMenuBar);
        fMenuBar = new JMenuBar();
        System.gc();
    }
    SiteDataSet getSiteDataSet() {return _data;}
    /**
     * Title is the program name plus the file name, or the data start time when there is no file,
     * then the place unless it contains "unknown", then a demo marker.
     */
    public final void updateTitle()
    {
        String t = "Waves V4.6 ";
        
        if(_file != null) {
            t += _file.getName();
        }
        else if(_data != null && _data.getStartCalendar() != null) {
            t += _data.getStartCalendar().getDateTimeText("-",true,0);
        }
        if(_place != null && !_place.toLowerCase().contains("unknown")) {
            t += " " + _place;
        }
        if (DateChecker.isDemo()) t += " *DEMO*";
        setTitle(t);
    }
    boolean getDoQuit() {return fDoQuit;}
    public int getSortBy() {return fSortBySetting;}
    
    /**
     * Returns true without asking when the frame is not in quit-on-close mode.
     */
    boolean askQuit() {
        if (!fDoQuit) return true;
        String txt = "Quit eqWave?";
        String title = "Quit?";
        int result = JOptionPane.showConfirmDialog(this,
                txt, title, JOptionPane.YES_NO_OPTION);
        return result == JOptionPane.YES_OPTION;
    }
    
    /**
     * Returns the frame to its empty state: file, wave panel, arrival list, place and position,
     * the folder list and the event view are cleared, the Fourier panel is collapsed, and the menu
     * bar, title panel and wave split are shown again. The current height is kept in fullHeight
     * for setEmptySize.
     */
    void clearSiteDataSet() {
        _event = null;
        fullHeight = getHeight();
        _file = null;
        if (_wavePanel != null) {
            _waveScroller.remove(_wavePanel);
            _wavePanel.setSites(null);
            Component[] pans = _wavePanel.getComponents();
            for (Component pan1 : pans) {
                if (pan1 instanceof ChannelPanel) {
                    ChannelPanel pan = (ChannelPanel)pan1;
                    pan.removeAll();
                }
            }
            _wavePanel.removeAll();
            _wavePanel.erase();
            _wavePanel.setWaveTitlePanel(null);
            _wavePanel = null;
        }
        _titlePanel.setSiteDataSetPanel(null);
        if (_arrivalPanel != null) {
            _arrivalPanel.setSeisItem(null);
            _arrivalPanel.setFriend(null);
        }
        _titlePanel.setRotationText("");
        if (_data != null) _data.setChildren(null);
        _data = null;
        _place = null;
        _position = null;
        updateTitle();
        _titlePanel.setMessage("                                                                                                          ");
        positionPanels();
        _fourierPanel.setChannel(null,null,null,_wavePanel);
        _waveFourierSplit.setDividerLocation(1.0d);
        _fourierPanel.setDisplayed(false);
        _nextFiles = null;
        if(_eventPanel != null) {
            _eventPanel.erase();
            remove(_eventPanel);
            _eventPanel = null;
        }
        if(_eventTitlePanel != null) {
            _eventTitlePanel.erase();
            remove(_eventTitlePanel);
            _eventTitlePanel = null;
        }
        if(_eventSplitPane != null) {
            remove(_eventSplitPane);
            _eventSplitPane = null;
        }
        _event = null;
        _titlePanel.setVisible(true);
        fMenuBar.setVisible(true);
        _waveFourierSplit.setVisible(true);
        repaint();
    }
    /**
     * Menus are added in this order; ChannelMenu.fill adds its menu again later, which moves it to
     * the end of the bar.
     */
    private void makeMenuBar() {
        fMenuBar.add(fFileMenu);
        fMenuBar.add(fEditMenu);
        fMenuBar.add(fDisplayMenu);
        fMenuBar.add(fArrivalMenu);
        fMenuBar.add(fChannelMenu);
        brightenMenu();
    }
    /**
     * Keeps the default menu text color on bright bars and uses light gray on dark ones; e.g. a
     * background of (40, 40, 40) sums to 120, below 300, so the text becomes light gray.
     */
    private void brightenMenu() {
        Color fore;
        Color menuBackground = fMenuBar.getBackground();
        int menuBrightness = menuBackground.getBlue() + menuBackground.getGreen()
                + menuBackground.getRed();
        if (menuBrightness > 300) {
            fore = fFileMenu.getForeground();
        }
        else {
            fore = Color.lightGray.brighter();
        }
        MenuElement[] mes = fMenuBar.getSubElements();
        for (MenuElement me : mes) {
            ((Component) me).setForeground(fore);
        }
    }
    /**
     * Builds the menu items with their accelerators and listeners; plain character accelerators
     * such as 'n', 'b', 'y' and 'x' need no modifier. Radio groups are selected from the stored
     * zero, group and acceleration modes, and P arrival is the preselected sort.
     */
    private void makeMenuBarItems() {
        fFileMenu.add(fMenuOpen);
        fMenuOpen.setAccelerator(KeyStroke.getKeyStroke(
                                 KeyEvent.VK_O,
                                 Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        fMenuOpen.addActionListener(this);
        fFileMenu.addSeparator();
        fFileMenu.add(fMenuSave);
        fMenuSave.setAccelerator(KeyStroke.getKeyStroke(
                                 KeyEvent.VK_S,
                                 Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        fMenuSave.addActionListener(this);
        fFileMenu.add(fMenuSaveAs);
        fMenuSaveAs.setAccelerator(KeyStroke.getKeyStroke(
                                 KeyEvent.VK_T,
                                 Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        fMenuSaveAs.addActionListener(this);
        fFileMenu.add(fMenuAutoSave);
        fMenuAutoSave.setAccelerator(KeyStroke.getKeyStroke('y'));
        fMenuAutoSave.addActionListener(this);
        fFileMenu.add(fMenuSaveScreenShot);
        fMenuSaveScreenShot.addActionListener(this);
        fFileMenu.add(fMenuSaveFourier);
        fMenuSaveFourier.addActionListener(this);
        fFileMenu.add(fMenuKml);
        fMenuKml.addActionListener(this);

        // In demo mode Save and Save As are disabled.
        if (DateChecker.isDemo()) {
            fMenuSave.setEnabled(false);
            fMenuSaveAs.setEnabled(false);
        }
        
        fFileMenu.addSeparator();
        fFileMenu.add(fMenuSaveAsReport);
        fMenuSaveAsReport.addActionListener(this);

        
        fFileMenu.add(fMenuEqServer);
        fMenuEqServer.addActionListener(this);
        fFileMenu.add(fMenuKelunjiHub);
        fMenuKelunjiHub.addActionListener(this);
        fFileMenu.add(fMenuSine);
        fMenuSine.addActionListener(this);

        fFileMenu.addSeparator();
        fFileMenu.add(fMenuNext);
        fMenuNext.setAccelerator(KeyStroke.getKeyStroke('n'));
        fMenuNext.addActionListener(this);
        fFileMenu.add(fMenuBack);
        fMenuBack.setAccelerator(KeyStroke.getKeyStroke('b'));
        fMenuBack.addActionListener(this);
        fFileMenu.addSeparator();
        fFileMenu.add(fMenuPrint);
        fMenuPrint.addActionListener(this);
        fFileMenu.addSeparator();
        fFileMenu.add(fMenuClose);
        fMenuClose.setAccelerator(KeyStroke.getKeyStroke(
                                 KeyEvent.VK_W,
                                 Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        fMenuClose.addActionListener(this);
        fFileMenu.add(fMenuQuit);
        fMenuQuit.setAccelerator(KeyStroke.getKeyStroke(
                                 KeyEvent.VK_Q,
                                 Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        fMenuQuit.addActionListener(this);

        fEditMenu.add(fMenuSettings);
        fMenuSettings.setAccelerator(KeyStroke.getKeyStroke(
                                 KeyEvent.VK_COMMA,
                                 Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        fMenuSettings.addActionListener(this);
        fEditMenu.add(fMenuShiftSettings);
        fMenuShiftSettings.addActionListener(this);
        
        fEditMenu.add(fAbout);
        fAbout.addActionListener(this);
        
        fEditMenu.add(fMenuRegister);
        fMenuRegister.addActionListener(this);

        fEditMenu.add(fMenuClip);
        fMenuClip.setAccelerator(KeyStroke.getKeyStroke(
                                 KeyEvent.VK_L,
                                 Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        fMenuClip.addActionListener(this);

        fEditMenu.addSeparator();
        fEditMenu.add(fXMenuItem);
        fXMenuItem.setAccelerator(KeyStroke.getKeyStroke('x'));
        fXMenuItem.addActionListener(this);
        
        fEditMenu.add(fMenuStack);
        fMenuStack.addActionListener(this);

        fEditMenu.addSeparator();
        fEditMenu.add(fRemoveMenuItem);
        fRemoveMenuItem.setAccelerator(KeyStroke.getKeyStroke(
                                 KeyEvent.VK_X,
                                 Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        fRemoveMenuItem.addActionListener(this);

        fEditMenu.add(fErrorMenuItem);
        fErrorMenuItem.setAccelerator(KeyStroke.getKeyStroke('e'));
        fErrorMenuItem.addActionListener(this);

        fEditMenu.add(fMenuRemoveSpikes);
        fMenuRemoveSpikes.addActionListener(this);
        fEditMenu.add(fMenuDecimate);
        fMenuDecimate.addActionListener(this);


// ============  display menu ====================
        JMenu zeroTitle = new JMenu("Zero Correction");
        fDisplayMenu.add(zeroTitle);
        zeroTitle.add(fNoZero);
        fNoZero.addActionListener(this);
        fZeroGroup.add(fNoZero);
        zeroTitle.add(fDisplayedZero);
        fDisplayedZero.addActionListener(this);
        fZeroGroup.add(fDisplayedZero);
        zeroTitle.add(fAllZero);
        fAllZero.addActionListener(this);
        fZeroGroup.add(fAllZero);
        zeroTitle.add(fPeakZero);
        fPeakZero.addActionListener(this);
        fZeroGroup.add(fPeakZero);
        setZeroCorrectionMode(_eqWaveProps.getZeroCorrectionMode(),false);
        
        JMenu groupTitle = new JMenu("Amplitude Groups");
        fDisplayMenu.add(groupTitle);
        groupTitle.add(fIndividualGroup);
        fIndividualGroup.addActionListener(this);
        fGroupGroup.add(fIndividualGroup);
        groupTitle.add(fLocationGroup);
        fLocationGroup.addActionListener(this);
        fGroupGroup.add(fLocationGroup);
        groupTitle.add(fAllGroup);
        fAllGroup.addActionListener(this);
        fGroupGroup.add(fAllGroup);
        groupTitle.add(fFixedGroup);
        fFixedGroup.addActionListener(this);
        fGroupGroup.add(fFixedGroup);
        setGroupMode(_eqWaveProps.getGroupMode(),false);

        JMenu accelTitle = new JMenu("Acceleration Units");
        fDisplayMenu.add(accelTitle);
        JRadioButtonMenuItem[] accelItems = {fMSS, fG, fGal};
        for (JRadioButtonMenuItem item : accelItems) {
            accelTitle.add(item);
            item.addActionListener(this);
            fAccelGroup.add(item);
        }
        // Acceleration mode 1 to 3 selects m/s², g or gal, clamped to that range; e.g. mode 3
        // selects index 2 (gal) and mode 0 selects index 0.
        accelItems[Math.max(0, Math.min(2, _eqWaveProps.getAccelMode() - 1))].setSelected(true);
        
        JMenu sortTitle = new JMenu("Channel Sorting");
        fDisplayMenu.add(sortTitle);
        sortTitle.add(fMenuSortBySite);
        fMenuSortBySite.addActionListener(this);
        fSortGroup.add(fMenuSortBySite);
        sortTitle.add(fMenuSortByP);
        fMenuSortByP.addActionListener(this);
        fMenuSortByP.setSelected(true);
        fSortGroup.add(fMenuSortByP);
        sortTitle.add(fMenuSortBydistanceFromP);
        fMenuSortBydistanceFromP.addActionListener(this);
        fSortGroup.add(fMenuSortBydistanceFromP);
        
        fDisplayMenu.addSeparator();
        fDisplayMenu.add(fMenuVectorDisplay2D);
        fMenuVectorDisplay2D.addActionListener(this);
        fDisplayMenu.add(fMenuVectorDisplay3D);
        fMenuVectorDisplay3D.setAccelerator(KeyStroke.getKeyStroke(
                                 KeyEvent.VK_G,
                                 Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        fMenuVectorDisplay3D.addActionListener(this);
        
        fDisplayMenu.addSeparator();
        fDisplayMenu.add(fMenuSpectrogramOn);
        fMenuSpectrogramOn.addActionListener(this);
        fMenuSpectrogramOn.setAccelerator(KeyStroke.getKeyStroke('k'));

        fDisplayMenu.add(fMenuSpectrogramOff);
        fMenuSpectrogramOff.addActionListener(this);
        fMenuSpectrogramOff.setAccelerator(KeyStroke.getKeyStroke('l'));
        
        fDisplayMenu.add(fMenuFourier);
        fMenuFourier.addActionListener(this);
        fMenuFourier.setAccelerator(KeyStroke.getKeyStroke('f'));
        
        fChannelMenu.fill();
        MenuScroller.setScrollerFor(fChannelMenu,25,50,3,0);
    }
    
    /**
     * Factory used wherever this class opens a derived or extra window.
     */
    public static WaveFrame get(SiteDataSet sds, boolean doQuit,
            EqWaveProps prefs, DropTargetListener dropListener)
    {
        return new WaveFrame(sds,doQuit,prefs,dropListener);
    }
    /**
     * Channels menu; its items are handled by its own listener rather than the frame's
     * actionPerformed.
     */
    public class ChannelMenu extends JMenu implements ActionListener
    {
        public ChannelMenu(String title, boolean active)
        {
            super(title,active);
        }
        /**
         * Rebuilds the menu: disabled with no sites, otherwise Channel Info, then All (selected),
         * Vertical and every site with waveforms in name order, all in one radio group. Adding
         * itself to the menu bar again moves it to the end of the bar.
         */
        public void fill()
        {
            removeAll();
            if (_data == null || _data.getChildren() == null ||
                    _data.getChildren().size() <= 0) {
                setEnabled(false);
            } else {
                setEnabled(true);
                JMenuItem item = new JMenuItem(CHANNEL_INFO);
                item.setAccelerator(KeyStroke.getKeyStroke(
                                        KeyEvent.VK_I,
                                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
                add(item);
                item.addActionListener(this);
                ButtonGroup channelItemsGroup = new ButtonGroup();
                item = new JRadioButtonMenuItem("All");
                item.setSelected(true);
                add(item);
                item.addActionListener(this);
                channelItemsGroup.add(item);
                item.setAccelerator(KeyStroke.getKeyStroke(
                                 KeyEvent.VK_A,
                                 Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
                item = new JRadioButtonMenuItem("Vertical");
                add(item);
                item.addActionListener(this);
                item.setAccelerator(KeyStroke.getKeyStroke(
                                 KeyEvent.VK_1,
                                 Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
                channelItemsGroup.add(item);
                addSeparator();
                Iterator iter = _data.getChildren().values().iterator();
                TreeSet<String> names = new TreeSet<String>();
                while (iter.hasNext()) {
                    SeisItem si = (SeisItem)iter.next();
                    if (si.hasWaveforms()){
                        names.add(si.getName());
                    }
                }
                iter = names.iterator();
                while (iter.hasNext()) {
                    String name = (String)iter.next();
                    item = new JRadioButtonMenuItem(name);
                    add(item);
                    item.addActionListener(this);
                    channelItemsGroup.add(item);
                }
            }
            repaint();
            fMenuBar.add(fChannelMenu);
        }

        // Setter to allow other classes to set the selected channel
        void setSelected(String name) {
            for(int i = 0; i < this.getItemCount(); i++) {
                JMenuItem item = this.getItem(i);
                if(item != null && item.getText().equals(name)) {
                    item.setSelected(true);
                }
            }
        }

        /**
         * Channel Info opens the properties dialog for the cursor channel when it belongs to a
         * channel set; any other item's text ("All", "Vertical" or a site code) sets which
         * channels the wave panel shows.
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            JMenuItem item = (JMenuItem)e.getSource();
            if(item.getText().equals(CHANNEL_INFO)) {
                Channel chan = _wavePanel.getCursorChannel();
                if (chan != null && chan.getChannelSet() != null) {
                    doChannelProperties(chan);
                }
            } else {
                _wavePanel.setVisibleChannels(item.getText());
                positionPanels();
            }
        }

        /**
         * Calculate the number of channels to display
         * @param frame the Waves window
         * @return number of channels to display in the Waves window
         */
        private int getNumChannelsToDisplay(WaveFrame frame) {
            // Worked value: an 800-pixel frame with 26-pixel items gives (int)(800 / 26) - 6 = 24
            // channels, never fewer than 3.
            int chanHeight = 26;
            
            for(Component c : getComponents()) {
                if(c instanceof JRadioButtonMenuItem) { 
                    chanHeight = c.getHeight();
                    break;
                }
            }
            
            double frameHeight = frame.getBounds().getHeight();
            int numChans = (int)(frameHeight / chanHeight) - 6;
            return Math.max(numChans, 3);
        }
    }
   
    /**
     * Rebuilding the display after a property change resets the view, so the start time, duration
     * and size states are saved first and restored afterwards; the data is then marked changed.
     */
    public void doChannelProperties(Channel chan) {
        ChannelPropertiesDialog dialog = new ChannelPropertiesDialog(this,chan);
        dialog.setVisible(true);
        if (dialog.isChanged()) {
            SeisCalendar start = _wavePanel.getStartCalendar();
            long dur = _wavePanel.getDurationMicrosecs();
            int[] states = _wavePanel.getSizeStates();
            setSiteDataSet(_data);
            _wavePanel.setStartCalendar(start);
            _wavePanel.setDurationMicrosecs(dur);
            _wavePanel.setSizeStates(states);
            positionPanels();
            _wavePanel.setChanged(true);
            _wavePanel.setWaveDisplayParams();
        }
    }

    /**
     * SiteDataSetUser callback: shows the given data in a new frame with default props.
     */
    @Override
    public void use(SiteDataSet sds) {
        WaveFrame frame = new WaveFrame(sds,false,new EqWaveProps(),null);
        frame.setVisible(true);
    }

    /**
     * Handles Talker messages: "havearrivals" within the data window is answered with a request
     * for arrivals at every site, "place:" messages within the window set the place and position
     * shown in the title, and P or S arrivals inside the data span are added to the matching site
     * as expected arrivals.
     */
    @Override
    public void receive(Paket p) {
        String msg = p._message;
        Arrival a = Arrival.fromPaket(msg);
        long start = -99999999;
        long end = -99999999;
        if (_data != null) {
            // The accepted window starts 30 minutes before the data start and ends at the data
            // stop.
            start = _data.getStartCalendar().getMillisec() - (1000*60*30);
            end = _data.getStopCalendar().getMillisec();
        }
        if (a == null) {
            if (_data != null && msg.startsWith("havearrivals")) {
                // "havearrivals:" is 13 characters, so any timestamp follows at index 13; an
                // unparsable one becomes 0, and a timestamp outside the window is ignored.
                if (msg.length() > 13) {
                    String timestamp = msg.substring(13);
                    long ts;
                    try { ts = Long.parseLong(timestamp); }
                    catch (NumberFormatException e) {
                        ts = 0;
                    }
                    if (start > ts  || end < ts) return;
                }
                SeisHash hash = _data.getChildren();
                if (hash != null) {
                    String sitecodes = "";
                    Collection<SeisItem> sites = hash.values();
                    for(SeisItem site : sites) {
                        sitecodes += site.getName() + ":";
                    }
                    if (sitecodes.length() > 0) {
                        fTalker.send("requestarrivals:" + sitecodes);
                    }
                }
            }
            // Expected layout is place:<millisec>:<name>:<lat>:<lon>; the name needs at least
            // three pieces and the position five.
            if (msg.startsWith("place:")) {
                String[] pieces = msg.split(":");
                long millisec = 0;
                if (pieces.length >= 2) {
                    try {
                        millisec = Long.parseLong(pieces[1]);
                    } catch (NumberFormatException nfe) {
                        System.out.println("Failed WaveFrame.receive() places millisec:" + nfe.getMessage());
                    }
                }
                if (millisec > start && millisec < end) {
                    if (pieces.length >= 3)
                        _place = pieces[2];
                    if (pieces.length >= 5) {
                        try {
                            float lat = Float.parseFloat(pieces[3]);
                            float lon = Float.parseFloat(pieces[4]);
                            _position = new GeoPosition(lat,lon);
                        } catch (NumberFormatException nfe) {
                            System.out.println("Failed WaveFrame.receive() lat/lon:" + nfe.getMessage());
                        }
                    }
                    updateTitle();
                }
            }
        } else {
            if (a.isPS()) {
                SeisCalendar aTime = a.getTime();
                if(aTime == null) {
                    System.out.println("aTime==null");
                    return;
                }
                if (_data == null) return;
                if(_data.getStartCalendar() == null) {
                    System.out.println("getStartCalendar==null");
                    return;
                }
                if(_data.getStopCalendar() == null) {
                    System.out.println("getStopCalendar==null");
                    return;
                }
                if (aTime.after(_data.getStartCalendar()) &&
                    aTime.before(_data.getStopCalendar())) {
                    SiteData site = (SiteData)_data.getChild(a.getSiteCode());
                    if (site != null) {
                        WaveArrival wa = new WaveArrival();
                        wa.setSiteCode(a.getSiteCode());
                        wa.setTime(aTime);
                        wa.setPhase(a.getPhaseName());
                        site.addExpectedArrival(wa);
                        _wavePanel.repaint();
                    }
                }
            }
        }
    }
    
    /**
     * Sends one arrival to other programs through the Talker.
     */
    public void send(Arrival a) {
        String m = Arrival.toPaket(a);
        fTalker.send(m);
    }
    
    /**
     * Puts the arrivals on the clipboard, then sends the new-location command, waits 300 ms, and
     * sends the read-clipboard and locate commands; an interrupted wait stops before the last two
     * are sent.
     */
    public void sendDoLocation() {
        copyArrivalsToClip(getToolkit().getSystemClipboard());
        fTalker.send("eqfocus:newlocation");
        try {
            Thread.sleep(300);
        } catch (InterruptedException ex) {
            return;
        }
        fTalker.send("eqfocus:readclipboad");
        fTalker.send("eqfocus:dolocation");
    }
    
    /**
     * Runs on the thread started by windowOpened; the Talker is created once per frame.
     */
    @Override
    public void run() {
        EqWaveApp.getFileChooser();
        if (fTalker == null) {
            fTalker = new Talker(Talker.EQWAVE,this);
        }
    }

    private void openSineWave()
    {
        SiteDataSet sine = SiteDataSet.makeSine(1600,2,200,120,3);
        setTitle("Sine Wave");
        setSiteDataSet(sine);
        fChannelMenu.fill();
        positionPanels();
    }

    /**
     * TIMEZONE_UTC gives 0, TIMEZONE_USER the configured hours, TIMEZONE_FILE and TIMEZONE_LOCAL
     * the file's or the local offset from the data, and 0 when there is no data or the option is
     * unknown.
     */
    public double getTimeZoneHours()
    {
        int option = _eqWaveProps.getTimeZoneOption();
        double hours;
        switch (option)
        {
            case EqWaveProps.TIMEZONE_UTC :
                hours = 0;
                break;
            case EqWaveProps.TIMEZONE_USER :
                hours = _eqWaveProps.getTimeZoneHours();
                break;
            case EqWaveProps.TIMEZONE_FILE:
                if (_data != null) hours = _data.getFileLocalOffsetHours();
                else hours = 0;
                break;
            case EqWaveProps.TIMEZONE_LOCAL:
                if (_data != null) hours = _data.getLocalOffsetHours();
                else hours = 0;
                break;
            default :
                hours = 0;
                break;
        }
        return hours;
    }

    /**
     * Refreshes the time zone offset before redrawing the timeline so the labels use the current
     * setting.
     */
    public void repaintTimeline()
    {
        setDataTimeZoneHours();
        if (_wavePanel != null)
            _wavePanel.repaintTimeline();
    }
    @Override
    public void repaint() {
        super.repaint();
    }

   @Override
    public void menuSelected(MenuEvent me) {
    }

    @Override
    public void menuDeselected(MenuEvent me) {
    }

    @Override
    public void menuCanceled(MenuEvent me) {
    }


    /**
     * Builds a min/max copy of the data with Waveform.setMinMaxNum(10), prints each channel's
     * filtered mean and peak, and opens the copy in a new frame marked changed.
     */
    private void openDecimate() {
        SiteData site =  (SiteData)_data.getFirstChild();
        site.getChannels();
        BandIIRFilter s2 = new BandIIRFilter();
        Waveform.setMinMaxNum(10);
        SiteDataSet d = (SiteDataSet)_data.minMaxClone();
        for (Channel chan2 : d.getChannelsNoSort()) {
            if(chan2.getFilteredWave() != null) {
                System.out.println(chan2.getDottedName() + ": " + chan2.getFilteredWave().getMean()+
                        " peak: " + chan2.getFilteredWave().getPeak());
            }
        }
        WaveFrame frame = get(d,fDoQuit,_eqWaveProps,_dropListener);
        frame._file = _file;
        frame.updateTitle();
        frame.setVisible(true);
        frame._wavePanel.setChanged(true);
    }
    
    /**
     * Asks for a site and start time, then fetches waveforms on a background thread with the
     * configured server URL, user, duration and radius. Arrivals are removed from the result
     * before it opens in a new frame, and errors are shown with long messages split after 60
     * characters, e.g. 100 characters become lines of 60 and 40.
     */
    private void getFromEqServer() {
        EqServerDialog d = new EqServerDialog(this,_eqWaveProps);
        d.setVisible(true);
        if (d.ok) {
            final WaveFrame parentFrame = this;
            final String site = d.getSite();
            final SeisCalendar start = d.getStart();
            Thread t = new Thread() {
              @Override
              public void run()  {
                  try {
                      WavefinderRequest req = new WavefinderRequest(_eqWaveProps.getEqServerUrl(),
                        _eqWaveProps.getEqServerUser(),
                        _eqWaveProps.getEqServerPass());
                      SiteDataSet sds = req.request(site, start,
                        _eqWaveProps.getWavefinderDuration(),
                        _eqWaveProps.getWavefinderRadius());
                        if (sds != null) {
                            sds.removeArrivals();
                            WaveFrame frame = get(sds,fDoQuit,_eqWaveProps,_dropListener);
                            frame._file = _file;
                            frame.updateTitle();
                            frame.setVisible(true);
                            frame._wavePanel.setChanged(true);
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace(System.out);
                        String msg = ioe.getMessage() != null ? ioe.getMessage() : ioe.toString();
                        if (msg.length() > 60)
                            msg = msg.substring(0,60) + "\n" + msg.substring(60);
                        JOptionPane.showMessageDialog(parentFrame,
                        msg,
                        "eqServer Error",JOptionPane.WARNING_MESSAGE);
                  }
              }
            };
            t.start();
            }
        }
    
    /**
     * Opens KHDialog with this frame's props.
     */
    private void getFromKelunjiHub() {
        KHDialog d = new KHDialog(this,_eqWaveProps);
        d.setVisible(true);
    }

    public java.awt.dnd.DropTargetListener getDropListener() {
        return _dropListener;}
    
    public void displayText(String smallText, String text) {
        TextPopup popup = new TextPopup(this);
        popup.displayText(smallText, text);
    }
    
    /**
     * The target path is the response folder string followed directly by the upper-cased station
     * code and the extension, so the folder setting must end with a separator; e.g. "/resp/",
     * "abc" and "xml" give "/resp/ABC.xml". Copy failures are only printed.
     */
    private void saveResponseFile(ResponseFormat rf,File file) {
        String responseDir = _eqWaveProps.getResponseDir();
        String filename = responseDir
                + rf.getStation().toUpperCase()
                + "." + rf.getExtension();
        try {
            FileUtil.copyFile(file.getAbsolutePath(),filename);
        } catch(IOException ex) {
            System.out.println("save response file exception " + ex.getMessage());
        } 
    }
    /**
     * Selects the named layer model, hands it to the event when one exists, stores the name in the
     * props and relocates; unknown names keep the current model.
     */
    @Override
    public void setModel(String modelName) {
        if(modelName == null) return;
        for(LayerModel m : modelsList) {
            if(m.getName().equals(modelName)) {
                _layerModel = m;
                break;
            }
        }
        if(_event != null) {
                _event.setModel(_layerModel);
        }
        _eqWaveProps.setEventModel(modelName);
        updateLocation();
    }
    
    /**
     * Opens the location settings with current props, then reloads them, replaces the static
     * models list with the dialog's list, reselects the stored model (also on the event), updates
     * the map zoom, and returns the current model's name.
     */
    @Override
    public String editLocationSettings() {
        try {
            _eqWaveProps.store();
            LocationSettingsDialog dialog = new LocationSettingsDialog(this,
                    _eqWaveProps,_siteProps, modelsList);
            dialog.setVisible(true);

            _eqWaveProps.load();
            String modelName = _eqWaveProps.getEventModel();
            modelsList = dialog.getModelsList();
            
            for(LayerModel m : modelsList) {
                if(m.getName().equals(modelName)) {
                    _layerModel = m;
                    if(_event != null) {
                        _event.setModel(m);
                    }
                }
            }
            if(_eventMap != null)
                _eventMap.setFixedZoom(_eqWaveProps.getFixedMapZoom(), _eqWaveProps.getMapZoom());
        } catch(IOException ioe) {
            System.out.println("Error in WaveFrame.editModels: "+ ioe.getMessage());
        }
        if(_eventTitlePanel != null) {
            _eventTitlePanel.setModels(modelsList);
        }
        return _layerModel.getName(); 
    }
    
    @Override
    public String getFileName() {
        if(_file != null) return _file.getName();
        else return "";
    }

    /**
     * Returns the selected panel's channel, or else the channel of the first non-null channel
     * panel, or null.
     */
    private Channel getSelectedChannel() {
        if(_wavePanel != null && _wavePanel.fSelectedPanel != null
                && _wavePanel.fSelectedPanel.fChannel != null)
            return _wavePanel.fSelectedPanel.fChannel;
        else if(_data != null && _wavePanel != null) {
            for (ChannelPanel pan : _wavePanel.getChannelPanels()) {
                if (pan != null) return pan.fChannel;
            }
        }
        return null;
    }
    
    /**
     * Saves the current location: the dialog's fields are copied into the Location and its
     * authority and initials become the new defaults. For the server format, existing matching
     * events are offered first and Cancel stops the upload; for the text format the event summary
     * is written to the chosen file after confirming any overwrite.
     */
    @Override
    public void saveEvent() {
        if (_event.getLocation() == null) return;
        Location loc = _event.getLocation();
        String date = loc.getTime().getDateTimeText("-", true, 0);
        loc.uncertainties();
        SaveEventDialog dialog = new SaveEventDialog(
                _eqWaveProps.getSaveEventFolder(),_eqWaveProps.getDefaultInitials(),
                _eqWaveProps.getDefaultAuthority(),_eqWaveProps,date,
                loc.estimateAccuracyCode(false));
        int returnVal = dialog.showSaveDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            loc._accuracyCode = dialog.getAccuracy();
            loc._authority = dialog.getAuthority();
            loc._initials = dialog.getInitials();
            loc._comment = dialog.getComment();
            loc._dependence = dialog.getDependence();
            loc._effect = dialog.getEffect();
            loc._sourceType = dialog.getSource();
            loc._quality = dialog.getStatus();
            loc._maxIntensity = dialog.getIntensity();
            loc._place = dialog.getLocationStr();
            loc.numberSg = loc._arrivalList.getNumActiveSites();

            _eqWaveProps.setDefaultAuthority(dialog.getAuthority());
            _eqWaveProps.setDefaultInitials(dialog.getInitials());
            try {
                _eqWaveProps.store();
            } catch (IOException ex) {
                Logger.getLogger(WaveFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            if(dialog.getFormat() == SaveEventDialog.EQSERVER) 
            {
                ExistingEventsRequest existingReq = new ExistingEventsRequest(
                        _eqWaveProps.getEqServerUrl(),
                        _eqWaveProps.getEqServerUser(),
                        _eqWaveProps.getEqServerPass());
                ArrayList<Location> locs = new ArrayList<>();
                try {
                    locs = existingReq.request(loc);
                } catch (IOException ex) {
                    Logger.getLogger(WaveFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
                boolean setAsPreferred = true;
                if(locs.size() > 0) {
                    ExistingEventsDialog existing = new ExistingEventsDialog(locs);
                    
                    int save = existing.showDialog();
                    if (save == ExistingEventsDialog.CANCEL) {
                        return;
                    }
                    loc._eventCode = existing.getEventCode();
                    setAsPreferred = existing.getPreferred();
                }
                EventUploadRequest req = new EventUploadRequest(
                        _eqWaveProps.getEqServerUrl(),
                        _eqWaveProps.getEqServerUser(),
                        _eqWaveProps.getEqServerPass());
                try {
                    String savedPlace = req.requestFromWaves(loc,"Waves_V4.6",setAsPreferred);
                    loc._place = savedPlace;
                    EventSavedDialog saved = new EventSavedDialog(loc);
                    saved.showDialog();
                } catch(IOException ex) {
                     Logger.getLogger(WaveFrame.class.getName()).log(Level.SEVERE, null, ex);
                     JOptionPane.showMessageDialog(null, "Error: Unable to save location");
                }
            }
            else if(dialog.getFormat() == SaveEventDialog.TEXT)
            {
                String path = dialog.getSelectedFile().getPath();
                String summary = getEventSummary();
                File f = new File(path);
                if(f.exists())
                    if (JOptionPane.showConfirmDialog(null,
                            "File exists. Overwrite?","File Viewer",
                            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
                try {
                    f.createNewFile();
                    try (FileOutputStream fos = new FileOutputStream(f)) {
                        fos.write(summary.getBytes());
                    }
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(WaveFrame.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(WaveFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

    }

    @Override
    public void updateAvgMagnitude() {
        _event.updateAvgMagnitude();
        _eventTitlePanel.update(_event.getLocation());
    }
            
    /**
     * Runs the STA/LTA picker over all data with the shared picker settings and the band of filter
     * slot 0.
     */
    private void autopick() {
        float lta = _siteProps.getLta();
        float sta = _siteProps.getSta();
        float thresh = _siteProps.getThreshold();
        float damp = _siteProps.getDamping();
        float hihz = _eqWaveProps.getHighHz(0);
        float lohz = _eqWaveProps.getLowHz(0);
        StaLtaPicker.autoPick(_data,sta,lta,thresh,damp,hihz,lohz);
        repaint();
    }
    
    /**
     * Despikes a copy with removeSpikes(4) and shows it in a new frame titled "despiked"; this
     * frame's data is untouched.
     */
    public void removeSpikes() {
        if (_data != null) {
            SiteDataSet despiked = (SiteDataSet)_data.clone();
            despiked.removeSpikes(4);
            WaveFrame frame = get(despiked,fDoQuit,_eqWaveProps,_dropListener);
            frame._file = _file;
            frame.setTitle(frame.getTitle() + " despiked");
            frame.setVisible(true);
        }
    }

    /**
     * Only for an empty frame: the current height becomes fullHeight when it exceeds the minimal
     * height by more than 10 pixels, then the window takes the minimal or the full height.
     */
    private void setEmptySize() {
        if (_data != null)
            return;
        int minHeight = _titlePanel.getHeight() + fMenuBar.getHeight();
        if (minHeight < getHeight() - 10) {
            fullHeight = getHeight();
        }
        int width = getWidth();
        if (width == 0) width = (int)_eqWaveProps.getWindowWidth();
        if (_useMinimalDisplay) {
            setSize(width,minHeight);
        }
        else {
            setSize(width,fullHeight);
        }
    }
        void setWaveDisplayParams() {
        _wavePanel.setWaveDisplayParams();
    }
    
    /**
     * A Fourier panel under 50 pixels counts as hidden. Showing it restores the last divider if
     * that lies above 0 and below 95% of the split height, otherwise half; e.g. in a 600-pixel
     * split a last divider of 590 exceeds 570, so 0.5 is used. The focused channel, or the first
     * one, feeds the panel.
     */
    private void toggleFourierPanel() { 
        if (_fourierPanel.getHeight() < 50) {
            _fourierPanel.setDisplayed(true);
            if (_waveFourierSplit.getLastDividerLocation() > 0
                    && _waveFourierSplit.getLastDividerLocation() < _waveFourierSplit.getHeight() * .95f) {
                _waveFourierSplit.setDividerLocation(_waveFourierSplit.getLastDividerLocation());
            } 
            else {
                _waveFourierSplit.setDividerLocation(.5d);
            }
            
            ChannelPanel channelPan = _wavePanel.getFocusedChannelPanel();
            if (channelPan == null && _wavePanel.getChannelPanels().length > 0)
                channelPan = _wavePanel.getChannelPanels()[0];
            if (channelPan != null)
                _wavePanel.setFourierPanelChannel(channelPan.getChannel());
        }
        else {
            _waveFourierSplit.setDividerLocation(1.0d);
            _fourierPanel.setDisplayed(false);
        }        
    }
    
    /**
     * Builds the event view once per data set: WavesEvent locates from the current arrivals with
     * the current layer model, and a null location leaves no event and returns false. On success
     * expected arrivals and magnitudes are computed and the event panel, title panel and map split
     * are added to a BorderLayout content pane.
     */
    public boolean initEventUI()
    {
        if(_event != null) {
            return true;
        }
        _event = new WavesEvent(_data,_layerModel);
        _event.setAmlFreq(_eqWaveProps.getAmlFilter());
        Location loc = _event.process();
        if (loc == null) {
            _event = null;
            return false;
        }

        // JFrame forwards setLayout to the content pane, so the null layout used by positionPanels
        // is replaced by BorderLayout for the event view.
        this.setLayout(new BorderLayout());
        
        if(_eventMap != null && _eventMapPanel != null) {
            _eventMapPanel = _eventMap.remakeMap(loc);
        } else {
            _eventMap = new ArrivalsMap(false,0);
            _eventMapPanel = _eventMap.createMap(loc);
        }

        _event.makeExpectedArrivals();
        deferMagnitudes(loc);
        _event.updateAvgMagnitude();
        
        _eventPanel = new EventPanel(this,_data,loc,_eqWaveProps.getZoomAmount());
        _eventTitlePanel = new EventTitlePanel(this,_eventPanel,loc,modelsList,_layerModel.getName()); 
        
        getContentPane().add(_eventTitlePanel,BorderLayout.NORTH);
        _eventSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,_eventPanel,_eventMapPanel);
        _eventSplitPane.setResizeWeight(1);
        _eventSplitPane.setOneTouchExpandable(false);
        _eventSplitPane.setDividerSize(10);
        this.getContentPane().add(_eventSplitPane,BorderLayout.CENTER);
        
        _eventSplitPane.validate();
        
        _eventPanel.setSize(new Dimension((int)((double)getWidth()*_eventSplitPaneDividerPosition)
                ,getHeight()-_eventTitlePanel.getPreferredSize().height));
        _eventPanel.setMinimumSize(new Dimension(600,600));
        _eventPanel.setWaveDisplayParams();
        
        _eventSplitPane.setSize(getWidth()-10,getHeight()-_eventTitlePanel.getPreferredSize().height);
        _eventSplitPane.setDividerLocation(_eventSplitPaneDividerPosition);
        _eventTitlePanel.validate();
        _eventSplitPane.addComponentListener(this);
        _eventPanel.addComponentListener(this);
        
        return true;
    }
    
    /**
     * Excludes MLv station magnitudes more than two population standard deviations from the mean
     * of those in use. E.g. five values of 3.0 and one of 4.2 give mean 3.2 and deviation about
     * 0.447, so 4.2 has z about 2.24 and is excluded while 3.0 stays.
     */
    void deferMagnitudes(Location loc) {
        double sum = 0;
        double standardDeviation = 0;
        int length = 0;
        for (Seismograph seis : loc._seisList) {
            Magnitude mag = seis.getMagnitude("MLv");
            if (mag != null && mag.hasValue() && mag.use()) {
                length++;
                sum += mag.getValue();
            }
        }
        double mean = 0;
        if (length != 0) {
            mean = sum/length;
        }
        for (Seismograph seis : loc._seisList) {
            Magnitude mag = seis.getMagnitude("MLv");
            if (mag != null && mag.hasValue() && mag.use()) {
                standardDeviation += Math.pow(mag.getValue() - mean, 2);
            }
        }
        standardDeviation = Math.sqrt(standardDeviation/length);
        if (standardDeviation != 0) {
            for (Seismograph seis : loc._seisList) {
                Magnitude mag = seis.getMagnitude("MLv");
                if (mag != null && mag.hasValue() && mag.use()) {
                    double z = Math.abs(mag.getValue() - mean)/standardDeviation;
                    if (z > 2) {
                        mag.setUse(false);
                    }
                }
            }
        }
    }
    
    @Override
    public void updateLocation() {
        updateLocation(true);
    }

    /**
     * Relocates, then updates the event panel and title; map errors are only printed so a failed
     * map redraw does not stop the update.
     */
    public void updateLocation(boolean updateMap) {
        _event.doLocation();
        _eventPanel.setLocation(_event.getLocation());
        _eventTitlePanel.update(_event.getLocation());
        if(updateMap) {
            try {
                _eventMap.remakeMap(_event.getLocation());
            } catch(Exception e) {
                System.out.println(e.getMessage());
                System.out.println(Arrays.toString(e.getStackTrace()));
            }
        }
    }
    
    @Override
    public void toggleDepthLock(boolean constrained) {
        _event.setDepthConstraint(constrained);
        updateLocation();
    }
    
    /**
     * Acts only when the depth changes or a map update is requested; setting a depth always turns
     * the depth constraint on before relocating.
     */
    @Override
    public void changeEventDepth(int depth,boolean updateMap) {
        if(_event.getLocation()._param.depth != depth || updateMap) {
            _event.setDepthConstraint(true);
            _event.getLocation()._param.depth = depth;
            updateLocation(updateMap);
        }
    }
    
    @Override
    public void toggleEventView(boolean eventUI) {
        toggleEventView(eventUI,null);
    }

    /**
     * Switches between the wave view and the event view; it needs at least 3 arrivals and 2 sites.
     * Entering builds the event or refreshes its arrivals and location and hides the wave UI;
     * leaving saves the map divider fraction, rebuilds expected arrivals, shows the chosen station
     * or all channels, and copies arrivals back to the data set.
     */
    public void toggleEventView(boolean eventUI, Channel chan) {
        if(_data == null) return;
        if ((_data.getArrivals().size() < 3) || (_data.getSites().size() < 2)) return;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        if(eventUI) {
            if(_event == null) {
                if(!initEventUI()) {
                    setCursor(null);
                    return;
                }
            } else {
                _event.updateArrivals(_data);
                if(_eventPanel != null) {
                    _eventPanel.updateArrivals();
                }
                updateLocation();
            }
            fMenuBar.setVisible(false);
            _wavePanel.setVisible(false);
            _titlePanel.setVisible(false);
            _waveFourierSplit.setVisible(false);
            _eventPanel.setVisible(true);
            _eventTitlePanel.setVisible(true);
            _eventSplitPane.setVisible(true);
            _eventSplitPane.setDividerLocation(_eventSplitPaneDividerPosition);
            _eventPanel.setWaveDisplayParams();
        } else {
            // The divider is kept as a fraction of the split width, e.g. 840 of 1200 pixels gives
            // 0.7; a zero result falls back to 0.7.
            if(_eventSplitPane.getDividerLocation() > 0) {
            _eventSplitPaneDividerPosition =
                _eventSplitPane.getDividerLocation() /
                _eventSplitPane.getSize().getWidth();
            }
            if(_eventSplitPaneDividerPosition == 0.0) {
                _eventSplitPaneDividerPosition = 0.7;
            }
            if(_event != null) {
                _event.makeExpectedArrivals();
            }
            _eventPanel.setVisible(false);
            _eventTitlePanel.setVisible(false);
            _eventSplitPane.setVisible(false);
            fMenuBar.setVisible(true);
            _wavePanel.setVisible(true);
            _titlePanel.setVisible(true);
            _waveFourierSplit.setVisible(true);

            if(chan != null) {
                _wavePanel.setVisibleChannels(chan.getSiteCode());
            }
            else {
                _wavePanel.setVisibleChannels("All");
                fChannelMenu.setSelected("All");
            }
            _event.updateSdsArrivals();
            _wavePanel.full();
            positionPanels();
        }
        setWaveDisplayParams();
        setCursor(null);
        // Returning focus to the root pane keeps the WHEN_FOCUSED key bindings working after the
        // switch.
        JRootPane r = getRootPane();
        r.requestFocus();
    }

    /**
     * Empty when the event has no location; otherwise the location's summary as produced by
     * getSummary(5, 2).
     */
    @Override
    public String getEventSummary() {
        if(_event.getLocation() != null) {
            return _event.getLocation().getSummary(5, 2);
        }
        return "";
    }
}
