/*
 * A form of four text fields with Cancel and Register buttons; the caller calls showDialog, then
 * reads result and the trimmed field getters once the dialog has closed. For a modal dialog,
 * showDialog blocks until a button or the close box disposes the dialog, so the values are ready
 * on return. For a non-modal one it returns at once, and result must be read later.
 */
package com.garderel.registration;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Asks for the details sent with a registration: name, email, company and key. result stays 0
 * when the dialog is cancelled or closed, and is 1 after Register.
 */
public class RegistrationDialog extends JDialog implements ActionListener
{
    /**
     * Only the Register button sets 1.
     */
    public int result = 0;

    private final JTextField _name = new JTextField(24);
    private final JTextField _email = new JTextField(24);
    private final JTextField _company = new JTextField(24);
    private final JTextField _key = new JTextField(24);
    private final JButton _register = new JButton("Register");
    private final JButton _cancel = new JButton("Cancel");

    public RegistrationDialog(Frame owner, boolean modal)
    {
        super(owner, "Remove Startup Image", modal);
        // Zero rows with two columns gives as many rows as needed, each label left of its field,
        // with 6-pixel gaps.
        JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
        fields.setBorder(new EmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("Name"));
        fields.add(_name);
        fields.add(new JLabel("Email"));
        fields.add(_email);
        fields.add(new JLabel("Company"));
        fields.add(_company);
        fields.add(new JLabel("Key"));
        fields.add(_key);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(_cancel);
        buttons.add(_register);
        _register.addActionListener(this);
        _cancel.addActionListener(this);
        // Pressing Enter in a field clicks Register, so result becomes 1.
        getRootPane().setDefaultButton(_register);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // The close box disposes without calling actionPerformed, so result keeps the 0 set by
        // showDialog.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Shows the dialog; a modal dialog returns once it is closed.
     */
    public void showDialog()
    {
        // Reset so that a second showing does not report the Register of an earlier one.
        result = 0;
        setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Any source but Register, which is Cancel here, gives 0.
        result = e.getSource() == _register ? 1 : 0;
        // Disposing ends a modal setVisible call, which lets showDialog return.
        dispose();
    }

    /**
     * The fields keep their text after dispose; a field of only spaces gives an empty string.
     */
    public String getUserName() { return _name.getText().trim(); }
    public String getEmail() { return _email.getText().trim(); }
    public String getCompany() { return _company.getText().trim(); }
    public String getKey() { return _key.getText().trim(); }
}
