/*
 * Edits the magnitude settings: the P and S wave velocities, the event depth, the frequency the
 * peak amplitude is filtered from, and the magnitude formula. setFields copies the stored
 * preferences into the widgets, and updatePrefs writes the widgets back. checkMagnitude checks the
 * formula in two places. When the field loses focus it runs with an error dialog. Before saving it
 * runs silently, and an invalid formula falls back to the stored one and then to a built-in
 * default.
 */
package com.garderel.eqwave.settings;

import com.neemsoft.jmep.XExpression;
import com.garderel.eqwave.EqWaveProps;
import com.garderel.gui.NumField;
import com.garderel.parser.Parser;
import com.garderel.wave.SiteProps;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MagnitudeSettingsPanel extends SettingsPanel {

  /**
   * Fallback formula, used when the field is blank or when both the edited and the stored formulas
   * fail the check in updatePrefs.
   */
  private static final String DEFAULT_MAGNITUDE_EQUATION = "log(A*2080)+log(D)+0.00301*D+0.7";
  private static final String MAGNITUDE_FORMULA = "Magnitude Formula:";
  private static final String FILTER = "Peak (A) filtered from:";
  private static final String VEL_UNITS = "km/s";
  private static final String P_VELOCITY = "P wave velocity:";
  private static final String S_VELOCITY = "S wave velocity:";
  private static final String DEPTH = "Event Depth:";
  /**
   * Shown under the formula field; checkMagnitude assigns only D and A before evaluating a
   * formula.
   */
  private static final String HELP_TEXT =
      "Variables: A = peak amplitude in mm, " + "D = hypocentral distance in km, E = epicentral distance in km";
  private final JLabel pVelLabel = new JLabel(P_VELOCITY);
  private final JLabel sVelLabel = new JLabel(S_VELOCITY);
  private final JLabel depthLabel = new JLabel(DEPTH);
  private final JLabel filterLabel = new JLabel(FILTER);
  private final NumField pVelocityField;
  private final NumField sVelocityField;
  private final NumField depthField;
  private final NumField filterField;
  private final JLabel equationLabel = new JLabel(MAGNITUDE_FORMULA);
  private final JTextField equationField;

  public MagnitudeSettingsPanel(EqWaveProps prefs, SiteProps siteProps) {
    super(prefs, siteProps);
    // populate data fields
    pVelocityField = new NumField(0.0d, 5, 2, true);
    sVelocityField = new NumField(0.0d, 5, 2, true);
    depthField = new NumField(10.0d, 5, 2, true);
    filterField = new NumField(0.0d, 5, 2, true);
    equationField = new JTextField("", 34);

    buildDialog();
  }

  /**
   * Lays out four caption and field rows through the inherited addLeft and addRight. Then it
   * stacks the formula caption, field and help text vertically and adds that block to the
   * inherited outer panel.
   */
  private void buildDialog() {
    Font boldFont = equationLabel.getFont();
    // A bold version of the label's default font, shared by all five captions.
    boldFont = new Font(boldFont.getName(), Font.BOLD, boldFont.getSize());

    pVelLabel.setFont(boldFont);
    sVelLabel.setFont(boldFont);
    depthLabel.setFont(boldFont);
    filterLabel.setFont(boldFont);
    equationLabel.setFont(boldFont);

    int row = 0;
    addLeft(row, pVelLabel);
    addRight(row, makeInputWithLabel(pVelocityField, VEL_UNITS));
    row++;
    addLeft(row, sVelLabel);
    addRight(row, makeInputWithLabel(sVelocityField, VEL_UNITS));
    row++;
    addLeft(row, depthLabel);
    addRight(row, makeInputWithLabel(depthField, "km"));
    row++;
    addLeft(row, filterLabel);
    addRight(row, makeInputWithLabel(filterField, "Hz+"));
    row++;
    JPanel eqnFieldAndText = new JPanel();
    eqnFieldAndText.setLayout(new BoxLayout(eqnFieldAndText, BoxLayout.Y_AXIS));
    // Validates with the dialog enabled as soon as the user leaves the formula field, so a bad
    // formula is reported before the settings are saved.
    equationField.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
      }

      public void focusLost(FocusEvent e) {
        checkMagnitude(true);
      }

    });
    JLabel helpText = new JLabel(HELP_TEXT);
    // Italic and two points smaller than the bold captions, so a 12 point caption font gives 10
    // point help text.
    Font small = new Font(boldFont.getName(), Font.ITALIC, boldFont.getSize() - 2);
    helpText.setFont(small);

    // The box and its children all use alignment 0.5, so the vertical BoxLayout centres them in
    // one column.
    eqnFieldAndText.setAlignmentX(0.5f);
    equationLabel.setAlignmentX(0.5f);
    helpText.setAlignmentX(0.5f);
    eqnFieldAndText.add(equationLabel);
    eqnFieldAndText.add(Box.createRigidArea(new Dimension(5, 5)));
    eqnFieldAndText.add(equationField);
    eqnFieldAndText.add(Box.createRigidArea(new Dimension(5, 5)));
    eqnFieldAndText.add(helpText);
    outer.add(eqnFieldAndText);

  }

  void setFields() {
    pVelocityField.setValue(fPrefs.getPVelocity());
    sVelocityField.setValue(fPrefs.getSVelocity());
    depthField.setValue(fPrefs.getEventDepth());
    filterField.setValue(fPrefs.getAmlFilter());
    equationField.setText(fPrefs.getMagnitudeEquation());
  }

  /**
   * The formula is settled before anything is stored. The saved text is the edited formula if it
   * passes the check, otherwise the stored formula if that passes, otherwise the default.
   */
  void updatePrefs() {
    // No dialog here. A blank field has already been replaced by the default and counts as valid.
    boolean valid = checkMagnitude(false);
    if (!valid) {
      equationField.setText(fPrefs.getMagnitudeEquation());
      valid = checkMagnitude(false);
      if (!valid) {
        // If the stored formula is ALSO not valid (???) then just go with a default
        equationField.setText(DEFAULT_MAGNITUDE_EQUATION);
      }
    }
    fPrefs.setSVelocity(sVelocityField.getFloat());
    fPrefs.setPVelocity(pVelocityField.getFloat());
    fPrefs.setEventDepth(depthField.getFloat());
    fPrefs.setAmlFilter(filterField.getFloat());
    fPrefs.setMagnitudeEquation(equationField.getText());
  }

  /**
   * Returns true when the formula, evaluated with D = 100 and A = 0.1, gives a value strictly
   * between -10 and 30; an XExpression thrown by the parser makes it invalid. For example, a
   * result of exactly 30 fails and 29.9 passes. A blank field is replaced with the default and
   * passes. When dialog is true and the check fails, the user picks Revert or Edit. Edit, or
   * closing the dialog (which returns -1), leaves the text unchanged.
   */
  private boolean checkMagnitude(boolean dialog) {
    String eqn = equationField.getText();
    if (eqn.trim().length() == 0) {
      equationField.setText(DEFAULT_MAGNITUDE_EQUATION);
      return true;
    }
    boolean valid = false;
    try {
      Parser parser = new Parser(eqn);
      parser.D = 100;
      parser.A = 0.1d;
      double value = parser.calculate();
      if (value > -10.0d && value < 30.0d) {
        valid = true;
      }
    } catch (XExpression expression) {
    }
    if (!valid && dialog) {
      // bring up flailing dialog box!
      String[] options = {"Revert", "Edit"};
      int option = JOptionPane.showOptionDialog(
          this,
          "<html><p>ERROR: Magnitude equation invalid.</p>" +
              "<p>Make sure it contains variables D (hypocentral distance in km) and A (peak amplitude in mm)" +
              " only</p></html>",
          "ERROR",
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.ERROR_MESSAGE,
          null,
          options,
          "Revert");
      // Index 0 is Revert. The method still returns false after reverting, so a caller sees that
      // the edited formula failed.
      if (option == 0) {
        // go with original
        equationField.setText(fPrefs.getMagnitudeEquation());
      }
    }
    return valid;
  }

}
