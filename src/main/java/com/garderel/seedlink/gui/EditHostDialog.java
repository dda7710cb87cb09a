/*
 * Lets the user edit a SeedLink server address and an FDSN web service address. The caller fills
 * both with setSeedlink and setFdsn before showing the dialog. After it closes, the caller reads
 * changed() and, when that is true, takes the new values from getSeedlink and getFdsn. OK trims
 * both fields and accepts them only when the server field is non-empty and either text differs
 * from what was set. Cancel and OK both only hide the dialog.
 */
package com.garderel.seedlink.gui;

/**
 * A dialog to change the SeedLink address of a server and the address of its FDSN web service.
 */
public class EditHostDialog extends javax.swing.JDialog {

    /**
     * The last values set or accepted. The getters return these, not the live field text, so text
     * left behind by Cancel is never reported.
     */
    private String _seedlink = "";
    private String _fdsn = "";
    /**
     * True once OK was pressed with an address that differs from the one shown.
     */
    private boolean _changed = false;

    /**
     * Creates new form EditHostDialog
     *
     * @param parent the owner dialog
     * @param modal true to block other windows while this is in use.
     */
    public EditHostDialog(javax.swing.JDialog parent, boolean modal) {
        super(parent, modal);
        // initComponents must run before setSeedlink or setFdsn, since those write into the text
        // fields it creates.
        initComponents();
    }

    /**
     * Sets both the remembered address and the field text, so the comparison on OK can tell
     * whether the user edited it.
     */
    public void setSeedlink(String host) {
        _seedlink = host;
        _seedlinkField.setText(host);
    }

    public void setFdsn(String fdsn) {
        _fdsn = fdsn;
        _fdsnField.setText(fdsn);
    }

    public String getSeedlink() {
        return _seedlink;
    }

    public String getFdsn() {
        return _fdsn;
    }

    /**
     * Once true it stays true, because nothing in this dialog sets it back to false.
     */
    public boolean changed() {
        return _changed;
    }

    private void initComponents() {

        javax.swing.JLabel seedlinkLabel = new javax.swing.JLabel("SeedLink Server:");
        javax.swing.JLabel fdsnLabel = new javax.swing.JLabel("FDSN Web Service:");
        _seedlinkField = new javax.swing.JTextField(24);
        _fdsnField = new javax.swing.JTextField(24);
        javax.swing.JButton okButton = new javax.swing.JButton("OK");
        javax.swing.JButton cancelButton = new javax.swing.JButton("Cancel");

        setTitle("Edit Host");
        // Closing by the window frame disposes of the dialog instead of hiding it, and leaves
        // _changed as it was.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                _okButtonActionPerformed(evt);
            }
        });
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Cancel only hides the dialog: _seedlink, _fdsn and _changed keep their values,
                // and the fields keep whatever was typed.
                setVisible(false);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Horizontally, the labels form one column and the fields another, with the Cancel and OK
        // pair aligned to the trailing edge beneath them.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(seedlinkLabel)
                    .addComponent(fdsnLabel))
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(_seedlinkField)
                    .addComponent(_fdsnField)))
            .addGroup(layout.createSequentialGroup()
                .addComponent(cancelButton)
                .addComponent(okButton))
        );
        // Vertically, each label sits on its field's baseline, one row per address, followed by
        // the button row.
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(seedlinkLabel)
                .addComponent(_seedlinkField))
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(fdsnLabel)
                .addComponent(_fdsnField))
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(cancelButton)
                .addComponent(okButton))
        );
        // Pressing Enter in either field presses OK.
        getRootPane().setDefaultButton(okButton);
        pack();
        // Centres the dialog over its owner, or on the screen when there is no owner.
        setLocationRelativeTo(getParent());
    }

    private void _okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Trimmed so that leading or trailing spaces alone count as no edit. For example, with
        // 'host:18000' set, a field holding ' host:18000 ' and an unchanged FDSN give no change.
        String seedlink = _seedlinkField.getText().trim();
        String fdsn = _fdsnField.getText().trim();
        // An empty server address is no change.
        if (seedlink.length() > 0 && (!seedlink.equals(_seedlink) || !fdsn.equals(_fdsn))) {
            _seedlink = seedlink;
            _fdsn = fdsn;
            _changed = true;
        }
        setVisible(false);
    }

    /**
     * Created in initComponents and null before it runs.
     */
    private javax.swing.JTextField _fdsnField;
    private javax.swing.JTextField _seedlinkField;
}
