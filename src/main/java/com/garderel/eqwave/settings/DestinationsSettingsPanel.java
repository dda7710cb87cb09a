/*
 * Edits where files are opened and saved, the eqServer login and the chosen FDSN server.
 * buildDialog stacks three headed sections into the inherited outer panel. Each section is a
 * column of captions on the west and a column of fields on the east, and rows line up by insertion
 * order. setFields fills every control from the prefs object, and updatePrefs writes them all
 * back, setting the folder flags before the folder paths.
 */
package com.garderel.eqwave.settings;

import com.garderel.eqwave.EqWaveProps;
import com.garderel.wave.SiteProps;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class DestinationsSettingsPanel extends SettingsPanel {

	private static final String OPEN_MERGE_FOLDER = "Open/Merge";
	private static final String SAVEAS_FOLDER = "Save Waveforms";
	private static final String SAVE_EVENT_FOLDER = "Save Solutions";
	private static final String QUICKSAVE_FOLDER = "Quick Save (y)";

	private static final String FOLDER_SETTINGS = "Always use the specified folder for:";
	private static final String EQSERVER = "Choose an eqServer";
	private static final String URL = "eqServer URL:";
	private static final String USER = "Username:";
	private static final String PASS = "Password:";
	private static final String FDSN = "Choose a FDSN server";
	
	/**
	 * Fixed choices for the FDSN combo box; the first entry is selected until setFields picks
	 * another.
	 */
	private final static String[] URLS = { 
			"http://service.iris.edu", 
			"http://auspass.edu.au:8080", 
			"https://service.geonet.org.nz", 
			"http://scedc.caltech.edu", 
			"http://earthquake.usgs.gov", 
			"http://rtserve.beg.utexas.edu",
			"http://eida.bgr.de", 
			"http://eida-service.koeri.boun.edu.tr", 
			"http://eida.ethz.ch/fdsnws",
			"http://geofon.gfz-potsdam.de",
			"http://ws.icgc.cat",
			"http://eida.ipgp.fr",
			"http://webservices.ingv.it",
			"http://erde.geophysik.uni-muenchen.de",
			"http://eida-sc3.infp.ro",
			"http://eida.gein.noa.gr",
			"http://www.orfeus-eu.org",
			"http://seismology.resif.fr",
			"http://seisrequest.iag.usp.br",
			"https://fdsnws.raspberryshakedata.com"
	};
	
	private final JLabel foldersLabel = new JLabel(FOLDER_SETTINGS);

	/**
	 * Each checkbox pairs with the text field declared after it; the three created checked keep
	 * that state only until setFields replaces it.
	 */
	private final JCheckBox openCheck = new JCheckBox("");
	private final JTextField openField = new JTextField("", 30);
	private final JCheckBox saveCheck = new JCheckBox("", true);
	private final JTextField saveField = new JTextField("", 30);
	private final JCheckBox saveEventCheck = new JCheckBox("", true);
	private final JTextField saveEventField = new JTextField("", 30);
	private final JCheckBox quicksaveCheck = new JCheckBox("", true);
	private final JTextField quicksaveField = new JTextField("", 30);


	private final JTextField urlField = new JTextField("", 30);
	private final JTextField userField = new JTextField("", 30);
	private final JPasswordField pwField = new JPasswordField("", 30);
	private final JComboBox<String> fdsnCombo = new JComboBox<String>(URLS);
	
	/**
	 * Builds one left-flowing row holding an optional checkbox and a caption, padded 10 pixels on
	 * each side; passing null gives a caption-only row, so columns without checkboxes keep the
	 * same row look as the folder section.
	 */
	private JPanel makeCheckbox(Component checkbox, String label) {
		JPanel pan = new JPanel(new FlowLayout(FlowLayout.LEFT));
		if (checkbox != null)
			pan.add(checkbox);
		pan.add(new JLabel(label));
		pan.setBorder(new EmptyBorder(0, 10, 0, 10));
		return pan;
	}

	
	private void buildDialog() {
		Font f = foldersLabel.getFont();
		// This bold font is built once and reused for all three section headings.
		f = new Font(f.getName(), Font.BOLD, f.getSize());
		foldersLabel.setFont(f);
		foldersLabel.setBorder(new EmptyBorder(5, 5, 10, 0));
		JPanel folderPanel = new JPanel(new BorderLayout());
		// An alignment of 0.0 requests left alignment within the parent's layout.
		folderPanel.setAlignmentX(0.0f);
		JPanel left = new JPanel();
		left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
		JPanel right = new JPanel();
		right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
		// The order of these four rows must match the order of the fields added to the right
		// column, since each column is stacked on its own and only position pairs a caption with
		// its field.
		left.add(makeCheckbox(openCheck, OPEN_MERGE_FOLDER));
		left.add(makeCheckbox(saveCheck, SAVEAS_FOLDER));
		left.add(makeCheckbox(quicksaveCheck, QUICKSAVE_FOLDER));
		left.add(makeCheckbox(saveEventCheck, SAVE_EVENT_FOLDER));
		right.add(openField);
		right.add(saveField);
		right.add(quicksaveField);
		right.add(saveEventField);
		folderPanel.add(left, BorderLayout.WEST);
		folderPanel.add(right, BorderLayout.EAST);
		outer.add(foldersLabel);
		outer.add(folderPanel);

		// A fixed 20-pixel-high gap separates this section from the next.
		outer.add(Box.createRigidArea(new Dimension(5, 20)));

		JLabel serverLabel = new JLabel(EQSERVER);
		serverLabel.setBorder(new EmptyBorder(5, 5, 10, 0));
		serverLabel.setFont(f);
		JPanel serverPan = new JPanel(new BorderLayout());
		serverPan.setAlignmentX(0.0f);
		// The left and right variables are reused for fresh column panels; the earlier panels stay
		// inside folderPanel.
		left = new JPanel();
		left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
		right = new JPanel();
		right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
		// A null checkbox gives caption-only rows that line up with the URL, user and password
		// fields.
		left.add(makeCheckbox(null, URL));
		left.add(makeCheckbox(null, USER));
		left.add(makeCheckbox(null, PASS));
		right.add(urlField);
		right.add(userField);
		right.add(pwField);
		serverPan.add(left, BorderLayout.WEST);
		serverPan.add(right, BorderLayout.EAST);
		outer.add(serverLabel);
		outer.add(serverPan);
		
		outer.add(Box.createRigidArea(new Dimension(5, 20)));
		
		JLabel fdsnLabel = new JLabel(FDSN);
		fdsnLabel.setBorder(new EmptyBorder(5, 5, 10, 0));
		fdsnLabel.setFont(f);
		JPanel fdsnPan = new JPanel(new BorderLayout());
		fdsnPan.setAlignmentX(0.0f);
		left = new JPanel();
		left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
		right = new JPanel();
		right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
		// The combo box fills the west column, and the east column stays empty in this section.
		left.add(fdsnCombo);
		fdsnPan.add(left, BorderLayout.WEST);
		fdsnPan.add(right, BorderLayout.EAST);
		outer.add(fdsnLabel);
		outer.add(fdsnPan);
		
	}

	@Override
	void setFields() {
		openField.setText(fPrefs.getDefaultFolder());
		saveField.setText(fPrefs.getSaveAsFolder());
		quicksaveField.setText(fPrefs.getQuickSaveFolder());
		saveEventField.setText(fPrefs.getSaveEventFolder());
		openCheck.setSelected(fPrefs.hasDefinedDefaultFolder());
		saveCheck.setSelected(fPrefs.hasDefinedSaveFolder());
		quicksaveCheck.setSelected(fPrefs.hasDefinedQuickSaveFolder());
		saveEventCheck.setSelected(fPrefs.hasDefinedSaveEventFolder());
		urlField.setText(fPrefs.getEqServerUrl());
		userField.setText(fPrefs.getEqServerUser());
		pwField.setText(fPrefs.getEqServerPass());
		// In a non-editable combo box, a stored URL that is not in the list leaves the current
		// selection unchanged.
		fdsnCombo.setSelectedItem(fPrefs.getFdsnUrl());

	}

	@Override
	void updatePrefs() {
		// The flags are written before the folder paths, and each path is passed with a second
		// argument of true.
		fPrefs.setUseDefinedDefaultFolder(openCheck.isSelected());
		fPrefs.setUseDefinedSaveAsFolder(saveCheck.isSelected());
		fPrefs.setUseDefinedQuickSaveFolder(quicksaveCheck.isSelected());
		fPrefs.setUseDefinedSaveEventFolder(saveEventCheck.isSelected());
		fPrefs.setDefaultFolder(openField.getText(), true);
		fPrefs.setSaveAsFolder(saveField.getText(), true);
		fPrefs.setQuickSaveFolder(quicksaveField.getText(), true);
		fPrefs.setSaveEventFolder(saveEventField.getText(), true);
		fPrefs.setEqServerUrl(urlField.getText());
		fPrefs.setEqServerUser(userField.getText());
		// getPassword returns a char array, so String.valueOf turns it into the string that the
		// prefs setter takes.
		fPrefs.setEqServerPass(String.valueOf(pwField.getPassword()));
		// The combo box holds only the fixed strings, so the cast to String holds.
		fPrefs.setFdsnUrl((String) fdsnCombo.getSelectedItem());
	}

	public DestinationsSettingsPanel(EqWaveProps prefs, SiteProps siteProps) {
		super(prefs, siteProps);
		buildDialog();
	}
}
