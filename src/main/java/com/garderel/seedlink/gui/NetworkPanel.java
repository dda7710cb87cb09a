/*
 * Shows one network as a row with a toggle button, the network name and a one-line summary of its
 * selected channels. Expanding passes the network to the nested StationsPanel, which lists its
 * stations. Collapsing passes null to that panel and shows the summary text instead. The
 * show-only-selected flag and the search keyword are held in fields and passed to the stations
 * panel on every expand or collapse. Clicking either label toggles the row just as the button
 * does.
 */
package com.garderel.seedlink.gui;

import com.garderel.seedlink.Network;

/**
 * A collapsible panel that shows a network and its stations.
 */
public class NetworkPanel extends javax.swing.JPanel {

    /**
     * Must be set through setNetwork before setExpanded runs, because setExpanded dereferences it;
     * the no-argument constructor leaves it null.
     */
    Network _net = null;
    private boolean _showOnlySelected = false;
    /**
     * Null when the one-argument constructor is used; it is passed on unchanged to
     * StationsPanel.setStations.
     */
    private String _search;

    /**
     * Creates new form NetworkPanel
     */
    public NetworkPanel() {
        initComponents();
    }

    /**
     * Creates new form NetworkPanel
     *
     * @param net the network to show
     */
    public NetworkPanel(Network net) {
        initComponents();
        init2(net);
    }

    /**
     * Stores the filters before init2 because init2 reads _showOnlySelected to choose the initial
     * state: when only selected channels are shown, the panel opens expanded.
     */
    NetworkPanel(Network net, boolean showSelected, String search) {
        _showOnlySelected = showSelected;
        _search = search;
        initComponents();
        init2(net);
    }

    private void init2(Network net) {
        setNetwork(net);
        setExpanded(_showOnlySelected);
    }

    public final void setNetwork(Network net) {
        _net = net;
        _networkLabel.setText(_net.getName());
    }

    /**
     * Sets the button's text and selected state itself, so calling this from code keeps the button
     * in step with what is displayed.
     */
    public final void setExpanded(boolean expand) {
        _toggleButton.setText(expand ? "-" : "+");
        _toggleButton.setSelected(expand);

        // Passing null instead of the network empties the nested stations list when collapsing.
        _stationsPanel.setStations(expand ? _net : null, _showOnlySelected, _search);

        String s = _net.getSelectedText(50);

        // The summary is shown only while collapsed, because the expanded station list already
        // shows the same channels.
        _stationsLabel.setText(expand ? " " : s);
        // Marks the layout as invalid so the enclosing container lays the panel out again at its
        // new height.
        invalidate();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        _toggleButton = new javax.swing.JToggleButton();
        _networkLabel = new javax.swing.JLabel();
        _stationsLabel = new javax.swing.JLabel();
        _stationsPanel = new com.garderel.seedlink.gui.StationsPanel();

        // Style 1 is Font.BOLD; a monospaced font gives "+" and "-" the same width, so the row
        // does not shift when toggled.
        _toggleButton.setFont(new java.awt.Font("Monospaced", 1, 12)); // NOI18N
        _toggleButton.setText("+");
        _toggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                _toggleButtonActionPerformed(evt);
            }
        });

        // Placeholder text, replaced by setNetwork and setExpanded.
        _networkLabel.setText("MMMMMM");
        _networkLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                _networkLabelMouseClicked(evt);
            }
        });

        _stationsLabel.setText("ABCD:HHZ,HHN");
        _stationsLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                _stationsLabelMouseClicked(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(_toggleButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_networkLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(_stationsLabel)
                .addGap(0, 18, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(_stationsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // The stations panel's vertical maximum is its preferred size, so it does not stretch to
        // fill spare height in the BoxLayout of NetworksPanel.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(_toggleButton)
                    .addComponent(_networkLabel)
                    .addComponent(_stationsLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_stationsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
    }// </editor-fold>                        

    private void _toggleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event__toggleButtonActionPerformed
        // By the time this action fires, the toggle button has already flipped its own selected
        // state, so that new state is the one applied.
        setExpanded(_toggleButton.isSelected());
    }//GEN-LAST:event__toggleButtonActionPerformed

    private void _networkLabelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event__networkLabelMouseClicked
        // Clicking the name flips the current state, exactly as a press of the toggle button
        // would.
        boolean sel = _toggleButton.isSelected();
        setExpanded(!sel);
        _toggleButton.setSelected(!sel);
    }//GEN-LAST:event__networkLabelMouseClicked

    private void _stationsLabelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event__stationsLabelMouseClicked
        boolean sel = _toggleButton.isSelected();
        setExpanded(!sel);
        _toggleButton.setSelected(!sel);
    }//GEN-LAST:event__stationsLabelMouseClicked

    /**
     * Changes the flag for later setExpanded calls only; nothing is redrawn here.
     */
    void setShowOnlySelected(boolean showSelected) {
        _showOnlySelected = showSelected;
    }

    // Variables declaration - do not modify                     
    private javax.swing.JLabel _networkLabel;
    private javax.swing.JLabel _stationsLabel;
    private com.garderel.seedlink.gui.StationsPanel _stationsPanel;
    private javax.swing.JToggleButton _toggleButton;
    // End of variables declaration                   
}
