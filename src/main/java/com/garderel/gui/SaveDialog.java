/*
 * A save-file chooser offering one filter and one radio button per format. The constructor
 * restores the last folder and extension from the given Properties, maps each filter to a default
 * file name in fNameHash and builds the format buttons as an accessory panel. Choosing a filter or
 * button sets the selected file; showSaveDialog writes the path and extension back to the
 * Properties and returns 10 plus the chosen button index on approval.
 */
package com.garderel.gui;

import com.garderel.util.EndsWithFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileFilter;

public class SaveDialog extends JFileChooser implements ActionListener, PropertyChangeListener {

	protected Properties fProps = null;
	HashMap<FileFilter, File> fNameHash = new HashMap<>();
	String[] fExtension = null;
	String[] fFilenames = null;
	File fCurrentFile = new File("noname");
	int fSelected = 0;
	ButtonGroup fFormatGroup = new ButtonGroup();
	JRadioButton[] fButtons = null;
	JPanel fGroupPanel = new JPanel(new GridLayout(8, 1));
	JPanel fExtrasPanel = new JPanel(new BorderLayout());

	/**
	 * aFileNames and aExtention need at least as many entries as aDescription, which needs at
	 * least one, since each index is read below and button 0 is preselected.
	 */
	public SaveDialog(Properties props,
			String[] aDescription, String[] aExtention, String[] aFileNames) {

		fProps = props;
		String extn = null;
		fExtension = aExtention;
		FileFilter preferredFilter = null;

		if (fProps != null) {
			String path = fProps.getProperty("saveas.path", "");
			File f = new File(path);
			try {
				// Failures are ignored, leaving the chooser's default directory.
				setCurrentDirectory(f.getCanonicalFile());
			} catch (Exception ex) {
			}
			extn = fProps.getProperty("saveas.extension",
					System.getProperty(".???"));
		}
		if (aExtention != null) {
			FileFilter acceptAll = this.getAcceptAllFileFilter();
			if (acceptAll != null) {
				// Removing the accept-all filter leaves only the format filters, all
				// EndsWithFilter, which showSaveDialog casts to.
				this.removeChoosableFileFilter(acceptAll);
			}
			for (int i = 0; i < aExtention.length; i++) {
				EndsWithFilter filter = new EndsWithFilter(aExtention[i], true, aDescription[i], true);
				if ((aFileNames != null) && (aFileNames.length > i)) {
					fNameHash.put(filter, new File(aFileNames[i]));
				}
				addChoosableFileFilter(filter);
				if (aExtention[i].equals(extn)) {
					preferredFilter = filter;
				}
			}
		}
		if (preferredFilter != null) {
			// Goes through the override below, which also preselects the default file name mapped
			// to this filter.
			setFileFilter(preferredFilter);
		}

		addPropertyChangeListener(this);

		fButtons = new JRadioButton[aDescription.length];
		fFilenames = new String[aDescription.length];
		fGroupPanel.add(new JLabel("Format"));
		for (int i = 0; i < aDescription.length; i++) {
			fButtons[i] = new JRadioButton(aDescription[i]);
			fButtons[i].addActionListener(this);
			fFormatGroup.add(fButtons[i]);
			fButtons[i].setSelected(false);
			fGroupPanel.add(fButtons[i]);
			fFilenames[i] = aFileNames[i];
		}
		fButtons[0].setSelected(true);

		fExtrasPanel.add(fGroupPanel, BorderLayout.SOUTH);
		setAccessory(fExtrasPanel);

		doRadioButtons();
		Dimension d = getPreferredSize();
		d.height += 30;
		setPreferredSize(d);
	}

	@Override
	public int showSaveDialog(Component parent) {
		int result = super.showSaveDialog(parent);
		if (fProps != null) {
			if (getSelectedFile() != null) {
				fProps.setProperty("saveas.path", getSelectedFile().getPath());
				EndsWithFilter filter = (EndsWithFilter) getFileFilter();
				if (filter != null) {
					String extension = filter.getEnd();
					fProps.setProperty("saveas.extension", extension);
				}
			}
		}
		if (result == JFileChooser.APPROVE_OPTION) {
			// Encodes the format: approval with the third button selected returns 12, while cancel
			// or error keep the JFileChooser values 1 or -1, which stay below 10.
			result = 10 + fSelected;
		}
		return result;
	}

	@Override
	public final void setFileFilter(FileFilter filter) {
		super.setFileFilter(filter);
		// fNameHash is null if this runs from the JFileChooser constructor, before this class's
		// field initialisers; a filter without a mapped name resets fCurrentFile and leaves the
		// selection as it was.
		if ((filter != null) && (fNameHash != null)) {
			fCurrentFile = fNameHash.get(filter);
			if (fCurrentFile != null) {
				setSelectedFile(fCurrentFile);
			} else {
				fCurrentFile = new File("noname");
			}
		}
	}

	@Override
	public void setSelectedFile(java.io.File file) {
		super.setSelectedFile(file);
	}

	public final void doRadioButtons() {
		for (int i = 0; i < fButtons.length; i++) {
			if (fFormatGroup.getSelection() == fButtons[i].getModel()) {
				// The extension is appended directly, so base name "track" with ".gpx" gives
				// track.gpx in the current directory; fSelected then feeds the result code in
				// showSaveDialog.
				setSelectedFile(new File(getCurrentDirectory(), fFilenames[i] + fExtension[i]));
				fSelected = i;
				break;
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		doRadioButtons();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}
}
