/*
 * Base class for the settings tabs: the constructor nests a GridBagLayout grid inside a vertical
 * box with a padded empty border. Subclasses put labels in column 0 through addLeft and inputs in
 * column 1 through addRight, and all of them share one constraints object. setFields, updatePrefs
 * and updateStaLtaProps do nothing here and are meant to be overridden; the settings dialog calls
 * each of them on every tab that is a SettingsPanel.
 */
package com.garderel.eqwave.settings;

import com.garderel.eqwave.EqWaveProps;
import com.garderel.gui.NumField;
import com.garderel.wave.SiteProps;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class SettingsPanel extends JPanel {
	JPanel settingsPanel2;
	EqWaveProps fPrefs;
	SiteProps fSiteProps;

	/**
	 * Shared by every add; GridBagLayout copies the constraints when a component is added, but
	 * whatever a subclass sets here stays in effect for its later adds.
	 */
	GridBagConstraints constraints = new GridBagConstraints();	


	JPanel grid = new JPanel();
	JPanel outer = new JPanel();
	
	public SettingsPanel(EqWaveProps prefs, SiteProps siteProps) {
		super();
		fPrefs = prefs;
        fSiteProps = siteProps;

		grid.setLayout(new GridBagLayout());
		outer.setLayout(new BoxLayout(outer, BoxLayout.Y_AXIS));
		outer.setBorder(new EmptyBorder(30,10,30,10));
		
		// Components keep their preferred size, and each cell gets 6 pixels on the left and 8
		// below, so rows are spaced apart.
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets = new Insets(0, 6, 8, 0);
		outer.add(grid);	
		add(outer);
	}
	
	/** Update all fields from the properties */
	void setFields() {}

	/** Update all eqWaveProps from the fields */
	void updatePrefs() {}
	
	/** Update all siteProps from the fields */
	void updateStaLtaProps() {}
	
	/** Add a component to the right column of the given row. */
	void addRight(int row, Component c) {
		// A baseline anchor lines the input's text up with the label in column 0 of the same row.
		constraints.anchor = GridBagConstraints.BASELINE_LEADING;
		constraints.gridx = 1;
		constraints.gridy = row;
		grid.add(c, constraints);
	}

	/** Add a component to the left column of the given row. */
	void addLeft(int row, JComponent c) {
		constraints.anchor = GridBagConstraints.LINE_END;
		constraints.gridx = 0;
		constraints.gridy = row;
		grid.add(c, constraints);
	}
	
	/**
	 * Builds one cell with the numeric field followed by a unit text, such as a field then
	 * "seconds", flowing left to right.
	 */
	JPanel makeInputWithLabel(NumField field, String labelStr) {
		JLabel label = new JLabel(labelStr, SwingConstants.LEFT);
		JPanel lineInput = new JPanel();
		lineInput.setLayout(new FlowLayout( FlowLayout.LEADING));
		lineInput.setBorder(new EmptyBorder(0,0,0,0));
		lineInput.setAlignmentX(LEFT_ALIGNMENT);
		label.setAlignmentX(LEFT_ALIGNMENT);
		lineInput.add(field);
		lineInput.add(label);
		// Fixes the size at the preferred size, so the field and unit stay together as one block.
		lineInput.setSize(lineInput.getPreferredSize());
		return lineInput;
	}
}
