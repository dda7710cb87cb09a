/*
 * Lays out a titled, vertically scrolling list of LongNamePanel rows, with a + button that appends
 * one more empty row. setNames rebuilds the list from code/name pairs and pads it with blank rows
 * up to _initialRows. getNames reads every row back in display order, blank ones included. The
 * rows panel holds only LongNamePanel children, and both methods rely on that when they cast its
 * components.
 */
package com.garderel.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;

public class LongNamesPanel extends JPanel {

    public LongNamesPanel() {
        initComponents();
    }

    /**
     * Affects only later setNames calls; rows already on screen are not rebuilt.
     */
    public void setInitialRows(int n) {
        _initialRows = n;
    }

    public void setTitles(String code, String desc) {
        _codeLabel.setText(code);
        _descLabel.setText(desc);
    }

    /**
     * Discards every existing row, with its text, before adding n fresh empty ones.
     */
    private void makeRows(int n) {
        _rowsPanel.removeAll();
        for (int i = 0; i < n; i++) {
            addRow();
        }
    }

    private void addRow() {
        LongNamePanel p = new LongNamePanel();
        _rowsPanel.add(p);
    }

    /**
     * The row count is the larger of the list size and _initialRows. For example, 3 pairs with the
     * default of 10 give 10 rows: rows 0 to 2 get the pairs and rows 3 to 9 stay empty. A pair
     * whose length is not 2 leaves its row blank.
     */
    public void setNames(ArrayList<String[]> codeLongs) {
        int n = codeLongs.size();
        if (n < _initialRows) {
            n = _initialRows;
        }
        makeRows(n);
        for (int i = 0; i < codeLongs.size(); i++) {
            String[] codeLong = codeLongs.get(i);
            // Index i is in range because makeRows created at least codeLongs.size() rows.
            LongNamePanel p = (LongNamePanel) _rowsPanel.getComponent(i);
            p.setCodeLong(codeLong);
        }
    }

    /**
     * Returns one fresh array per row, so the result's size equals the row count, not the number
     * of pairs last passed to setNames. Empty rows come back as two empty strings.
     */
    public ArrayList<String[]> getNames() {
        ArrayList<String[]> codeLongs = new ArrayList<String[]>();
        for (Component c : _rowsPanel.getComponents()) {
            LongNamePanel p = (LongNamePanel) c;
            String s[] = p.getCodeLong();
            codeLongs.add(s);
        }
        return codeLongs;
    }

    private void initComponents() {

        _titlePanel = new JPanel();
        _codeLabel = new JLabel();
        _descLabel = new JLabel();
        _scroller = new JScrollPane();
        _rowsPanel = new JPanel();
        _plusButton = new JButton();

        _codeLabel.setText("Site Code        ");

        _descLabel.setText("Description");

        GroupLayout _titlePanelLayout = new GroupLayout(_titlePanel);
        _titlePanel.setLayout(_titlePanelLayout);
        _titlePanelLayout.setHorizontalGroup(
                _titlePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(_titlePanelLayout.createSequentialGroup().addGap(8, 8, 8).addComponent(_codeLabel).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(_descLabel).addContainerGap(217, Short.MAX_VALUE)));
        _titlePanelLayout.setVerticalGroup(
                _titlePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(_titlePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(_codeLabel).addComponent(_descLabel)));

        _scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        _scroller.setAlignmentX(0.0F);

        // The BoxLayout stacks rows top to bottom inside the scroller's viewport.
        _rowsPanel.setLayout(new BoxLayout(_rowsPanel, BoxLayout.Y_AXIS));
        _scroller.setViewportView(_rowsPanel);

        _plusButton.setFont(_plusButton.getFont().deriveFont(_plusButton.getFont().getStyle() | Font.BOLD));
        _plusButton.setText("+");
        _plusButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                _plusButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(_titlePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(_scroller).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(_plusButton).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(2, 2, 2).addComponent(_titlePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(2, 2, 2).addComponent(_scroller, GroupLayout.DEFAULT_SIZE, 238, Short.MAX_VALUE).addGap(2, 2, 2).addComponent(_plusButton).addGap(2, 2, 2)));
    }

    /**
     * validate() makes the layout take in the new row so it appears without rebuilding the panel.
     */
    private void _plusButtonActionPerformed(ActionEvent evt) {
        addRow();
        validate();
    }
    /**
     * Minimum number of rows setNames shows.
     */
    private int _initialRows = 10;
    private JLabel _codeLabel;
    private JLabel _descLabel;
    private JButton _plusButton;
    private JPanel _rowsPanel;
    private JScrollPane _scroller;
    private JPanel _titlePanel;
}
