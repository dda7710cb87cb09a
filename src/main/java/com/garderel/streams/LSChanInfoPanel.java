/*
 * Shows one channel's filter choice, site description, peak amplitude, three action buttons and
 * five site status lines, and repaints the same content into an off-screen image for the web view.
 * The panel is built with an LSChannelPanel: initComponents creates the widgets, then
 * initComponents2 sends button clicks to the channel panel, registers this panel as mouse listener
 * and runs organise. Hovering sets the channel panel's _enlargedy, and organise reads it through
 * mouseIsOver to decide whether buttons and stats are visible. The static LEVELS table, filled by
 * loadLevels, turns a value into an alert level in calcLevel, and getColor picks the matching
 * StreamsProps.LEVEL_COLORS entry. paint holds the site data set panel's paint lock while it
 * paints both the screen and the web image.
 */
package com.garderel.streams;

import com.garderel.fileformat.kelunjimeta.KelunjiMetaFetcherAndSender;
import com.garderel.gui.Dpi;
import com.garderel.gui.FlatComboBox;
import com.garderel.gui.MultiResolutionIcon;
import com.garderel.gui.ResizableButton;
import com.garderel.sitestatus.SiteStatus;
import com.garderel.util.Os;
import com.garderel.util.PropertyFile;
import com.garderel.wave.Channel;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SiteData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * The info panel of a channel panel, showing the filter, peak value and site status.
 *
 * <p>The panel is also painted into an off-screen image for the web version,
 * see {@link #webPaint()} and {@link #getWebImage()}.</p>
 */
public class LSChanInfoPanel extends JPanel implements MouseListener {
	
	/**
	 * The number of levels of alert. Level zero means the channel is quiet.
	 */
	public static final int NUM_LEVELS = 2;
	
	/**
	 * Constant indicating a channel is quiet.
	 */
	public static int LEVEL0 = 0;
	
	/**
	 * Constant indicating a channel is mildly excited.
	 */
	public static int LEVEL1 = 1;
	
	/**
	 * Constant indicating a channel is really excited.
	 */
	public static int LEVEL2 = 2;
	
	/**
	 * The number of different types of motion units.
	 */
	public static final int NUM_UNIT_TYPES = 10;
	
	/**
	 * The trigger levels for each motion unit and each alert level (1 or 2).
	 */
	public static float[][] LEVELS = new float[NUM_UNIT_TYPES][NUM_LEVELS];
	
	static {
		// Every unit row and level starts at Float.MAX_VALUE, so calcLevel returns LEVEL0 for any
		// value below that until loadLevels overwrites the row.
		for (int i = 0; i < NUM_UNIT_TYPES; i++) {
			for (int j = 0; j < NUM_LEVELS; j++) {
				LEVELS[i][j] = Float.MAX_VALUE;
			}
		}
	}
	
	/**
	 * The channel panel this belongs to. May be null, in which case no channel is shown.
	 */
	protected LSChannelPanel _chanPan = null;

	/**
	 * Icons are built once per panel and swapped onto the buttons by organise; BLANK_ICON is what
	 * a disabled button shows.
	 */
	private final ImageIcon MIN_ICON = new MultiResolutionIcon("/com/garderel/streams/graphics/white/whitemin.png", 40);
	
	private final ImageIcon GECKO_ICON = new MultiResolutionIcon("/com/garderel/streams/graphics/white/whitegecko.png", 40);
	
	private final ImageIcon DOWN_ICON = new MultiResolutionIcon("/com/garderel/streams/graphics/white/whitedown.png", 40);
	
	private final ImageIcon BLANK_ICON = new MultiResolutionIcon("/com/garderel/streams/graphics/white/whiteblank.png", 40);
	
	/**
	 * Off-screen image of this panel, painted for the web version.
	 */
	private BufferedImage _webImage = null;

	/**
	 * Constant for the MMI intensity scale.
	 */
	public static int MMI = 1;
	
	/**
	 * Constant for the PEIS intensity scale.
	 */
	public static int PEIS = 2;
	
	/**
	 * Screen size multiplier for the panel width and filter font.
	 */
	public static float MULTI = Dpi.sizeMultiplier(); 

	/**
	 * Shared by all panels; organise asks it whether a site is running before it enables the gecko
	 * and download buttons.
	 */
	private static KelunjiMetaFetcherAndSender metaFetcher = new KelunjiMetaFetcherAndSender(PropertyFile.STREAMS_DIR);

	/**
	 * Builds only the widgets: initComponents2 is not run, so _chanPan stays null, buttons keep
	 * their original listeners and icons, and no mouse listeners are added.
	 */
	public LSChanInfoPanel() {
		initComponents();
	}
	
	/**
	 * Create the info panel for a channel panel.
	 * 
	 * @param chanPan		The channel panel this belongs to.
	 */
	LSChanInfoPanel(LSChannelPanel chanPan) {
		// initComponents must run first, because initComponents2 reads the widgets' preferred
		// size, font and buttons.
		initComponents();
		initComponents2(chanPan);
	}
		
	/**
	 * Set up sizes, listeners and icons after the generated components are created.
	 * 
	 * @param chanPan		The channel panel this belongs to.
	 */
	private void initComponents2(LSChannelPanel chanPan) {
		// Only the width is scaled, e.g. a 210x200 preferred size with MULTI 1.5 becomes 315x200.
		Dimension dim = getPreferredSize();
		setPreferredSize(new Dimension((int)(dim.width * MULTI), dim.height));
		
		// The font size is scaled by the same factor, so the 15 point font becomes 22.5 points at
		// MULTI 1.5.
		Font f = _filterCombo.getFont().deriveFont(_filterCombo.getFont().getSize() * MULTI);
		_filterCombo.setFont(f);
			
		_chanPan = chanPan;
		if (_chanPan != null) {
			// Each button in the button row drops any action listeners it had and gets the channel
			// panel as its only one, so all clicks are handled by LSChannelPanel.
			for (Component comp : _buttonPanel.getComponents()) {
				if (comp instanceof JButton btn) {
					ActionListener[] l = btn.getActionListeners();
					for (ActionListener ll : l) {
						btn.removeActionListener(ll);
					}
					btn.addActionListener(chanPan);
					
					// we create a darker version to display when clicking on a channel button.
					ImageIcon darker = ResizableButton.brighterIcon((ImageIcon)btn.getIcon(), 0.8f);
					btn.setPressedIcon(darker);
					// Registering on child widgets too means the pointer moving onto a button or
					// label still reaches mouseEntered here, so the panel stays in its hovered
					// layout.
					btn.addMouseListener(this);
				}
			}
		}
		
		_stat1Label.addMouseListener(this); 
		_stat2Label.addMouseListener(this);
		_stat3Label.addMouseListener(this);
		_stat4Label.addMouseListener(this);
		_stat5Label.addMouseListener(this);
		_ampLabel.addMouseListener(this);
		_buttonPanel.addMouseListener(this);
		_filterCombo.addMouseListener(this);
		if (Os.isLinux()) {
			_filterCombo.setForeground(Color.black);
		}
		else {
			_filterCombo.setForeground(Color.WHITE);
		}
		
		// Buttons start blank; organise puts the real icon on each button it enables.
		_geckoButton.setIcon(BLANK_ICON);
		_minButton.setIcon(BLANK_ICON);
		_downloadButton.setIcon(BLANK_ICON);
		
		addMouseListener(this);
		
		// loadLevels is static, so creating any panel refreshes the shared threshold table used by
		// all of them.
		loadLevels();
						
		updateColor();
		
		_ampLabel.setText(" ");
		
		// A panel without a channel is forced to white; otherwise organise fills in the
		// description, buttons and stats.
		if (getChannel() == null) {
			updateColor(Color.WHITE);
		}
		else {
			organise();
		}
	}
	
	/**
	 * Both accessors delegate to the channel panel and return null when there is none.
	 */
	public Channel getChannel() {
		if (_chanPan != null) {
			return _chanPan.getChannel();
		}
		return null;
	}
	
	public LSSiteDataSetPanel getSdsPanel() {
		if (_chanPan != null) {
			return _chanPan.getSdsPanel();
		}
		return null;
	}
	
	public CountConverter getCountConverter() {
		CountConverter cc = null;
		Channel chan = getChannel();
		if (chan != null) {
			cc = chan.getCountConverter();
		}
		return cc;
	}		
			
	/**
	 * Load the level data.
	 */
	public static void loadLevels() {
		// Loop index 0 and 1 become alert levels 1 and 2 for getLevel; the second argument matches
		// the LEVELS row written, e.g. level 0 reads getLevel(1, 2) into LEVELS[2][0].
		StreamsProps lp = StreamsFrame.getLiveProps();
		for (int level = 0; level < NUM_LEVELS; level++) {
			float vel = lp.getLevel(level + 1, 2);
			LEVELS[2][level] = vel;

			float acc = lp.getLevel(level + 1, 3);
			LEVELS[3][level] = acc;

			// Rows 0 and 2 get the same value, row 3 its own; every other unit row keeps Float.MAX_VALUE
			// from the static block, so calcLevel keeps those units at level 0.
			LEVELS[0][level] = vel;
		}
	}
	
	/**
	 * Get the color to draw the panel when the channel is assigned. If the channel
	 * is not assigned, this returns the background color of this component, or
	 * gray if that is black.
	 */
	public Color getColor() {
		// This is a reference comparison; it matches the Color.black set in initComponents,
		// because Color.BLACK is the same instance, so a freshly built panel with no channel
		// reports gray.
		if (getChannel() == null) {
			if (getBackground() == Color.BLACK) {
				return Color.GRAY;
			}
			
			return getBackground();
		}

		// The channel panel's level is used directly as an index, so it has to stay within
		// LEVEL_COLORS.
		int level = _chanPan.getLevel();
		return StreamsProps.LEVEL_COLORS[level];
	}	
	
	/**
	 * Get the intensity text for the current peak value.
	 * 
	 * @param chan			The channel whose peak value is shown.
	 */
	private String intensityText(Channel chan) {
		String str;
		// The peak in counts is converted by the channel and divided by GRAVITY to get g; for
		// example a peak of 0.05 g produces "MMI: V PEIS: 5". Without a count converter the line
		// is a single space.
		if (chan.hasCountConverter()) {
			float peakCounts = _chanPan.getWavePeakCounts();
			float peakAmp = chan.getTrueValueM(peakCounts);
			float peakG = peakAmp / CountConverter.GRAVITY;
			str = "MMI: " + getMMI(peakG) + " PEIS: " + getPEIS(peakG);
		}
		else {
			str = " ";
		}	
		
		return str;
	}
		
	/**
	 * Select a filter. Vector sum channels are always unfiltered.
	 * 
	 * @param idx			The filter index.
	 */
	public void setFilterIndex(int idx) {
		// Vector sum channels always end up at index 0; the combo and the channel's properties are
		// only touched when the index actually changes, so repeating the current index does
		// nothing.
		if (getChannel().isVectorSum()) {
			idx = 0;
		}
		if (idx != getFilterIndex()) {
			_filterCombo.setSelectedIndex(idx);
			_chanPan.updateProps();
		}
	}
	
	/**
	 * Earliest time of the next web paint.
	 */
	long _nextWebPaint = System.currentTimeMillis();
	
	private static Font SMALL_WEB_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 12);
	
	/**
	 * Both font metrics are measured on the first web paint, from the image's own graphics, and
	 * reused after that.
	 */
	FontMetrics _smallWebMetrics = null;
	
	FontMetrics _bigWebMetrics = null;
	
	private static Font BIG_WEB_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 18);

	/**
	 * Paint the filter, peak value and stats into the web image, at most every
	 * half web refresh period.
	 */
	public void webPaint() {
		// Paints only when now is strictly past _nextWebPaint; with a WEB_REFRESH of 1000 ms this
		// would be at most once every 500 ms, however often paint is called.
		long now = System.currentTimeMillis();
		if (now > _nextWebPaint) {
			// A size change discards the old image, so the image always matches the panel's
			// current width and height; the panel needs a nonzero size here, because BufferedImage
			// rejects zero dimensions.
			if (_webImage != null && 
				(_webImage.getWidth() != getWidth() || 
				_webImage.getHeight() != getHeight())) {
				_webImage.flush();
				_webImage = null;
			}
			
			if (_webImage == null) {
				_webImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
			}
			
			Graphics2D webg = _webImage.createGraphics();
			webg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (_smallWebMetrics == null) {
				_smallWebMetrics = webg.getFontMetrics(SMALL_WEB_FONT);
				_bigWebMetrics = webg.getFontMetrics(BIG_WEB_FONT);
			}
			
			int w = _webImage.getWidth();
			int h = _webImage.getHeight();
			
			// The background is the alert color, so the web image shows the same alert level as
			// the screen.
			webg.setColor(getColor());
			webg.fillRect(0, 0, w, h);
			
			webg.setColor(Color.WHITE);
			webg.setFont(SMALL_WEB_FONT);
			// Text is centred at (w - tw) / 2 on fixed baselines: filter name at 14, peak at 34 in
			// the big font, then five stat lines at 48, 62, 76, 90 and 104. Text wider than the
			// image gets a negative x and is clipped on both sides.
			String t = (String)_filterCombo.getSelectedItem();
			int tw = _smallWebMetrics.stringWidth(t);
			int xx;
			int yy = 14;
			xx = (w - tw) / 2;
			webg.drawString(t, xx, yy);
			
			webg.setFont(BIG_WEB_FONT);
			t = _chanPan.getPeakString(false);
			tw = _bigWebMetrics.stringWidth(t);
			yy = 34;
			webg.drawString(t, (w - tw) / 2, yy);
				
			webg.setFont(SMALL_WEB_FONT);
			for (int i = 0; i <= 4; i++) {
				yy += 14;
				// A null stat line is skipped, but yy has already advanced, so the lines below
				// keep their positions.
				t = getStats(getChannel(), i);
				if (t != null) {
					tw = _smallWebMetrics.stringWidth(t);
					webg.drawString(t, (w - tw) / 2, yy);
				}
			}
			
			_nextWebPaint = now + StreamsLogic.WEB_REFRESH / 2;
			
			// The graphics is disposed after each paint; the image itself is kept for getWebImage.
			webg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			webg.dispose();
		}
	}
	
	/**
	 * Shows buttons and stats while the pointer is over the panel and never force-hides the
	 * buttons.
	 */
	public void organise() {
		organise(mouseIsOver(), false);
	}

	// true while organising, to prevent recursive calls.
	private boolean _organising = false;
	
	/**
	 * Update the labels and buttons for the current channel.
	 * 
	 * @param showAll			Show the buttons and stats.
	 * @param forceHideButtons	Hide the buttons even if showAll is set.
	 */
	public void organise(boolean showAll, boolean forceHideButtons) {
		// A call that arrives while organise is running returns at once and is not repeated later,
		// so its arguments are lost.
		if (_organising == false) {
			_organising = true;

			Channel chan = getChannel();
			String id = "";
			String description = "";
			SiteData site = null;
			if (chan != null) {
				// Vector sum channels get a disabled filter combo, which matches setFilterIndex
				// forcing their index to 0.
				_filterCombo.setEnabled(!chan.isVectorSum());
				site = chan.getSite();
				if (site != null) {
					id = site.getSerialNo();
					description = site.getDescription();
				}
			}
			
			_descriptionLabel.setText(description);

			getHeight();
			// The buttons need showAll and no force-hide, while the stat labels follow showAll
			// alone; the gecko check below reads this visibility, so it has to be set first.
			_buttonPanel.setVisible(showAll && !forceHideButtons);

			_stat1Label.setVisible(showAll);
			_stat2Label.setVisible(showAll);
			_stat3Label.setVisible(showAll);
			_stat4Label.setVisible(showAll);
			_stat5Label.setVisible(showAll);

			// Gecko and download are enabled only when every test passes: a site exists, the
			// channel is a Gecko, the serial has at least 8 characters, the buttons are visible,
			// the id is not empty, and the fetcher reports the site running. The null test on site
			// comes first and the fetcher is asked last, so cheap checks short-circuit it.
			if (site == null || chan == null || !chan.isGecko() || chan.getSite().getSerialNo().length() < 8 ||
				!_buttonPanel.isVisible() || id.length() <= 0 ||
				!metaFetcher.isSiteRunning(site.getMiniSeedNetworkUnedited(), site.getName(), site.getSerialNo())) {
				// Not a running Gecko site, or the buttons are hidden.
				_geckoButton.setEnabled(false);
				_geckoButton.setIcon(BLANK_ICON);
				
				_downloadButton.setEnabled(false);
				_downloadButton.setIcon(BLANK_ICON);
			}
			else {
				_geckoButton.setEnabled(true);
				_geckoButton.setIcon(GECKO_ICON);
				
				_downloadButton.setEnabled(true);
				_downloadButton.setIcon(DOWN_ICON);
			}
			// The hide button is active whenever a channel exists, whatever kind of site it has.
			_minButton.setIcon(chan == null ? BLANK_ICON : MIN_ICON);
			_minButton.setEnabled(chan != null);

			// Buttons are drawn without borders or filled content area.
			_minButton.setBorder(null);
			_minButton.setContentAreaFilled(false);
			
			_downloadButton.setBorder(null);
			_downloadButton.setContentAreaFilled(false);

			_geckoButton.setContentAreaFilled(false);
			_geckoButton.setBorder(null);

			// Stat text is refreshed only while the labels are visible; hidden labels keep their
			// old text until the next showAll.
			if (_stat1Label.isVisible()) {
				_stat1Label.setText(getStats(chan, 0));
				_stat2Label.setText(getStats(chan, 1));
				_stat3Label.setText(getStats(chan, 2));
				_stat4Label.setText(getStats(chan, 3));
				_stat5Label.setText(getStats(chan, 4));
			}
			_organising = false;
		}
	}

	/**
	 * Determine the level to return for this value of this motion type
	 * 
	 * @param motionUnits
	 * @param val
	 * @return
	 */
	public static int calcLevel(int motionUnits, float val) {
		// motionUnits must be 0 to 9. Both bounds are inclusive, so with row thresholds 1.0 and
		// 5.0 a value of 0.5 gives LEVEL0, 3 gives LEVEL1 and 5 gives LEVEL2.
		float level1 = LEVELS[motionUnits][0];
		float level2 = LEVELS[motionUnits][1];
		if (val >= level2) return LEVEL2;
		if (val >= level1) return LEVEL1;
		return LEVEL0;
	}
	
	public void updateAmp() {
		// Replaces the single space that initComponents2 put in the amplitude label.
		String txt = _chanPan.getPeakString(false);
		_ampLabel.setText(txt);
	}
			
	/**
	 * Get the PEIS intensity for a peak ground acceleration.
	 * 
	 * @param peakGroundAcc		Peak ground acceleration in g.
	 * @return
	 */
	public static String getPEIS(float peakGroundAcc) {
		String peis;
		// Each bound is exclusive, so a value exactly on a boundary falls in the higher class,
		// e.g. 0.0017 gives "2". Negative values give "1", and 4.0 or above, or NaN (all
		// comparisons false), gives "10".
		if (peakGroundAcc < 0.0017) {
			peis = "1";
		}
		else if (peakGroundAcc < 0.0059) {
			peis = "2";
		}
		else if (peakGroundAcc < 0.014) {
			peis = "3";
		}
		else if (peakGroundAcc < 0.039) {
			peis = "4";
		}
		else if (peakGroundAcc < 0.092) {
			peis = "5";
		}
		else if (peakGroundAcc < 0.18) {
			peis = "6";
		}
		else if (peakGroundAcc < 0.65) {
			peis = "7";
		}
		else if (peakGroundAcc < 1.24) {
			peis = "8";
		}
		else if (peakGroundAcc < 4.0) {
			peis = "9";
		}
		else {
			peis = "10";
		}
		
		return peis;
	}
	
	/**
	 * Get the MMI intensity for a peak ground acceleration.
	 * 
	 * @param peakGroundAcc		Peak ground acceleration in g.
	 * @return
	 */
	public static String getMMI(float peakGroundAcc) {
		String mmi;
		// Shares the first six boundaries with getPEIS, then splits at 0.34, 0.65 and 1.24; e.g.
		// 0.3 g gives "VII" here and "7" in getPEIS, and NaN falls through to "X+".
		if (peakGroundAcc < 0.0017) {
			mmi = "I";
		}
		else if (peakGroundAcc < 0.0059) {
			mmi = "II-III";
		}
		else if (peakGroundAcc < 0.014) {
			mmi = "II-III";
		}
		else if (peakGroundAcc < 0.039) {
			mmi = "IV";
		}
		else if (peakGroundAcc < 0.092) {
			mmi = "V";
		}
		else if (peakGroundAcc < 0.18) {
			mmi = "VI";
		}
		else if (peakGroundAcc < 0.34) {
			mmi = "VII";
		}
		else if (peakGroundAcc < 0.65) {
			mmi = "VIII";
		}
		else if (peakGroundAcc < 1.24) {
			mmi = "IX";
		}
		else {
			mmi = "X+";
		}
		
		return mmi;
	}
	
	/**
	 * Get a line of status text for the channel's site.
	 * 
	 * @param chan			The channel.
	 * @param index			Which status line, 0 to 4.
	 * @return
	 */
	String getStats(Channel chan, int index)
	{
		// The default single space keeps a label's line height when there is no value; an index
		// outside 0 to 4 gives an empty string instead.
		String s = " ";

		if (chan != null) {
			SiteData site = chan.getSite();
			if (site != null) {
				SiteStatus ss = site.getSiteStatus();

				switch (index) {
				case 0:
					int sps = chan.getIntSamplesPerSecond();
					s = sps + " samples/s";
					break;

				case 1:
					// A negative voltage leaves the line blank. Otherwise, e.g. 12.5 V and 23.5
					// degrees gives "12.50V  23.5°C", with two spaces between the values.
					if (ss.fBatteryVoltage >= 0) {
						s = String.format("%.2fV  %.1f\u00b0C", (float)ss.fBatteryVoltage, (float)ss.fTemperature);
					}
					break;
					
				case 2:
					if (ss.fTotalBytes > 0) {
						// Integer division rounded up: 1,500,000 gives (1,500,000 + 999,999) /
						// 1,000,000 = 2, and exactly 1,000,000 gives 1.
						int gb = (ss.fTotalBytes + (1000000 -1)) / 1000000; //round up to whole GB
						float pc = (float)ss.fPercentFree;
						s = String.format("%dGB  %.1f%% free", gb, pc);
					}
					else if (ss.fDataLogger.equals("Slinktool")) {
						s = ss.fIPAddress;
					}
					else {
						s = "No SD Card"; 
					}
					break;

				case 3:
					// A negative fTimeOK leaves the line blank; zero or more is shown as the
					// satellite count.
					if (ss.fTimeOK >= 0) {
						s = String.format("GPS: %d sats", ss.fTimeOK);
					}
					break;

				case 4:
					// Only acceleration channels get the intensity line; any other channel shows a
					// blank fifth line.
					if (getChannel().isAcceleration()) {
						s = intensityText(getChannel());
					}
					break;
						
				default:
					s = "";
					break;
				}
			}
		}

		return s;
	}

	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // The combo's entries come from LSFilterPanel.FILTERSTRS, and its selected index also
        // indexes HIPASS and LOPASS in getHighFilter and getLowFilter, so all three arrays must
        // stay in step.
        _filterCombo = new FlatComboBox(LSFilterPanel.FILTERSTRS);
        _ampLabel = new JLabel();
        _buttonPanel = new JPanel();
        _minButton = new JButton();
        _geckoButton = new JButton();
        _downloadButton = new JButton();
        _stat1Label = new JLabel();
        _stat2Label = new JLabel();
        _stat3Label = new JLabel();
        _stat4Label = new JLabel();
        _stat5Label = new JLabel();
        _descriptionLabel = new JLabel();

        // A black background is what getColor treats as unassigned and maps to gray.
        setBackground(Color.black);
        setBorder(BorderFactory.createLineBorder(new Color(255, 255, 255), 2));
        setMaximumSize(new Dimension(210, 32767));
        setMinimumSize(new Dimension(210, 20));
        setPreferredSize(new Dimension(210, 200));
        // Both resizing and showing re-run organise, so visibility and stat text are refreshed
        // whenever the panel is laid out again.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                formComponentResized(evt);
            }
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        _filterCombo.setBackground(new Color(242, 251, 11));
        _filterCombo.setFont(new Font("Ubuntu", Font.BOLD, 15)); // NOI18N
        _filterCombo.setForeground(new Color(134, 19, 19));
        _filterCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _filterComboActionPerformed(evt);
            }
        });

        _ampLabel.setFont(_ampLabel.getFont().deriveFont(_ampLabel.getFont().getStyle() | Font.BOLD, _ampLabel.getFont().getSize()+9));
        _ampLabel.setForeground(new Color(255, 255, 255));
        _ampLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // These sample texts are replaced at run time: the amplitude by initComponents2 and
        // updateAmp, the stat labels by organise and the description by organise.
        _ampLabel.setText("23456mm/s");

        _buttonPanel.setBackground(new Color(5, 12, 19));

        // These plain icons are replaced by BLANK_ICON in initComponents2 and by the
        // multi-resolution icons in organise.
        _minButton.setIcon(new ImageIcon(getClass().getResource("/com/garderel/streams/graphics/white/whitemin.png"))); // NOI18N
        _minButton.setToolTipText("Hide Channel");
        _minButton.setBorder(null);
        _minButton.setContentAreaFilled(false);
        _minButton.setName("min"); // NOI18N
        _minButton.setPreferredSize(new Dimension(40, 40));

        _geckoButton.setIcon(new ImageIcon(getClass().getResource("/com/garderel/streams/graphics/white/whitegecko.png"))); // NOI18N
        _geckoButton.setToolTipText("Gecko Settings");
        _geckoButton.setBorder(null);
        _geckoButton.setContentAreaFilled(false);
        _geckoButton.setName("gecko"); // NOI18N
        _geckoButton.setPreferredSize(new Dimension(40, 40));

        _downloadButton.setIcon(new ImageIcon(getClass().getResource("/com/garderel/streams/graphics/white/whitedown.png"))); // NOI18N
        _downloadButton.setToolTipText("Download from Gecko");
        _downloadButton.setBorder(null);
        _downloadButton.setContentAreaFilled(false);
        _downloadButton.setName("download"); // NOI18N
        _downloadButton.setPreferredSize(new Dimension(40, 40));

        // Three 40x40 buttons sit in a row, centred between two gaps that start at 37 pixels and
        // can grow.
        GroupLayout _buttonPanelLayout = new GroupLayout(_buttonPanel);
        _buttonPanel.setLayout(_buttonPanelLayout);
        _buttonPanelLayout.setHorizontalGroup(
            _buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(_buttonPanelLayout.createSequentialGroup()
                .addContainerGap(37, Short.MAX_VALUE)
                .addComponent(_minButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_geckoButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_downloadButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(37, Short.MAX_VALUE))
        );
        _buttonPanelLayout.setVerticalGroup(
            _buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(_buttonPanelLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(_buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(_minButton, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_geckoButton, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_downloadButton, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            )
        );

        _stat1Label.setFont(_stat1Label.getFont().deriveFont(_stat1Label.getFont().getStyle() | Font.BOLD, _stat1Label.getFont().getSize()+1));
        _stat1Label.setForeground(new Color(255, 255, 255));
        _stat1Label.setHorizontalAlignment(SwingConstants.CENTER);
        _stat1Label.setText("12.34V, 23.4C");

        _stat2Label.setFont(_stat2Label.getFont().deriveFont(_stat2Label.getFont().getStyle() | Font.BOLD, _stat2Label.getFont().getSize()+1));
        _stat2Label.setForeground(new Color(255, 255, 255));
        _stat2Label.setHorizontalAlignment(SwingConstants.CENTER);
        _stat2Label.setText("12.34V, 23.4C");

        _stat3Label.setFont(_stat3Label.getFont().deriveFont(_stat3Label.getFont().getStyle() | Font.BOLD, _stat3Label.getFont().getSize()+1));
        _stat3Label.setForeground(new Color(255, 255, 255));
        _stat3Label.setHorizontalAlignment(SwingConstants.CENTER);
        _stat3Label.setText("12.34V, 23.4C");

        _stat4Label.setFont(_stat4Label.getFont().deriveFont(_stat4Label.getFont().getStyle() | Font.BOLD, _stat4Label.getFont().getSize()+1));
        _stat4Label.setForeground(new Color(255, 255, 255));
        _stat4Label.setHorizontalAlignment(SwingConstants.CENTER);
        _stat4Label.setText("12.34V, 23.4C");

        _stat5Label.setFont(_stat5Label.getFont().deriveFont(_stat5Label.getFont().getStyle() | Font.BOLD, _stat5Label.getFont().getSize()+1));
        _stat5Label.setForeground(new Color(255, 255, 255));
        _stat5Label.setHorizontalAlignment(SwingConstants.CENTER);
        _stat5Label.setText("12.34V, 23.4C");

        _descriptionLabel.setFont(_descriptionLabel.getFont().deriveFont(_descriptionLabel.getFont().getStyle() | Font.BOLD));
        _descriptionLabel.setForeground(new Color(255, 255, 255));
        _descriptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        _descriptionLabel.setText("jLabel1");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(_ampLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(_stat4Label, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(_stat3Label, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(_stat2Label, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(_filterCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(_stat1Label, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(_buttonPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(_stat5Label, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
            .addComponent(_descriptionLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Stacks the filter, description, amplitude, button row and five stat lines from the top;
        // the final flexible gap takes up any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(_filterCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(_descriptionLabel)
                .addGap(2, 2, 2)
                .addComponent(_ampLabel)
                .addGap(0, 0, 0)
                .addComponent(_buttonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_stat1Label)
                .addGap(0, 0, 0)
                .addComponent(_stat2Label)
                .addGap(0, 0, 0)
                .addComponent(_stat3Label)
                .addGap(0, 0, 0)
                .addComponent(_stat4Label)
                .addGap(0, 0, 0)
                .addComponent(_stat5Label)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void formComponentResized(ComponentEvent evt) {//GEN-FIRST:event_formComponentResized
    	organise();
    }//GEN-LAST:event_formComponentResized

    private void formComponentShown(ComponentEvent evt) {//GEN-FIRST:event_formComponentShown
    	organise();
    }//GEN-LAST:event_formComponentShown

    private void _filterComboActionPerformed(ActionEvent evt) {//GEN-FIRST:event_filterComboActionPerformed
		// This handler runs on any combo action, including the setSelectedIndex call in
		// setFilterIndex, and sends the channel panel updateProps after moving focus away from the
		// combo.
		_filterCombo.transferFocus();
	
		_chanPan.updateProps();
    }//GEN-LAST:event_filterComboActionPerformed

	@Override
	public void mouseClicked(MouseEvent e) {
		
	}

	@Override
	public void mousePressed(MouseEvent e) {
		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// Entering sets the hover size that mouseIsOver reads, so organise shows the buttons and
		// stats; leaving clears it and hides them again.
		_chanPan._enlargedy = LSChannelPanel.ENLARGE_SIZE;
		organise();
	}

	@Override
	public void mouseExited(MouseEvent e) {
		_chanPan._enlargedy = 0;
		organise();
	}
	
	@Override
	public
	void paint(Graphics g) {
		// The paint lock is held across both the Swing paint and the web paint and is released in
		// finally even if painting throws; without a site data set panel, painting is not locked
		// at all.
		LSSiteDataSetPanel sdsPan = getSdsPanel();
		if (sdsPan != null) {
			sdsPan.doPaintLock();
		}
		try {
			super.paint(g);
			webPaint();
		}
		finally {
			if (sdsPan != null) {
				sdsPan.doPaintUnlock();
			}
		}
	}
	
	public BufferedImage getWebImage() {
		return _webImage;
	}
	
	/**
	 * Hover state comes from the channel panel's field rather than from this panel, so it needs a
	 * channel panel to be set.
	 */
	public boolean mouseIsOver() {
		return _chanPan._enlargedy > 0;
	}

	/**
	 * Update the color, based on the alert level of the channel
	 */
	void updateColor() {
		Color col = getColor();
		updateColor(col);
	}
	
	void updateColor(Color col) {
		Color oldCol = getBackground();
		// Children are recoloured only when the color changes; the description label is never
		// recoloured.
		if (!col.equals(oldCol)) {
			setBackground(col);
			_buttonPanel.setBackground(col);
			_filterCombo.setBackground(col);
			
			_stat1Label.setBackground(col);
			_stat2Label.setBackground(col);
			_stat3Label.setBackground(col);
			_stat4Label.setBackground(col);
			_stat5Label.setBackground(col);
			_ampLabel.setBackground(col);
			_downloadButton.setBackground(col);
			_geckoButton.setBackground(col);
			_minButton.setBackground(col);
		}
	}
	
	/**
	 * Get the current selection of the filter combo. 0 means no filter applied,
	 * and is also returned when nothing is selected.
	 */
	int getFilterIndex() {
		// JComboBox reports -1 when nothing is selected; mapping it to 0 keeps the HIPASS and
		// LOPASS lookups in range.
		int idx = _filterCombo.getSelectedIndex();
		if (idx < 0) {
			idx = 0;
		}
		
		return idx;
	}
	
	float getHighFilter() {
		int idx = getFilterIndex();
		// The index never drops below 0 here, so an empty selection reads the first, unfiltered
		// entry.
		return LSFilterPanel.HIPASS[idx];
	}
	
	float getLowFilter() {
		int idx = getFilterIndex();
		return LSFilterPanel.LOPASS[idx];
	}
	

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel _ampLabel;
    private JPanel _buttonPanel;
    private JLabel _descriptionLabel;
    private JButton _downloadButton;
    private JComboBox<String> _filterCombo;
    private JButton _geckoButton;
    private JButton _minButton;
    private JLabel _stat1Label;
    private JLabel _stat2Label;
    private JLabel _stat3Label;
    private JLabel _stat4Label;
    private JLabel _stat5Label;
    // End of variables declaration//GEN-END:variables
}
