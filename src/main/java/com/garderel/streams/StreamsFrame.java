/*
 * Builds and runs the main Swing window for the live stream display: a null-layout content pane
 * that stacks a menu bar, a title panel, and a scrolled wave panel above a timeline, all placed by
 * hand in positionPanels whenever the frame is resized. Data reach the view through
 * setDisplaySiteDataSet, which creates the timeline and wave panel on its first call and
 * afterwards only hands over the new dataset. The property objects are static fields of
 * StreamsLogic, reached through static getters. User commands arrive through actionPerformed and
 * through the nested Display menu, which rebuilds itself each time it opens. Alerts show an
 * auto-dismissing dialog, append to an in-memory history and to a monthly log file, and events
 * also send email on a background thread. makeWebImage paints the channel panels and timeline into
 * an off-screen image that it passes to LSHttp.
 */
package com.garderel.streams;

import com.garderel.eqalert.Alert;
import com.garderel.eqalert.AlertListener;
import com.garderel.eqwave.EqWaveApp;
import com.garderel.eqwave.EqWaveProps;
import com.garderel.eqwave.WaveFrame;
import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.kelunjimeta.KelunjiMetaFetcherAndSender;
import com.garderel.gui.AutoDismissDialog;
import com.garderel.gui.Dpi;
import com.garderel.gui.MenuScroller;
import com.garderel.gui.Screens;
import com.garderel.gui.VersionDialog;
import com.garderel.net.EmailClient;
import com.garderel.props.EqAlertProps;
import com.garderel.props.LongNameProps;
import com.garderel.streams.wave.LSSiteDataSet;
import com.garderel.util.FileUtil;
import com.garderel.util.LogFile;
import com.garderel.util.Os;
import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;
import com.garderel.wave.Channel;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SiteProps;
import com.garderel.wave.Waveform;
import com.garderel.wavegui.ChannelPanel;
import com.garderel.wavegui.ChannelPropertiesDialog;
import com.garderel.wavegui.ResizablePanel;
import com.garderel.wavegui.SiteDataSetPanel;
import com.garderel.wavegui.TimeLine;
import com.garderel.wavegui.WaveSaveAsChooser;
import com.garderel.wavegui.gecko.GeckoSettingsDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.QuitHandler;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The frame is its own listener for window, component, menu and alert events. Only resize, window
 * open/close and action events do any work here; the other callbacks are empty.
 */
public class StreamsFrame extends JFrame implements ActionListener,
		ComponentListener, WindowListener, MenuListener, AlertListener {

	/**
	 * 0xFFFFFF is 16777215, the largest unsigned 24-bit value, held as a float.
	 */
	public static float MAX_24BIT = (float) 0xFFFFFF;

	private LSTitlePanel _titlePanel = null;
	private LSSiteDataSetPanel _wavePanel = null;
	private TimeLine _timelinePanel = null;

	/**
	 * The vertical scrollbar is always shown, so the wave panel width that positionPanels derives
	 * (scroller width minus scrollbar width) stays stable. There is no horizontal bar because the
	 * panel is sized to the viewport width.
	 */
	private final JScrollPane _waveScroller = new JScrollPane(
			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    /**
     * Null-layout holder for the scroller and the timeline. positionPanels places both, with the
     * timeline pinned along the holder's bottom edge.
     */
    private final JPanel _waveTimelinePanel = new JPanel();

	private final JMenuItem _menuWaves = new JMenuItem("Open with Waves");
	private final JMenuItem _menuArchive = new JMenuItem("Open Wave Archive");
	private final JMenuItem _menuTrigArchive = new JMenuItem("Open Trigger Archive");
	private final JMenuItem _menuSettings = new JMenuItem("Settings");
	private final JMenu _menuGeckoSettings = new JMenu("Gecko Settings");
	private final JMenuItem _menuQuit = new JMenuItem("Quit");
	private final JMenuItem _menuSaveAs = new JMenuItem("Save As...");

	private final JMenuItem _menuShowAlerts = new JMenuItem("Show Alerts");
	private final JMenuItem _menuAbout = new JMenuItem("About...");
	private final DisplayMenu _displayMenu = new DisplayMenu("Display");
	private final JMenuBar _menuBar = new JMenuBar();
	/**
	 * Menus use 1.5 times the default font size. KHFONT is half the default size times 1.5, so a
	 * 12-point default gives 18-point menus and a 9-point KHFONT.
	 */
	Font MENUFONT = _displayMenu.getFont().deriveFont(_displayMenu.getFont().getSize() * 1.5f);
	Font KHFONT = MENUFONT.deriveFont(((_displayMenu.getFont().getSize() / 2.0f) * 1.5f));
	Font MENUITEMFONT = _menuAbout.getFont().deriveFont(_menuAbout.getFont().getSize() * 1.5f);

	private final JMenuItem _menuFilter = new JMenuItem(
			"Apply Filter to all channels");

	LSSettingsDialog _settingsDialog = null;
	GeckoSettingsDialog _geckoDialog = null;

	EqWaveApp _waveApp = null;
	/**
	 * Classpath sound resource passed to AutoDismissDialog each time an alert dialog pops up.
	 */
	String _ding = "/com/garderel/streams/graphics/ding.wav";
	VersionDialog _versionDialog = null;

	/**
	 * Alert messages, one per line, without timestamps. addAlertHistory trims it and the Show
	 * Alerts item displays it.
	 */
	String _msgHistory = "";

	private AboutHandler _aboutHandler;
	private QuitHandler _quitHandler;

	private StreamsLogic _logic = null;

	public StreamsFrame(StreamsLogic logic) {
		_logic = logic;
	}

	public StreamsLogic logic() {
		return _logic;
	}

	public void updateInfoPanels() {
		_wavePanel.updateInfoPanels();
		logic().setDescriptions();
	}

	/**
	 * The timeline is built before the wave panel because the panel's constructor takes it.
	 * setSdsPanel then links the timeline back to the panel once the panel exists. Both are
	 * created together only on the first call; later calls reuse them.
	 */
	public void setDisplaySiteDataSet(LSSiteDataSet sds, boolean changed) {
		if (_timelinePanel == null) {
			_timelinePanel = new LSTimeLine(_wavePanel);
			_timelinePanel.setXOffset(1);

			_waveTimelinePanel.removeAll();
            _waveTimelinePanel.setLayout(null);

            _waveTimelinePanel.add(_waveScroller);
			_waveTimelinePanel.add(_timelinePanel);
		}

		if (_wavePanel == null) {
			_wavePanel = new LSSiteDataSetPanel(getLiveProps(), _timelinePanel, this);
			_wavePanel.setStaLtaProps(getSiteProps());
			_wavePanel.setTitlePanel(_titlePanel);
			_waveScroller.setViewportView(_wavePanel);
		}
		_timelinePanel.setSdsPanel(_wavePanel);
		_wavePanel.setSiteDataSet(sds, changed);
		_wavePanel.setZeroCorrectionMode(Waveform.NOZERO);
		// The scrollbar is enabled only when the panel and scroller heights differ by more than 8
		// pixels. For example, 600 against 596 leaves it disabled.
		int delta = Math.abs(_wavePanel.getHeight() - _waveScroller.getHeight());
		_waveScroller.getVerticalScrollBar().setEnabled(delta > 8);

		// Display modes are reapplied after every dataset change. Clearing the changed flag last
		// means a freshly set dataset does not count as an unsaved edit.
		_wavePanel.setPressureMode(2);
		_wavePanel.repaint();
		_wavePanel.setChanged(false);
	}

	/**
	 * Static getters expose the single property objects held by StreamsLogic, so every caller
	 * shares the same instances.
	 */
	public static StreamsProps getLiveProps() {
		return StreamsLogic.LIVEPROPS;
	}

	public static SiteProps getSiteProps() {
		return StreamsLogic.SITEPROPS;
	}

	public static EqAlertProps getEqAlertProps() {
		return StreamsLogic.EQALERTPROPS;
	}

	public static LongNameProps getLongNameProps() {
		return StreamsLogic.NAMEPROPS;
	}

	public SiteDataSetPanel getWavePanel() {
		return _wavePanel;
	}

	/**
	 * Does nothing until setDisplaySiteDataSet has created the wave panel.
	 */
	public void setDisplayAccelMode(int mode) {
		if (_wavePanel != null) {
			_wavePanel.setAccelMode(mode);
		}
	}

	/**
	 * Builds the title panel, the wave/timeline holder and the menu bar under a null layout. It
	 * also restores the saved window position, wires the listeners and, on macOS, the About and
	 * Quit handlers. loadDisplayLevels dereferences _wavePanel, so setDisplaySiteDataSet must run
	 * before init. Because _titlePanel only comes into being here, init re-links it into an
	 * existing wave panel.
	 */
	public final void init() {
		final StreamsFrame thus = this;
		// The dialogs are built later on the event dispatch thread, queued with invokeLater. Until
		// that runs, _geckoDialog, _versionDialog and _settingsDialog stay null, and the show
		// methods use them directly.
		Runnable t = new Runnable() {
			public void run() {
				_geckoDialog = new GeckoSettingsDialog(thus, true);
				_geckoDialog.init(Streams.HUB_PROPS.getBaseArchiveFolder());
				_geckoDialog.setProperties(getLiveProps());

				_versionDialog = new VersionDialog(thus);

				_settingsDialog = new LSSettingsDialog(thus, true);
				_settingsDialog.init(thus);
			}
		};
		EventQueue.invokeLater(t);

		setBackground(Color.white);

		_titlePanel = new LSTitlePanel(this);
		if (_wavePanel != null) _wavePanel.setTitlePanel(_titlePanel);
		getContentPane().add(_titlePanel);

		// SIMPLE_SCROLL_MODE repaints the whole viewport on each scroll. The unit increment makes
		// one scroll step 40 pixels.
		_waveScroller.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		_waveScroller.getVerticalScrollBar().setUnitIncrement(40);
		getContentPane().add(_waveTimelinePanel);
		getContentPane().remove(_menuBar);
		getContentPane().setLayout(null);

		// Put this frame in bounds
		int left = getLiveProps().getWindowLeft();
		int top = getLiveProps().getWindowTop();
		int wid = getLiveProps().getWindowWidth();
		int hei = getLiveProps().getWindowHeight();
		Screens.positionInBounds(this, left, top, wid, hei);

		// The menu bar is added to the content pane as an ordinary component, not installed with
		// setJMenuBar, so positionPanels sizes it along with the other panels.
		getContentPane().add(_menuBar);

		makeMenuBar();
		 makeMenuBarItems();

		 _menuBar.revalidate();

		 // The filter panel is created by LSTitlePanel; it is seeded with the saved filter index
		 // that storePrefs writes back.
		 LSFilterPanel fp = _titlePanel.getLSFilterPanel();
		 fp.setFilterIndex(getLiveProps().getFilterIndex());

		 addWindowListener(this);
		 addComponentListener(this);
		 _waveScroller.addComponentListener(this);
		 // With DO_NOTHING_ON_CLOSE, closing goes only through windowClosing and then quit. If the
		 // user answers No, the frame stays open.
		 setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		 setFocusable(true);

		 URL iconUrl = this.getClass().getResource("/com/garderel/streams/graphics/streams64.png");
		 ImageIcon icon = new ImageIcon(iconUrl);
		 setIconImage(icon.getImage());
		 String title = Streams.PROGRAMNAME + " " + Streams.VERSION;
		 setTitle(title);

		 loadDisplayLevels();

			// Glue after the Display menu takes up the remaining width of the menu bar.
			_menuBar.add(Box.createHorizontalGlue());

		if (Os.isMac()) {

			_aboutHandler = e -> { showAbout(); };
			Desktop.getDesktop().setAboutHandler(_aboutHandler);

			// The macOS quit request goes ahead only when quit() returns true; otherwise it is
			// cancelled.
			_quitHandler = (e, response) -> {
								if (quit()) {
									response.performQuit();
								} else {
									response.cancelQuit();
								}
							};
			Desktop.getDesktop().setQuitHandler(_quitHandler);

		}
	}

	/**
	 * Saves the window bounds as left, top, right and bottom, where right = x + width (x 100 and
	 * width 800 store 900). It also saves wave panel state, the filter index and event-detection
	 * settings. A failed store is only printed. Both _wavePanel and _titlePanel must already
	 * exist.
	 */
	public void storePrefs() {
		_wavePanel.storeProps();
		getLiveProps().setWindowLeft(getLocation().getX());
		getLiveProps().setWindowTop(getLocation().getY());
		getLiveProps().setWindowRight(getLocation().getX()
				+ getSize().getWidth());
		getLiveProps().setWindowBottom(getLocation().getY()
				+ getSize().getHeight());
		LSFilterPanel fp = _titlePanel.getLSFilterPanel();
		if (fp != null) {
			getLiveProps().setFilterIndex(fp.getFilterIndex());
		}
		logic().updateEventDetectProps();
		try {
			getLiveProps().store();
		} catch (IOException ioe) {
			System.out.println("Can't store prefs: " + ioe.getMessage());
		}
	}

	/**
	 * Cached preferred height of the menu bar. Any value under 8 is treated as not yet measured
	 * and is recomputed on the next layout.
	 */
	private int menuHeight = 0;

	/**
	 * Lays out top to bottom: the menu bar at y 0, the title panel below it at its preferred
	 * height, and the wave/timeline holder filling the rest. Any Throwable is reported through
	 * Streams.showException rather than thrown into the AWT resize event.
	 */
	public void positionPanels() {
		try {
			int y = 0;
			Dimension s = getContentPane().getSize();

			_menuBar.setLocation(0, 0);
			if (menuHeight < 8) {
				Dimension menuSize = _menuBar.getPreferredSize();
				menuHeight = menuSize.height;
			}
			y += menuHeight;
			_menuBar.setSize(s.width, menuHeight);

			int oldy = _titlePanel.getY();
			// Each panel is moved only when its y actually differs from the computed one.
			if (y != oldy) {
				_titlePanel.setLocation(0, y);
			}
			Dimension titleSize = _titlePanel.getPreferredSize();
			titleSize.width = s.width;
			_titlePanel.setSize(titleSize);
			y += titleSize.height;

			oldy = _waveTimelinePanel.getY();
			if (oldy != y) {
				_waveTimelinePanel.setLocation(0, y);
			}

			int wtw = s.width;
			// Example: a content pane 800 high, a 24-pixel menu and a 60-pixel title leave a
			// 716-pixel holder. The scroller inside it then gets 716 - TIMELINE_HEIGHT - 6.
			int wth = s.height - titleSize.height - menuHeight;
			_waveTimelinePanel.setSize(wtw, wth);

			if (_wavePanel != null) {
				_waveScroller.setLocation(0, 0);
				_waveScroller.setSize(wtw, wth - TimeLine.TIMELINE_HEIGHT - 6);
				int scrolh = _waveScroller.getHeight();
				// Example: a 1000-pixel scroller with a 15-pixel scrollbar gives 1000 - 15 + 1 =
				// 986 for the wave panel width.
				int ww = wtw - _waveScroller.getVerticalScrollBar().getWidth() + 1;

				int minHeight = _wavePanel.getMinHeight(scrolh);

				int finalHeight = Math.max(scrolh, minHeight);

				_wavePanel.setSize(ww, scrolh);
				_wavePanel.repaint();
			}

			if (_timelinePanel != null) {
				// The timeline sits at holder height minus TIMELINE_HEIGHT plus 2, and its width
				// follows the wave panel. _wavePanel is non-null here because
				// setDisplaySiteDataSet creates it together with the timeline.
				_timelinePanel.setLocation(0, _waveTimelinePanel.getHeight() - TimeLine.TIMELINE_HEIGHT + 2);
				_timelinePanel.setSize(_wavePanel.getWidth(), TimeLine.TIMELINE_HEIGHT);
			}
			_menuBar.revalidate();
			_titlePanel.revalidate();

		} catch (Throwable t) {
			Streams.showException(t);
		}
	}

	public void windowOpened(WindowEvent e) {
		positionPanels();
	}
	public void windowClosing(WindowEvent e) {
		quit();
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}
	public void windowDeiconified(WindowEvent e) {
	}
	public void windowActivated(WindowEvent e) {
	}
	public void windowDeactivated(WindowEvent e) {
	}

	/**
	 * Last viewport height applied to the wave panel. The scroller branch of componentResized
	 * refits the panel only when this height changes.
	 */
	private int _prevScrollerHeight = 0;

	/**
	 * A resize of the frame re-runs the full layout. A resize of the scroller (registered in init)
	 * refits the wave panel to the viewport and caps channel height at the viewport height minus
	 * 4. When only the viewport width changes, that branch does nothing.
	 */
	public void componentResized(ComponentEvent e) {
		if (e.getComponent() == this) {
			positionPanels();
		}
		if (e.getComponent() == _waveScroller && _wavePanel != null) {
			_wavePanel.setLocation(0, 0);

			int wid = _waveScroller.getViewportBorderBounds().width;
			int hi = _waveScroller.getViewportBorderBounds().height;
			if (_prevScrollerHeight != hi) {
				_wavePanel.setMaxChannelHeight(hi - 4);
				_wavePanel.setSize(wid, hi);
				_prevScrollerHeight = hi;
			}
		}
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}

	/**
	 * Dispatches by comparing the event source with known components. The open, archive, save and
	 * Show Alerts items return early. Settings and Quit fall through to the later checks, none of
	 * which match their sources. The filter branch reads the pass bands from the filter panel and
	 * filters with a channel grouping of 4 and an index of 1.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source == _menuWaves) {
			openWithWaves();
			return;
		}
		if (source == _menuArchive) {
			openWaveArchive();
			return;
		}
		if (source == _menuTrigArchive) {
			openTrigArchive();
			return;
		}
		if (source == _menuSaveAs) {
			saveAs();
			return;
		}
		if (source == _menuSettings) {
			showSettings();
		}
		if (source == _menuQuit) {
			quit();
		}

		if (_wavePanel != null) {
			boolean displayAltered = false;

			if (displayAltered) {
				_wavePanel.setWaveDisplayParams();
				_wavePanel.repaintWaveAndTimeline();
			}
		}

		if (source == _menuShowAlerts) {
			MsgHistoryDialog.show(this, _msgHistory);
			return;
		}

		LSFilterPanel filterPanel = _titlePanel.getLSFilterPanel();

		if (source == _menuFilter
				|| (_titlePanel != null && source == filterPanel.getFilterButton())) {
			float lowPass = filterPanel.getLowPass();
			float highPass = filterPanel.getHighPass();
			int filterIndex = filterPanel.getFilterIndex();
			filter(filterIndex, highPass, lowPass, 4, 1);
		}

		// After a choice in the filter combo, keyboard focus moves off it.
		if (source == filterPanel.getFilterCombo()) {
			filterPanel.getFilterCombo().transferFocus();
		}

		if (source == _menuAbout)  {
			showAbout();
		}
	}

	/**
	 * Uses the dialog built by the runnable that init queued, so that runnable must already have
	 * run.
	 */
	public void showVersionDialog() {
		_versionDialog.setVisible(true);
	}
	/**
	 * Stores the properties before opening the dialog so it sees current values, and passes it the
	 * station names from the current dataset. After setVisible returns, it reloads the properties
	 * if they were modified and reapplies them in order: XML fetch timer, event detection, FTP,
	 * then the wave display.
	 */
	public void showSettings() {
		try {
			getLiveProps().store();
			_settingsDialog.refresh();

			ArrayList<String> stations = new ArrayList<String>();
			LSSiteDataSet data = logic().data();
			if (data != null && data.getChildren() != null) {
				for (SeisItem si : data.getChildren().values()) {
					stations.add(si.getName());
				}
			}
			_settingsDialog.setActiveStations(stations);

			_settingsDialog.setLocation(this.getX() + 50, this.getY() + 30);
			_settingsDialog.setVisible(true);

			if (getLiveProps().isModified()) {
				getLiveProps().load();
			}

			_logic._xmlFetcher.restartTimer();

			logic().updateEventDetectProps();
			logic().setupFtp();

			_wavePanel.setWaveDisplayParams();
			_wavePanel.repaintWaveAndTimeline();

			logic().clearDescriptions();

		} catch (IOException ioe) {
			System.out.println("Can't read properties: " + ioe.getMessage());
		}
	}

	/**
	 * Writes "localhost" to the khaddress property before building the dialog. The title depends
	 * on how many sites the item has: 0 gives "No Geckos", 1 the singular title, and more the
	 * plural.
	 */
	public void getFromKelunjiHub(SeisItem si) {
		getLiveProps().put("khaddress", "localhost");
		KHDialog d = new KHDialog(this, getLiveProps(), si);
		d.showLocalTime(getLiveProps().getShowLocalTime());
		int sz = si.getSites().size();
		if (sz == 0) {
			d.setTitle("No Geckos");
		} else if (sz ==1) {
			d.setTitle("Get from Gecko");
		} else {
			d.setTitle("Get from Geckos");
		}
		d.setVisible(true);
	}

	/**
	 * A null channel is ignored. Otherwise the channel's site code and its site's serial number
	 * become the station and id.
	 */
	public void showGeckoSettings(Channel chan) {
		if (chan != null) {
			String stn = chan.getSiteCode();
			String id = chan.getSite().getSerialNo();
			showGeckoSettings(stn, id);
		}
	}
	/**
	 * Stores the properties first so the dialog is loaded with current values. An IOException is
	 * only printed.
	 */
	public void showGeckoSettings(String stn, String id) {
		try {
			getLiveProps().store();
			_geckoDialog.setProperties(getLiveProps());
			_geckoDialog.setChannel(stn, id);
			_geckoDialog.setDialogLocation();
			_geckoDialog.setVisible(true);
			_geckoDialog.revalidate();

		} catch (IOException ioe) {
			ioe.printStackTrace(System.err);
			System.out.println("Can't read properties: " + ioe.getMessage());
		}
	}

	public void showAbout() {
		LSAboutDialog d = new LSAboutDialog(this, true);
		d.setVisible(true);
	}

	/**
	 * Filters the wave panel, then saves the filter index and panel properties and refreshes the
	 * info panels and the display.
	 */
	public void filter(int filterIndex, final float highPass,
			final float lowPass, final int channelGrouping, final int index) {
		_wavePanel.doFilter(highPass, lowPass, channelGrouping, index);
		_wavePanel.setFilterIndex(filterIndex);
		_wavePanel.storeProps();
		_wavePanel.updateInfoPanels();
		_wavePanel.repaint();
	}

	public LSSiteDataSet data() {
		return logic().data();
	}

	/**
	 * Returns true only when a file was written and its path saved. It needs data with a start
	 * calendar. The chooser opens in the parent of the last saved path, so /data/out/a.gz opens
	 * /data/out; a path with no parent is used as it stands. The full file path is saved
	 * afterwards, which is why the parent is taken on the next call.
	 */
	public boolean saveAs() {
		if (data() != null) {
			SeisCalendar cal = data().getStartCalendar();
			if (cal != null) {
				// Default location is "Saving as" directory
				String defParent = getLiveProps().getSaveAsFolder();
				File parentFile = new File(defParent).getParentFile();
				String defFolder = defParent;
				if (parentFile != null) {
					defFolder = parentFile.getAbsolutePath();
				}

				WaveSaveAsChooser chooser = new WaveSaveAsChooser(data(),
						null, getLiveProps(), new File(defFolder));
				int returnVal = chooser.showSaveDialog(this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File destFile = chooser.getSelectedFile();
					try {
						if (!save(destFile, chooser.getFileFormat())) {
							return false;
						}

						String path = destFile.getAbsolutePath();
						getLiveProps().setSaveAsFolder(path);
						getLiveProps().store();

						return true;
					} catch (IOException ie) {
						JOptionPane.showMessageDialog(this, destFile.getName()
								+ " could not be saved.", "Error Saving",
								JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Asks before overwriting an existing file; any answer other than Yes returns false and leaves
	 * the file untouched. A name ending in .gz wraps the stream in GZIP. Closing that stream
	 * writes the gzip trailer before try-with-resources closes the file stream. The changed flag
	 * is cleared only after the write succeeds, and an IOException goes to the caller.
	 */
	public boolean save(File f, WaveFormat format) throws IOException {
		String name = f.getName();
		if (f.exists()) {
			int result = JOptionPane.showConfirmDialog(this, "\"" + name
					+ "\" already exists.  Overwrite this file?", "Overwrite?",
					JOptionPane.YES_NO_OPTION);
			if (result != JOptionPane.YES_OPTION) {
				return false;
			}
		}
		try (BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(f))) {
			OutputStream os;
			if (name.endsWith(".gz")) {
				os = new GZIPOutputStream(bos);
			} else {
				os = bos;
			}

			format.write(data(), os);
			os.flush();
			os.close();
		}
		_wavePanel.setChanged(false);
		return true;
	}

	/**
	 * Preferences are stored even if the user then declines. On Yes, the ingestors are stopped and
	 * the process exits. Any Throwable while storing or asking is shown, and the process still
	 * stops the ingestors and exits. The method returns false when the user declines, which the
	 * macOS handler turns into a cancelled quit.
	 */
	public boolean quit() {
		boolean okay = false;
		try {
			storePrefs();
			if (askQuit()) {
				_logic.stopInjestors();
				System.exit(0);
				okay = true;
			}
		} catch (Throwable e) {
			Streams.showException(e);
			_logic.stopInjestors();
			System.exit(0);
		}
		return okay;
	}

	/**
	 * The options "Yes" and "No" are indices 0 and 1, and YES_OPTION is 0, so only Yes returns
	 * true. Closing the dialog counts as No. Padding is 20 pixels scaled by Dpi, doubled on the
	 * right: a multiplier of 1.5 gives 30, 30, 30, 60.
	 */
	boolean askQuit() {
		Object[] options = { "Yes", "No" };
		JLabel label = new JLabel("Quit Streams?");
		Font labelFont = label.getFont().deriveFont(Font.BOLD);
		int twenty = (int)(20 * Dpi.sizeMultiplier());
		EmptyBorder border = new EmptyBorder(twenty, twenty, twenty, twenty * 2);
		label.setBorder(border);
		label.setFont(labelFont);
		int choice = JOptionPane.showOptionDialog(this, label, "QUIT",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				options, options[0]);
		return choice == JOptionPane.YES_OPTION;
	}

	private void makeMenuBar() {
		_menuBar.add(_displayMenu);
		brightenMenu();
		formatMenus();
	}

	private void formatMenus() {
		formatMenu(_displayMenu);
	}

	/**
	 * Recurses into submenus, giving menus MENUFONT with margins and leaf items MENUITEMFONT.
	 */
	private void formatMenu(JMenu menu) {
		menu.setFont(MENUFONT);
		menu.setMargin(new Insets(2, 10, 2, 10));
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenu) {
				formatMenu((JMenu)c);
			} else if (c instanceof JMenuItem) {
				c.setFont(MENUITEMFONT);
			}
		}
	}

	/**
	 * Sums the RGB components of the menu bar background. Above 300 (light grey at 238 per channel
	 * sums to 714), the first menu's foreground is kept for all top-level elements. A darker
	 * background, such as 60 per channel summing to 180, uses a brightened light grey. Index 0
	 * exists because makeMenuBar adds the Display menu first.
	 */
	private void brightenMenu() {
		Color menuBackground = _menuBar.getBackground();
		int menuBrightness = menuBackground.getBlue()
				+ menuBackground.getGreen() + menuBackground.getRed();
		Color fore;
		if (menuBrightness > 300) {
			fore = (((Component) _menuBar.getSubElements()[0])
					.getForeground());
		} else {
			fore = Color.lightGray.brighter();
		}
		MenuElement[] mes = _menuBar.getSubElements();
		for (MenuElement me : mes) {
			((Component) me).setForeground(fore);
		}
	}

	/**
	 * The only top-level menu. menuSelected rebuilds it each time it opens, so its site entries
	 * follow the current dataset and site list.
	 */
	public class DisplayMenu extends JMenu implements ActionListener, MenuListener {
		public DisplayMenu(String title) {
			super(title, true);
		}

		/**
		 * Removing and then re-adding itself as menu listener leaves exactly one registration
		 * however often fill runs. The shared frame-level items get the frame as listener only
		 * when they have none, so repeated fills do not stack listeners.
		 */
		public void fill() {
			this.removeMenuListener(this);
			this.addMenuListener(this);
			this.removeAll();

			add(_menuShowAlerts);
			if (_menuShowAlerts.getActionListeners().length == 0) {
				_menuShowAlerts.addActionListener(StreamsFrame.this);
				_menuShowAlerts.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
						   java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
			}

			add(_menuSettings);
			if (_menuSettings.getActionListeners().length == 0) {
				_menuSettings.addActionListener(StreamsFrame.this);
				_menuSettings.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD,
						   java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
			}

			this.add(_menuGeckoSettings);
			_menuGeckoSettings.removeAll();

			// Each entry reads station.id from the fetcher's site list and keeps its own station
			// and id for showGeckoSettings. A read failure is only printed and leaves the submenu
			// empty.
			KelunjiMetaFetcherAndSender fetcher = new KelunjiMetaFetcherAndSender(PropertyFile.STREAMS_DIR);
			try {
				ArrayList<String[]> sites = fetcher.getSiteList();
				for (final String[] stuff : sites) {
					String s = stuff[0] + "." + stuff[1];
					JMenuItem mnu = new JMenuItem(s);
					mnu.addActionListener(new ActionListener() {
						String stn = stuff[0];
						String id = stuff[1];
						public void actionPerformed(ActionEvent ae) {
							showGeckoSettings(stn, id);
						} });
					_menuGeckoSettings.add(mnu);
				}
			} catch (IOException ex) {
				System.out.println(ex.getMessage());
			}

			this.addSeparator();
			// The channel-selection items go to DisplayMenu.actionPerformed, which uses the item's
			// label text as the selection.
			JMenuItem item3 = new JMenuItem("All Channels");
			this.add(item3);
			item3.addActionListener(this);
			item3 = new JMenuItem("Vertical Channels");
			this.add(item3);
			item3.addActionListener(this);

			if (data() != null && data().getChildren() != null && !data().getChildren().isEmpty()) {
				this.addSeparator();

				// Site names go into a TreeSet, so they are listed sorted and without duplicates.
				Iterator iter = data().getChildren().values().iterator();
				TreeSet<String> names = new TreeSet<String>();
				while (iter.hasNext()) {
					SeisItem si = (SeisItem) iter.next();
					names.add(si.getName());
				}
				iter = names.iterator();
				while (iter.hasNext()) {
					String sitename = (String) iter.next();
					item3 = new JMenuItem(sitename);
					_displayMenu.add(item3);
					item3.addActionListener(this);
				}
			}

			this.addSeparator();
			// These three items, and About and Quit below, go to the frame's actionPerformed
			// rather than to this menu.
			for (JMenuItem item : new JMenuItem[] { _menuSaveAs, _menuArchive, _menuTrigArchive }) {
				this.add(item);
				if (item.getActionListeners().length == 0) {
					item.addActionListener(StreamsFrame.this);
				}
			}

			this.addSeparator();
			this.add(_menuAbout);
			if (_menuAbout.getActionListeners().length == 0) {
				_menuAbout.addActionListener(StreamsFrame.this);
			}
			this.add(_menuQuit);
			if (_menuQuit.getActionListeners().length == 0) {
				_menuQuit.addActionListener(StreamsFrame.this);
			}

			formatMenu(_displayMenu);

			repaint();
		}

		/**
		 * The clicked item's label is passed to setVisibleChannels, then the layout is redone.
		 * Panel properties are stored for every event that reaches here.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() instanceof JMenuItem) {
				JMenuItem item = (JMenuItem) e.getSource();
				_wavePanel.setVisibleChannels(item.getText());
				positionPanels();
				_wavePanel.repaint();
			}
			_wavePanel.storeProps();
		}

		// MenuListener interface

		public void menuSelected(MenuEvent e) {
			fill();
		}

		public void menuDeselected(MenuEvent e) {
		}

		public void menuCanceled(MenuEvent e) {
		}
	}

	private void makeMenuBarItems() {
		// The scroller is attached before the first fill, so the long menu can scroll.
		MenuScroller.setScrollerFor(_displayMenu, 35, 125);
		_displayMenu.fill();

		formatMenus();
	}

	private BufferedImage _webImage = null;
	private Graphics2D _webGraphics = null;

	/**
	 * When the dialog reports a change, the dataset is reloaded through logic. The view's start
	 * time, duration and panel size states are captured before the reload and put back after it.
	 * The data is then marked as changed.
	 */
	public void showChannelProperties(final Channel chan) {
		ChannelPropertiesDialog dialog = new ChannelPropertiesDialog(this,
				chan);
		dialog.setVisible(true);
		if (dialog.isChanged()) {
			SeisCalendar start = _wavePanel.getStartCalendar();
			long dur = _wavePanel.getDurationMicrosecs();
			int[] states = _wavePanel.getSizeStates();
			logic().setSiteDataSet(data(), false);
			_wavePanel.setStartCalendar(start);
			_wavePanel.setDurationMicrosecs(dur);
			_wavePanel.setSizeStates(states);
			positionPanels();
			_wavePanel.setChanged(true);
		}
	}

	public void repaintTimeline() {
		logic().setDataTimeZoneHours();
		_wavePanel.repaintTimeline();
	}

	// MenuListener interface

	public void menuSelected(MenuEvent me) {
	}

	public void menuDeselected(MenuEvent me) {
	}

	public void menuCanceled(MenuEvent me) {
	}

	/**
	 * Clamps to between 1 and 1440 minutes (one day), so 0 becomes 1 and 2000 becomes 1440. The
	 * value is passed to rpd in seconds when rpd exists.
	 */
	public void setDisplayMinutes(int minutes) {
		if (minutes < 1) {
			minutes = 1;
		}
		if (minutes > (60 * 24)) {
			minutes = (60 * 24);
		}
		if (logic().rpd() != null)
			logic().rpd().setSeconds(minutes * 60);

		if (_wavePanel != null) {
			_wavePanel.setMinutes(minutes);
		}
	}

	public void displayAlert(Alert alert) {
		displayAlert("Alert " + alert.time, alert.message);
	}

	public void displayAlert(String title, String msg) {
		displayAlert(title, msg, JOptionPane.INFORMATION_MESSAGE);
	}

	public void displayAlert(String title, String msg, File f) {
		displayAlert(title, msg, JOptionPane.INFORMATION_MESSAGE, f);
	}

	public void displayAlert(String title, String msg, int iconType) {
		displayAlert(title, msg, iconType, null);
	}

	/**
	 * No dialog is shown while the frame is iconified, but the message is always added to the
	 * history. The dialog dismisses itself after 30000 ms (30 s), and a given file's name is
	 * appended on a new line.
	 */
	public void displayAlert(String title, String msg, int iconType, File f) {
		if (this.getState() != ICONIFIED) {
			if (f != null) msg += "\n" + f.getName();
			AutoDismissDialog.showMessageDialog(this, title, msg, 30000, false,
					iconType, _ding);
		}
		addAlertHistory(msg);
	}

	/**
	 * Once the history passes 20000 characters, only its last 15000 are kept. A timestamped line
	 * is appended to LOG_DIR/year/events.MM.txt, with the month zero-padded: a month value of 3
	 * gives events.03.txt. The year folder is created if it is missing, and write failures are
	 * only printed.
	 */
	public void addAlertHistory(String msg) {
		SeisCalendar now = new SeisCalendar();
		String full = now.getDateTimeText(0) + " -" + SeisFormat.fn
				+ msg + SeisFormat.fn;
		_msgHistory += msg + "\n";
		int len = _msgHistory.length();
		if (len > 20000) {
			_msgHistory = _msgHistory.substring(len - 15000);
		}
		MsgHistoryDialog.updateMsg(_msgHistory);
		int month = now.getMonth();
		String mnth;
		if (month < 10) {
			mnth = "0" + month;
		} else {
			mnth = "" + month;
		}
		String path = Streams.LOG_DIR + now.getYear() + "/";
		File f = new File(path);
		f.mkdirs();
		path += "events." + mnth + ".txt";
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(path, true));
			bw.write(full);
			bw.flush();
		} catch (IOException ioe) {
			System.out.println("Cant write log " + path);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException ioe) {
					System.out.println("Cant close " + path);
				}
			}
		}
	}

	/**
	 * Runs on its own thread. It clones the data between the wave panel's start and stop times,
	 * and creates the EqWaveApp once, reusing it afterwards. A display offset of 0 sets time-zone
	 * option 0 with 0 hours; any other offset, such as 10.0, sets option 1 with that offset.
	 * IOExceptions are logged.
	 */
	public void openWithWaves()
    {
		Thread thread = new Thread("open with waves") {
			public void run() {
				try {
					// Could be truncated data
					SiteDataSet sds = (SiteDataSet) data().clone(
							_wavePanel.getStartCalendar(),
							_wavePanel.getStopCalendar());

					if (_waveApp == null) {
						_waveApp = new EqWaveApp(false, null);
					}

					WaveFrame wf = WaveFrame.get(sds, false,
							_waveApp.getProps(), _waveApp);
					double tzo = data().getDisplayTimeZoneOffset();
					EqWaveProps ewp = wf.getWaveProps();
					if (tzo == 0.0) {
						ewp.setTimeZoneOption(0);
						ewp.setTimeZoneHours(0.0);
					} else {
						ewp.setTimeZoneOption(1);
						ewp.setTimeZoneHours(tzo);
					}
					ewp.store();

					wf.setDataTimeZoneHours();

					wf.setVisible(true);
				} catch (IOException t) {
					LogFile.add("Waves launcher crash.", t);
				}
			}
		};
		thread.start();
	}

	void showEvent(String msg) {
		showEvent(msg, null);
	}

	/**
	 * Shows the alert first. The email settings are read into finals on the calling thread before
	 * the sender thread starts. A file, when given, becomes the only attachment. A send failure is
	 * shown as an error alert queued back onto the event thread.
	 */
	void showEvent(final String msg, final File file) {
		displayAlert("Event", msg, file);

		final String eventMsg = msg;
		final File eventFile = file;
		final String recipients = getEqAlertProps().getEmailRecipients();
		final String sender = getEqAlertProps().getEmailSender();
		final String port = getEqAlertProps().getEmailPort();
		final String server = getEqAlertProps().getEmailServer();
		final String password = getEqAlertProps().getEmailSenderPassword();

		Thread thread = new Thread("alert email") {
			public void run() {
				try {
					File[] attachments = null;
					if (eventFile != null) {
						attachments = new File[1];
						attachments[0] = eventFile;
					}
					EmailClient.send("Trigger Event", eventMsg, server, port,
							sender, password, recipients, sender, attachments,
							null);
				} catch (Exception ex) {
					final String errMsg = "Unable to send email:\n" + ex.getMessage();
					EventQueue.invokeLater(() -> displayAlert("Email Error", errMsg,
							JOptionPane.ERROR_MESSAGE, null));
				}
			}
		};
		thread.start();
	}

	/**
	 * The image height is the sum of the channel panel heights plus the timeline height. The image
	 * is reallocated only when its size changes; if allocation fails it stays null and nothing is
	 * drawn. The paint lock is held throughout and released in finally.
	 */
	public void makeWebImage() {
		_wavePanel._makingWeb = true;
		_wavePanel.doPaintLock();
		try {
			int w = _wavePanel.getWidth();
			int h = 0;
			for (ChannelPanel c : _wavePanel.getChannelPanels()) {
				h += c.getHeight();
			}
			h += _timelinePanel.getHeight();
			if (w > 0 && h > 0) {

				int y = 0;

				if (_webImage == null
						|| (_webImage.getWidth() != w || _webImage.getHeight() != h)) {
					if (_webImage != null) {
						_webImage.flush();
						_webImage = null;
						_webGraphics = null;
					}
					try {
						_webImage = new BufferedImage(w, h,
								BufferedImage.TYPE_INT_RGB);
						_webGraphics = _webImage.createGraphics();
					} catch (Throwable t) {
						System.out.println("DmanitWeb Buffer too big:"
								+ t.getMessage());
						t.printStackTrace(System.err);
						if (_webImage != null) {
							_webImage.flush();
							_webImage = null;
							_webGraphics = null;
						}
					}
				}
				if (_webGraphics != null) {
					AffineTransform oldTransform = _webGraphics.getTransform();
					// Only panels whose size state matches are painted: state 2 when any panel is
					// in state MAX, otherwise state 1.
					int drawSize = 1;
					if (_wavePanel.getNumPanelsOfState(ResizablePanel.MAX) > 0) {
						drawSize = 2;
					}
					for (ChannelPanel cc : _wavePanel.getChannelPanels()) {
						LSChannelPanel c = (LSChannelPanel) cc;
						if (c.getSizeState() == drawSize) {
							_webGraphics.translate(0, y);
							int cwidth = c.getWidth();
							int cheight = c.getHeight();
							if (cwidth > 0 && cheight > 0) {
								c.paintComponent(_webGraphics);
								y = cheight;

								// The info panel's own image is drawn at the panel's right edge,
								// at x = panel width minus info width, for example 900 - 120 =
								// 780.
								int ww = cwidth - c._infoPanel.getWidth();
								BufferedImage bi = c._infoPanel.getWebImage();
								if (ww > 0 && bi != null) {
									_webGraphics.translate(ww, 0);
									_webGraphics.drawImage(bi, 0, 0, null);
									_webGraphics.translate(-ww, 0);
								}
							}
						}
					}
					_webGraphics.translate(0, y);
					_timelinePanel.drawSnapshot(_webGraphics);

					_webGraphics.setTransform(oldTransform);
					// White lines down the left and right edges
					_webGraphics.setColor(Color.white);
					_webGraphics.drawLine(0, 0, 0, h);
					_webGraphics.drawLine(w - 1, 0, w - 1, h);

					_webGraphics.setTransform(oldTransform);
					// LSHttp receives the same image object that later calls redraw into, as long
					// as the size is unchanged.
					LSHttp.setImage(_webImage);
				}
			}
		} finally {
			_wavePanel.doPaintUnlock();
		}
		_wavePanel._makingWeb = false;
	}

	/**
	 * An error dialog naming the folder appears when FileUtil.displayFolder returns false;
	 * openTrigArchive does the same for the trigger folder.
	 */
	private void openWaveArchive() {
		String dir = Streams.HUB_PROPS.getBaseArchiveFolder();
		if (!FileUtil.displayFolder(dir)) {
			JOptionPane.showMessageDialog(this, "Cannot open " + dir, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void openTrigArchive() {
		String dir = Streams.HUB_PROPS.getBaseTriggerFolder();
		if (!FileUtil.displayFolder(dir)) {
			JOptionPane.showMessageDialog(this, "Cannot open " + dir, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Flips the shared fixed-amplitude flag in SITEPROPS and sets the wave panel's
	 * _changedMinutes.
	 */
	protected void toggleFixedAmp() {
		boolean fixed = StreamsLogic.SITEPROPS.isFixedDisplayAmplitude();
		StreamsLogic.SITEPROPS.setIsFixedDisplayAmplitude(!fixed);
		_wavePanel._changedMinutes = true;
	}

    /**
     * Needs _wavePanel, so it can only run after setDisplaySiteDataSet.
     */
    void loadDisplayLevels() {
		_wavePanel.loadDisplayLevels();
    }
}
