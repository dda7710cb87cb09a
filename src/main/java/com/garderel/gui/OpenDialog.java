/*
 * Configures a file chooser for opening seismic and metadata files, with an accessory checkbox
 * asking whether to merge the chosen file into the current one; callers read that choice through
 * isMergeIntoFile. Three extension filters are added, and the combined one is selected first.
 */
package com.garderel.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class OpenDialog extends JFileChooser implements ActionListener {

    /**
     * Starts unchecked, so callers get false unless the user ticks it.
     */
    private JCheckBox mergeCheckbox = new JCheckBox("<html>Merge into <br> current file</html>");
    File chosen[];

    public OpenDialog() {
        mergeCheckbox.setSelected(false);
        setAccessory(mergeCheckbox);
        addFilters();
        setPreferredSize(new Dimension(700, 750));
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
    }

    public boolean isMergeIntoFile() {
        return mergeCheckbox.isSelected();
    }

    private void addFilters() {

        FileFilter filter = new FileNameExtensionFilter(
                "Seismic Data", // desc
                "dmx", "gse2", "ms", "msd", "mseed", "sac", "segy", "seg2", "sg2", "sud", "suds", "gz", "zip", "ka1", "ka2", "bulk");
        addChoosableFileFilter(filter);

        filter = new FileNameExtensionFilter(
                "Meta Data", // desc
                "ss", "xml", "csv");
        addChoosableFileFilter(filter);

        // Same extensions as the first two filters together, except ka1, ka2 and bulk, which only
        // the first filter lists.
        filter = new FileNameExtensionFilter(
                "Seismic & Meta", // desc
                "dmx", "gse2", "ms", "msd", "mseed", "sac", "segy", "seg2", "sg2", "sud", "suds", "gz", "zip", "ss", "xml", "csv");
        addChoosableFileFilter(filter);

        setFileFilter(filter); // the initial filter
    }
}
