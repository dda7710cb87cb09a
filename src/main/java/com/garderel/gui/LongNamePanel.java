/*
 * Shows one editable row of two text fields, a short code and a longer name, side by side. It
 * moves their text in and out as a two-element String array, with the code at index 0 and the name
 * at index 1. The constructor builds the fields first and only then hands them to
 * LimitDocumentFilter, so setCodeLong and getCodeLong can be called any time after construction.
 */
package com.garderel.gui;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class LongNamePanel extends JPanel {

    public LongNamePanel() {
        initComponents();
        // Must follow initComponents, which creates both fields; before that call they are still
        // null.
        LimitDocumentFilter.setLimit(_codeField, 5);
        LimitDocumentFilter.setLimit(_longField, 16);
    }

    /**
     * An array of any length other than 2 leaves both fields unchanged and only prints the length
     * to standard output.
     */
    public void setCodeLong(String codeLong[]) {
        if (codeLong.length == 2) {
            setCodeLong(codeLong[0], codeLong[1]);
        } else {
            System.out.println("LongNamePanel.set() codeLong.length=" + codeLong.length);
        }
    }

    public void setCodeLong(String stnCode, String longName) {
        _codeField.setText(stnCode);
        _longField.setText(longName);
    }

    public String[] getCodeLong() {
        String codeLong[] = new String[2];

        codeLong[0] = _codeField.getText();
        codeLong[1] = _longField.getText();

        return codeLong;
    }

    private void initComponents() {

        _codeField = new JTextField();
        _longField = new JTextField();

        _codeField.setColumns(8);
        _longField.setColumns(16);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(4, 4, 4).addComponent(_codeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(_longField).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(_codeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(_longField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
    }
    private JTextField _codeField;
    private JTextField _longField;
}
