/*
 * Builds a filter settings form and moves its values between the widgets and the shared
 * EqWaveProps. The form holds a preset band, whether that band applies to all or only visible
 * channels, the band used by the peak motion plot, and two unit conversion options. setFields
 * loads the form from the preferences, and updatePrefs writes each field back as typed.
 */
package com.garderel.eqwave.settings;

import com.garderel.eqwave.EqWaveProps;
import com.garderel.gui.NumField;
import com.garderel.wave.SiteProps;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class FilterSettingsPanel
	extends SettingsPanel
{
	private static final String FILTER_SETTINGS = "Preset Filter Band:";
	private static final String GLOBAL_FILTER_SETTINGS = "Apply to:";
	private static final String VECTOR_SUM = "Peak Motion Plot Filter Band:";
	private static final String UNIT_CONVERSION = "Unit Conversion:";
	private static final String UNIT_CONVERSION_ALL = "Apply to all channels in a group";
	private static final String UNIT_CONVERSION_FILTER = "Apply Preset Filter when integrating data";

	private final JLabel presetFilterLabel = new JLabel(FILTER_SETTINGS);
	/**
	 * Preset band edges for filter slot 0. The high field is laid out first, before "to", and the
	 * low field after it.
	 */
	private final NumField filterHiFreqField = new NumField(0.0, 5, 3, true);
	private final NumField filterLoFreqField = new NumField(0.0, 5, 3, true);

	private final JLabel globalFilterLabel = new JLabel(GLOBAL_FILTER_SETTINGS);
	private final JRadioButton allRadio = new JRadioButton("all channels");
	private final JRadioButton visibleRadio = new JRadioButton("visible channels only");
	private final ButtonGroup globalFilterButtonGroup = new ButtonGroup();
		

	private final JLabel unitConversionLabel = new JLabel(UNIT_CONVERSION);
	private final JCheckBox unitConversionFilterCheckBox = new JCheckBox(UNIT_CONVERSION_FILTER);
	private final JCheckBox unitConversionCheckBox = new JCheckBox(UNIT_CONVERSION_ALL);

	private final JLabel vectorSumLabel = new JLabel(VECTOR_SUM);
	private final JRadioButton vectorSumDisplayedRadio = new JRadioButton("Use displayed filter");
	/**
	 * Has no text of its own; the two frequency fields placed beside it on the same row act as its
	 * label.
	 */
	private final JRadioButton vectorSumCustomRadio = new JRadioButton();
	private final NumField vectorSumHiPass = new NumField(0, 4, true);
	private final NumField vectorSumLowPass = new NumField(0, 4, true);
	private final ButtonGroup vectorSumButtonGroup = new ButtonGroup();

	public FilterSettingsPanel(EqWaveProps props, SiteProps siteProps)
	{
		super(props, siteProps);
		buildDialog();
	}

	private void buildDialog()
	{
		int row = 0;

		//
		// Make the section labels bold
		//
		Font boldFont = presetFilterLabel.getFont();
		boldFont = new Font(boldFont.getName(), Font.BOLD, boldFont.getSize());
		presetFilterLabel.setFont(boldFont);
		globalFilterLabel.setFont(boldFont);
		vectorSumLabel.setFont(boldFont);
		unitConversionLabel.setFont(boldFont);
		
		// Grouping makes the custom band and "use displayed filter" exclusive choices for the peak
		// motion plot.
		vectorSumButtonGroup.add(vectorSumCustomRadio);
		vectorSumButtonGroup.add(vectorSumDisplayedRadio);

		// One row holding the preset band as "high to low Hz".
		JPanel presetFilterPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		presetFilterPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		presetFilterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		presetFilterPanel.add(presetFilterLabel);
		presetFilterPanel.add(filterHiFreqField);
		presetFilterPanel.add(new JLabel("to"));
		presetFilterPanel.add(filterLoFreqField);
		presetFilterPanel.add(new JLabel("Hz"));
		addLeft(row, presetFilterLabel);
		addRight(row, presetFilterPanel);
		row++;

		// Row with the two exclusive choices for which channels the preset band applies to.
		JPanel globalFilterPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		globalFilterPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		globalFilterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		globalFilterButtonGroup.add(allRadio);
		globalFilterButtonGroup.add(visibleRadio);
		globalFilterPanel.add(globalFilterLabel);
		globalFilterPanel.add(allRadio);
		globalFilterPanel.add(visibleRadio);
		globalFilterPanel.setSize(globalFilterPanel.getHeight(), getWidth());
		addLeft(row, globalFilterLabel);
		addRight(row, globalFilterPanel);
		row++;
		
		// Zero gaps keep the custom radio tight against its frequency fields.
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		p.setBorder(new EmptyBorder(0, 0, 0, 0));
		p.add(vectorSumCustomRadio);
		p.add(vectorSumHiPass);
		p.add(new JLabel(" to "));
		p.add(vectorSumLowPass);
		p.add(new JLabel("Hz"));
		addLeft(row, vectorSumLabel);
		addRight(row, p);
		row++;

		// The "use displayed filter" choice sits alone on the next row, with no label on the left.
		addRight(row, vectorSumDisplayedRadio);
		row++;

		// Both unit conversion checkboxes are independent, with no button group, so either, both
		// or neither can be set.
		addLeft(row, unitConversionLabel);
		addRight(row, unitConversionCheckBox);
		row++;
	
		addRight(row, unitConversionFilterCheckBox);
	}
	/**
	 * Reads only filter slot 0 for the preset band. The peak motion plot band values are loaded
	 * whichever radio the preferences select.
	 */
	void setFields()
	{
		filterLoFreqField.setValue(fPrefs.getLowHz(0));
		filterHiFreqField.setValue(fPrefs.getHighHz(0));
        boolean all = fPrefs.getGlobalFilterAll();
        if(all)
            allRadio.setSelected(true);
        else
            visibleRadio.setSelected(true);
		if(fPrefs.vectorSumUseCustomFilter())
			vectorSumCustomRadio.setSelected(true);
		else
			vectorSumDisplayedRadio.setSelected(true);
		vectorSumHiPass.setValue(fPrefs.getVectorSumHiPass());
		vectorSumLowPass.setValue(fPrefs.getVectorSumLowPass());
		unitConversionCheckBox.setSelected(fPrefs.getGroupUnitConversion());
		unitConversionFilterCheckBox.setSelected(fPrefs.getFilterUnitConversion());
	}
	
	/**
	 * Writes slot 0 and every other field back. The custom peak motion band is saved even when the
	 * displayed filter is chosen, so it is kept for later use.
	 */
	void updatePrefs()
	{
        fPrefs.setHighHz(0, filterHiFreqField.getFloat());
		fPrefs.setLowHz(0, filterLoFreqField.getFloat());
		fPrefs.setGlobalFilterAll(allRadio.isSelected());
		fPrefs.setVectorSumUseCustomFilter(vectorSumCustomRadio.isSelected());
		fPrefs.setVectorSumHiPass(vectorSumHiPass.getFloat());
		fPrefs.setVectorSumLowPass(vectorSumLowPass.getFloat());
		fPrefs.setGroupUnitConversion(unitConversionCheckBox.isSelected());
		fPrefs.setFilterUnitConversion(unitConversionFilterCheckBox.isSelected());
	}
}
