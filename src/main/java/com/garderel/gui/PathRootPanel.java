/*
 * Shows a label, an editable path field and a Browse button. The button opens a file chooser that
 * starts at the field's current path and writes the selected path back into the field. The
 * no-argument constructor adds nothing, so init must then be called exactly once: each call adds
 * another label, field and button and registers the listener again.
 */
package com.garderel.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class PathRootPanel extends JPanel implements ActionListener {

    /**
     * Directory selection by default. setFileChooser and setDirectoryChooser switch the mode, and
     * setFileFilter sets fFilter; both take effect on the next Browse.
     */
    int fChooserMode = JFileChooser.DIRECTORIES_ONLY;
    JTextField fPathField = new JTextField("", 20);
    JButton fBrowseButton = new JButton("Browse");
    FileFilter fFilter = null;

    public PathRootPanel() {
    }

    public PathRootPanel(String label, String path) {
        init(label, path);
    }

    public final void init(String label, String path) {
        fPathField.setText(path);
        add(new JLabel(label));
        add(fPathField);
        add(fBrowseButton);
        fBrowseButton.addActionListener(this);
    }

    //--------------------------------------------------
    // Public methods 
    //--------------------------------------------------
    public void setFileChooser() {
        fChooserMode = JFileChooser.FILES_ONLY;
    }

    public void setDirectoryChooser() {
        fChooserMode = JFileChooser.DIRECTORIES_ONLY;
    }

    public void setFileFilter(FileFilter filter) {
        fFilter = filter;
    }

    public void setPath(String path) {
        fPathField.setText(path);
    }

    public String getPath() {
        return fPathField.getText();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == fBrowseButton) {
            JFileChooser chooser = new JFileChooser(getPath());
            if (fFilter != null) {
                chooser.setFileFilter(fFilter);
            }
            chooser.setFileSelectionMode(fChooserMode);
            chooser.setApproveButtonText("Select");
            // Cancelling or closing the dialog leaves the path unchanged.
            int returnVal = chooser.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                String path = chooser.getSelectedFile().getPath();
                setPath(path);
            }
        }
    }
}
