/*
 * Shows a settings dialog that wraps a SettingsTabs panel with Save and Cancel buttons. After
 * construction, init must run to take the live, site and alert properties from StreamsFrame, load
 * channels and hand their units to the tabs; it then sizes the dialog and centres it over its
 * parent. Save copies tab values into the properties, writes them to disk, saves site settings and
 * has the frame reload display levels, closing only if the write succeeded. Cancel reverts the
 * tabs and hides the dialog.
 */
package com.garderel.streams;

import com.garderel.props.EqAlertProps;
import com.garderel.wave.SiteProps;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class LSSettingsDialog extends JDialog {
	
	StreamsProps _liveProps = null;
	SiteProps _siteProps = null;
	EqAlertProps _eqAlertProps = null;
	ChannelPropsList _chans = null;
	
	StreamsFrame _frame = null;
	private boolean _storeFailed = false;
	
    public LSSettingsDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * Channels are loaded from the live properties before tabs.init so the units map is filled;
     * the size is taken after the tabs are populated, widened by 200 and heightened by 40 pixels,
     * and resizing is re-enabled after initComponents turned it off.
     */
    public void init(StreamsFrame frame) {
    	_liveProps = StreamsFrame.getLiveProps();
    	_siteProps = StreamsFrame.getSiteProps();
    	_eqAlertProps = StreamsFrame.getEqAlertProps();
    	_frame = frame;
    	_chans = new ChannelPropsList(_liveProps);
    	_chans.loadChannels();
    	HashMap<String,Integer> units = _chans.getUnits();

    	tabs.init(frame, units);

    	Dimension ps = getPreferredSize();
    	setSize(ps.width+200, ps.height+40);
    	setResizable(true);
    	setDialogLocation();
    	
    }
    /**
     * Centres on the parent: a parent 1000 wide at x=100 with a 600-wide dialog gives x =
     * (1000-600)/2 + 100 = 300; the same is done vertically.
     */
    private void setDialogLocation() {
    	Container p = getParent();
    	Dimension sz = getSize();
    	int x = ((p.getSize().width - sz.width) / 2) + p.getX();
    	int y = ((p.getHeight() - sz.height) / 2) + p.getY();
    	setLocation(x,y);
    }

    /**
     * The tabs push their edits into the properties first so _liveProps.store writes the new
     * values. A failed write sets _storeFailed and shows an error, yet site settings are still
     * saved and display levels reloaded.
     */
    void store() {
    	tabs.store();

    	_storeFailed = false;
    	try {
    		_liveProps.store();	
    	} catch (IOException e) {
    		_storeFailed = true;
    		System.err.println(e.getMessage());
    		e.printStackTrace(System.err);
    		JOptionPane.showMessageDialog(this, "Could not save settings: " + e.getMessage(),
    				"Streams Settings", JOptionPane.ERROR_MESSAGE);
    	}

    	tabs.saveSiteSettings();

    	_frame.loadDisplayLevels();
    }
    private void revert() {
    	tabs.revert();
    }
    /**
     * Each show or hide also selects the first tab, so the dialog always reopens on it.
     */
    @Override
    public void setVisible(boolean b) {
    	super.setVisible(b);	// show the JDialog
    	tabs.setSelectedIndex(0);	// set for first Jtab
    }

    /**
     * Lays out the tabs across the full width above right-aligned Save and Cancel buttons with a
     * 32-pixel gap.
     */
    private void initComponents() {

        cancelButton = new JButton();
        tabs = new com.garderel.streams.SettingsTabs();
        saveAll = new JButton();
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Streams Settings");
        setResizable(false);

        cancelButton.setText("Cancel");
        cancelButton.setMargin(new Insets(0, 10, 0, 10));
        cancelButton.setName(""); // NOI18N
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        tabs.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        saveAll.setText(" Save ");
        saveAll.setMargin(new Insets(0, 10, 0, 10));
        saveAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveAllActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(tabs, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(167, Short.MAX_VALUE)
                .addComponent(saveAll)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton)
                .addGap(32, 32, 32))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(tabs, GroupLayout.DEFAULT_SIZE, 509, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(saveAll))
                .addGap(32, 32, 32))
        );

        pack();
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
    	revert();
        setVisible(false);
    }

    /**
     * Leaves the dialog open when saving failed so the edits are not lost.
     */
    private void saveAllActionPerformed(ActionEvent evt) {
        store();
        if (!_storeFailed) {
            setVisible(false);
        }
    }

    /**
     * Runs the dialog on its own under Nimbus without calling init, so the property fields stay
     * null; closing the window exits the JVM.
     */
    public static void main(String args[]) {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            System.out.println(ex);
        	ex.printStackTrace(System.out);
        }
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                LSSettingsDialog dialog = new LSSettingsDialog(new JFrame(), true);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
    // Variables declaration - do not modify
    private JButton cancelButton;
    private JButton saveAll;
    private com.garderel.streams.SettingsTabs tabs;
    // End of variables declaration

	void refresh() {
		// Depends on init having created _chans; reloads channels from the same properties and
		// passes the fresh units to the tabs.
		_chans.loadChannels();
		tabs.refresh(_chans.getUnits());
	}

	void setActiveStations(ArrayList<String> stations) {
		tabs.setActiveStations(stations);
	}
}
