/*
 * Shows a modal settings dialog that edits two stores, the application preferences (EqWaveProps)
 * and the site properties (SiteProps). The constructor loads both stores, copies their values into
 * the widgets with setFields and then builds the layout; windowOpened runs setFields again. OK
 * copies the widgets into the preferences with updatePrefs and stores them, then reloads the site
 * properties, applies the STA/LTA and fixed-amplitude values and stores those too. Apply writes
 * only the site values and asks the owning WaveFrame to refresh its STA/LTA display. The magnitude
 * equation is test-evaluated by checkMagnitude when its field loses focus and again before the
 * preferences are saved.
 */
package com.garderel.eqwave;

import com.neemsoft.jmep.XExpression;
import com.garderel.gui.DecimalFormatNumField;
import com.garderel.gui.NumField;
import com.garderel.parser.Parser;
import com.garderel.wave.Channel;
import com.garderel.seismology.MotionUnits;
import com.garderel.wave.SiteProps;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * One instance listens to its own buttons and window, so actionPerformed tells the buttons apart
 * by comparing the event source with each button field.
 */
public class SettingsDialog extends JDialog implements ActionListener,
		WindowListener {
	/**
	 * Used when the equation field is empty, and as the last fallback in updatePrefs when neither
	 * the typed nor the stored equation passes checkMagnitude.
	 */
	private static final String DEFAULT_MAGNITUDE_EQUATION = "log(A*2080)+log(D)+0.00301*D+0.7";
	private static final String APPLY = "Apply";
	private static final String OK = "OK";
	private static final String CANCEL = "Cancel";
	private static final String TO = "to";
	private static final String STA_LTA_SETTINGS = "STA/LTA Settings:";
	private static final String FILTER_SETTINGS = "Preset Filter Settings:";
	private static final String DISTANCE_CALC = "Distance Calculation:";
	private static final String MAGNITUDE_FORMULA = "Magnitude Formula:";
	private static final String DISPLAY_CHANS = "Number of Channels to Display on Screen:";
	private static final String FIXED_AMP = "Fixed Amplitude:";
	
	private static final String UNIT_CONVERSION = "Apply unit conversions to all channels in a group";
	private static final String UNIT_CONVERSION_TITLE = "Unit Conversion:";
	private static final String UNIT_CONVERSION_SIMPLE = "Simple";
	private static final String UNIT_CONVERSION_FOURIER = "Fourier";
	private static final String UNIT_CONVERSION_INTEGRATE = "Integrate";
	
	private static final String UNIT_CONVERSION_WINDOW = "Zero Correction Window";
	private static final String UNIT_CONVERSION_FILTER = "Apply Preset Filter when integrating data";
	private static final String EMPTY_WORKSPACE = "Hide empty workspace";
	
	private static final String VEL_UNITS = "km/s";
	private static final String TIMEZONE_SETTINGS   = "Time Zone Display Settings:";
	private static final String GLOBAL_FILTER_SETTINGS = "Apply Global Filter To:";
	private static final String HOURS        = "hours";
	private static final String S_VELOCITY = "S velocity";
	private static final String P_VELOCITY = "P velocity";
	private static final String DEPTH      = "Event Depth";
	private static final String FILE__OFFSET = "File Offset";
	private static final String CUSTOM__OFFSET = "Custom Offset";
	private static final String UTC = "UTC";
	private static final String OPEN_MERGE_FOLDER = "Open/Merge";
	private static final String SAVEAS_FOLDER = "Save As";
	private static final String QUICKSAVE_FOLDER = "Quick Save (y)";
	private static final String FOLDER_SETTINGS = "Always use the specified folder for:";
	private static final String VECTOR_SUM = "Peak Particle Plot:";
	private final JLabel staLtaLabel = new JLabel(STA_LTA_SETTINGS);
	private final NumField staField = new NumField(0.0, 5, 1, true);
	private final NumField ltaField = new NumField(0.0, 5, 1, true);
	private final NumField thresholdField = new NumField(0.0, 5, 1, true);
	private final JButton applyButton = new JButton(APPLY);

	private final JLabel presetFilterLabel = new JLabel(FILTER_SETTINGS);
	private final NumField filterHiFreqField = new NumField(0.0, 5, 3, true);
	private final NumField filterLoFreqField = new NumField(0.0, 5, 3, true);

	private final JLabel distanceCalcLabel = new JLabel(DISTANCE_CALC);
	private final JLabel pVelocityUnitsLabel = new JLabel(VEL_UNITS);
	private final JLabel sVelocityUnitsLabel = new JLabel(VEL_UNITS);
	private final NumField pVelocityField = new NumField(0.0, 5, 2, true);
	private final NumField sVelocityField = new NumField(0.0, 5, 2, true);
	private final NumField depthField     = new NumField(10.0, 5, 2, true);
	
	private final JLabel equationLabel   = new JLabel(MAGNITUDE_FORMULA);
	private final JTextField equationField = new JTextField("", 34);
	private final JLabel timeZoneLabel   = new JLabel(TIMEZONE_SETTINGS);
	private final JRadioButton utcRadio  = new JRadioButton(UTC);
	private final JRadioButton customOffsetRadio = new JRadioButton();
	private final JRadioButton fileOffsetRadio   = new JRadioButton(FILE__OFFSET);
	/**
	 * Each ButtonGroup lets at most one of its radios be selected, so selecting one radio in
	 * setFields or buildDialog clears the others in the same group.
	 */
	private final ButtonGroup timeZoneButtonGroup = new ButtonGroup();
	private final NumField customOffsetField      = new NumField(0.0, 5, 1, true);
	
	private final JLabel globalFilterLabel = new JLabel(GLOBAL_FILTER_SETTINGS);
	private final JRadioButton allRadio       = new JRadioButton("all channels");
	private final JRadioButton visibleRadio   = new JRadioButton("visible channels only");
	private final ButtonGroup globalFilterButtonGroup = new ButtonGroup();
	
	private final JLabel foldersLabel     = new JLabel(FOLDER_SETTINGS);
	private final JCheckBox openCheck 	   = new JCheckBox("");
	private final JTextField openField     = new JTextField("", 30);
	private final JCheckBox saveCheck      = new JCheckBox("", true);
	private final JTextField saveField     = new JTextField("", 30);
	private final JCheckBox quicksaveCheck = new JCheckBox("", true);
	private final JTextField quicksaveField = new JTextField("", 30);

	
	private final JLabel displayChansLabel = new JLabel(DISPLAY_CHANS);
	private final NumField displayChansField = new NumField(6.0, 2, 0, true);

	private final JLabel fixedAmpLabel = new JLabel(FIXED_AMP);
	private final DecimalFormatNumField fixAccField  = new DecimalFormatNumField(10.0, 8, 6, 4);
	private final DecimalFormatNumField fixVelField  = new DecimalFormatNumField(10.0, 8, 6, 4);
	private final DecimalFormatNumField fixDispField = new DecimalFormatNumField(10.0, 8, 6, 4);
	
	private final JCheckBox unitConversionCheckBox = new JCheckBox(UNIT_CONVERSION);
	private final JRadioButton unitConversionSimple  = new JRadioButton(UNIT_CONVERSION_SIMPLE);
	private final JRadioButton unitConversionFourier = new JRadioButton(UNIT_CONVERSION_FOURIER);
	private final JRadioButton unitConversionIntegrate = new JRadioButton(UNIT_CONVERSION_INTEGRATE);
	private final JLabel unitConversionLabel = new JLabel(UNIT_CONVERSION_TITLE);
	private final ButtonGroup unitsButtonGroup = new ButtonGroup();
	private final JCheckBox unitConversionFilterCheckBox = new JCheckBox(UNIT_CONVERSION_FILTER);
	
	private final JLabel vectorSumLabel   = new JLabel(VECTOR_SUM);
	private final JRadioButton vectorSumDisplayedRadio = new JRadioButton("Use displayed filter");
	/**
	 * Has no text of its own; the caption and the two frequency fields sit beside it in the same
	 * row.
	 */
	private final JRadioButton vectorSumCustomRadio = new JRadioButton();
	private final NumField vectorSumHiPass = new NumField(0, 4, true);
	private final NumField vectorSumLowPass = new NumField(0, 4, true);
	private final ButtonGroup vectorSumButtonGroup = new ButtonGroup();
	
	private final JCheckBox emptyWorkspaceCheckbox = new JCheckBox(EMPTY_WORKSPACE);
	
	private final JButton fOkButton = new JButton(OK);
	private final JButton fCancelButton = new JButton(CANCEL);
	/**
	 * Assigned only in buildDialog, which lays out every settings row inside it.
	 */
	private JPanel settingsPanel;

	private EqWaveProps fPrefs;
	private SiteProps fSiteProps;
	/**
	 * Stays null unless the owner frame is a WaveFrame; the OK and Apply paths check it before
	 * asking the frame to repaint or refresh.
	 */
	private WaveFrame fWaveFrame = null;
	
	/**
	 * The dialog is modal, so showing it blocks input to the owner until OK or Cancel hides it.
	 */
	public SettingsDialog(Frame owner, EqWaveProps prefs, SiteProps siteProps) {
		super(owner, "Settings", true);
		
		fPrefs = prefs;
		fSiteProps = siteProps;
		if (owner instanceof WaveFrame){
			fWaveFrame = (WaveFrame) owner;
		}
		// setFields sits inside the try, so if either load throws, the widgets keep their
		// constructor defaults until windowOpened calls setFields again.
		try{
			fPrefs.load();
			fSiteProps.load();
			setFields();
		}
		catch(IOException e){
			System.out.println(e.toString());
		}
		// The layout is built after the fields are filled, so the first pack() already measures
		// the loaded values.
		buildDialog();
		fOkButton.requestFocus();
	}

	private void buildDialog() {
		// Derives a bold version of the default label font from its name and size and shares that
		// one Font object across all section headings.
		Font boldFont = staLtaLabel.getFont();
		boldFont = new Font(boldFont.getName(), Font.BOLD, boldFont.getSize());
		staLtaLabel.setFont(boldFont);
		presetFilterLabel.setFont(boldFont);
		distanceCalcLabel.setFont(boldFont);
		equationLabel.setFont(boldFont);
		timeZoneLabel.setFont(boldFont);
		globalFilterLabel.setFont(boldFont);
		foldersLabel.setFont(boldFont);
		displayChansLabel.setFont(boldFont);
		fixedAmpLabel.setFont(boldFont);
		unitConversionLabel.setFont(boldFont);
		vectorSumLabel.setFont(boldFont);
		
		applyButton.addActionListener(this);
		settingsPanel = new JPanel();
		settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.Y_AXIS));
		settingsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		settingsPanel.setBorder(new EmptyBorder(10, 15, 5, 15));
		// Each settings row is a left-aligned FlowLayout panel; the Y-axis BoxLayout of
		// settingsPanel stacks the rows and lines up their left edges because each row sets
		// LEFT_ALIGNMENT.
		JPanel staLtaPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		staLtaPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		staLtaPanel.add(staLtaLabel);
		staLtaPanel.add(new JLabel("STA"));
		staLtaPanel.add(staField);
		staLtaPanel.add(new JLabel("LTA"));
		staLtaPanel.add(ltaField);
		staLtaPanel.add(new JLabel("Threshold"));
		staLtaPanel.add(thresholdField);

		applyButton.setPreferredSize(new Dimension(60, 30));
		staLtaPanel.add(applyButton);

		settingsPanel.add(staLtaPanel);
		// settingsPanel has not been laid out yet, so getWidth() returns 0, which is the value of
		// SwingConstants.HORIZONTAL, and every separator made this way is horizontal.
		settingsPanel.add(new JSeparator(settingsPanel.getWidth()));

		JPanel presetFilterPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		presetFilterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		presetFilterPanel.add(presetFilterLabel);
		presetFilterPanel.add(new JLabel("Lo Freq."));
		presetFilterPanel.add(filterHiFreqField);
		presetFilterPanel.add(new JLabel(TO));
		presetFilterPanel.add(filterLoFreqField);
		presetFilterPanel.add(new JLabel("High Freq."));
		settingsPanel.add(presetFilterPanel);
		
		JPanel globalFilterPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		globalFilterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		globalFilterButtonGroup.add(allRadio);
		globalFilterButtonGroup.add(visibleRadio);
		globalFilterPanel.add(globalFilterLabel);
		globalFilterPanel.add(allRadio);
		globalFilterPanel.add(visibleRadio);
		globalFilterPanel.setSize(globalFilterPanel.getHeight(), getWidth());
		settingsPanel.add(globalFilterPanel);
		
		settingsPanel.add(new JSeparator(settingsPanel.getWidth()));
		
		timeZoneButtonGroup.add(utcRadio);
		timeZoneButtonGroup.add(customOffsetRadio);
		timeZoneButtonGroup.add(fileOffsetRadio);
		// UTC starts selected so the group shows a choice even before setFields picks the stored
		// time-zone option.
		utcRadio.setSelected(true);
		JPanel timeZonePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		timeZonePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		timeZonePanel.add(timeZoneLabel);
		timeZonePanel.add(utcRadio);
		// The custom-offset radio, its hours field and its caption share a nested panel, so they
		// stay together on one line when the row wraps.
		JPanel p = new JPanel();
		p.add(customOffsetRadio);
		p.add(customOffsetField);
		p.add(new JLabel(CUSTOM__OFFSET));
		timeZonePanel.add(p);
		timeZonePanel.add(fileOffsetRadio);
		timeZonePanel.setSize(timeZonePanel.getHeight(), getWidth());
		settingsPanel.add(timeZonePanel);
		
		settingsPanel.add(new JSeparator(settingsPanel.getWidth()));
		
		// The folder section uses two vertical columns, with checkboxes on the west and path
		// fields on the east, so each checkbox lines up with the text field in the same position
		// on the right.
		foldersLabel.setBorder(new EmptyBorder(5, 5, 10, 0));
		settingsPanel.add(foldersLabel);
		JPanel folderPanel = new JPanel(new BorderLayout());
		folderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		JPanel left = new JPanel();
		left.setLayout(new BoxLayout(left,BoxLayout.Y_AXIS));
		JPanel right = new JPanel();
		right.setLayout(new BoxLayout(right,BoxLayout.Y_AXIS));
		left.add(makeCheckbox(openCheck, OPEN_MERGE_FOLDER));
		left.add(makeCheckbox(saveCheck, SAVEAS_FOLDER));
		left.add(makeCheckbox(quicksaveCheck, QUICKSAVE_FOLDER));
		right.add(openField);
		right.add(saveField);
		right.add(quicksaveField);
		
		folderPanel.add(left, BorderLayout.WEST);
		folderPanel.add(right, BorderLayout.EAST);
		settingsPanel.add(folderPanel);

		settingsPanel.add(new JSeparator(settingsPanel.getWidth()));

		JPanel distanceCalcPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		distanceCalcPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		distanceCalcPanel.add(distanceCalcLabel);
		// The velocity fields get a km/s unit label beside them; depth uses the overload without a
		// unit label, which puts the caption under the field.
		makeInputFields(distanceCalcPanel, pVelocityField, pVelocityUnitsLabel, P_VELOCITY);
		makeInputFields(distanceCalcPanel, sVelocityField, sVelocityUnitsLabel, S_VELOCITY);
		makeInputFields(distanceCalcPanel, depthField, DEPTH);
		
		settingsPanel.add(distanceCalcPanel);
		
		JPanel equationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		equationPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Validates the equation whenever the field loses focus and shows the Revert/Edit dialog
		// if it fails; nothing is done when focus is gained.
		equationField.addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent e){
				
			}
			public void focusLost(FocusEvent e){
				checkMagnitude(true);
			}
		});
		equationPanel.add(equationLabel);
		equationPanel.add(equationField);
		settingsPanel.add(equationPanel);
		
		settingsPanel.add(new JSeparator(settingsPanel.getWidth()));
		
		JPanel displayChansPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		displayChansPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		displayChansPanel.add(displayChansLabel);
		displayChansPanel.add(displayChansField);
		
		settingsPanel.add(displayChansPanel);

		settingsPanel.add(new JSeparator(settingsPanel.getWidth()));
		
		JPanel fixedAmpPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		fixedAmpPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		fixedAmpPanel.add(fixedAmpLabel);
		fixedAmpPanel.add(fixAccField);
		// index 3 is the acceleration unit suffix
		fixedAmpPanel.add(new JLabel("m"+MotionUnits.UNIT_SUFFIX[MotionUnits.ACCELERATION]));
		fixedAmpPanel.add(fixVelField);
		fixedAmpPanel.add(new JLabel("mm/s"));
		fixedAmpPanel.add(fixDispField);
		fixedAmpPanel.add(new JLabel("mm"));
		
		settingsPanel.add(fixedAmpPanel);
		
		settingsPanel.add(new JSeparator(settingsPanel.getWidth()));
		
		unitConversionLabel.setBorder(new EmptyBorder(5, 5, 5, 0));
		// The reused variable p now holds a new row panel; the earlier panel it referred to is
		// already in the layout.
		p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		p.add(unitConversionLabel);
		p.add(unitConversionCheckBox);
		
		unitConversionCheckBox.setBorder(new EmptyBorder(0,10,0,0));
		p.setBorder(new EmptyBorder(0,0,0,0));
		settingsPanel.add(p);

		p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		p.setBorder(new EmptyBorder(0,0,0,0));
		// The second border replaces the first. Its left inset is the heading width plus 10, which
		// matches the 10-pixel left border of the checkbox in the row above, so the filter
		// checkbox lines up under the unit-conversion checkbox.
		p.setBorder(new EmptyBorder(0,unitConversionLabel.getPreferredSize().width + 10,0,0));

		p.add(unitConversionFilterCheckBox);
		settingsPanel.add(p);
		
		unitConversionFourier.addActionListener(this);
		unitConversionSimple.addActionListener(this);
		unitConversionIntegrate.addActionListener(this);
		
		settingsPanel.add(new JSeparator(settingsPanel.getWidth()));
		
		vectorSumLabel.setBorder(new EmptyBorder(5,5,5,0));
		p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		p.add(vectorSumLabel);
		p.add(vectorSumDisplayedRadio);
		vectorSumDisplayedRadio.setBorder(new EmptyBorder(0,10,0,0));
		p.setBorder(new EmptyBorder(0,0,0,0));
		settingsPanel.add(p);
		
		
		p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		p.setBorder(new EmptyBorder(0,0,0,0));
		// Same indent rule as the unit-conversion rows: the heading width plus 10 puts the
		// custom-filter radio under the displayed-filter radio in the row above.
		p.setBorder(new EmptyBorder(0,vectorSumLabel.getPreferredSize().width + 10,0,0));
		p.add(vectorSumCustomRadio);
		p.add(new JLabel("Use filter of "));
		p.add(vectorSumHiPass);
		p.add(new JLabel(" to "));
		p.add(vectorSumLowPass);
		p.add(new JLabel("Hz"));
		settingsPanel.add(p);
		
		// The two vector-sum radios are grouped only after both rows are built; the group makes
		// selecting one clear the other.
		vectorSumButtonGroup.add(vectorSumCustomRadio);
		vectorSumButtonGroup.add(vectorSumDisplayedRadio);
		
		settingsPanel.add(new JSeparator(settingsPanel.getWidth()));
		
		settingsPanel.add(emptyWorkspaceCheckbox);
		
		JPanel controls = new JPanel();
		controls.add(fOkButton);
		fOkButton.addActionListener(this);
		controls.add(fCancelButton);
		fCancelButton.addActionListener(this);
		
		controls.setBorder(new EmptyBorder(0, 0, 5, 0));
		setLayout(new BorderLayout());
		add(settingsPanel, BorderLayout.CENTER);
		add(controls, BorderLayout.SOUTH);
		// pack() sizes the dialog to the preferred sizes of its rows, and setDialogLocation must
		// run after it because centering uses the packed size.
		pack();
		setResizable(false);
		setDialogLocation();
		addWindowListener(this);
	}
	
	/**
	 * Centers the dialog over its parent. Example: a parent of 800x600 at (100,50) and a dialog of
	 * 500x400 give x = (800-500)/2+100 = 250 and y = (600-400)/2+50 = 150.
	 */
	private void setDialogLocation()
	{
		Container parentWindow  = getParent();

		Dimension frameSize = getSize();
		int x = (parentWindow.getSize().width - frameSize.width) / 2
		+ parentWindow.getX();
		int y = (parentWindow.getHeight() - frameSize.height) / 2 + parentWindow.getY();

		setLocation(x, y);
	}
	/**
	 * Puts the field and its unit label side by side in one row and places the caption below it,
	 * with a 10-pixel left inset; the column is then added to mainPanel.
	 */
	private void makeInputFields(JPanel mainPanel, NumField field, JLabel additionalLabel,
			String labelText){
		
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
		JLabel l = new JLabel(labelText);
		l.setBorder(new EmptyBorder(0, 10, 5, 0));
		JPanel p = new JPanel();
		p.add(field);
		p.add(additionalLabel);
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		l.setAlignmentX(Component.LEFT_ALIGNMENT);
		innerPanel.add(p);
		innerPanel.add(l);
		
		mainPanel.add(innerPanel);
	}

	
	/**
	 * Stacks the field above its caption, both left-aligned, and adds a 5-pixel right gap so
	 * neighbouring columns in mainPanel do not touch.
	 */
	private void makeInputFields(JPanel mainPanel, NumField field,
			String labelText) {
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
		JLabel l = new JLabel(labelText, SwingConstants.LEFT);

		field.setAlignmentX(Component.LEFT_ALIGNMENT);
		l.setAlignmentX(Component.LEFT_ALIGNMENT);
		l.setBorder(new EmptyBorder(5,0,0,0));
		innerPanel.add(field);
		innerPanel.add(l);
		innerPanel.setBorder(new EmptyBorder(0, 0, 0, 5));
		mainPanel.add(innerPanel);
	}
	
	/**
	 * Stacks a component above a caption with both centered (alignment 0.5) and leaves 10 pixels
	 * of padding on each side of the column.
	 */
	private void makeRadioFields(JPanel mainPanel, JComponent radio,
			String labelText){
		
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
		JLabel l = new JLabel(labelText);
		
		radio.setAlignmentX(0.5f);
		l.setAlignmentX(0.5f);
		l.setBorder(new EmptyBorder(6,0,0,0));
		innerPanel.add(radio);
		innerPanel.add(l);
		innerPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
		mainPanel.add(innerPanel);
		
	}
	
	/**
	 * Accepts any JToggleButton, so a checkbox or a radio can be paired with a separate text label
	 * in a small padded row.
	 */
	private JPanel makeCheckbox(JToggleButton checkbox, String labelText){
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.add(checkbox);
		p.add(new JLabel(labelText));
		p.setBorder(new EmptyBorder(0,10,0,10));
		return p;
	}

	/**
	 * The three sources are checked with separate if statements; each event comes from one button,
	 * so at most one branch runs.
	 */
	public void actionPerformed(ActionEvent actionEvent) {
		if (actionEvent.getSource() == fOkButton) {
			try{
				updatePrefs();
				fPrefs.store();
				// The site properties are reloaded before the dialog's STA/LTA and amplitude
				// values are applied, so site fields this dialog does not edit are stored with the
				// values read from the store rather than those held in memory.
				fSiteProps.load();
				updateStaLtaProps();
				fSiteProps.store();
				if (fWaveFrame != null){
					fWaveFrame.repaintTimeline();
				}
			}
			catch(IOException e){
				System.out.println(actionEvent.toString() + "  " + e.getMessage());
			}
			// The dialog is hidden even when storing failed; in that case the error is only
			// printed to the console.
			setVisible(false);
		}
		// Apply touches only the site properties, so changes to the preferences are not saved
		// until OK.
		if (actionEvent.getSource() == applyButton) {
			try 
			{
				updateStaLtaProps();
				fSiteProps.store();
				if (fWaveFrame != null){
					fWaveFrame.refreshSTALTA();
				}
			}
			
			catch(IOException err){
				System.out.println(actionEvent.toString() + "  " + err.getMessage());
				// Unlike OK, Apply reports a failed save in an error dialog and leaves the
				// settings dialog open.
				JOptionPane.showMessageDialog(this, "Site settings could not be saved: " + err.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
			}
		}
		// Cancel only hides the dialog; edited widget values are not written to either store.
		if (actionEvent.getSource() == fCancelButton) {
		setVisible(false);
		}
	}

	public void windowActivated(WindowEvent windowEvent) {
		
	}

	public void windowClosed(WindowEvent windowEvent) {
		
	}

	public void windowClosing(WindowEvent windowEvent) {
		
	}

	public void windowDeactivated(WindowEvent windowEvent) {
		
	}

	public void windowDeiconified(WindowEvent windowEvent) {
		
	}

	public void windowIconified(WindowEvent windowEvent) {
		
	}

	/**
	 * Copies the stored values back into the widgets when the window-opened event arrives,
	 * replacing whatever the fields held.
	 */
	public void windowOpened(WindowEvent windowEvent) {
		setFields();
	}
	/**
	 * Copies stored values into widgets only; nothing is written back here. The preset filter uses
	 * slot 0 of the preferences' low/high frequency pairs.
	 */
	private void setFields(){
		filterLoFreqField.setValue(fPrefs.getLowHz(0));
		filterHiFreqField.setValue(fPrefs.getHighHz(0));
		
		staField.setValue(fSiteProps.getSta());
		ltaField.setValue(fSiteProps.getLta());
		thresholdField.setValue(fSiteProps.getThreshold());
		pVelocityField.setValue(fPrefs.getPVelocity());
		sVelocityField.setValue(fPrefs.getSVelocity());
		depthField.setValue(fPrefs.getEventDepth());
		equationField.setText(fPrefs.getMagnitudeEquation());
		// One of the two global-filter radios is always selected, because the stored value is a
		// boolean.
		boolean all = fPrefs.getGlobalFilterAll();
		if (all){
			allRadio.setSelected(true);
		}
		else{
			visibleRadio.setSelected(true);
		}
		// The custom offset hours are shown whatever time-zone option is stored, so the field
		// keeps its value when UTC or file offset is chosen.
		double tz = fPrefs.getTimeZoneHours();
		customOffsetField.setValue(tz);
		
		int option = fPrefs.getTimeZoneOption();

		// 0 = UTC, 1 = custom offset, 2 = file offset
		switch(option){
		case EqWaveProps.TIMEZONE_UTC:
			utcRadio.setSelected(true); break;
		case EqWaveProps.TIMEZONE_USER:
			customOffsetRadio.setSelected(true); break;
		case EqWaveProps.TIMEZONE_FILE:
			fileOffsetRadio.setSelected(true); break;
		// An unknown stored option falls back to UTC, so the group never ends with no selection.
		default: utcRadio.setSelected(true); break;
		}
		openField.setText(fPrefs.getDefaultFolder());
		saveField.setText(fPrefs.getSaveAsFolder());
		quicksaveField.setText(fPrefs.getQuickSaveFolder());
		// Each folder's "always use" checkbox is set separately from its path text, so a path can
		// be shown while its checkbox is off.
		openCheck.setSelected(fPrefs.hasDefinedDefaultFolder());
		saveCheck.setSelected(fPrefs.hasDefinedSaveFolder());
		quicksaveCheck.setSelected(fPrefs.hasDefinedQuickSaveFolder());
		displayChansField.setValue(fPrefs.getMaxNumDisplayChannels());
		
		unitConversionCheckBox.setSelected(fPrefs.getGroupUnitConversion());
		unitConversionFilterCheckBox.setSelected(fPrefs.getFilterUnitConversion());
		// unit shift methods: 1 = simple, 2 = Fourier, 3 = integrate
		unitConversionFourier.setSelected(fPrefs.getUnitShiftMethod() == Channel.FOURIER_SHIFT);
		// Each radio is set by its own comparison, so when the stored method matches none of the
		// three constants, all three end up unselected.
		unitConversionSimple.setSelected(fPrefs.getUnitShiftMethod() == Channel.SIMPLE_SHIFT);
		unitConversionIntegrate.setSelected(fPrefs.getUnitShiftMethod() == Channel.INTEGRATE_SHIFT);
		
		// The custom-filter radio is selected only when the preference asks for it; otherwise the
		// displayed-filter radio is selected.
		if (fPrefs.vectorSumUseCustomFilter()){
			vectorSumCustomRadio.setSelected(true);
		}
		else{
			vectorSumDisplayedRadio.setSelected(true);
		}
		vectorSumHiPass.setValue(fPrefs.getVectorSumHiPass());
		vectorSumLowPass.setValue(fPrefs.getVectorSumLowPass());
		emptyWorkspaceCheckbox.setSelected(fPrefs.getUseMinimalDisplay());
		
		// amplitude units: 1 = displacement, 2 = velocity, 3 = acceleration
		float mms = fSiteProps.getFixedDisplayAmplitude(MotionUnits.VELOCITY);
		// The three fixed amplitudes are read from the site properties, not the preferences, which
		// is why Apply can save them without OK.
		fixVelField.setValue(mms);
		float mms2 = fSiteProps.getFixedDisplayAmplitude(MotionUnits.ACCELERATION);
		fixAccField.setValue(mms2);
		float mm = fSiteProps.getFixedDisplayAmplitude(MotionUnits.DISPLACEMENT);
		fixDispField.setValue(mm);
	}
	
	/**
	 * Writes every preference widget into fPrefs but does not store it; the OK handler calls
	 * store() afterwards.
	 */
	private void updatePrefs(){
		// Fallback chain for the equation: keep the typed text if it passes; otherwise try the
		// stored equation; if that also fails, use the default without testing it. Passing false
		// keeps the error dialog from showing during OK.
		boolean valid = checkMagnitude(false);
		if (!valid)
		{
			equationField.setText(fPrefs.getMagnitudeEquation());
			valid = checkMagnitude(false);
			if (!valid)
			{
				equationField.setText(DEFAULT_MAGNITUDE_EQUATION);
			}	
		}
		// Both preset filter values go to slot 0, the same slot setFields reads.
		fPrefs.setHighHz(0, filterHiFreqField.getFloat());
		fPrefs.setLowHz(0,filterLoFreqField.getFloat());
		fPrefs.setGlobalFilterAll(allRadio.isSelected());
		// If none of the time-zone radios is selected, no setter is called and the stored option
		// is left unchanged.
		if (utcRadio.isSelected()){
			fPrefs.setTimeZoneOption(EqWaveProps.TIMEZONE_UTC);
		}
		else if (customOffsetRadio.isSelected()){
			fPrefs.setTimeZoneOption(EqWaveProps.TIMEZONE_USER);
		}
		else if (fileOffsetRadio.isSelected()){
			fPrefs.setTimeZoneOption(EqWaveProps.TIMEZONE_FILE);
		}
		// The offset hours are saved from the custom field whichever time-zone option was chosen.
		fPrefs.setTimeZoneHours(customOffsetField.getDouble());
		fPrefs.setMaxNumDisplayChannels(displayChansField.getInt());
		// The "always use" flags and the folder paths are written independently, so a path is kept
		// even when its checkbox is cleared.
		fPrefs.setUseDefinedDefaultFolder(openCheck.isSelected());
		fPrefs.setUseDefinedSaveAsFolder(saveCheck.isSelected());
		fPrefs.setUseDefinedQuickSaveFolder(quicksaveCheck.isSelected());
		fPrefs.setDefaultFolder(openField.getText(), true);
		fPrefs.setSaveAsFolder(saveField.getText(), true);
		fPrefs.setQuickSaveFolder(quicksaveField.getText(), true);
		fPrefs.setGroupUnitConversion(unitConversionCheckBox.isSelected());
		fPrefs.setFilterUnitConversion(unitConversionFilterCheckBox.isSelected());
		// The zero-correction window is set to 120 on every OK; no widget in this dialog controls
		// it.
		fPrefs.setUnitShiftSecs(120);
		
		// If no unit-shift radio is selected, the stored method is left as it was.
		if (unitConversionFourier.isSelected()){
			fPrefs.setUnitShiftMethod(Channel.FOURIER_SHIFT);
		}
		else if (unitConversionSimple.isSelected()){
			fPrefs.setUnitShiftMethod(Channel.SIMPLE_SHIFT);
		}
		else if (unitConversionIntegrate.isSelected()){
			fPrefs.setUnitShiftMethod(Channel.INTEGRATE_SHIFT);
		}
		fPrefs.setVectorSumUseCustomFilter(vectorSumCustomRadio.isSelected());
		fPrefs.setVectorSumHiPass(vectorSumHiPass.getFloat());
		fPrefs.setVectorSumLowPass(vectorSumLowPass.getFloat());
		fPrefs.setUseMinimalDisplay(emptyWorkspaceCheckbox.isSelected());
		
		fPrefs.setSVelocity(sVelocityField.getFloat());
		fPrefs.setPVelocity(pVelocityField.getFloat());
		fPrefs.setEventDepth(depthField.getFloat());
		// The equation text saved here has already passed the fallback chain at the top of this
		// method.
		fPrefs.setMagnitudeEquation(equationField.getText());
	}
	
	/**
	 * Copies the STA, LTA, threshold and fixed-amplitude widgets into fSiteProps without storing
	 * it; both callers call fSiteProps.store() next.
	 */
	private void updateStaLtaProps()
	{
		
		fSiteProps.setSta(staField.getFloat());
		fSiteProps.setLta(ltaField.getFloat());
		fSiteProps.setThreshold(thresholdField.getFloat());

		// Each fixed amplitude is keyed by its MotionUnits constant, matching the keys setFields
		// uses to read them.
		fSiteProps.setFixedDisplayAmplitude(fixVelField.getFloat(), MotionUnits.VELOCITY);
		fSiteProps.setFixedDisplayAmplitude(fixDispField.getFloat(), MotionUnits.DISPLACEMENT);
		fSiteProps.setFixedDisplayAmplitude(fixAccField.getFloat(), MotionUnits.ACCELERATION);
	}
	
	//if dialog is true, then open an error dialog box if not valid
	private boolean checkMagnitude(boolean dialog)
	{
		// An empty or whitespace-only equation counts as valid: it is replaced with the default
		// and the method returns true without parsing.
		String eqn = equationField.getText();
		if (eqn.trim().length() == 0)
		{
			equationField.setText(DEFAULT_MAGNITUDE_EQUATION);
			return true;
		}
		boolean valid = false;
		try {
			// Test-evaluates the equation with fixed sample inputs D = 100 and A = 0.1; the
			// equation is accepted only if it parses and its result lies strictly between -10 and
			// 30. For example, a result of 4.5 is accepted, while 35 or exactly 30 is rejected.
			Parser parser = new Parser(eqn);
			parser.D = 100.0;
			parser.A = 0.1;
			double value = parser.calculate();
			// Both bounds are exclusive, so a result equal to -10 or 30 fails.
			if (value > -10 && value < 30)
			{
				valid = true;
			}
		} catch (XExpression expression) {
		}
		// A parse error from XExpression leaves valid false, so it reaches the same dialog branch
		// as a result outside the range.
		if (!valid && dialog)
		{
			String[] options = {"Revert", "Edit"};
			int option = JOptionPane.showOptionDialog(this, "<html><p>ERROR: Magnitude equation invalid.</p><p>Make sure it contains variables D (hypocentral distance in km) and A (peak amplitude in mm) only</p></html>", "ERROR", JOptionPane.DEFAULT_OPTION,JOptionPane.ERROR_MESSAGE, null, options, "Revert");
			// Option 0 is "Revert", which puts back the stored equation; "Edit" or closing the
			// dialog leaves the bad text in place.
			if (option == 0){
				equationField.setText(fPrefs.getMagnitudeEquation());
			}
		}
		// The return value reflects the text as typed, so it is still false after a revert, even
		// if the restored equation would pass.
		return valid;
	}
}
