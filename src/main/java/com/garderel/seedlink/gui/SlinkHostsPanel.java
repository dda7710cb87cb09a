/*
 * Manages the list of SeedLink servers held in a Slinktools collection. A combo box shows the
 * servers; choosing one stops the previous server's stations, hands the shared SlinktoolPanel to
 * the new server and requests its stations. Add, Edit and Delete change the collection through
 * modal dialogs and then rebuild the combo with setup(). The checkbox and search field supply the
 * display filters. init must be called before any other method, because the handlers dereference
 * _slinks and _slinkPanel.
 */
package com.garderel.seedlink.gui;

import com.garderel.seedlink.SlinkProps;
import com.garderel.seedlink.Slinktool;
import com.garderel.seedlink.Slinktools;

import javax.swing.JOptionPane;

/**
 * A panel to contain and work with the list of Slinktools. Means the user
 * selects the Slinktool from the combo box and then the Slinktool gui gets
 * added.
 *
 */
public class SlinkHostsPanel extends javax.swing.JPanel {

    /**
     * The server collection shown in the combo; add, delete and change act on it directly.
     */
    private Slinktools _slinks = null;
    private SlinkProps _props = null;
    /**
     * Owner for HostDialog, EditHostDialog and the delete confirmation, so those dialogs are modal
     * over it.
     */
    private javax.swing.JDialog _parentDialog = null;
    private HostDialog _hostDialog = null;
    /**
     * The single display panel that every selected server fills; only one server feeds it at a
     * time.
     */
    private SlinktoolPanel _slinkPanel = null;
    /**
     * While true, the combo's action handler does nothing, so rebuilding the item list cannot
     * start loading stations.
     */
    private boolean _settingUp = false;

    /**
     * Creates new form SlinkHostsPanel
     */
    public SlinkHostsPanel() {
        initComponents();
    }

    /**
     * Wires the panel to its collection and display panel, then fills the combo; the selection of
     * index 0 in setup loads the first server straight away.
     */
    public void init(javax.swing.JDialog parnt, SlinktoolPanel slinkPanel, Slinktools slinks) {
        _slinks = slinks;
        _props = slinks.getProps();
        _parentDialog = parnt;
        _slinkPanel = slinkPanel;
        setup();
    }

    public void setup() {
        // Removing items from the combo and adding the first item both fire the combo's action
        // event; this flag makes the handler ignore them.
        _settingUp = true; // stop starting up loading stations!

        _selectedCheck.setSelected(_slinks.getOnlyShowSelected());

        _hostsCombo.removeAllItems();
        for (Slinktool slink : _slinks) {
            _hostsCombo.addItem(slink);
        }

        _settingUp = false;

        // Selecting after the flag is cleared fires the action event once, so the first server is
        // wired to the display panel and its stations are requested. An empty list selects nothing
        // and leaves the display untouched.
        if (_hostsCombo.getItemCount() > 0) {
            _hostsCombo.setSelectedIndex(0);
        }

    }

    /**
     * Returns null when the combo has no items.
     */
    public Slinktool getCurrentSlink() {
        Object o = _hostsCombo.getSelectedItem();
        Slinktool s = null;
        if (o != null) {
            s = (Slinktool) o;
        }
        return s;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        _hostsCombo = new javax.swing.JComboBox<>();
        _reloadButton = new javax.swing.JButton();
        _deleteButton = new javax.swing.JButton();
        _addButton = new javax.swing.JButton();
        _selectedCheck = new javax.swing.JCheckBox();
        _searchField = new javax.swing.JTextField();
        _searchButton = new javax.swing.JButton();
        _editButton = new javax.swing.JButton();

        // Keeps the combo at least 300 by 33 pixels so long server names stay readable.
        _hostsCombo.setMinimumSize(new java.awt.Dimension(300, 33));
        _hostsCombo.setName(""); // NOI18N
        _hostsCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                _hostsComboActionPerformed(evt);
            }
        });

        _reloadButton.setText("Reload");
        _reloadButton.setToolTipText("Reload the list of stations in this server");
        _reloadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                _reloadButtonActionPerformed(evt);
            }
        });

        _deleteButton.setText("Delete");
        _deleteButton.setToolTipText("Delete the server and it's incoming stations");
        _deleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                _deleteButtonActionPerformed(evt);
            }
        });

        _addButton.setText("Add");
        _addButton.setToolTipText("Add a new server");
        _addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                _addButtonActionPerformed(evt);
            }
        });

        _selectedCheck.setText("Show Enabled");
        _selectedCheck.setToolTipText("Only show stations have been selected");
        _selectedCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                _selectedCheckActionPerformed(evt);
            }
        });

        _searchField.setColumns(5);

        _searchButton.setText("Search");
        _searchButton.setToolTipText("Only show Stations that contain this keyword");
        _searchButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                _searchButtonActionPerformed(evt);
            }
        });

        _editButton.setText("Edit");
        _editButton.setToolTipText("Change the address of the server");
        _editButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                _editButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(_hostsCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_reloadButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_editButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_deleteButton)
                .addGap(18, 18, 18)
                .addComponent(_addButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 59, Short.MAX_VALUE)
                .addComponent(_selectedCheck)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_searchField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_searchButton))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(_hostsCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(_reloadButton)
                .addComponent(_deleteButton)
                .addComponent(_addButton)
                .addComponent(_selectedCheck)
                .addComponent(_searchField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(_searchButton)
                .addComponent(_editButton))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * A host that is already in the list is ignored without any message. For a new host, setup
     * first selects and loads the first server, then selecting the new one stops that server and
     * loads the new one in its place.
     */
    private void addSlink(String host, String fdsnws) {
        if (!_slinks.hasHost(host)) {
            Slinktool slink = new Slinktool(host, fdsnws);

            _slinks.add(slink);

            setup();
            _hostsCombo.setSelectedItem(slink);

        }
    }

    private void deleteSlink(Slinktool slink) {
        // Removing the server first means setup fills the combo without it and loads whichever
        // server is now first.
        _slinks.remove(slink);
        setup();
        // Requests the current server's stations again through reload. When the list is now empty,
        // reload only clears the display.
        reload();
    }

    private void changeSlink(Slinktool slink, String host, String fdsnws) {
        // The old entry is removed before the duplicate check, so keeping the same host passes the
        // check and is re-added with the new FDSN address. If a different existing server already
        // has the new host, the edited entry is simply dropped: editing A to B while B exists
        // leaves only B.
        _slinks.remove(slink);
        if (_slinks.hasHost(host)) {
            setup();
            reload();
        } else {
            addSlink(host, fdsnws);
        }
    }

    private void _addButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event__addButtonActionPerformed

        // Created once and reused; setHost("") clears the text typed last time before each
        // showing.
        if (_hostDialog == null) {
            _hostDialog = new HostDialog(_parentDialog, true);
        }
        _hostDialog.setHost("");
        // Blocks until an Add button hides the modal dialog.
        _hostDialog.setVisible(true);
        String host = _hostDialog.getHost();
        String fdsnws = _hostDialog.getFdsnws();
        // Rejects both a null host (a list pick with nothing selected) and empty typed text.
        if (host != null && host.length() > 0) {
            addSlink(host, fdsnws);
        }

    }//GEN-LAST:event__addButtonActionPerformed

    private void _hostsComboActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event__hostsComboActionPerformed
        if (!_settingUp) {
            Object o = _hostsCombo.getSelectedItem();
            if (o != null) {
                Slinktool slink = (Slinktool) o;

                // The panel's current server may be the one being selected; it is then stopped and
                // started again by the lines below.
                Slinktool oldSlink = _slinkPanel.getSlinktool();
                // Stops the previous server's stations before the panel is handed to another
                // server. Its ticks are kept as its channels, applied when its stations load again.
                if (oldSlink != null) {
                    oldSlink.getPropChans();
                    oldSlink.stopStations();
                }

                // The receiver is set before the request, so the incoming stations reach the
                // display panel, which already holds the current filters from setSlinktool.
                slink.setReceiver(_slinkPanel);
                _slinkPanel.setSlinktool(slink, showSelected(), getSearch());
                slink.requestStations(false, false);
            }
        }
    }//GEN-LAST:event__hostsComboActionPerformed

    private void _deleteButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event__deleteButtonActionPerformed

        Slinktool slink = getCurrentSlink();
        if (slink != null) {
            String s = "Delete " + slink.getHost() + "?";
            // Only YES deletes; NO or closing the confirmation leaves the list unchanged.
            int rslt = JOptionPane.showConfirmDialog(_parentDialog, s,
                    "Delete Server", JOptionPane.YES_NO_OPTION);
            if (rslt == JOptionPane.YES_OPTION) {
                deleteSlink(slink);
            }
        }

    }//GEN-LAST:event__deleteButtonActionPerformed

    private void _reloadButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event__reloadButtonActionPerformed
        reload();
    }//GEN-LAST:event__reloadButtonActionPerformed

    private void _selectedCheckActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event__selectedCheckActionPerformed
        // Saves the flag in the collection so the next setup restores the checkbox, then redraws
        // from the data already loaded without requesting it again.
        _slinks.setOnlyShowSelected(showSelected());
        _slinkPanel.makeDisplay(showSelected(), getSearch());
    }//GEN-LAST:event__selectedCheckActionPerformed

    private void _searchButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event__searchButtonActionPerformed
        // Same steps as the checkbox handler; the keyword is read fresh from the field by
        // getSearch.
        _slinks.setOnlyShowSelected(showSelected());
        _slinkPanel.makeDisplay(showSelected(), getSearch());
    }//GEN-LAST:event__searchButtonActionPerformed

    private void _editButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event__editButtonActionPerformed
        Slinktool slink = getCurrentSlink();
        if (slink != null) {
            // A new dialog for each edit, filled with the server's current addresses; nothing
            // changes unless the dialog reports a change.
            EditHostDialog dlg = new EditHostDialog(_parentDialog, true);
            dlg.setSeedlink(slink.getHost());
            dlg.setFdsn(slink.getFdsnws());
            dlg.setVisible(true);
            if (dlg.changed()) {
                changeSlink(slink,
                        dlg.getSeedlink(),
                        dlg.getFdsn());
            }
        }
    }//GEN-LAST:event__editButtonActionPerformed

    /**
     * @return true to view only selected channels.
     */
    public boolean showSelected() {
        return _selectedCheck.isSelected();
    }

    /**
     * @return the search string.
     */
    public String getSearch() {
        // Normalises the keyword; " abc " becomes "ABC", and an empty field gives "".
        return _searchField.getText().trim().toUpperCase();
    }

    /**
     * Unlike the combo handler, this sets the panel's server field directly, clears the panel,
     * applies the current filters and passes true as the second argument to requestStations. The
     * previous server is not stopped here.
     */
    private void reload() {
        Slinktool slink = getCurrentSlink();
        if (slink != null) {
            slink.setReceiver(_slinkPanel);
            _slinkPanel._slink = slink;

            _slinkPanel.clear();
            _slinkPanel.setOnlyShowSelected(showSelected());
            _slinkPanel.setFilter(getSearch());

            slink.requestStations(false, true);
        } else {
            //no servers
            _slinkPanel.clear();
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton _addButton;
    private javax.swing.JButton _deleteButton;
    private javax.swing.JButton _editButton;
    /**
     * Holds the Slinktool objects themselves, so selected items can be cast back without any
     * lookup.
     */
    private javax.swing.JComboBox<Slinktool> _hostsCombo;
    private javax.swing.JButton _reloadButton;
    private javax.swing.JButton _searchButton;
    private javax.swing.JTextField _searchField;
    private javax.swing.JCheckBox _selectedCheck;
    // End of variables declaration//GEN-END:variables
}
