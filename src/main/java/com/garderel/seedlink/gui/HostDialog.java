/*
 * Provides a modal dialog for picking a SeedLink server, either typed into a text field or chosen
 * from a combo box filled from SourceList.RINGSERVER. Each of the two Add buttons stores a host
 * and an FDSN web service address in _host and _fdsnws and then hides the dialog. Because the
 * dialog is modal, the caller's setVisible(true) returns only after that, and the caller then
 * reads getHost() and getFdsnws(). A clickable label opens a credits page in the browser and
 * underlines itself while the mouse is over it.
 */
package com.garderel.seedlink.gui;

import com.garderel.net.Browser;
import com.garderel.seedlink.SourceList;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 *
 * A dialog that allows user to enter/choose a RINGSERVER for the list to add.
 *
 *
 */
public class HostDialog extends javax.swing.JDialog {

    /**
     * Written only by the two Add handlers, so they stay null until one is pressed and then keep
     * the last stored value, because nothing here resets them.
     */
    public String _host = null;
    public String _fdsnws = null;

    /**
     * Creates new form HostDialog
     *
     * @param parent the owner dialog
     * @param modal true to block other windows while this is in use.
     */
    public HostDialog(JDialog parent, boolean modal) {
        // initComponents must run before init, because init fills _hostsCombo, which
        // initComponents creates.
        super(parent, modal);
        initComponents();
        init();
    }

    /**
     * Creates new form HostDialog
     *
     * @param parent the owner frame
     * @param modal true to block other windows while this is in use.
     */
    public HostDialog(JFrame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        init();
    }

    /**
     * Replaces the placeholder items set in initComponents with the RINGSERVER entries in array
     * order, so combo index i pairs with SourceList.FDSNWS[i] in
     * _addFromListButtonActionPerformed.
     */
    public final void init() {
        _hostsCombo.removeAllItems();
        for (String source : SourceList.RINGSERVER) {
            _hostsCombo.addItem(source);
        }
        // Packs again so the dialog width fits the real host names instead of the placeholders.
        this.pack();
    }

    /**
     * Gets the RINGSERVER chosen by the user. It is null until a host was
     * chosen.
     *
     * @return the chosen host
     */
    public String getHost() {
        return _host;
    }

    /**
     * Gets the FDSN service address for the chosen host. It is null until a
     * host was chosen.
     *
     * @return the FDSN service address
     */
    public String getFdsnws() {
        return _fdsnws;
    }

    /**
     * Sets the address on the host field.
     *
     * @param host the address to show
     */
    public void setHost(String host) {
        // Only changes the text field; _host and _fdsnws keep whatever an earlier Add stored.
        _hostField.setText(host);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        _hostField = new javax.swing.JTextField();
        _addButton = new javax.swing.JButton();
        _addFromListButton = new javax.swing.JButton();
        _hostsCombo = new javax.swing.JComboBox<>();
        jLabel2 = new javax.swing.JLabel();
        _datacentersLabel = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();

        setTitle("Add Host");
        setModal(true);

        jLabel1.setText("Host Address:");

        _hostField.setColumns(16);

        _addButton.setText("Add");
        _addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                _addButtonActionPerformed(evt);
            }
        });

        _addFromListButton.setText("Add");
        _addFromListButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                _addFromListButtonActionPerformed(evt);
            }
        });

        // Placeholder items only; init replaces them once the constructor has called
        // initComponents.
        _hostsCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        // Keeps the label's current style, adds italic and shrinks the font by 3 points; the two
        // notes below get the same small italic look.
        jLabel2.setFont(jLabel2.getFont().deriveFont(jLabel2.getFont().getStyle() | java.awt.Font.ITALIC, jLabel2.getFont().getSize() - 3));
        jLabel2.setText("SeedLink Servers sourced from publicly available resources. See web page for source credits:");

        _datacentersLabel.setFont(_datacentersLabel.getFont().deriveFont(_datacentersLabel.getFont().getStyle() | java.awt.Font.ITALIC, _datacentersLabel.getFont().getSize() - 3));
        _datacentersLabel.setForeground(new java.awt.Color(0, 51, 204));
        _datacentersLabel.setText("https://www.seismo-vendor.example/resource-acknowledgements-credits/ ");
        _datacentersLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                _datacentersLabelMouseClicked(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                _datacentersLabelMouseEntered(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt) {
                _datacentersLabelMouseExited(evt);
            }
        });

        jLabel4.setFont(jLabel4.getFont().deriveFont(jLabel4.getFont().getStyle() | java.awt.Font.ITALIC, jLabel4.getFont().getSize() - 3));
        jLabel4.setText("Note: SeedLink servers may limit the number of connections and may not always be available.");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(_hostsCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(_hostField))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(_addButton)
                            .addComponent(_addFromListButton)))
                    .addComponent(_datacentersLabel)
                    .addComponent(jLabel2)
                    .addComponent(jLabel4))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(_hostField, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1)
                    .addComponent(_addButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(_addFromListButton)
                    .addComponent(_hostsCombo, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addGap(2, 2, 2)
                .addComponent(_datacentersLabel)
                .addGap(2, 2, 2)
                .addComponent(jLabel4)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void _addButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event__addButtonActionPerformed
        _host = _hostField.getText();
        _fdsnws = "http://" + _host;
        // Hiding a modal dialog ends the blocking setVisible(true) in the caller, which then reads
        // the stored values.
        this.setVisible(false);
    }//GEN-LAST:event__addButtonActionPerformed

    /**
     * getSelectedIndex is -1 when nothing is selected; then getSelectedItem gives a null _host and
     * the default FDSN address is stored. For index 2 the address is FDSNWS[2], so FDSNWS needs at
     * least as many entries as RINGSERVER.
     */
    private void _addFromListButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event__addFromListButtonActionPerformed
        int sourceNum = _hostsCombo.getSelectedIndex();
        _host = (String) _hostsCombo.getSelectedItem();
        if (sourceNum >= 0) {
            _fdsnws = SourceList.FDSNWS[sourceNum];
        } else {
            _fdsnws = SourceList.DEFAULTFDSNWS;
        }
        this.setVisible(false);
    }//GEN-LAST:event__addFromListButtonActionPerformed

    private void _datacentersLabelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event__datacentersLabelMouseClicked

        // The label's own text is the address opened, so changing the label text changes the link.
        String url = _datacentersLabel.getText();
        try {
            Browser.open(url);
        } catch (Exception e) {
            // On any failure the address is shown in an editable field so the user can copy it;
            // the value the dialog returns is ignored.
            JOptionPane.showInputDialog(null,
                    "Opening Browser failed: " + e.getMessage() + ".\nHere is the URL:",
                    url);
        }

    }//GEN-LAST:event__datacentersLabelMouseClicked

    private void _datacentersLabelMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event__datacentersLabelMouseEntered
        // Copies the current font's attributes, turns underline on and derives a new font, so
        // size, italic style and colour set in initComponents stay as they are.
        JLabel l = (JLabel) evt.getSource();
        Font f = l.getFont();
        Map attributes = f.getAttributes();
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        l.setFont(f.deriveFont(attributes));
    }//GEN-LAST:event__datacentersLabelMouseEntered

    private void _datacentersLabelMouseExited(java.awt.event.MouseEvent evt) {//GEN-FIRST:event__datacentersLabelMouseExited
        JLabel l = (JLabel) evt.getSource();
        Font f = l.getFont();
        Map attributes = f.getAttributes();
        // In java.awt.font.TextAttribute an UNDERLINE value of -1 means no underline, so this
        // undoes the hover effect while keeping the other attributes.
        attributes.put(TextAttribute.UNDERLINE, -1);
        l.setFont(f.deriveFont(attributes));
    }//GEN-LAST:event__datacentersLabelMouseExited

    @Override
    public void setVisible(boolean b) {
        // Centres the dialog over its owner each time it is shown, whether the owner is a JFrame
        // or a JDialog. Hiding skips this.
        if (b) {
            this.setLocationRelativeTo(this.getParent());
        }
        super.setVisible(b);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        try {
            // Uses Nimbus if it is installed; otherwise the default look and feel stays, and any
            // failure is only logged.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(HostDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(HostDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(HostDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(HostDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Standalone preview with a throwaway owner frame; exiting on window close applies
                // only here.
                HostDialog dialog = new HostDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton _addButton;
    private javax.swing.JButton _addFromListButton;
    private javax.swing.JLabel _datacentersLabel;
    private javax.swing.JTextField _hostField;
    /**
     * Item order must match SourceList.FDSNWS, because the selected index is used as an index into
     * that array.
     */
    private javax.swing.JComboBox<String> _hostsCombo;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel4;
    // End of variables declaration//GEN-END:variables
}
