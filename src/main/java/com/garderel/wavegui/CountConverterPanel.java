/*
 * Builds a five-row, two-column grid of labelled inputs: "use" and acceleration check boxes, then
 * counts-per-volt, volts-per-unit and dB-gain number fields. Each label and each control sits in
 * its own panel cell. No values are read or written here; the controls are package-visible fields.
 */
package com.garderel.wavegui;

import com.garderel.gui.checkedtext.NumTextField;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CountConverterPanel extends JPanel {
    JLabel fCountsPerVoltLabel = new JLabel("Counts Per Volt");
    JLabel fVoltsPerUnitLabel = new JLabel("Volts Per mm/s(2)");
    JLabel fDbGainLabel = new JLabel("Db Gain");
    /**
     * The three number fields start at 1.
     */
    NumTextField fCountsPerVoltField = new NumTextField(1., 8, 12);    
    NumTextField fVoltsPerUnitField = new NumTextField(1., 8, 12);
    NumTextField fDbGainField = new NumTextField(1., 8, 12);
    JCheckBox fUse = new JCheckBox("", false);
    JCheckBox fAcceleration = new JCheckBox("", false);

    public CountConverterPanel() {
        // The ten cells are added in row order, label then control, filling the 5 by 2 grid
        // exactly; another row of inputs needs a larger row count.
        setLayout(new GridLayout(5,2));
        JPanel pan = new JPanel();
        pan.add(new JLabel("Use"));
        add(pan);
        pan = new JPanel();
        pan.add(fUse);
        add(pan);        
        pan = new JPanel();
        pan.add(new JLabel("Acceleration"));
        add(pan);
        pan = new JPanel();
        pan.add(fAcceleration );
        add(pan);
        pan = new JPanel();
        pan.add(fCountsPerVoltLabel);
        add(pan);
        pan = new JPanel();
        pan.add(fCountsPerVoltField);
        add(pan);
        pan = new JPanel();
        pan.add(fVoltsPerUnitLabel);
        add(pan);
        pan = new JPanel();
        pan.add(fVoltsPerUnitField);
        add(pan);
        pan = new JPanel();
        pan.add(fDbGainLabel);
        add(pan);
        pan = new JPanel();
        pan.add(fDbGainField);
        add(pan);       
    }
}
