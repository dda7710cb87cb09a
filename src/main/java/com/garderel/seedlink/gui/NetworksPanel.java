package com.garderel.seedlink.gui;

import com.garderel.seedlink.Network;
import com.garderel.seedlink.Networks;

/**
 * Panel on the main Slinktool form that shows, or allows access to, the list of
 * networks.
 */
public class NetworksPanel extends javax.swing.JPanel {

    /**
     * Creates new form NetworksPanel
     */
    public NetworksPanel() {
        initComponents();
    }

    /**
     * Fills the panel with a NetworkPanel for each non-empty network that
     * passes the selection and search filters.
     *
     * @param nets the networks to show, may be null.
     * @param showSelected true to show only networks with selected channels.
     * @param search the search keyword.
     */
    public void setNetworks(Networks nets, boolean showSelected, String search) {
        // Rebuilds the panel from scratch on each call. Null nets leaves it empty.
        removeAll();
        if (nets != null) {
            for (Network net : nets) {
                // Skips empty networks, and in show-selected mode also skips networks with no
                // selected channels. The search string is passed on to each panel.
                if (!net.isEmpty() && (!showSelected || net.hasSelectedChannels()) && net.hasSearch(search)) {
                    NetworkPanel netpan = new NetworkPanel(net, showSelected, search);
                    this.add(netpan);
                }
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Stacks one NetworkPanel per row, top to bottom.
        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));
    }// </editor-fold>//GEN-END:initComponents
}
