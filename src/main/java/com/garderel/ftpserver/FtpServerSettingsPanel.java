/*
 * A Swing panel for choosing how FTP input is handled: disabled, reading files from a directory
 * served by an external FTP server, or running the embedded server with a port, user name and
 * password. load copies the stored keys from a PropertyFile into the widgets and keeps that
 * PropertyFile, and store later writes the widget values back into it, so load must run before
 * store. Radio clicks, focus on a panel's fields and load all go through setMethod, which selects
 * the matching radio and gives its panel a thick black border while the other two get light gray.
 * The embedded option is shown only when the operating system name contains "windows". The int
 * constants of SeisFtpServer serve as the method codes saved under the ftpmethod key.
 */
package com.garderel.ftpserver;

import com.garderel.util.PropertyFile;

import java.awt.Color;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

public class FtpServerSettingsPanel extends javax.swing.JPanel {
	/**
	 * Set by load and read by store; it stays null until load runs, so calling store first throws
	 * a NullPointerException.
	 */
	private PropertyFile _props = null;
	/**
	 * setMethod puts FAT_BORDER on the panel of the chosen method and THIN_BORDER on the other
	 * two; both border objects are static and so shared by every instance of this panel.
	 */
	static final LineBorder FAT_BORDER = new LineBorder(Color.BLACK, 2);
	static final LineBorder THIN_BORDER = new LineBorder(Color.LIGHT_GRAY, 2);
	
	/**
	 * Creates new form FtpServerSettingsPanel
	 */
	public FtpServerSettingsPanel() {
		// Builds every widget with its generated defaults; until load or a user action calls
		// setMethod, all three panels keep the black 2-pixel borders set there and Disabled stays
		// selected.
		initComponents();

		ftpMethodGroup.add(_disabledRadio);
		ftpMethodGroup.add(_externalRadio);
		// The lower-cased os.name is tested for "windows", the same test
		// SeisFtpServer.getDefaultPort uses; elsewhere the embedded panel and radio are hidden,
		// leaving only Disabled and External visible.
		boolean isWin = System.getProperty("os.name").toLowerCase().contains("windows");
		_embeddedPanel.setVisible(isWin);
		_embeddedRadio.setVisible(isWin);
		if (isWin) {
			ftpMethodGroup.add(_embeddedRadio);
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		ftpMethodGroup = new javax.swing.ButtonGroup();
		titleLabel = new javax.swing.JLabel();
		_externalPanel = new javax.swing.JPanel();
		jLabel2 = new javax.swing.JLabel();
		_externalDirField = new javax.swing.JTextField();
		_externalRadio = new javax.swing.JRadioButton();
		_dirButton = new javax.swing.JButton();
		jLabel1 = new javax.swing.JLabel();
		jLabel6 = new javax.swing.JLabel();
		_embeddedPanel = new javax.swing.JPanel();
		jLabel3 = new javax.swing.JLabel();
		jLabel4 = new javax.swing.JLabel();
		userField = new javax.swing.JTextField();
		passwordField = new javax.swing.JPasswordField();
		jLabel5 = new javax.swing.JLabel();
		portLabel = new javax.swing.JLabel();
		_embeddedRadio = new javax.swing.JRadioButton();
		_disabledPanel = new javax.swing.JPanel();
		_disabledRadio = new javax.swing.JRadioButton();

		setBorder(null);

		titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle() | java.awt.Font.BOLD));
		titleLabel.setText("FTP Server:");

		_externalPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0), 2));

		jLabel2.setText("Directory to read: ");

		_externalDirField.setColumns(30);
		// Placeholder path only; load replaces it with the stored ftpdir, or with ftpin under the
		// user's home when that key is absent.
		_externalDirField.setText("ftp/in");
		_externalDirField.setToolTipText("Directory files will be read, then deleted from");
		// Clicking into the directory field selects the External method, so editing a path also
		// moves the fat border to its panel.
		_externalDirField.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent evt) {
				_externalDirFieldFocusGained(evt);
			}
		});

		ftpMethodGroup.add(_externalRadio);
		_externalRadio.setFont(_externalRadio.getFont().deriveFont(_externalRadio.getFont().getStyle() | java.awt.Font.BOLD));
		_externalRadio.setText("External FTP Server");
		_externalRadio.setToolTipText("Read files from a separately installed FTP server");
		// The component names 0, 1 and 2 given to the three radios equal SeisFtpServer.DISABLED,
		// EXTERNAL and EMBEDDED.
		_externalRadio.setName("1"); // NOI18N
		_externalRadio.setOpaque(true);
		_externalRadio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				_externalRadioActionPerformed(evt);
			}
		});

		_dirButton.setText("Select");
		_dirButton.setToolTipText("Choose the FTP directory");
		_dirButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				_dirButtonActionPerformed(evt);
			}
		});

		jLabel1.setText("WARNING!  Streams will delete files in this directory.");

		jLabel6.setText("This path must contain the word \"ftp\" for safety.");

		javax.swing.GroupLayout _externalPanelLayout = new javax.swing.GroupLayout(_externalPanel);
		_externalPanel.setLayout(_externalPanelLayout);
		_externalPanelLayout.setHorizontalGroup(
			_externalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(_externalPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(_externalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(_externalPanelLayout.createSequentialGroup()
						.addComponent(_externalDirField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(_dirButton))
					.addComponent(_externalRadio)
					.addComponent(jLabel2)
					.addComponent(jLabel1)
					.addComponent(jLabel6))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		_externalPanelLayout.setVerticalGroup(
			_externalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(_externalPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(_externalRadio)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jLabel2)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jLabel1)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jLabel6)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(_externalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(_externalDirField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(_dirButton))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		_embeddedPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0), 2));

		jLabel3.setText("Port:");

		jLabel4.setText("Username:");

		userField.setColumns(10);
		userField.setText("kelunji");
		// Focus on either credential field switches to the Embedded method, with the same effect
		// as clicking its radio.
		userField.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent evt) {
				userFieldFocusGained(evt);
			}
		});

		passwordField.setColumns(10);
		// Placeholder text; load overwrites it with the stored ftppassword or its default.
		passwordField.setText("jPasswordField1");
		passwordField.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent evt) {
				passwordFieldFocusGained(evt);
			}
		});

		jLabel5.setText("Password:");

		// Placeholder; load shows the stored ftpport or the platform default here, and getPort
		// parses this label back into a number.
		portLabel.setText("25");

		ftpMethodGroup.add(_embeddedRadio);
		_embeddedRadio.setFont(_embeddedRadio.getFont().deriveFont(_embeddedRadio.getFont().getStyle() | java.awt.Font.BOLD));
		_embeddedRadio.setText("Embedded FTP Server");
		_embeddedRadio.setToolTipText("Use the FTP server built into Streams.  Will not function if another FTP server is installed.");
		_embeddedRadio.setName("2"); // NOI18N
		_embeddedRadio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				_embeddedRadioActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout _embeddedPanelLayout = new javax.swing.GroupLayout(_embeddedPanel);
		_embeddedPanel.setLayout(_embeddedPanelLayout);
		_embeddedPanelLayout.setHorizontalGroup(
			_embeddedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(_embeddedPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(_embeddedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(_embeddedRadio)
					.addGroup(_embeddedPanelLayout.createSequentialGroup()
						.addComponent(jLabel3)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(portLabel))
					.addGroup(_embeddedPanelLayout.createSequentialGroup()
						.addGroup(_embeddedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(userField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addComponent(jLabel4))
						.addGap(18, 18, 18)
						.addGroup(_embeddedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(jLabel5)
							.addComponent(passwordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		_embeddedPanelLayout.setVerticalGroup(
			_embeddedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, _embeddedPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(_embeddedRadio)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(_embeddedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel3)
					.addComponent(portLabel))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(_embeddedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel4)
					.addComponent(jLabel5))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(_embeddedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(userField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(passwordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap())
		);

		_disabledPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0), 2));

		ftpMethodGroup.add(_disabledRadio);
		_disabledRadio.setFont(_disabledRadio.getFont().deriveFont(_disabledRadio.getFont().getStyle() | java.awt.Font.BOLD));
		// Disabled starts selected, the same choice that getMethod and load fall back to.
		_disabledRadio.setSelected(true);
		_disabledRadio.setText("Disabled");
		_disabledRadio.setName("0"); // NOI18N
		_disabledRadio.setOpaque(true);
		_disabledRadio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				_disabledRadioActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout _disabledPanelLayout = new javax.swing.GroupLayout(_disabledPanel);
		_disabledPanel.setLayout(_disabledPanelLayout);
		_disabledPanelLayout.setHorizontalGroup(
			_disabledPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(_disabledPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(_disabledRadio)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		_disabledPanelLayout.setVerticalGroup(
			_disabledPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(_disabledPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(_disabledRadio)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(titleLabel)
						.addGap(0, 0, Short.MAX_VALUE))
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(_externalPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(_embeddedPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(_disabledPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap())))
		);
		// Below the title the panels are stacked top to bottom as Disabled, External, then
		// Embedded, each at its preferred height.
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(titleLabel)
				.addGap(18, 18, 18)
				.addComponent(_disabledPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(_externalPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(_embeddedPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Each focus and radio handler from here on only maps its widget to a method code and leaves
	 * selection and borders to setMethod.
	 */
	private void _externalDirFieldFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event__externalDirFieldFocusGained
		setMethod(SeisFtpServer.EXTERNAL);
	}//GEN-LAST:event__externalDirFieldFocusGained

	private void userFieldFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_userFieldFocusGained
		setMethod(SeisFtpServer.EMBEDDED);
	}//GEN-LAST:event_userFieldFocusGained

	private void passwordFieldFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_passwordFieldFocusGained
		setMethod(SeisFtpServer.EMBEDDED);
	}//GEN-LAST:event_passwordFieldFocusGained

	/**
	 * The Select button opens a directory chooser whose result is written into the external
	 * directory field.
	 */
	private void _dirButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event__dirButtonActionPerformed
		doSelect(_externalDirField);
	}//GEN-LAST:event__dirButtonActionPerformed

	private void _disabledRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event__disabledRadioActionPerformed
		setMethod(SeisFtpServer.DISABLED);
	}//GEN-LAST:event__disabledRadioActionPerformed

	private void _externalRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event__externalRadioActionPerformed
		setMethod(SeisFtpServer.EXTERNAL);
	}//GEN-LAST:event__externalRadioActionPerformed

	private void _embeddedRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event__embeddedRadioActionPerformed
		setMethod(SeisFtpServer.EMBEDDED);
	}//GEN-LAST:event__embeddedRadioActionPerformed

	/**
	 * Keeps props for the later store call, then fills every widget; each key falls back to its
	 * own default when it is absent.
	 */
	public void load(PropertyFile props) {
		_props = props;
		// A stored code that is not one of the three constants, for example 7, still ends up as
		// Disabled through the default branch of setMethod.
		int method = props.getInt("ftpmethod", SeisFtpServer.DISABLED);
		setMethod(method);
		// The port default is passed as text: 21 on Windows and 2121 elsewhere, taken from
		// SeisFtpServer.getDefaultPort.
		String port = props.getStr("ftpport", "" + SeisFtpServer.getDefaultPort());
		portLabel.setText(port);
		String user = props.getStr("ftpuser", "kelunji");
		userField.setText(user);
		String pwd = props.getStr("ftppassword", "kelunji");
		passwordField.setText(pwd);
		// The default directory is ftpin inside the user's home, joined with PropertyFile.SEP; it
		// is used only when ftpdir is missing.
		String defaultdir = System.getProperty("user.home") + PropertyFile.SEP + "ftpin";
		String dir = props.getStr("ftpdir", defaultdir);
		_externalDirField.setText(dir);
	}

	public String getUser() {
		return userField.getText();
	}

	public String getPassword() {
		// JPasswordField hands back a char array, which is turned into a String here for store and
		// for other callers.
		return new String(passwordField.getPassword());
	}

	/**
	 * Parses the port label on each call rather than caching a value.
	 */
	public int getPort() {
		int port;
		try {
			// A non-numeric label such as "" or "abc" throws NumberFormatException and falls back
			// to the platform default, e.g. 2121 off Windows, while "2121" parses to 2121; no
			// range check is made, so "70000" comes back unchanged.
			port = Integer.parseInt(portLabel.getText());
		} catch (NumberFormatException nfe) {
			port = SeisFtpServer.getDefaultPort();
		}
		return port;
	}

	public String getDir() {
		return _externalDirField.getText();
	}

	/**
	 * Tests the radios in a fixed order and starts from DISABLED, so with no radio selected the
	 * result is DISABLED.
	 */
	public int getMethod() {
		int method = SeisFtpServer.DISABLED;
		if (_disabledRadio.isSelected()) {
			method = SeisFtpServer.DISABLED;
		} else if (_externalRadio.isSelected()) {
			method = SeisFtpServer.EXTERNAL;
		} else if (_embeddedRadio.isSelected()) {
			method = SeisFtpServer.EMBEDDED;
		}
		return method;
	}

	/**
	 * Writes the current widget values under the same five keys that load reads, so a later load
	 * shows the same choices again.
	 */
	public void store() {
		int method = getMethod();
		// Method and port are written as decimal strings; a non-numeric port label is saved as the
		// default port, since getPort has already substituted it.
		_props.put("ftpmethod", "" + method);
		_props.put("ftpport", "" + getPort());
		_props.put("ftpuser", getUser());
		_props.put("ftppassword", getPassword());
		_props.put("ftpdir", getDir());
	}

	/**
	 * Maps a method code to its radio and panel, then marks that pair as the current choice.
	 */
	private void setMethod(int method) {
		JRadioButton but = _disabledRadio;
		JPanel pan = _disabledPanel;
		// All three borders are reset to thin first, so after each call exactly one panel carries
		// the fat border.
		_disabledPanel.setBorder(THIN_BORDER);
		_embeddedPanel.setBorder(THIN_BORDER);
		_externalPanel.setBorder(THIN_BORDER);
		// Codes other than EMBEDDED and EXTERNAL, e.g. 5 or -1, take the Disabled branch.
		switch (method) {
			case SeisFtpServer.EMBEDDED:
				but = _embeddedRadio;
				pan = _embeddedPanel;
				break;
			case SeisFtpServer.EXTERNAL:
				but = _externalRadio;
				pan = _externalPanel;
				break;
			case SeisFtpServer.DISABLED:
			default:
				but = _disabledRadio;
				pan = _disabledPanel;
				break;
		}
		// Selecting through the button group clears the other radios; setSelected fires no
		// ActionEvent, so this does not call back into setMethod through the radio handlers.
		but.setSelected(true);
		pan.setBorder(FAT_BORDER);
	}

	/**
	 * Opens a chooser that starts at the path currently in the field and copies the chosen
	 * directory back into it.
	 */
	private void doSelect(JTextField field) {
		String dir = field.getText();
		JFileChooser chooser = new JFileChooser(dir);
		// DIRECTORIES_ONLY stops plain files from being picked, so the field only receives
		// directory paths.
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Only APPROVE_OPTION with a non-null selection changes the field; cancelling or closing
		// the dialog leaves the text as it was.
		int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			if (f != null) {
				String newPath = f.getPath();
				field.setText(newPath);
			}
		}
	}

	// Variables declaration//GEN-BEGIN:variables
	private javax.swing.JButton _dirButton;
	/**
	 * The three bordered panels are the targets of setMethod's border changes.
	 */
	private javax.swing.JPanel _disabledPanel;
	private javax.swing.JRadioButton _disabledRadio;
	private javax.swing.JPanel _embeddedPanel;
	private javax.swing.JRadioButton _embeddedRadio;
	private javax.swing.JTextField _externalDirField;
	private javax.swing.JPanel _externalPanel;
	private javax.swing.JRadioButton _externalRadio;
	/**
	 * Holds the method radios so that at most one is selected, which getMethod relies on when it
	 * picks the first selected radio.
	 */
	private javax.swing.ButtonGroup ftpMethodGroup;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	/**
	 * Its text is read by getPassword and saved by store.
	 */
	private javax.swing.JPasswordField passwordField;
	/**
	 * A label rather than a text field, so the port cannot be edited in this panel; it only shows
	 * the value load read.
	 */
	private javax.swing.JLabel portLabel;
	private javax.swing.JLabel titleLabel;
	private javax.swing.JTextField userField;
	// End of variables declaration//GEN-END:variables
}
