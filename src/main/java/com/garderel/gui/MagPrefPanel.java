/*
 * Stacks a title, the two MagFormulaPanel rows and an Allow Generic checkbox in a four-row grid,
 * and forwards formula reads and writes to the row chosen by type. fFormulaPanel is indexed by
 * MagFormulaPanel.ML and MD, so get and set expect 0 or 1.
 */
package com.garderel.gui;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MagPrefPanel extends JPanel {

    public static final int NUMMAGS = 2;

    MagFormulaPanel fFormulaPanel[] = new MagFormulaPanel[NUMMAGS];
    JLabel fTitle = new JLabel("                                        Formula                                               ", SwingConstants.CENTER);
    /**
     * Checked by default, so getAllowGeneric returns true until setAllowGeneric(false) is called
     * or the user unticks it.
     */
    JCheckBox fAllowGenericCheck = new JCheckBox("Allow Generic", true);

    public MagPrefPanel() {
        // The four rows are title, ML formula, MD formula and checkbox, filled in the order they
        // are added below.
        setLayout(new GridLayout(4, 1));
        add(fTitle);
        fFormulaPanel[MagFormulaPanel.ML] = new MagFormulaPanel(MagFormulaPanel.ML);
        fFormulaPanel[MagFormulaPanel.MD] = new MagFormulaPanel(MagFormulaPanel.MD);

        for (int i = 0; i < NUMMAGS; i++) {
            add(fFormulaPanel[i]);
        }

        add(fAllowGenericCheck);
    }

    public String get(int magType) {
        return fFormulaPanel[magType].getFormula();
    }

    public String getML() {
        return get(MagFormulaPanel.ML);
    }

    public String getMD() {
        return get(MagFormulaPanel.MD);
    }

    public void set(int magType, String form) {
        fFormulaPanel[magType].setFormula(form);
    }

    public void setML(String form) {
        set(MagFormulaPanel.ML, form);
    }

    public void setMD(String form) {
        set(MagFormulaPanel.MD, form);
    }

    public boolean getAllowGeneric() {
        return fAllowGenericCheck.isSelected();
    }

    public void setAllowGeneric(boolean allow) {
        fAllowGenericCheck.setSelected(allow);
    }

}
