/*
 * Shows an undecorated, always-on-top about box for the main window. The constructor builds the
 * Swing components first, then init() fills them with live values. init() reads disk and RAM
 * totals, Java and OS properties and two files in the settings directory, and asks the parent's
 * logic object whether the hub is running. Two orange labels act as links: one opens the address
 * held in its own tooltip, and the other asks the owner frame to show the version dialog. Both
 * labels brighten while the mouse is over them, the OK button hides and disposes the dialog, and
 * main() shows the dialog on its own.
 */
package com.garderel.streams;

import com.garderel.net.Browser;
import com.garderel.util.FileUtil;
import com.garderel.util.Os;
import com.garderel.util.SeisCalendar;
import com.sun.management.OperatingSystemMXBean;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;

/**
 *
 * @Description Streams about dialog
 */
public class LSAboutDialog extends javax.swing.JDialog
     {
    /**
     * Owner frame that init() uses to reach the logic object. It is assigned in the constructor
     * before init() runs, so a null parent would make init() throw.
     */
    StreamsFrame _parent = null;

    /**
     * Creates new form LSAboutDialog
     */
    public LSAboutDialog(StreamsFrame parent, boolean modal)
    {
        // The modal flag passed here does not last: initComponents() sets APPLICATION_MODAL, which
        // makes the dialog modal whatever flag was given.
        super(parent, modal);
        _parent = parent;
        // Order matters. initComponents() creates the labels and text area that init() writes
        // into, and it ends with pack(), so the dialog already has a size when
        // setLocationRelativeTo centres it on the parent.
        initComponents();
        init();
        setLocationRelativeTo(parent);
    }

    public final void init()
            {
        // Total size of the root file system in decimal gigabytes, truncated by integer division,
        // so 499,963,174,912 bytes shows as 499 GB. getTotalSpace returns 0 for a path that names
        // no partition, and that shows as 0 GB.
        long diskSize = new File("/").getTotalSpace() / 1000000000;
        String userName = System.getProperty("user.name");
        // The physical memory total comes only from the com.sun.management subinterface, so the
        // cast is needed. The value is truncated to whole decimal gigabytes in the same way as the
        // disk size.
        long memorySize = ((OperatingSystemMXBean) ManagementFactory.
                getOperatingSystemMXBean()).getTotalMemorySize() / 1000000000;
        boolean isKHRunning = _parent.logic().isKelunjihubRunning();
        String khVersion = "";
        String khHistory;
        try {
            // A missing or unreadable version file leaves the version text blank, and the line
            // then shows only the running state.
            khVersion = FileUtil.readFile(
                    Streams.SETTINGS_DIR + "/khversion");
            // Drops the last character of the file's text and adds a V prefix and three trailing
            // spaces. For example, "2.5" followed by one more character becomes "V2.5   ".
            khVersion = "V" + khVersion.substring(0, khVersion.length() - 1) + "   ";
        } catch (IOException ex) {
            khVersion = "";
        }
        // Gives, for example, "V2.5   Is Running", or just "NOT RUNNING" when the version file
        // could not be read and the hub is down.
        String khTxt = khVersion + (isKHRunning ? "Is Running" : "NOT RUNNING");
        try {
            khHistory = FileUtil.readFile(
                    Streams.SETTINGS_DIR + "/khhistory");
        } catch (IOException ex) {
            khHistory = "";
        }
        // Replaces the placeholder title set in initComponents() with the real version and build.
        _titleLabel.setText("   Streams " + Streams.VERSION + "   " + Streams.BUILD);
        // Seven lines with one fact each. Line wrap is on and the horizontal scroll bar is never
        // shown, so a long value wraps rather than widening the dialog.
        String details
                = "Build: " + Streams.BUILD + "\n"
                + "Java Version: " + System.getProperty("java.version") + "   " + System.getProperty("sun.arch.data.model") + "bit\n"
                + "Operating System: " + Os.getName() + "   " + System.getProperty("os.arch") + "\n"
                + "Disk Size: " + diskSize + "GB\n"
                + "RAM: " + memorySize + "GB\n"
                + "User: " + userName + "\n"
                + "KelunjiHub: " + khTxt;
        _detailsArea.setText(details);
        int year = new SeisCalendar().getYear();
        String copyright = "" + '\u00A9' + year + " Quakelab Instruments";
        _copyrightLabel.setText(copyright);
    }
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
            {

        // All components are created before any of them is configured, because the layout groups
        // further down refer to every one of them.
        _basePanel = new JPanel();
        _titleLabel = new JLabel();
        _urlLabel = new JLabel();
        jScrollPane1 = new JScrollPane();
        _detailsArea = new JTextArea();
        okButton = new JButton();
        _copyrightLabel = new JLabel();
        _versionLabel = new JLabel();

        // Closing only disposes this dialog. The window has no title bar, so the OK button is the
        // visible way to close it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        setBackground(new Color(47, 35, 24));
        setLocationByPlatform(true);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // The window system draws no frame here, so the three-pixel rounded line border on
        // _basePanel is the only outline the dialog has.
        setUndecorated(true);
        setResizable(false);

        _basePanel.setBackground(new Color(32, 32, 32));
        _basePanel.setBorder(new LineBorder(new Color(255, 119, 0), 3, true));
        _basePanel.setForeground(new Color(253, 243, 243));

        _titleLabel.setFont(_titleLabel.getFont().deriveFont(_titleLabel.getFont().getStyle() | Font.BOLD, _titleLabel.getFont().getSize() + 10));
        _titleLabel.setForeground(new Color(241, 231, 226));
        // Loaded from the classpath. If the image is absent, getResource returns null, ImageIcon
        // throws, and the dialog cannot be built.
        _titleLabel.setIcon(new ImageIcon(getClass().getResource("/com/garderel/streams/graphics/streams64.png"))); // NOI18N
        // Placeholder text; init() overwrites it with the real version and build.
        _titleLabel.setText("   Streams 1.2.3");

        _urlLabel.setFont(_urlLabel.getFont().deriveFont(_urlLabel.getFont().getSize()+1f));
        _urlLabel.setForeground(new Color(255, 119, 0));
        _urlLabel.setText("Acknowledgements");
        // The tooltip doubles as the link target: _urlLabelMouseClicked reads it back as the
        // address to open, so changing this text changes where a click goes.
        _urlLabel.setToolTipText("https://www.quakelab.example/resource-acknowledgements-credits/");
        // Forwards clicks, enters and exits to the three handlers below. A click opens the
        // address, and entering or leaving swaps between the highlight and lowlight colours.
        _urlLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                _urlLabelMouseClicked(evt);
            }
            @Override
            public void mouseExited(MouseEvent evt) {
                _urlLabelMouseExited(evt);
            }
            @Override
            public void mouseEntered(MouseEvent evt) {
                _urlLabelMouseEntered(evt);
            }
        });

        jScrollPane1.setBorder(null);
        jScrollPane1.setForeground(new Color(240, 76, 76));
        // Both scroll bars are turned off, so the details area is sized by the layout and never
        // shows a bar.
        jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        // Read-only. The 40 columns and 2 rows set the area's preferred size, and the text is
        // replaced by init().
        _detailsArea.setEditable(false);
        _detailsArea.setBackground(new Color(32, 32, 32));
        _detailsArea.setColumns(40);
        _detailsArea.setFont(_detailsArea.getFont().deriveFont(_detailsArea.getFont().getSize()+1f));
        _detailsArea.setForeground(new Color(240, 240, 240));
        _detailsArea.setLineWrap(true);
        _detailsArea.setRows(2);
        _detailsArea.setText("These are some details\nOf what we know about\nThis computer\nand Java and stuff like that.");
        _detailsArea.setBorder(null);
        jScrollPane1.setViewportView(_detailsArea);

        okButton.setBackground(new Color(32, 32, 32));
        okButton.setFont(okButton.getFont().deriveFont(okButton.getFont().getSize()+3f));
        okButton.setForeground(new Color(240, 240, 240));
        okButton.setText("OK");
        okButton.setBorder(new LineBorder(new Color(240, 240, 240), 3, true));
        // Only the rounded border and the label are painted, so the dark panel background shows
        // through the button.
        okButton.setContentAreaFilled(false);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        _copyrightLabel.setFont(_copyrightLabel.getFont().deriveFont(_copyrightLabel.getFont().getSize()+1f));
        _copyrightLabel.setForeground(new Color(240, 240, 240));
        _copyrightLabel.setText("copyright stuff");

        _versionLabel.setFont(_versionLabel.getFont().deriveFont(_versionLabel.getFont().getSize()+1f));
        _versionLabel.setForeground(new Color(255, 119, 0));
        _versionLabel.setText("Version History");
        // Wired the same way as _urlLabel, except that a click opens the version dialog instead of
        // a browser.
        _versionLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                _versionLabelMouseClicked(evt);
            }
            @Override
            public void mouseExited(MouseEvent evt) {
                _versionLabelMouseExited(evt);
            }
            @Override
            public void mouseEntered(MouseEvent evt) {
                _versionLabelMouseEntered(evt);
            }
        });

        GroupLayout _basePanelLayout = new GroupLayout(_basePanel);
        _basePanel.setLayout(_basePanelLayout);
        _basePanelLayout.setHorizontalGroup(
            _basePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(_basePanelLayout.createSequentialGroup()
                .addGap(34, 34, 34)
                .addGroup(_basePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(_basePanelLayout.createSequentialGroup()
                        .addComponent(_copyrightLabel)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(_basePanelLayout.createSequentialGroup()
                        .addGroup(_basePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                            .addGroup(_basePanelLayout.createSequentialGroup()
                                .addGroup(_basePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(_titleLabel)
                                    .addComponent(_versionLabel))
                                .addGap(0, 0, Short.MAX_VALUE)))
                        .addContainerGap())
                    .addGroup(_basePanelLayout.createSequentialGroup()
                        .addComponent(_urlLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 220, Short.MAX_VALUE)
                        .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE)
                        .addGap(30, 30, 30))))
        );
        _basePanelLayout.setVerticalGroup(
            _basePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(_basePanelLayout.createSequentialGroup()
                .addGap(21, 21, 21)
                .addComponent(_titleLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_versionLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 155, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_copyrightLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(_basePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_urlLabel))
                .addGap(21, 21, 21))
        );

        // The bordered base panel fills the whole content pane in both directions.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(_basePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(_basePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // Sizes the dialog to the preferred sizes of the layout above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void _urlLabelMouseClicked(MouseEvent evt)//GEN-FIRST:event__urlLabelMouseClicked
            {//GEN-HEADEREND:event__urlLabelMouseClicked
        // The address is whatever the tooltip holds at click time.
        String url = _urlLabel.getToolTipText();
        try {
            Browser.open(url);
        } catch (Exception e) {
            // When the browser cannot be opened, an input dialog shows the error and the address
            // pre-filled so the user can copy it. Whatever that dialog returns is ignored.
            JOptionPane.showInputDialog(null,
                    "Opening Browser failed: " + e.getMessage() + ".\nHere is the URL:",
                    url);
        }
    }//GEN-LAST:event__urlLabelMouseClicked

    private void okButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_okButtonActionPerformed
            {//GEN-HEADEREND:event_okButtonActionPerformed
        // Hides the dialog and then releases its window resources.
        setVisible(false);
        dispose();
    }//GEN-LAST:event_okButtonActionPerformed

    private void _versionLabelMouseClicked(MouseEvent evt)//GEN-FIRST:event__versionLabelMouseClicked
            {//GEN-HEADEREND:event__versionLabelMouseClicked
        ((StreamsFrame) getOwner()).showVersionDialog();
        // Asks the owner frame to show the version dialog first, then only hides this one without
        // disposing it. getOwner() must be a StreamsFrame, or the cast above throws.
        setVisible(false);
    }//GEN-LAST:event__versionLabelMouseClicked

    /**
     * Brighter orange shown while the mouse is over a link label.
     */
    private final Color _highlightColor = new Color(255, 170, 40);
    /**
     * Same orange that initComponents() gives both link labels, so leaving a label restores its
     * starting look.
     */
    private final Color _lowlightColor = new Color(255, 119, 0);

    private void _versionLabelMouseEntered(MouseEvent evt)//GEN-FIRST:event__versionLabelMouseEntered
            {//GEN-HEADEREND:event__versionLabelMouseEntered
        _versionLabel.setForeground(_highlightColor);
    }//GEN-LAST:event__versionLabelMouseEntered

    private void _versionLabelMouseExited(MouseEvent evt)//GEN-FIRST:event__versionLabelMouseExited
            {//GEN-HEADEREND:event__versionLabelMouseExited
        _versionLabel.setForeground(_lowlightColor);
    }//GEN-LAST:event__versionLabelMouseExited

    private void _urlLabelMouseEntered(MouseEvent evt)//GEN-FIRST:event__urlLabelMouseEntered
            {//GEN-HEADEREND:event__urlLabelMouseEntered
        _urlLabel.setForeground(_highlightColor);
    }//GEN-LAST:event__urlLabelMouseEntered

    private void _urlLabelMouseExited(MouseEvent evt)//GEN-FIRST:event__urlLabelMouseExited
            {//GEN-HEADEREND:event__urlLabelMouseExited
        _urlLabel.setForeground(_lowlightColor);
    }//GEN-LAST:event__urlLabelMouseExited

    /**
     * @param args the command line arguments
     */
  public static void main(String args[])
   {
/* Set the Nimbus look and feel */
     //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
    /* If Nimbus is not available, stay with the default look and feel.
     */
    try
    {
      // Switches to Nimbus if it is installed and keeps the default look otherwise. Any failure to
      // set the look is only printed.
      for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels())
      {
        if ("Nimbus".equals(info.getName()))
        {
           javax.swing.UIManager.setLookAndFeel(info.getClassName());
           break;
        }
      }
    }
    catch (ClassNotFoundException | InstantiationException | IllegalAccessException | javax.swing.UnsupportedLookAndFeelException ex)
    { System.out.println(ex.getMessage()); }
    //</editor-fold>
    
    /* Create and display the dialog */
    java.awt.EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        // Builds its own frame and logic objects as the owner, because init() calls
        // _parent.logic() and cannot run without a parent.
        LSAboutDialog dialog = new LSAboutDialog(new StreamsFrame(new StreamsLogic()), true);
        // Closing the window from the window system ends the JVM.
        dialog.addWindowListener(new java.awt.event.WindowAdapter()
        {
          @Override
          public void windowClosing(java.awt.event.WindowEvent e)
          { System.exit(0); }
        });
        dialog.setVisible(true);
      }
    });
  }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel _basePanel;
    private JLabel _copyrightLabel;
    /**
     * Receives the seven-line details text built in init().
     */
    private JTextArea _detailsArea;
    private JLabel _titleLabel;
    private JLabel _urlLabel;
    private JLabel _versionLabel;
    private JScrollPane jScrollPane1;
    private JButton okButton;
    // End of variables declaration//GEN-END:variables
}
