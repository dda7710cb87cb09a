/*
 * Dialog that fetches a few minutes of waveform data and opens it in a wave viewer. The user picks
 * a start time and 1 to 3 minutes. GET passes these and the current sites to a TimespanRequester,
 * which reports back through displayText, displayAlert and use. use trims the returned data to the
 * chosen span and opens it in a WaveFrame. Closing saves the minute choice to the live properties
 * and then either asks the requester to open the files it has finished or halts it.
 */
package com.garderel.streams;

import com.garderel.eqwave.EqWaveProps;
import com.garderel.eqwave.WaveFrame;
import com.garderel.gui.DateField;
import com.garderel.kh.TimespanRequester;
import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;
import com.garderel.util.TextDisplayer;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SiteDataSetUser;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

/**
 * Get wave forms.
 *  
 */
public class KHDialog extends JDialog implements TextDisplayer, SiteDataSetUser {

    private StreamsProps _liveProps = null;
    /**
     * The sites sent with each request; null means the archive, as the title shows.
     */
    ArrayList<SiteData> _sites = null;

    /**
     * The item the sites are read from; may be null.
     */
    SeisItem _si = null;
    /**
     * One requester for the dialog's whole life, so doClose can check and open what earlier GETs
     * fetched.
     */
    private final TimespanRequester _requester = new TimespanRequester(PropertyFile.STREAMS_DIR);

    public KHDialog(StreamsFrame parent, StreamsProps liveProps, SeisItem si) {
        super(parent, "Get Waveform File");
        _si = si;
        _liveProps = liveProps;
        // The components must exist before the calls below, which set the date field, the minutes
        // combo and the title.
        initComponents();

        showLocalTime(false);
        loadProperties();
        // Runs after the pack in initComponents, so the dialog's size is known when it is centred.
        setDialogLocation();
        
        // Set to five minutes back
        SeisCalendar now = new SeisCalendar().getUtcTime();
        now.addMinutes (-5);

        _dateField.setDate(now);

        // Also called on every GET, so a change in the item's sites is picked up.
        updateSites();
    }

    public final void updateSites() {
        if (_si != null) {
            _sites = _si.getSites();
        } else {
            _sites = null;
        }

        // Window title
        // Archive when there are no sites, all Geckos for a data set, otherwise a particular Gecko
        String dest;
        if (_sites == null) {
            dest = "Archive";
        } else if (_si instanceof SiteDataSet) {
            dest = "All Geckos";
        } else {
            // An item that is not a data set must return at least one site here; an empty list
            // throws.
            SiteData sd = _sites.get(0);
            dest = sd.getStationWithId();
        }

        _titleLabel.setText("Get Waveform File from " + dest);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        _siteServerPanel = new JPanel();
        _titleLabel = new JLabel();
        _dateField = new DateField();
        _closeButton = new JButton();
        _msgLabel = new JLabel();
        _getButton = new JButton();
        jPanel1 = new JPanel();
        _minutesCombo = new JComboBox<>();
        _minutesLabel = new JLabel();

        // Closing the window does nothing by itself; the listener sends it to doClose, so the
        // properties are saved and the requester is handled.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        _siteServerPanel.setBorder(null);

        _titleLabel.setFont(new Font("Dialog", 1, 14)); // NOI18N
        _titleLabel.setText("Get Waveform from Archive");

        _dateField.setBorder(null);
        _dateField.setHasseconds(false);

        _closeButton.setText("Close");
        _closeButton.setMaximumSize(new Dimension(80, 29));
        _closeButton.setMinimumSize(new Dimension(80, 29));
        _closeButton.setPreferredSize(new Dimension(80, 29));
        _closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                _closeButtonActionPerformed(evt);
            }
        });

        _msgLabel.setFont(new Font("SansSerif", 1, 14)); // NOI18N
        _msgLabel.setForeground(new Color(0, 0, 0));
        _msgLabel.setText(" ");
        _msgLabel.setToolTipText("");
        _msgLabel.setBorder(new SoftBevelBorder(BevelBorder.RAISED));

        _getButton.setText("GET");
        _getButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                _getButtonActionPerformed(evt);
            }
        });

        // getMinutes and setMinutes parse these texts as integers, so every entry must be a
        // number.
        _minutesCombo.setModel(new DefaultComboBoxModel<>(new String[]{"1", "2", "3"}));

        _minutesLabel.setFont(new java.awt.Font("Dialog", 0, 12)); // NOI18N
        _minutesLabel.setText("Minutes");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(_minutesLabel)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(_minutesCombo, GroupLayout.PREFERRED_SIZE, 76, GroupLayout.PREFERRED_SIZE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(_minutesLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_minutesCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        GroupLayout _siteServerPanelLayout = new GroupLayout(_siteServerPanel);
        _siteServerPanel.setLayout(_siteServerPanelLayout);
        _siteServerPanelLayout.setHorizontalGroup(
            _siteServerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(_siteServerPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(_siteServerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, _siteServerPanelLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(_closeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(_getButton, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
                    .addGroup(_siteServerPanelLayout.createSequentialGroup()
                        .addGroup(_siteServerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(_titleLabel)
                            .addGroup(_siteServerPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                .addComponent(_msgLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(GroupLayout.Alignment.LEADING, _siteServerPanelLayout.createSequentialGroup()
                                    .addComponent(_dateField, GroupLayout.PREFERRED_SIZE, 397, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        _siteServerPanelLayout.setVerticalGroup(
            _siteServerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(_siteServerPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(_titleLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(_siteServerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(_dateField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(_msgLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(_siteServerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(_getButton, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_closeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(_siteServerPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(_siteServerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the dialog from the layout; setDialogLocation relies on this size.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void _closeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event__closeButtonActionPerformed
        doClose();
    }//GEN-LAST:event__closeButtonActionPerformed

    private void _getButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event__getButtonActionPerformed
        // The sites are refreshed so the request uses the item's current list.
        updateSites();
        _getButton.setEnabled(false);
        // While a request runs this button reads Stop. It still goes through doClose, which halts
        // the requester unless some files have finished.
        _closeButton.setText("Stop");
        getWave();
    }//GEN-LAST:event__getButtonActionPerformed

    private void formWindowClosing(WindowEvent evt) {                                   
        doClose();
    }

    private void doClose() {
        // Store minutes in properties
        storeProperties();

        // If some files have already arrived, they are opened rather than dropped.
        if (_requester.numFinishedFiles() > 0) {
            _requester.requestOpenWaves();
        } else {
            _requester.halt();
        }
        // The dialog is hidden, then disposed to release its window resources.
        setVisible(false);
        dispose();
    }

    /**
     * @param args the command line arguments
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
            System.out.println("KHDialog.main() " + ex.getMessage());
        }
     

        /* Create and display the dialog */
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Null arguments give an archive dialog with no stored properties: loadProperties
                // fails quietly and storeProperties returns early.
                KHDialog dialog = new KHDialog(null, null, null);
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


    private void setDialogLocation() {

        Container parentWindow = getParent();
        Dimension frameSize = getSize();

        // Centres the dialog on its parent: a parent 800 wide at x=100 and a dialog 400 wide give
        // x=300.
        int x = (parentWindow.getSize().width - frameSize.width) / 2 + parentWindow.getX();
        int y = (parentWindow.getHeight() - frameSize.height) / 2 + parentWindow.getY();
        setLocation(x, y);
    }


    public final void showLocalTime(boolean local) {
        _dateField.showLocalTime(local);
    }


    private void getWave() {

        _getButton.setEnabled(false);
        
        // The listener is set before each request, so results come back to this dialog's
        // displayText, displayAlert and use.
        _requester.setListener(this);
        // The date, minutes and sites are taken as they stand when GET is pressed.
        _requester.request(getDate(), getMinutes(), _sites);
    }


    private void loadProperties() {
        try {
            // Defaults to 3 minutes when the key is missing. Any exception, such as when there are
            // no properties, leaves the combo on its first item.
            setMinutes(_liveProps.getInt("khminutes", 3));
        } catch (Exception ignored) {
        }
    }

    public SeisCalendar getDate() {
        return _dateField.getDate();
    }

    public int getMinutes() {
        // The selection text is one of the combo's numeric items.
        String txt = _minutesCombo.getSelectedItem().toString();
        return Integer.parseInt(txt);
    }

    public void setMinutes(int minutes) {
        // Values below 1 are raised to 1.
        if (minutes <= 1) {
            minutes = 1;
        }
        for (int i = 0; i < _minutesCombo.getItemCount(); i++) {
            String txt = _minutesCombo.getItemAt(i);
            int m = Integer.parseInt(txt);
            // The items ascend, so the last item not above minutes wins: 2 selects "2", and 5
            // selects "3".
            if (minutes >= m) {
                _minutesCombo.setSelectedIndex(i);
            }
        }
    }

    private void storeProperties() {
        if (_liveProps == null) {
            return;
        }
        // Saved as text under the key that loadProperties reads.
        _liveProps.put("khminutes", "" + getMinutes());

        try {
            // A write failure is only reported; the dialog still closes.
            _liveProps.store();
        } catch (IOException e) {
            System.err.println("Failed to store KHDialog props: " + e.getMessage());
        }

    }


    //----------------------------------------------------------------------------
    /**
     * TextDisplayer - display text message on message label.
     * @param txt 
     */
    @Override
    public void displayText(String txt) {
        // Resets the colour that an earlier alert may have set.
        _msgLabel.setForeground(Color.BLACK);

        // An empty message becomes a space so the label keeps its height.
        if (txt.length() == 0) {
            _msgLabel.setText(" ");
        } else {
            _msgLabel.setText(txt);
        }

        // Packs again so the dialog grows to fit a longer message.
        pack();
        // A message containing "done" closes the dialog, which then opens any finished files.
        if (txt.contains("done")) {
            doClose();
        }
    }

    /**
     * SiteDataSetUser interface - use a non-empty or null site data set.
     * @param sds 
     */
    @Override
    public void use(SiteDataSet sds) {
        // A null set means nothing was found; the buttons are still reset below.
        if (sds != null) {
            SeisCalendar start = getDate();

            // The stop time is the start plus the chosen minutes, so 10:00 and 2 minutes give
            // 10:02, and the data is cut to that span.
            SeisCalendar stop = new SeisCalendar(start);
            int m = getMinutes();
            stop.addMinutes(m);

            sds.trim(start, stop);
            EqWaveProps waveProps = new EqWaveProps();
            WaveFrame frame = WaveFrame.get(sds, false, waveProps, null);
            // The viewer's file defaults to the data set's file name inside the viewer's default
            // folder.
            File defFolder = new File(waveProps.getDefaultFolder(), sds.getFilename());
            frame.setFile(defFolder);
            frame.updateTitle();
            frame.setVisible(true);
            frame.getWavePanel().setChanged(true);
            frame.toFront();
            // The viewer is brought to the front and this dialog sent behind it.
            toBack();
        }
        // Reached for both null and non-null sets, so GET is always enabled again after a result.
        _getButton.setEnabled(true);
        _closeButton.setText("Close");
    }

    /**
     * TextDisplayer - display alert message and enable the GET button.
     * @param title
     * @param txt 
     */
    @Override
    public void displayAlert(String title, String txt) {
        // Alerts show in dark red, unlike the black used by displayText; the colour stays until
        // the next message.
        _msgLabel.setForeground(Color.RED.darker());

        if (txt.length() == 0) {
            // Blank text is replaced so the label does not collapse.
            txt = " " + " ";
        }

        _msgLabel.setText(txt);
        // Unlike displayText, an alert never closes the dialog; GET is enabled so the user can try
        // again.
        _getButton.setEnabled(true);
        _closeButton.setText("Close");
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton _closeButton;
    private DateField _dateField;
    private JButton _getButton;
    /**
     * Holds the minute texts "1" to "3", which are parsed as integers.
     */
    private JComboBox<String> _minutesCombo;
    private JLabel _minutesLabel;
    private JLabel _msgLabel;
    private JPanel _siteServerPanel;
    private JLabel _titleLabel;
    private JPanel jPanel1;
    // End of variables declaration//GEN-END:variables

}
