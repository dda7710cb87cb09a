/*
 * Shows one labelled formula text field for a single type, 0 (ML) or 1 (MD), with a small Default
 * button that refills the field from DEFAULT for that type. The type picks entries of both MAGNAME
 * and DEFAULT by index, so both arrays must stay aligned with the ML and MD constants.
 */
package com.garderel.gui;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MagFormulaPanel extends JPanel implements ActionListener {

    public static final String[] DEFAULT = {"log (At/R) + logA0",
        "p1+0.45*power((log(D)),2.4)+0.0045*Rf*power(e,(-0.002 * Rf))"};

    public static final String[] MAGNAME = {"ML", "MD"};

    JLabel fTypeLabel = new JLabel();
    JTextField fFormulaField = new JTextField(35);
    JButton fDefaultButton = new JButton("Default");

    static final Font fButtonFont = new Font("Sans Serif", Font.PLAIN, 9);

    public static final int UNKNOWN = -1;
    public static final int ML = 0;
    public static final int MD = 1;
    int fType = UNKNOWN;

    /**
     * type must be ML or MD; UNKNOWN or any other value is out of range for MAGNAME, and the
     * constructor throws.
     */
    public MagFormulaPanel(int type) {
        fType = type;
        fTypeLabel.setText(MAGNAME[fType]);
        add(fTypeLabel);
        add(fFormulaField);
        fDefaultButton.setFont(fButtonFont);
        fDefaultButton.setMargin(new Insets(3, 3, 3, 3));
        add(fDefaultButton);

        fDefaultButton.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == fDefaultButton) {
            fFormulaField.setText(getDefault());
        }
    }

    public String getFormula() {
        return fFormulaField.getText();
    }

    public String getDefault() {
        return DEFAULT[fType];
    }

    public void setFormula(String s) {
        fFormulaField.setText(s);
    }
}
