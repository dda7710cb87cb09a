package com.garderel.eqwave.settings;

import com.garderel.eqwave.EqWaveProps;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * A panel for editing the eqServer url, user name and password,
 * laid out as labeled rows.
 */
public class ServerSettingsPanel extends JPanel {
	
	/** 
	 * Field labels. 
	 */
	private static final String SERVER = 			"Server:";
	private static final String USER = 				"Username:";
	private static final String PASSWORD = 			"Password:";

	/**
	 * Text fields
	 */
	private final JTextField serverField = new JTextField("",30);
	private final JTextField userField = new JTextField("",30);
	private final JPasswordField pwField = new JPasswordField("",30);

	JPanel grid = new JPanel();
	/**
	 * One constraints object is reused for every cell. GridBagLayout copies it on each add, so
	 * later changes only affect components added afterwards.
	 */
	GridBagConstraints constraints = new GridBagConstraints();	
	private EqWaveProps fPrefs;

	private void buildDialog() {
		JPanel outer = new JPanel();
		outer.setLayout(new BoxLayout(outer, BoxLayout.Y_AXIS));
		outer.setBorder(new EmptyBorder(30,10,30,10));
		add(outer);
		
		grid.setLayout(new GridBagLayout());
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets = new Insets(0, 6, 8, 0);


		// Post-increment places the rows at 0, 1 and 2 in the grid.
		int row = 0;
		makeLabeledField(new JLabel(SERVER), serverField, row++);
		makeLabeledField(new JLabel(USER), userField, row++);
		makeLabeledField(new JLabel(PASSWORD), pwField, row++);
		
		
		outer.add(grid);
		// Runs last so the fields exist in the grid before prefs text is put into them.
		setFields();
	}

	/**
	 * Update all EqServer fields from the preferences
	 */
	void setFields() {
		serverField.setText(fPrefs.getEqServerUrl());
		userField.setText(fPrefs.getEqServerUser());
		pwField.setText(fPrefs.getEqServerPass());
	}

	/**
	 * Update the EqServer preferences from the fields
	 */
	public void updatePrefs() {
		fPrefs.setEqServerUrl(serverField.getText());
		fPrefs.setEqServerUser(userField.getText());
		// The password field yields a char array, which is turned into a String before it is
		// handed to the prefs.
		fPrefs.setEqServerPass(String.valueOf(pwField.getPassword()));
	}

	public ServerSettingsPanel(EqWaveProps prefs) {
		// fPrefs must be assigned before buildDialog, because buildDialog ends in setFields, which
		// reads it.
		fPrefs = prefs;
		buildDialog();
	}

	public String getUrl() {
		return serverField.getText();
	}
	
	/**
	 * Add a field and its corresponding label on the same line.
	 */
	private JPanel makeLabeledField(Component left, Component right, int row) {
		// A null component leaves its column empty on that row.
		if (left != null) {
			constraints.anchor = GridBagConstraints.LINE_END;
			constraints.gridx = 0;
			constraints.gridy = row;
			grid.add(left, constraints);
		}
		if (right != null) {
			constraints.anchor = GridBagConstraints.BASELINE_LEADING;
			constraints.gridx = 1;
			constraints.gridy = row;
			grid.add(right, constraints);
		}
		// Returns the shared grid, not a panel for the row.
		return grid;
	}
	
	/**
	 * Show a dialog to editing the eqServer parameters.
	 * Set the given EqWaveProps prefs and return the eqServerUrl as string.
	 * 
	 * @param _props	the preferences to edit
	 * @return the eqServer url, or "eqServer" if none is set
	 */
	public static String showServerDialog(EqWaveProps _props) {
        ServerSettingsPanel p = new ServerSettingsPanel(_props);

        int option = JOptionPane.showConfirmDialog(null, //parent
                p, //message
                "eqServer Settings", //title
                JOptionPane.OK_CANCEL_OPTION, //optionType
                JOptionPane.PLAIN_MESSAGE); //messageType

        // Only OK copies the fields into the prefs. Cancel or closing leaves them as they were, so
        // the value read below is then the previous url.
        if (option == JOptionPane.OK_OPTION) {
        	p.updatePrefs();
        }

        // returns the new url or default eqServer id
        String serverTxt = _props.getEqServerUrl();
        // A null or empty url falls back to the text "eqServer".
        if(serverTxt == null || serverTxt.equals("")){
        	serverTxt = "eqServer";
        }
        
        return serverTxt;
    }
	
}
