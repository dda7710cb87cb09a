/*
 * Modal dialog for editing one custom band-pass filter: the low-pass and high-pass frequencies
 * stored at index 0 of the shared EqWaveProps. When the window first opens, both number fields are
 * filled from the preferences. OK writes the fields back as floats, stores the preferences and
 * hides the dialog. Cancel hides the dialog without touching the preferences.
 */
package com.garderel.eqwave;

import com.garderel.gui.NumField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CustomFilterPrefs extends JDialog implements ActionListener, WindowListener {
  private NumField fLowFreq = new NumField(0.0, 5, 1, true);
  private NumField fHighFreq = new NumField(0.0, 5, 1, true);
  private JButton fOkButton = new JButton("OK");
  private JButton fCancelButton = new JButton("Cancel");

  /**
   * Shared with the owner, so values set here are seen by the caller as soon as OK is pressed.
   */
  private EqWaveProps fPrefs;

  public CustomFilterPrefs(Frame owner, EqWaveProps prefs) {

    super(owner, "Custom Filter", true);

    fPrefs = prefs;

    buildDialog();
  }

  private void buildDialog() {

    JPanel highRow = new JPanel();
    JPanel lowRow = new JPanel();

    JLabel highLabel = new JLabel("High Pass Hz ");
    JLabel lowLabel = new JLabel("Low Pass Hz ");
    // The high label has the longer text, so giving the low label the same width lines up the
    // starts of both fields.
    lowLabel.setPreferredSize(highLabel.getPreferredSize());

    highRow.add(highLabel);
    highRow.add(fHighFreq);
    lowRow.add(lowLabel);
    lowRow.add(fLowFreq);

    JPanel fields = new JPanel();
    BoxLayout fieldBox = new BoxLayout(fields, BoxLayout.Y_AXIS);
    fields.setLayout(fieldBox);
    fields.add(highRow);
    fields.add(lowRow);

    JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    controls.add(fOkButton);
    fOkButton.addActionListener(this);
    controls.add(fCancelButton);
    fCancelButton.addActionListener(this);

    this.setLayout(new BorderLayout());
    add(fields, BorderLayout.CENTER);
    add(controls, BorderLayout.SOUTH);

    this.pack();
    this.setResizable(false);

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = this.getSize();

    // Centers on the whole screen, not on the owner; for example, a 1920-wide screen and a
    // 300-wide dialog give x = 810.
    int x = (screenSize.width - frameSize.width) / 2;
    int y = (screenSize.height - frameSize.height) / 2;

    this.setLocation(x, y);

    this.addWindowListener(this);
  }

  @Override
  public void actionPerformed(ActionEvent actionEvent) {

    // Any other source, which here can only be Cancel, skips the writes and just hides the dialog.
    if (actionEvent.getSource() == fOkButton) {
      fPrefs.setHighHz(0, (float) fHighFreq.getDouble());
      fPrefs.setLowHz(0, (float) fLowFreq.getDouble());
      try {
        // A failed store still leaves the new values in fPrefs; the error is shown and the dialog still hides.
        fPrefs.store();
      } catch (Exception e) {
        //catch store exceptions
        JOptionPane.showMessageDialog(this, "Could not save filter settings: " + e.getMessage(),
            "Custom Filter", JOptionPane.ERROR_MESSAGE);
      }
    }

    // Hiding rather than disposing keeps the dialog reusable and ends the modal setVisible(true)
    // call in the caller.
    this.setVisible(false);
  }

  @Override
  public void windowActivated(WindowEvent windowEvent) {

  }

  @Override
  public void windowClosed(WindowEvent windowEvent) {

  }

  @Override
  public void windowClosing(WindowEvent windowEvent) {

  }

  @Override
  public void windowDeactivated(WindowEvent windowEvent) {

  }

  @Override
  public void windowDeiconified(WindowEvent windowEvent) {

  }

  @Override
  public void windowIconified(WindowEvent windowEvent) {

  }

  @Override
  public void windowOpened(WindowEvent windowEvent) {
    // AWT fires windowOpened only on the first showing, so later showings keep the fields' last
    // values.
    fLowFreq.setValue(fPrefs.getLowHz(0));
    fHighFreq.setValue(fPrefs.getHighHz(0));
  }
}
