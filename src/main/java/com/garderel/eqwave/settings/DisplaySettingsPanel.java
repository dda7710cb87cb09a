/*
 * Builds a display settings form and copies its values to and from the EqWaveProps and SiteProps
 * held by the superclass. The form covers the time zone choice and a custom offset, the maximum
 * number of channels on screen, pressure and acceleration units, fixed plot amplitudes and two
 * checkboxes. setFields fills the widgets from stored values, updatePrefs writes the preference
 * widgets back, and updateStaLtaProps writes the fixed amplitudes. The acceleration amplitude is
 * kept in accAmpInMMS in mm/s^2 and converted only for display. A unit radio click redraws the
 * field from that value, and leaving the field converts the typed number back into it.
 */
package com.garderel.eqwave.settings;

import com.garderel.eqwave.EqWaveProps;
import com.garderel.gui.DecimalFormatNumField;
import com.garderel.gui.NumField;
import com.garderel.seismology.MotionUnits;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SiteProps;
import com.garderel.wave.Waveform;
import com.garderel.wavegui.ChannelPanel;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class DisplaySettingsPanel 
	extends SettingsPanel 
	implements ActionListener, FocusListener
{
	/**
	 * Acceleration fixed amplitude in mm/s^2, whatever unit radio is selected. setFields seeds it,
	 * focusLost and updateStaLtaProps refresh it from the field, and setUnits derives the shown
	 * value from it.
	 */
	private float accAmpInMMS;
	
	private static final String DISPLAY_CHANS        = "Channels on Screen:";
	private static final String FIXED_AMP			 = "Fixed Amplitude:";
	private static final String EMPTY_WORKSPACE		 = "Hide Empty Workspace:";

	private static final String TIMEZONE_SETTINGS    = "Time Zone:";
	private static final String FILE__OFFSET         = "Recorder Setting";
	private static final String CUSTOM_OFFSET        = "Custom UTC Offset";
	private static final String LOCAL_OFFSET         = "Local UTC Offset";
	private static final String UTC                  = "UTC";
	private static final String ACC				     = "Acceleration Units:";
	private static final String PRESSURE 			 = "Pressure Units:";
	private static final String SMINUSP 			 = "Show S minus P time:";
	
	private final JLabel timeZoneLabel = new JLabel(TIMEZONE_SETTINGS);
	private final JRadioButton utcRadio = new JRadioButton(UTC);
	private final JRadioButton customOffsetRadio = new JRadioButton(CUSTOM_OFFSET);
	private final JRadioButton fileOffsetRadio = new JRadioButton(FILE__OFFSET);
	private final JRadioButton localOffsetRadio = new JRadioButton(LOCAL_OFFSET);
	private final ButtonGroup timeZoneButtonGroup = new ButtonGroup();
	/**
	 * Custom UTC offset in hours. It is loaded and saved even when another time zone option is
	 * selected.
	 */
	private final NumField customOffsetField = new NumField(0.0, 5, 1, true);
	
	private final JLabel displayChansLabel = new JLabel(DISPLAY_CHANS);
	private final NumField displayChansField = new NumField(6.0, 2,0,true);
	
	private final JLabel accUnitsLabel = new JLabel(ACC);
	private final JRadioButton gRadio = new JRadioButton("g");
	/**
	 * Labelled with the MotionUnits acceleration suffix; setUnits puts "m" in front of this text
	 * for the amplitude unit label, because the value is then shown in millimetre units.
	 */
	private final JRadioButton msRadio = new JRadioButton(MotionUnits.UNIT_SUFFIX[MotionUnits.ACCELERATION]);
	private final JRadioButton galRadio = new JRadioButton("gal");
	private final ButtonGroup accUnitsButtonGroup = new ButtonGroup();
	
	private final JLabel pressureUnitsLabel = new JLabel(PRESSURE);
	private final JRadioButton paRadio = new JRadioButton("Pa");
	private final JRadioButton splRadio = new JRadioButton("SPL");

	private final ButtonGroup pressureUnitsButtonGroup = new ButtonGroup();
	
	private final JLabel fixedAmpLabel = new JLabel(FIXED_AMP);
	private final JLabel fixedAmpAccUnits = new JLabel("g");
	/**
	 * The three amplitude fields share one format. Only fixAccField changes unit; velocity stays
	 * in mm/s and displacement in mm.
	 */
	private final DecimalFormatNumField fixAccField = new DecimalFormatNumField(10.0, 8, 6, 4);
	private final DecimalFormatNumField fixVelField = new DecimalFormatNumField(10.0, 8, 6, 4);
	private final DecimalFormatNumField fixDispField = new DecimalFormatNumField(10.0, 8, 6, 4);
	
	private final JCheckBox emptyWorkspaceCheckbox = new JCheckBox();
	private final JLabel emptyWorkspaceLabel = new JLabel(EMPTY_WORKSPACE);
	
	private final JCheckBox sMinusPCheckbox = new JCheckBox();
	private final JLabel sMinusPLabel = new JLabel(SMINUSP);
	
	/** Constructor 
	 */
	public DisplaySettingsPanel(EqWaveProps prefs, SiteProps siteProps)
	{
		super(prefs, siteProps);
		buildDialog();
	}


	private void buildDialog()
	{		
		//
		// Make all labels bold font
		//
		Font boldFont = displayChansLabel.getFont();
		// Bold copy of the default label font, keeping its family and size, shared by every
		// section label.
		boldFont = new Font(boldFont.getName(), Font.BOLD, boldFont.getSize());
		timeZoneLabel.setFont(boldFont);
		displayChansLabel.setFont(boldFont);
		fixedAmpLabel.setFont(boldFont);
		emptyWorkspaceLabel.setFont(boldFont);
		accUnitsLabel.setFont(boldFont);
		pressureUnitsLabel.setFont(boldFont);
		sMinusPLabel.setFont(boldFont);
	
		JPanel settingsPanel = new JPanel();
		settingsPanel.setBorder(new EmptyBorder(10, 15, 5, 15));

		//  Initialize radio buttons
		timeZoneButtonGroup.add(utcRadio);
		timeZoneButtonGroup.add(customOffsetRadio);
		timeZoneButtonGroup.add(fileOffsetRadio);
		timeZoneButtonGroup.add(localOffsetRadio);
		// Preselects UTC so the group has a selection even before setFields runs.
		utcRadio.setSelected(true);
		
		accUnitsButtonGroup.add(gRadio);
		accUnitsButtonGroup.add(msRadio);
		accUnitsButtonGroup.add(galRadio);
		// Only the acceleration radios and field get listeners, because acceleration is the only
		// amplitude this panel converts between units.
		gRadio.addActionListener(this);
		galRadio.addActionListener(this);
		msRadio.addActionListener(this);
		// Leaving the field stores the typed value as mm/s^2. Without this, a later unit switch
		// would redraw the field from the old stored amplitude and drop the edit.
		fixAccField.addFocusListener(this);
		
		pressureUnitsButtonGroup.add(paRadio);
		pressureUnitsButtonGroup.add(splRadio);
		
		
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 1));
		p.add(customOffsetRadio);
		p.add(customOffsetField);
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Each label and its controls are placed with the same row index, so the counter must be
		// advanced after each pair.
		int row = 0;
		addLeft(row, timeZoneLabel);
		addRight(row, utcRadio); row++;
		addRight(row, fileOffsetRadio); row++;
		addRight(row, localOffsetRadio); row++;
		// The custom offset radio and its numeric field share one left-aligned row so the field
		// reads as part of that choice.
		addRight(row, p); row++;

		
		addLeft(row, displayChansLabel);
		addRight(row, makeInputWithLabel(displayChansField, "Maximum")); row++;	
		
		p = new JPanel(new FlowLayout());
		p.add(paRadio);
		p.add(splRadio);
		addLeft(row, pressureUnitsLabel);
		addRight(row, p); row++;
		
		
		p = new JPanel(new FlowLayout());
		p.add(gRadio);
		p.add(msRadio);
		p.add(galRadio);
		addLeft(row, accUnitsLabel);
		addRight(row, p); row++;

		//
		// Fixed amplitude set up
		//
		GridBagConstraints c = new GridBagConstraints();
		// Grid of three rows (acceleration, velocity, displacement) and three columns: value
		// field, unit label, coloured quantity name.
		JPanel amp = new JPanel(new GridBagLayout());
		c.anchor = GridBagConstraints.BASELINE_LEADING;
		c.gridx = 0; c.gridy = 0;
		amp.add(fixAccField, c);
		c.gridy = 1; amp.add(fixVelField, c);
		c.gridy = 2; amp.add(fixDispField, c);
		// Horizontal padding widens the unit column. The g/gal label gets 6, and the mm/s and mm
		// labels get 16.
		c.ipadx = 6;
		c.gridx = 1; c.gridy = 0; amp.add(fixedAmpAccUnits, c);
		c.gridy = 1; c.ipadx = 16; amp.add(new JLabel("mm/s"), c);
		c.gridy = 2; amp.add(new JLabel("mm"), c);
		// Padding is reset so the quantity names in column 2 are not widened.
		c.ipadx = 0;
		c.gridx = 2; c.gridy = 0; 
		JLabel acc = new JLabel("Acceleration");
		acc.setForeground(ChannelPanel.getColor(3));
		amp.add(acc, c);
		c.gridy = 1; 
		JLabel vel = new JLabel("Velocity");
		vel.setForeground(ChannelPanel.getColor(2));
		amp.add(vel, c);
		c.gridy = 2; amp.add(new JLabel("Displacement"), c);
		addLeft(row, fixedAmpLabel);
		addRight(row, amp); row++;
	
		addLeft(row, emptyWorkspaceLabel);
		addRight(row, emptyWorkspaceCheckbox); row++;
		
		addLeft(row, sMinusPLabel);
		addRight(row, sMinusPCheckbox); 

		validate();
	}



	public void setFields()
	{	
		/*  Initialize fields using prefs */
		double tz = fPrefs.getTimeZoneHours();
		// The offset is loaded whatever time zone option is active, so switching to custom shows
		// the last stored hours.
		customOffsetField.setValue(tz);

		int option = fPrefs.getTimeZoneOption();
		switch (option)
		{
		case EqWaveProps.TIMEZONE_UTC:
			utcRadio.setSelected(true);
			break;
		case EqWaveProps.TIMEZONE_USER:
			customOffsetRadio.setSelected(true);
			break;
		case EqWaveProps.TIMEZONE_FILE:
			fileOffsetRadio.setSelected(true);
			break;
		case EqWaveProps.TIMEZONE_LOCAL:
			localOffsetRadio.setSelected(true);
			break;
		// An unknown stored option falls back to the UTC radio.
		default:
			utcRadio.setSelected(true);
		}
		
		displayChansField.setValue(fPrefs.getMaxNumDisplayChannels());
				
		emptyWorkspaceCheckbox.setSelected( fPrefs.getUseMinimalDisplay());
		
		sMinusPCheckbox.setSelected( fPrefs.getShowDistances());
		
		//
		// Show the stored fixed amplitudes for velocity,
		// acceleration (in mm/s^2) and displacement
		//
		float velAmp = fSiteProps.getFixedDisplayAmplitude(MotionUnits.VELOCITY);
		fixVelField.setValue(velAmp);
		float accAmp = fSiteProps.getFixedDisplayAmplitude(MotionUnits.ACCELERATION);
		// Seeds the mm/s^2 store before setUnits, which overwrites fixAccField with the value
		// converted to the selected unit.
		accAmpInMMS = accAmp;
		fixAccField.setValue(accAmp);
		float dispAmp = fSiteProps.getFixedDisplayAmplitude(MotionUnits.DISPLACEMENT);
		fixDispField.setValue(dispAmp);
		
		
		// If the stored mode matches none of the three, no radio is changed here.
		int accelMode = fPrefs.getAccelMode();
		if (accelMode == Waveform.IN_G){
			gRadio.setSelected(true);
		}else if (accelMode == Waveform.IN_GAL){
			galRadio.setSelected(true);
		}else if (accelMode == Waveform.IN_MSS){
			msRadio.setSelected(true);
		}		
		
		int pressureMode = fPrefs.getPressureMode();
		// Mode 1 selects Pa; any other value selects SPL, which updatePrefs writes back as 2.
		if (pressureMode == 1){
			paRadio.setSelected(true);
		}else{
			splRadio.setSelected(true);
		}
		
		// Set the text showing the acceleration units
		setUnits();
	}
	
	public void updatePrefs()
	{
		if (utcRadio.isSelected()) 
			fPrefs.setTimeZoneOption( EqWaveProps.TIMEZONE_UTC );
		else if (customOffsetRadio.isSelected()) 
			fPrefs.setTimeZoneOption( EqWaveProps.TIMEZONE_USER );
		else if (fileOffsetRadio.isSelected()) 
			fPrefs.setTimeZoneOption( EqWaveProps.TIMEZONE_FILE );
		else if (localOffsetRadio.isSelected()) 
			fPrefs.setTimeZoneOption( EqWaveProps.TIMEZONE_LOCAL );
		
		// The custom hours are saved even when another option is chosen, so they survive a switch
		// away and back.
		fPrefs.setTimeZoneHours(customOffsetField.getDouble());
		fPrefs.setMaxNumDisplayChannels(displayChansField.getInt());

		fPrefs.setUseMinimalDisplay( emptyWorkspaceCheckbox.isSelected() );
		fPrefs.setShowDistances( sMinusPCheckbox.isSelected());

		if (gRadio.isSelected())
			fPrefs.setAccelMode(Waveform.IN_G);
		else if (galRadio.isSelected())
			fPrefs.setAccelMode(Waveform.IN_GAL);
		else if (msRadio.isSelected())
			fPrefs.setAccelMode(Waveform.IN_MSS);
					
		// Pressure is saved as 1 for Pa and 2 for SPL, matching the test in setFields.
		if (paRadio.isSelected())
			fPrefs.setPressureMode(1);
		else
			fPrefs.setPressureMode(2);
		
	}
	
	/**
	 * Writes the three fixed amplitudes into SiteProps. Velocity and displacement go as typed, and
	 * acceleration is first turned from the shown unit into mm/s^2.
	 */
	public void updateStaLtaProps()
	{		
		//
		// Velocity and displacement fixed amplitudes update
		//
		fSiteProps.setFixedDisplayAmplitude(fixVelField.getFloat(), MotionUnits.VELOCITY);
		fSiteProps.setFixedDisplayAmplitude(fixDispField.getFloat(), MotionUnits.DISPLACEMENT);
		
		// Acceleration update
		
		float accAmp = fixAccField.getFloat();
		// Example in gal: 50 typed becomes 50 * 10 = 500 mm/s^2. With the m-prefixed unit the
		// typed number is already mm/s^2 and passes unchanged.
		if (gRadio.isSelected())
			accAmp = CountConverter.GRAVITY * accAmp * 1000.f;
		else if (galRadio.isSelected())
			accAmp = accAmp*10.f;
	
		accAmpInMMS = accAmp;
		fSiteProps.setFixedDisplayAmplitude(accAmpInMMS, MotionUnits.ACCELERATION);
	}


	/**
	 * A unit radio click redraws the acceleration field in the new unit from the stored mm/s^2
	 * value.
	 */
	public void actionPerformed(ActionEvent ae) 
	{
		Object s = ae.getSource();
		if (s == gRadio || s == galRadio || s == msRadio){
			setUnits();
		}
	}
	
	/**
	 * Converts accAmpInMMS into the selected unit for display and relabels the unit. For example,
	 * 500 mm/s^2 shows as 500 / 10 = 50 under gal, and as 500 under the m-prefixed unit.
	 */
	private void setUnits()
	{
		if (gRadio.isSelected())
		{
			fixedAmpAccUnits.setText(gRadio.getText());
			fixAccField.setValue(accAmpInMMS/1000.f/CountConverter.GRAVITY);
		}
		else if (galRadio.isSelected())
		{
			fixedAmpAccUnits.setText(galRadio.getText());
			fixAccField.setValue(accAmpInMMS/10.f);
		}
		else if (msRadio.isSelected())
		{
			fixedAmpAccUnits.setText("m"+msRadio.getText());
			fixAccField.setValue(accAmpInMMS);
		}
	}

	/**
	 * Same conversion as updateStaLtaProps, but it only updates accAmpInMMS and writes nothing to
	 * SiteProps.
	 */
	private void convertAccUnits()
	{
		float accAmp = fixAccField.getFloat();
		if (gRadio.isSelected())
			accAmp = accAmp*1000.f*CountConverter.GRAVITY;
		else if (galRadio.isSelected())
			accAmp = accAmp*10.f;

		accAmpInMMS = accAmp;
	}
	
	public void focusGained(FocusEvent fe){}

	/**
	 * Runs when fixAccField loses focus, the only component this listener is attached to.
	 */
	public void focusLost(FocusEvent fe)
	{
		convertAccUnits();
	}
}
