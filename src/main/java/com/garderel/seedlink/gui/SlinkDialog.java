package com.garderel.seedlink.gui;

import com.garderel.seedlink.SlinkProps;
import com.garderel.seedlink.Slinktools;

import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * The Slinktool window: the SeedLink servers of slink.props above the stations and channels of the
 * chosen server. Save writes the servers and the selected channels back to slink.props.
 */
public class SlinkDialog extends javax.swing.JDialog {

    private final SlinkProps _props = new SlinkProps();
    private final Slinktools _slinks = new Slinktools();

    /**
     * @param owner the owner frame, may be null
     * @param modal true to block other windows while this is in use.
     */
    public SlinkDialog(java.awt.Frame owner, boolean modal) {
        super(owner, modal);
        initComponents();
        try {
            _props.load();
        } catch (IOException ioe) {
            System.out.println("Can't load " + _props.getFullPath() + " " + ioe.getMessage());
        }
        _slinks.setProps(_props);
        _slinks.load();
        _hostsPanel.init(this, _slinktoolPanel, _slinks);
    }

    private void initComponents() {

        _hostsPanel = new SlinkHostsPanel();
        _slinktoolPanel = new SlinktoolPanel();
        javax.swing.JButton saveButton = new javax.swing.JButton("Save");
        javax.swing.JButton closeButton = new javax.swing.JButton("Close");
        javax.swing.JPanel buttons = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        setTitle("Slinktool");
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent evt) {
                _slinks.stop();
            }
        });
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                save();
            }
        });
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });

        buttons.add(saveButton);
        buttons.add(closeButton);
        getContentPane().add(_hostsPanel, java.awt.BorderLayout.NORTH);
        getContentPane().add(_slinktoolPanel, java.awt.BorderLayout.CENTER);
        getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
        pack();
    }

    /**
     * Stores the servers and their selected channels in slink.props.
     */
    public void save() {
        _slinks.store();
        try {
            _props.store();
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(this, "Can't save " + _props.getFullPath() + ": " + ioe.getMessage());
        }
    }

    private SlinkHostsPanel _hostsPanel;
    private SlinktoolPanel _slinktoolPanel;
}
