/*
 * Settings tab for the STA/LTA values in SiteProps: the short and long average lengths in seconds,
 * the trigger ratio, one of three simulation modes, and whether the ratio is shown. setFields
 * copies SiteProps into the widgets and updateStaLtaProps copies them back. updatePrefs is not
 * overridden, so this tab never writes EqWaveProps. Clicks on Apply go to the listener given to
 * the constructor, which in the settings dialog stores SiteProps and refreshes the STA/LTA
 * display.
 */
package com.garderel.eqwave.settings;

import com.garderel.eqwave.EqWaveProps;
import com.garderel.gui.NumField;
import com.garderel.wave.SiteProps;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class StaLtaSettingsPanel extends SettingsPanel {
	
	/**
	 * Constants for button labels
	 */
	private static final String APPLY = 			"Apply";

	/**
	 * Field labels. 
	 */
	private static final String STA = 				"Short Term Average:";
	private static final String LTA = 				"Long Term Average:";
	private static final String THRESHOLD = 		"Threshold:";
	private static final String SHOW = 				"Show STA/LTA ratio:";
	private static final String FILTER = 			"Simulation:";
	private static final String FILTER_NONE = 		"Gecko unfiltered";
	private static final String FILTER_GECKO = 		"Gecko filtered";
	/**
	 * Label of the third mode radio, which stands for the zero-correct flag.
	 */
	private static final String ZERO_CORRECT = 		"eqServer";

	private final JLabel staLabel = new JLabel(STA);
	private final JLabel ltaLabel = new JLabel(LTA);
	private final JLabel thresholdLabel = new JLabel(THRESHOLD);
	private final JLabel showLabel = new JLabel(SHOW);
	private final JLabel filterLabel = new JLabel(FILTER);

	private final JCheckBox showCheckbox = new JCheckBox();
 
	private final NumField staField = new NumField(0.0, 5, 1, true);
	private final NumField ltaField = new NumField(0.0, 5, 1, true);
	private final NumField thresholdField = new NumField(0.0, 5, 1, true);
	
	private final JRadioButton filterNone = new JRadioButton(FILTER_NONE);
	private final JRadioButton filterGecko = new JRadioButton(FILTER_GECKO);
    private final JRadioButton zeroCorrect = new JRadioButton(ZERO_CORRECT);
    /**
     * The group keeps at most one of the three mode radios selected.
     */
    private final ButtonGroup filterRadios = new ButtonGroup();
	final JButton applyButton = new JButton(APPLY);
	
	public StaLtaSettingsPanel(EqWaveProps prefs, SiteProps siteProps, ActionListener parent) {
		super(prefs, siteProps);
        buildDialog();
        // The dialog passed in here tells an Apply click apart from OK and Cancel by checking the
        // event source against applyButton.
        applyButton.addActionListener(parent);
	}

	private void buildDialog() {
	    
	    //Make all label bold
		Font f = staLabel.getFont();
		// Keeps the default font's name and size and only makes it bold; all five labels share
		// this one font.
		f = new Font(f.getName(), Font.BOLD, f.getSize());
		staLabel.setFont(f); 
		ltaLabel.setFont(f);
		thresholdLabel.setFont(f);
		showLabel.setFont(f);
		filterLabel.setFont(f);
		
		// Add radio buttons to the button groups
	    filterRadios.add(filterNone);
	    filterRadios.add(filterGecko);
        filterRadios.add(zeroCorrect);
		
		int row = 0;
        addLeft(row, staLabel);
        addRight(row, makeInputWithLabel(staField, "seconds"));
        row++;
        addLeft(row, ltaLabel);
        addRight(row, makeInputWithLabel(ltaField, "seconds"));
        row++;        
        addLeft(row, thresholdLabel);
        addRight(row, makeInputWithLabel(thresholdField, "ratio"));
        row++;
        // The mode label sits only on the first radio row; the next two radio rows leave column 0
        // empty.
        addLeft(row, filterLabel);
        addRight(row, filterNone);
        row++;
        addRight(row, filterGecko);
        row++;
        addRight(row, zeroCorrect);
        row++;
        addLeft(row, showLabel);
        addRight(row, showCheckbox);
        row++;
        // The Apply button spans both columns and fills the width between 80-pixel side insets;
        // these settings then stay on the shared constraints.
        constraints.gridwidth = 2;   //2 columns wide
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.insets = new Insets(10,80,0,80);
		constraints.ipady = 10;  
		constraints.gridx = 0;
		constraints.gridy = row;
		grid.add(applyButton,constraints);
	}
	
	/**
	 * Update all fields from the siteProps
	 */
	@Override
	void setFields() {
        staField.setValue(fSiteProps.getSta());
        ltaField.setValue(fSiteProps.getLta());
        thresholdField.setValue(fSiteProps.getThreshold());
        showCheckbox.setSelected(fSiteProps.getShowStaLta());
        // The filter flag picks Gecko filtered or unfiltered. Because the three radios are
        // grouped, a true zero-correct flag selects the third radio and clears the first choice;
        // if both flags are true, eqServer ends up selected.
        if(fSiteProps.getFilterStaLta()){
        	filterGecko.setSelected(true);
        }else{
        	filterNone.setSelected(true);
        }
        if(fSiteProps.getZeroCorrectStaLta()){
        	zeroCorrect.setSelected(true);
        }
	}

	@Override
	void updateStaLtaProps() {
		// The three numbers are written as floats read from the NumFields.
		fSiteProps.setSta(staField.getFloat());
		fSiteProps.setLta(ltaField.getFloat());
		fSiteProps.setThreshold(thresholdField.getFloat());
		fSiteProps.setShowStaLta(showCheckbox.isSelected());
		// With exclusive radios, at most one of the filter and zero-correct flags is saved as
		// true; with the unfiltered radio chosen, both are false.
		fSiteProps.setFilterStaLta(filterGecko.isSelected());
        fSiteProps.setZeroCorrectStaLta(zeroCorrect.isSelected());	
	}

	/**
	 * Updates the "Show STA-LTA ratio" checkbox in the settings dialog to
	 * reflect the state of fSiteProps.getShowStaLta
	 */
	void setShowStaLta(){
		// Syncs only the checkbox, leaving the other fields as they are.
		showCheckbox.setSelected(fSiteProps.getShowStaLta());
	}
}
