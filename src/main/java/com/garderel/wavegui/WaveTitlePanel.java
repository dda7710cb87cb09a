/*
 * Builds the top toolbar of the waveform view: icon buttons for locating an event, zooming,
 * picking arrivals and the peak-motion tools, a sync field, a file filter field, a multi-filter
 * panel, a banner and an average-magnitude readout, above a message bar. Button events go to this
 * panel's actionPerformed, and the event, vector, trim, amplitude-group and zero buttons also go
 * to the parent listener. The wave panel and the arrival list are attached after construction, and
 * actionPerformed ignores events until the wave panel is set. Arrival picks split the phase name
 * into onset, motion and phase, create the arrival through the wave panel and store it on the
 * channel or the site; P and S picks also update the local magnitude. Cursor and range text is
 * painted straight onto the message bar through an off-screen strip created on first use.
 */
package com.garderel.wavegui;

import com.garderel.arrivalgui.ArrivalListTablePanel;
import com.garderel.gui.AdBanner;
import com.garderel.gui.ButtonKeyBinding;
import com.garderel.gui.Dpi;
import com.garderel.gui.MultiResolutionIcon;
import com.garderel.gui.ResizableButton;
import com.garderel.gui.SwingUtils;
import com.garderel.gui.TextPrompt;
import com.garderel.gui.checkedtext.NumTextField;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SiteData;
import com.garderel.wave.WaveArrival;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

/**
 * This is the panel at the very top of the GUI which includes all the panels on
 * the first row of the menu, plus the message panel which echoes actions or
 * displays information.
 */
public class WaveTitlePanel extends JPanel implements ActionListener, WaveTitlePanelInterface {
	
	protected AdBanner _banner = new AdBanner();

	final static Color BACKGOUND = Colours.getBackground();
	public final static int MIN_BIG_ICON_SCREEN_WIDTH = 1750;
	
	/**
	 * Bottom bar: setMessage paints its left side directly, and fRightText on its east side holds
	 * rotation or vector-sum text.
	 */
	JPanel fMessageBar = null;
	public JPanel _upper = null;
	JLabel fRightText = new JLabel("", SwingConstants.RIGHT);
	
	/**
	 * Stays hidden until a positive average local magnitude is available and the view is not in
	 * vector-sum mode.
	 */
	JPanel fAvgMagnitudeMLPanel = new JPanel();
	JLabel fAvgMagnitudeMLLabel = new JLabel("MLv");
	JLabel fAvgMagnitudeMLValue = new JLabel("0.0");

	/**
	 * These two panels are only asked for text when setIsVectorSum builds the right-hand bar
	 * string.
	 */
	PEISPanel fPeisPanel = new PEISPanel();
	FilterPanelSimple fFilterVectorSumPanel = new FilterPanelSimple();
	SiteDataSetPanel fWaves = null;
	ArrivalListTablePanel fArrivalPanel = null;
	/**
	 * Unlike the icon buttons these carry label text, which unhitArrivalButton uses as the phase
	 * name to delete.
	 */
	final JButton fXButton = new JButton("X");
	final JButton fMaxButton = new JButton("MAX");
	
	JButton fZoomInButton = null;
	JButton fZoomOutButton = null;
	JButton fFullButton = null;
	JButton fPButton = null;
	JButton fSButton = null;
	JButton fSyncButton = null;
	JButton fOtherButton = null;
	JButton fSortButton = null;
	public JButton fAmpGroupButton = null;
	public	JButton fZeroButton = null;
	public JButton fTrimButton = null;
	public JButton fVector3DButton = null;
	public JButton fVector2DButton = null;
	public JButton fEventButton = null;
	JPanel fSortPanel = new JPanel();

	/**
	 * Gets events from the event, vector, trim, amplitude-group and zero buttons, and is handed to
	 * the multi-filter panel.
	 */
	ActionListener fParent = null;
	int fFullHeight;
	/**
	 * Limited to ±9999 with two decimals and starting at 60; setSiteDataSetPanel replaces the
	 * value with the wave panel's own sync.
	 */
	public NumTextField fSyncField = new NumTextField(4);
	JPanel fSyncPanel = new JPanel();
	JTextField fNextFilter = new JTextField(7);

	/**
	 * Scaled for screen density, e.g. a multiplier of 1.5 gives (int)(12 × 1.5) = 18 points.
	 */
	static final Font BARFONT = new Font("Monospaced", Font.PLAIN, (int)(12f*Dpi.sizeMultiplier()));
	static final Font MAGNITUDEFONT = new Font("Sanserif", Font.BOLD, 16);
	public final static String LONGLINE = "                                                                                                          ";
	MultiFilterPanel fFilterPanel;

	/**
	 * Names for the Other combo; hitArrivalButton strips a leading i or e as onset and a following
	 * + or - as motion, so "i+P" becomes onset i, motion +, phase P. The field is static, so
	 * setArrivalFieldText changes the list for panels built later.
	 */
	private static String[] fArrivalNames = { 
			"P", "i+P", "i-P", "e+P", "e-P", 
			"PG", "PN", "S", "iS", "eS",
			"SG", "SN", "MAX", "IVmB_BB", "S-Amp",
			"IVMs_BB"};
	
	JComboBox<String> fOtherField;

	/** Used internally to draw message bar strings
	 * 
	 */
	int _mBarHeight = 0;
	Graphics _mBarGraphics = null;
	/**
	 * The strip is 600 pixels wide and is created on the first setMessage call; _mBarHeight of
	 * zero means it does not exist yet.
	 */
	Image _mBarOffImage = null;
	Graphics2D _mBarOffGraphics = null;

	/**
	 * Leaves the buttons, the combo and the filter panel null and sets no layout; only the
	 * ActionListener constructor builds the toolbar.
	 */
	public WaveTitlePanel() {
		super();
	}
	public WaveTitlePanel(ActionListener parent) {
		// Turns off focus traversal keys on this panel, so Tab is not used to move focus here.
		setFocusTraversalKeysEnabled(false);
		fOtherField = new JComboBox<>(fArrivalNames);
		fParent = parent;
		this.setBorder(new LineBorder(Color.black, 0));
		@SuppressWarnings("unused")
		EqWaveIcons wi = new EqWaveIcons();
		// makeButton first adds each button to this panel; adding it to a sub-panel later moves
		// it, because a Swing component has only one parent.
		fZoomInButton = makeButton(
				EqWaveIcons.ZOOMIN_ICONS);
		fZoomOutButton = makeButton(
				EqWaveIcons.ZOOMOUT_ICONS);
		fFullButton = makeButton(
				EqWaveIcons.FULL_ICONS);

		// P and S reuse the zoom-in icon and are hidden further down; hitPButton, hitSButton and
		// their key bindings are the intended way to use them.
		fPButton = makeButton(EqWaveIcons.ZOOMIN_ICONS);
		fSButton = makeButton(EqWaveIcons.ZOOMIN_ICONS);
		fOtherButton = makeButton(EqWaveIcons.OTHER_ICONS);
		fSyncButton = makeButton(EqWaveIcons.SYNC_ICONS);
		fSortButton = makeButton(EqWaveIcons.SORT_ICONS);
		fZeroButton = makeButton(EqWaveIcons.ZERO_ICONS);
		fAmpGroupButton = makeButton(
				EqWaveIcons.AMP_GROUP_ICONS);
		fTrimButton = makeButton(EqWaveIcons.TRIM_ICONS);
		fVector3DButton = makeButton(
				EqWaveIcons.VECTOR3D_ICONS);
		fVector2DButton = makeButton(
				EqWaveIcons.VECTOR2D_ICONS);
		fEventButton = makeButton(
				EqWaveIcons.WAVEFORM_ICONS);
		// These buttons already have this panel as a listener from makeButton, so actionPerformed
		// also receives their events but none of its branches matches them.
		fEventButton.addActionListener(parent);
		fVector2DButton.addActionListener(parent);
		fVector3DButton.addActionListener(parent);
		fTrimButton.addActionListener(parent);
		fAmpGroupButton.addActionListener(parent);
		fZeroButton.addActionListener(parent);
		// jtll is left-aligned with 2 px horizontal and 1 px vertical gaps; FILL is left-aligned
		// with no horizontal gap and 2 px vertical gap.
		FlowLayout jtll = new FlowLayout(FlowLayout.LEFT, 2, 1);
		FlowLayout FILL = new FlowLayout();
		FILL.setAlignment(FlowLayout.LEFT);
		FILL.setVgap(2);
		FILL.setHgap(0);
		// Tools go west, the banner and magnitude go east, and addPanel fills the centre.
		_upper = new JPanel(new BorderLayout());
		fMessageBar = new JPanel(new BorderLayout());
		JPanel upper = new JPanel(jtll);
		
		JPanel top = new JPanel(jtll);
		this.setLayout(new BorderLayout());
		_upper.add(upper, BorderLayout.WEST);
		_upper.add(top, BorderLayout.EAST);

		fZoomInButton.setToolTipText("Zoom In (Page Up)");
		fZoomOutButton.setToolTipText("Zoom Out (Page Down)");
		fFullButton.setToolTipText("Default Timespan (Home)");
		fSortButton.setToolTipText("Sort Stations");
		fAmpGroupButton.setToolTipText("Amplitude Groups");
		fZeroButton.setToolTipText("Zero Offset");
		fVector2DButton.setToolTipText("2D Peak Motion");
		fEventButton.setToolTipText("Locate Earthquake (Q)");
		fVector3DButton.setToolTipText("3D Peak Motion");
		fOtherButton.setToolTipText("Set Arrival Time");
		fTrimButton.setToolTipText("Trim to Visible Data");

		ButtonKeyBinding.setKeyBinding(fZoomInButton, "zoom in",
				KeyEvent.VK_PAGE_UP);
		ButtonKeyBinding.setKeyBinding(fZoomOutButton, "zoom out",
				KeyEvent.VK_PAGE_DOWN);
		// Default timespan is bound both to D and to Home.
		ButtonKeyBinding.setKeyBinding(fFullButton, "full",
				KeyEvent.VK_D);
		ButtonKeyBinding.setKeyBinding(fFullButton, "full2",
				KeyEvent.VK_HOME);
		ButtonKeyBinding.setKeyBinding(fEventButton, "earthquake",
				KeyEvent.VK_Q);

		JPanel bar = new JPanel(jtll);
		bar.add(fEventButton);
		bar.add(fZoomInButton);
		bar.add(fZoomOutButton);
		bar.add(fFullButton);

		fMessageBar.setFont(BARFONT);
		fMessageBar.setForeground(Color.WHITE);
		fRightText.setFont(BARFONT);
		fRightText.setForeground(Color.WHITE);

		fPButton.setToolTipText("Pick P Arrival (P)");
		fSButton.setToolTipText("Pick S Arrival (S)");
		fMaxButton.setToolTipText("Pick Max Amp & Frequency (m)");
		fOtherButton.setToolTipText("Mark Selected Arrival (W)");

		ButtonKeyBinding
				.setKeyBinding(fPButton, "P", KeyEvent.VK_P);

		ButtonKeyBinding
				.setKeyBinding(fSButton, "S", KeyEvent.VK_S);
		ButtonKeyBinding
				.setKeyBinding(fMaxButton, "M", KeyEvent.VK_M);
		ButtonKeyBinding
			.setKeyBinding(fOtherButton, "W", KeyEvent.VK_W);
		  JPanel other = new JPanel(jtll);
		  // Fixes the combo at 70 px wide with its natural height, and the row count shows every
		  // name without scrolling.
		  fOtherField.setPreferredSize(new Dimension(70,
		  (int) fOtherField.getPreferredSize().getHeight()));
		  fOtherField.setMaximumRowCount(fArrivalNames.length);
		  other.add(fOtherField);
		  other.add(fOtherButton);
		  
		bar.add(fPButton);
		bar.add(fSButton);
		bar.add(other);
		bar.add(fMaxButton);
		fMaxButton.setVisible(false);
		fSButton.setVisible(false);
		fPButton.setVisible(false);

		// The sync button is hidden, so the sync value is normally applied by the field's own
		// action event.
		fSyncButton.setVisible(false);
		bar.add(fAmpGroupButton);
		bar.add(fZeroButton);
		bar.add(fTrimButton);
		bar.add(fVector3DButton);
		bar.add(fVector2DButton);
		fSyncPanel.setLayout(FILL);
		fSyncField.setMin(-9999.);
		fSyncField.setMax(9999.);
		fSyncField.setDouble(60.);
		fSyncField.setDecPlaces(2);
		fSyncPanel.add(fSyncField);
		fSyncField.addActionListener(this);
		bar.add(fSyncPanel);
		fNextFilter.setColumns(5);
		// Shows the grey "File Filter" hint in the empty text field.
		TextPrompt defPrompt = new TextPrompt("File Filter", fNextFilter);
		defPrompt.setShow(TextPrompt.Show.ALWAYS);
		defPrompt.setForeground(java.awt.Color.GRAY.brighter());
		JPanel ffp = new JPanel();
		ffp.setLayout(FILL);
		ffp.add(fNextFilter);
		bar.add(ffp);
		fSortPanel.add(fSortButton);
		fSortPanel.setLayout(FILL);
		bar.add(fSortPanel);
		upper.add(bar);
		// The filter panel reports straight to the parent listener rather than to this panel.
		final MultiFilterPanel fp = new MultiFilterPanel(fParent);
		fp.setLayout(FILL);
		fFilterPanel = fp;
		upper.add(fFilterPanel);
		_banner.fetchImage();
		top.add(_banner);
		
		fAvgMagnitudeMLLabel.setFont(MAGNITUDEFONT);
		fAvgMagnitudeMLValue.setFont(MAGNITUDEFONT);
		fAvgMagnitudeMLLabel.setForeground(Color.WHITE);
		fAvgMagnitudeMLValue.setForeground(Color.WHITE);
		fAvgMagnitudeMLPanel.add(fAvgMagnitudeMLLabel);
		fAvgMagnitudeMLPanel.add(fAvgMagnitudeMLValue);
		fAvgMagnitudeMLPanel.setVisible(false); // Nothing to show.
		top.add(fAvgMagnitudeMLPanel);
		
		fMessageBar.add(fRightText, BorderLayout.EAST);
		fMessageBar.setBorder(new EtchedBorder());
		this.setBorder(new BevelBorder(BevelBorder.RAISED));
		this.add(_upper, BorderLayout.NORTH);
		this.add(fMessageBar, BorderLayout.SOUTH);
		// Recolours every nested JPanel, including those inside the filter panel, so it has to run
		// after all children are added; panels added later keep their own background.
		for (Component c : SwingUtils.getAllComponents(this)) {
			if (c instanceof JPanel) c.setBackground(BACKGOUND);
		}
		this.setBackground(BACKGOUND);
		this.setFieldSizes(true);
	}

	/**
	 * BorderLayout keeps one centre component, so a second call replaces the first panel.
	 */
	public void addPanel(JPanel pan) {
		_upper.add(pan, BorderLayout.CENTER);
	}
	protected final JButton makeButton(MultiResolutionIcon icn) {
		JButton jb = WaveTitlePanel.makeTitleButton(icn);
		this.add(jb);
		jb.addActionListener(this);
		return jb;
	}
	/**
	 * Icon-only button with no border, fill or margin; being unfocusable, a click does not move
	 * keyboard focus to it.
	 */
	public static JButton makeTitleButton(MultiResolutionIcon ics) {
		JButton jb = new JButton(ics);
		jb.setContentAreaFilled(false);
		jb.setFocusable(false);
		jb.setBorderPainted(false);
		jb.setFocusPainted(false);
		jb.setBorder(null);
		jb.setMargin(new Insets(0, 0, 0, 0));
		return jb;
	}

	@Override
	public void setSize(Dimension d) {
		super.setSize(d);
	}

	/**
	 * A null panel detaches the wave view and leaves the sync field as it is.
	 */
	public void setSiteDataSetPanel(SiteDataSetPanel pan) {
		fWaves = pan;
		if (fWaves != null) {
			fSyncField.setDouble(fWaves.getSync());
		}
	}

	public void setArrivalListPanel(ArrivalListTablePanel pan) {
		fArrivalPanel = pan;
	}

	public MultiFilterPanel getFourierPanel() {
		return fFilterPanel;
	}

	public ArrivalListTablePanel getArrivalListPanel() {
		return fArrivalPanel;
	}

	/**
	 * Text is drawn onto the bar's current Graphics rather than through the bar's own paint, so it
	 * lasts only until the bar is next repainted.
	 */
	public void setMessage(String txt) {
		Graphics2D g = (Graphics2D)fMessageBar.getGraphics();
		if (_mBarHeight == 0) {
			// The height is at least 14; a 24 px bar, for example, gives a 600 × 20 strip.
			_mBarHeight = Math.max(fMessageBar.getHeight(), 14);
			_mBarGraphics = fMessageBar.getGraphics();
			_mBarOffImage = fMessageBar.createImage(600, _mBarHeight-4);
			_mBarOffGraphics = (Graphics2D)_mBarOffImage.getGraphics();
			_mBarOffGraphics.setFont(BARFONT);
			_mBarOffGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

		}
		// An empty message is only logged; the bar is still cleared and redrawn below.
		if (txt == null || txt.length() == 0) {
			System.out.println("Empty message");
		}
		// Filling the strip with the bar colour and drawing it at (5, 2) erases the earlier text
		// before the new string is drawn at x = 11, baseline height − 5 (19 for a 24 px bar).
		_mBarOffGraphics.setColor(fMessageBar.getBackground());
		_mBarOffGraphics.fillRect(0, 0, fMessageBar.getWidth()+30, fMessageBar.getHeight() - 4);
		_mBarOffGraphics.setColor(Color.WHITE);
		g.drawImage(_mBarOffImage, 5 , 2,fMessageBar);
		g.setFont(BARFONT);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.white);

		g.drawString(txt, 11, _mBarHeight-5);
		g.dispose();
	}

	/**
	 * Builds the cursor line: channel name, time with decimals by rate (≤10 sps → 1, ≤100 → 3,
	 * ≤1000 → 4, else 6, so 200 sps gives 4), rate, raw counts and/or converted value, and
	 * STA/LTA. Needs fWaves set when STA/LTA is positive or when acceleration or pressure units
	 * are shown.
	 */
	public void setCursor(SeisCalendar cal, float counts, float stalta, Channel chan) {
		float absAmp = Math.abs(counts);
		int sps = chan.getDisplaySamplesPerSecond();
		int dec = (sps <= 10) ? 1 : (sps <= 100) ? 3 : (sps <= 1000) ? 4 : 6;
		String str = chan.getDottedName()
				+ "  "
				+ cal.getDateTimeText("-", true, dec)
				+ "  "
				+ sps + "sps ";
		if (chan.isUnshiftedUnits() || !chan.hasCountConverter()) {
			// Count decimals: 0 from 10 up, 1 below 10, 4 below 1; e.g. 3.2 prints as "    3.2" in
			// a width of 7.
			int n = 0;
			if (absAmp < 10) n = 1;
			if (absAmp < 1) n = 4;
			str += String.format("%7." + n + "f", counts);
		}
		if (chan.hasCountConverter()) {
			if (chan.isUnshiftedUnits()) str += " / ";
			CountConverter cc = chan.getCountConverter();
			float amp = chan.getTrueValueM(counts);
			String units;
			// Display unit 3 follows the wave panel's acceleration mode (2 → g, 3 → gal) and unit
			// 4 its pressure mode (2 → dB); any other case uses the channel's own value string.
			switch(chan.getDisplayUnits()) {
			case 3:
				// Acceleration: distinguish g from gal.
				switch(fWaves.getAccelMode()) {
				case 2:
					units = CountConverter.getValueStringInG(amp, chan.getDisplayUnits());
					break;
				case 3:
					units = CountConverter.getValueStringInGal(amp, chan.getDisplayUnits());
					break;
				default:
					units = chan.getTrueValueString(counts);
				}
				break;
			case 4:
				// Pressure, optionally shown in dB.
				if (fWaves.getPressureMode() == 2)
					units = cc.getValueStringInDB(amp);
				else units = chan.getTrueValueString(counts);					
				break;
			default:
				units = chan.getTrueValueString(counts);
			}
			while (units.length() < 12) units += " ";
			str += units;
		}
		if (stalta > 0 && !fWaves._isVectorSum) str += " STA/LTA="
				+ String
				.format("%4.2f",
						stalta);
		setMessage(str);
	}
	/**
	 * Range form: decimals stop at 4 (≤10 Hz → 1, ≤100 → 3), and both ends snap to the nearest
	 * sample.
	 */
	public void setCursor(SeisCalendar startCal, SeisCalendar stopCal, Channel chan) {
		int hz = chan.getIntSamplesPerSecond();
		int dec = (hz <= 10) ? 1 : (hz <= 100) ? 3 : 4;
		SeisCalendar start = new SeisCalendar(chan.getCalendarOfNearestSample(startCal));
		SeisCalendar stop = chan.getCalendarOfNearestSample(stopCal);
		String str = chan.getDottedName()
				+ "    "
				+ start.getDateTimeText("-", true, dec)
				+ "  to "
				+ stop.getDateTimeText("-", true, dec)
				+ "  "
				+ hz + "hz";
				setMessage(str);
	}

	/**
	 * Skipped in vector-sum mode so the vector-sum text on the right is not overwritten; the two
	 * trailing spaces keep it off the edge.
	 */
	public void setRotationText(String name) {
		if (fWaves != null && !fWaves._isVectorSum)
			fRightText.setText(name + "  ");
	}

	public void setVectorSumText(String text) {
		fRightText.setText(text + "  ");
	}

	public void setNextFilter(String filt) {
		fNextFilter.setText(filt);
	}

	public String getNextFilter() {
		return fNextFilter.getText();
	}

	/**
	 * Zoom in passes 0.5 and zoom out 2.0 to the wave panel's zoom. Sync needs the arrival list
	 * set, because it refreshes the list after applying the value.
	 */
	public void actionPerformed(ActionEvent e) {
		if (fWaves == null)
			return;
		if (e.getSource() == fZoomInButton) {
			fWaves.zoom((float) 0.5, true);
			return;
		}
		if (e.getSource() == fZoomOutButton) {
			fWaves.zoom((float) 2., true);
			return;
		}
		if (e.getSource() == fFullButton) {
			fWaves.full();
			return;
		}
		if (e.getSource() == fSyncButton || e.getSource() == fSyncField) {
			fWaves.setSync(fSyncField.getFloat());
			fArrivalPanel.refresh();
			return;
		}
		if (e.getSource() == fSortButton) {
			// Rebuilding the channel panels applies the sort; the size is then reset to the
			// display height while the current width is kept.
			fWaves.makeChannelPanels(false);
			fWaves.setSize((int)fWaves.getSize().getWidth(),
					fWaves.fDisplayHeight);
			return;
		} 
		// Only the Other button is checked here.
		checkArrivalButton(e, fOtherButton);
	}

	/**
	 * Recomputes the site average before showing it, while setAvgMagnitudeML only shows the stored
	 * value; a value of zero or less hides the panel, and e.g. 2.347 shows as "2.3".
	 */
	public void updateAvgMagnitudeML() {
		if (fWaves != null && fWaves._isVectorSum) {
			fAvgMagnitudeMLPanel.setVisible(false);
			return;
		}
		if (fWaves == null || fWaves.getSites() == null) return;
		fWaves.getSites().calcAvgMagnitudeML();
		double mag = fWaves.getSites().getAvgMagnitudeML();
		if (mag <= 0.) {
			fAvgMagnitudeMLPanel.setVisible(false);
			return;
		}
		String str = String.format("%.1f", mag);
		fAvgMagnitudeMLValue.setText(str);
		fAvgMagnitudeMLPanel.setVisible(true);
		
	}
	/**
	 * Needs both the wave panel and the arrival list attached.
	 */
	public void setArrivalError() {
		fWaves.setArrivalTimeUnc();
		fWaves.setChanged(true);
		fWaves.repaintArrivals();
		fArrivalPanel.refresh();
	}

	public void setAvgMagnitudeML() {
		if (fWaves != null && fWaves._isVectorSum) {
			fAvgMagnitudeMLPanel.setVisible(false);
			return;
		}
		if (fWaves == null || fWaves.getSites() == null) return;
		if (fWaves.getSites().getAvgMagnitudeML() > 0.) {
			String str = String.format("%.1f", fWaves.getSites().getAvgMagnitudeML());
			fAvgMagnitudeMLValue.setText(str);
			fAvgMagnitudeMLPanel.setVisible(true);
		} else fAvgMagnitudeMLPanel.setVisible(false);

	}
	
	/**
	 * The hit and unhit pairs add or delete the P, S, X and MAX picks through the shared arrival
	 * helpers.
	 */
	public void hitPButton() {
		hitArrivalButton(fPButton);
	}

	public void hitSButton() {
		hitArrivalButton(fSButton);
	}

	public void hitXButton() {
		hitArrivalButton(fXButton);
	}

	public void unhitPButton() {
		unhitArrivalButton(fPButton);
	}

	public void unhitSButton() {
		unhitArrivalButton(fSButton);
	}

	public void unhitXButton() {
		unhitArrivalButton(fXButton);
	}

	public void hitMaxButton() {
		hitArrivalButton(fMaxButton);
	}

	public void unhitMaxButton() {
		unhitArrivalButton(fMaxButton);
	}

	/**
	 * After this, actionPerformed ignores every event until a new wave panel is set.
	 */
	public void erase() {
		setSiteDataSetPanel(null);
		setArrivalListPanel(null);
	}

	/**
	 * Returns null when the event came from any other button.
	 */
	WaveArrival checkArrivalButton(ActionEvent e, JButton butt) {
		WaveArrival arr = null;
		if (e.getSource() == butt)
			arr = hitArrivalButton(butt);
		return arr;
	}

	WaveArrival hitArrivalButton(JButton butt) {
		WaveArrival arr = null;
		// The Other button reads its phase from the combo; the explicit buttons set fixed names.
		// Any other button leaves the phase empty, and then nothing is created.
		String phase = "";
		if (butt == fOtherButton) {
			phase = (String) fOtherField.getSelectedItem();
		}
		if (butt == fPButton) {
			phase = "P";
		} else if (butt == fSButton) {
			phase = "S";
		} else if (butt == fMaxButton) {
			phase = "MAX";
		} else if (butt == fXButton) {
			phase = "X";
		}
		if (phase.length() >= 1) {
			char onset = ' ';
			char motion = ' ';
			if (phase.startsWith("i")) {
				onset = 'i';
				phase = phase.substring(1, phase.length());
			} else if (phase.startsWith("e")) {
				onset = 'e';
				phase = phase.substring(1, phase.length());
			}
			if (phase.startsWith("+")) {
				motion = '+';
				phase = phase.substring(1, phase.length());
			} else if (phase.startsWith("-")) {
				motion = '-';
				phase = phase.substring(1, phase.length());
			}
			if (fWaves != null) {
				arr = fWaves.makeArrival(phase, onset, motion);
				addArrival(arr);
			}
		}
		// Uses the stripped phase, so "i+P" counts as P but "PG" does not; local magnitude is
		// recomputed on the arrival's site, and any amplitude arrival it makes updates the average
		// and is stored too.
		if (arr != null && arr.getChannel() != null && (phase.equals("P") || phase.equals("S"))) {
			SiteData site = arr.getChannel().getSite();
			site.calcMagnitudeMLv(fWaves.getPVelocity(), fWaves.getSVelocity(), fWaves.getMagnitudeEquation(),
					fWaves.getAmlFreq());
			WaveArrival arrAML = site.makeAmlArrival(fWaves.getAmlFreq());
			if (arrAML != null) {
				fWaves.getSites().calcAvgMagnitudeML();
				addArrival(arrAML);
			}
		}
		return arr;
	}

	/**
	 * The phase to delete is the button's label text, for example "X" or "MAX". The icon-only P
	 * and S buttons use "P" and "S". For the combo button it is the selected name instead.
	 */
	void unhitArrivalButton(JButton butt) {
		WaveArrival arr = null;
		String phase = butt.getText();
		if (butt == fPButton) {
			phase = "P";
		} else if (butt == fSButton) {
			phase = "S";
		}
		if (butt == fOtherButton) {
			phase = (String) fOtherField.getSelectedItem();
		}
		// The name is passed unchanged, so unlike hitArrivalButton a combo entry such as "i+P" is
		// deleted by its full name; fWaves must be set.
		if (phase.length() >= 1) {
			fWaves.deleteArrival(phase);
		}
	}

	/**
	 * X picks are stored on the channel, replacing its earlier X; other picks go on the site. A
	 * channel without a site stores nothing and skips the repaint and refresh.
	 */
	void addArrival(WaveArrival arr) {
		if (arr != null) {
			if (arr.isX()) { // X arrivals are kept on the channel, not the site
				arr.getChannel().removeArrival("X"); // only one X per channel
				arr.getChannel().addArrival(arr);
			} else {
				SiteData site = arr.getChannel().getSite();
				if (site == null)
					return;
				site.addArrival(arr);
			}
			fWaves.setChanged(true);
			fWaves.repaintArrivals();
			fArrivalPanel.refresh();
		}
	}

	public void setSync(double sync) {
		fSyncField.setValue(sync);
	}

	public void setFilter(float hiPass, float loPass) {
		fFilterPanel.setHighPass(hiPass);
		fFilterPanel.setLowPass(loPass);
	}

	public MultiFilterPanel getFilterPanel() {
		return fFilterPanel;
	}
	/**
	 * The first ResizableButton already at the requested size ends the whole method, so no later
	 * button is resized and no revalidate or repaint runs.
	 */
	void resizeButtons(boolean big) {	
		for (Component c : SwingUtils.getAllComponents(this)) {
			if ((c instanceof ResizableButton)) {
				ResizableButton button = (ResizableButton) c;
				if(button.isCorrectIconSize(big)) return;
				button.resize(big);
			 }
	  	}
		this.revalidate();
		this.repaint();
	}
	/**
	 * Large mode uses 20 pt text and 5 px padding, otherwise 14 pt and 1 px, each inside a 2 px
	 * border in the background colour; the font is also applied to every component inside the
	 * filter panel.
	 */
	private void setFieldSizes(boolean big) {
		Font font = new Font("Sanserif", Font.PLAIN, 14);
		Border b = BorderFactory.createLineBorder(BACKGOUND, 2);
		Border padding = BorderFactory.createEmptyBorder(1,1,1,1);
		if (big) {
			font = new Font("Sanserif", Font.PLAIN, 20);
			padding = BorderFactory.createEmptyBorder(5,5,5,5);
		}

		fFilterPanel.setBorder(BorderFactory.createCompoundBorder(b, padding));
		fSyncField.setFont(font);
		fSyncField.setBorder(BorderFactory.createCompoundBorder(b, padding));
		fNextFilter.setFont(font);
		fNextFilter.setBorder(BorderFactory.createCompoundBorder(b, padding));
		for (Component c: SwingUtils.getAllComponents(fFilterPanel)) {
			c.setFont(font);
			if (c instanceof JTextField) {
				((JTextField)c).setBorder(BorderFactory.createCompoundBorder(b, padding));
			}
		}
	}
	/**
	 * Instead of the channel filters, show this string
	 */
	public void setIsVectorSum(float highPass, float lowPass) {
		// Sets vector-sum mode on the wave panel, which hides the magnitude and suppresses STA/LTA
		// and rotation text; PGA is taken from the channel's peak in m/s² divided by
		// CountConverter.GRAVITY, and it stays 0 g when there is no PGA channel.
		fWaves._isVectorSum = true;
		float peakGroundAccInG = 0.0f;
		final Channel pgaChan = fWaves.getSites().getChannel("PGA");
		if (pgaChan != null) {
			float peakGroundAcc = pgaChan.getTrueValueM(pgaChan.getPeak()); // In m/s/s
			peakGroundAccInG = peakGroundAcc / CountConverter.GRAVITY; // In g
		}
		String vectorSumText = 
				fPeisPanel.getText(peakGroundAccInG) + " - " + fFilterVectorSumPanel.getText(highPass, lowPass);
		this.setVectorSumText(vectorSumText);
	}
	/**
	 * Replaces the combo's model and the static name list, and grows the visible row count to the
	 * new number of names.
	 */
	public void setArrivalFieldText(String[] phases) {
		fArrivalNames = phases;
		fOtherField.setMaximumRowCount(phases.length);
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(phases);
		fOtherField.setModel(model);
	}
}
