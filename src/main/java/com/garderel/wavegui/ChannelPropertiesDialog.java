/*
 * Shows a modal dialog for viewing and editing one channel. It has a "General" tab, a "Poles and
 * Zeros" tab backed by two panels, and an extra HTML tab when the channel carries info text. The
 * constructor fills both panels from the channel. OK writes both panels back into the channel and
 * records whether the general panel changed anything; Cancel only disposes. Choosing another name
 * in the general panel's editable channel combo first saves pending edits, then either switches
 * the dialog to that sibling channel or renames the current one. Callers read isChanged after the
 * modal dialog returns.
 */
package com.garderel.wavegui;

import com.garderel.wave.Channel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Display and edit the properties of a Channel Object.
 */
public class ChannelPropertiesDialog extends JDialog
                                     implements ActionListener {
    /**
     * The channel that edits are written into; it can be replaced by a sibling from the same
     * channel set when the channel combo selection changes.
     */
    private Channel fChannel = null;
    private final JTabbedPane _tab = new JTabbedPane();
    private final ChannelPropertiesPanel fPropPanel = new ChannelPropertiesPanel();
    private final SitePropertiesPanel fSitePanel = new SitePropertiesPanel();
    private final JButton fOkButton = new JButton("OK");
    private final JButton fCancelButton = new JButton("Cancel");
    /**
     * Only ever set to true (each update ORs with its old value), so it stays true once any step
     * reports a change.
     */
    private boolean fChanged = false;
    /**
     * The default is overwritten when the info tab is added; without that tab the change listener
     * that reads this is never installed.
     */
    private int infoTabIndex = 2;
    JTextPane ip;
    /**
     * Makes the info text load only once, the first time its tab is selected, instead of in the
     * constructor.
     */
    private boolean hasText = false;

/**
  Creates the dialog box, filling the various panels with the Chan.
 */
    public ChannelPropertiesDialog(JFrame owner, Channel chan) {
        // The title joins site code, channel set name and channel name, so chan and its channel
        // set must be non-null before anything else runs.
        super(owner, chan.getSiteCode() + " " + chan.getChannelSet().getName()+ " " + chan.getName() + " Properties", true);
        _tab.setForeground(Color.black);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(_tab, BorderLayout.NORTH);
        _tab.addTab("General",fPropPanel);
        _tab.addTab("Poles and Zeros",fSitePanel);
        fChannel = chan;
        if (chan._info != null) {
            ip = new JTextPane();
            
            ip.setContentType("text/html");
            ip.setEditable(false);
            JScrollPane sp = new JScrollPane(ip);
            sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            // Sized like the general panel so long info text scrolls inside the tab instead of
            // enlarging the tab pane.
            sp.setPreferredSize(fPropPanel.getPreferredSize());
            _tab.addTab(chan._infoTitle, sp);
            // The new tab is the last component; after "General" and "Poles and Zeros" this gives
            // 2.
            infoTabIndex = _tab.getComponentCount() - 1;
            _tab.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    if (_tab.getSelectedIndex() == infoTabIndex
                            && fChannel != null && fChannel._info != null
                            && !hasText) {
                        // The pane renders HTML, so line ends become breaks; "a\r\nb" becomes
                        // "a<br />b". The converted text is stored back into the channel's own
                        // _info field.
                        fChannel._info = fChannel._info.replaceAll("(\r\n|\n)", "<br />");
                        ip.setText(fChannel._info);
                        // Moves the caret to the start so the pane opens scrolled to the top.
                        ip.setCaretPosition(0);
                        hasText = true;
                    }
                }
            });
        }

        JPanel pan = new JPanel();
        pan.add(fOkButton);
        pan.add(fCancelButton);
        getContentPane().add(pan, BorderLayout.SOUTH);
        // Besides the values, this fills the channel combo with the set's channel names the first
        // time it is called.
        fPropPanel.fillFields(chan);
        fSitePanel.fillFields(chan);
        fOkButton.addActionListener(this);
        fCancelButton.addActionListener(this);
        Dimension d = _tab.getPreferredSize();
        d.height += 80; // for ok bit + height
        pack();
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLocationRelativeTo(owner);
        fOkButton.requestFocus();
        
        // add listener now that all fields are filled.
        fPropPanel.fChannelField.addActionListener(this);
    

    }

    /** Handles the OK and Cancel buttons and the selection of another channel. */
    public void actionPerformed(ActionEvent e) {
        // The three source checks are separate ifs, but any one event matches only one of these
        // sources.
        if (e.getSource() == fCancelButton) {
            dispose();
        }
        if (e.getSource() == fOkButton) {
            // Passing true lets the combo's current name rename the channel.
            fChanged = fPropPanel.fillChannel(fChannel, true) || fChanged;
            fSitePanel.fillChannel(fChannel);
            dispose();
        }
        if (e.getSource() == fPropPanel.fChannelField) {
            // Passing false saves the other edits into the current channel without renaming it to
            // the name just picked.
            fChanged = fPropPanel.fillChannel(fChannel, false) || fChanged;
            String selectedName = (String)fPropPanel.fChannelField.getSelectedItem();
            Channel selectedChan = fChannel.getChannelSet().getChannel(selectedName);
            // A name not found in the set counts as a typed new name. If the set holds only "EHZ"
            // and the user types "HHZ", the current channel is renamed "HHZ".
            if (selectedChan == null) {
                selectedChan = fChannel;
                fChannel.setName(selectedName);
                fChanged = true;
            } else {
                // From here, OK writes into the sibling channel; only the general panel is
                // refilled from it.
                fChannel = selectedChan;
                fPropPanel.fillFields(selectedChan);
            }
        }
    }

    /** Return TRUE if any of the data in the Channel was changed. */
    public boolean isChanged () {
        return fChanged;
    }
}
