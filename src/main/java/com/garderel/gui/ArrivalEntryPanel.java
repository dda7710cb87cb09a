/*
 * Collects one phase arrival as a single row: site, onset, phase, observed time and uncertainty
 * fields, followed by an Add button and blank filler panels. Every field reports its key events
 * back to this panel, which rewrites the text as it is typed and enables Add only while all five
 * fields pass their checks. Callers read the values through the getters, and clicking Add sends
 * focus back to the site field, ready for the next entry.
 */
package com.garderel.gui;

import com.garderel.gui.checkedtext.CheckedText;
import com.garderel.gui.checkedtext.NumTextField;
import com.garderel.gui.checkedtext.OnsetTextField;
import com.garderel.gui.checkedtext.PhaseTextField;
import com.garderel.gui.checkedtext.SiteTextField;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Panel to enter phase details.
 * 
 */
public class ArrivalEntryPanel extends JPanel implements KeyListener, ActionListener {
  SiteTextField fSitePanel = new SiteTextField(7);

  OnsetTextField fOnsetPanel = new OnsetTextField(7);

  PhaseTextField fPhasePanel = new PhaseTextField(7);

  NumTextField fObsTimePanel = new NumTextField(0.0, 8, 3);

  NumTextField fUncertPanel = new NumTextField(0.1, 7, 3);

  JButton fAddButton = new JButton("Add");

  public ArrivalEntryPanel(HashMap sitenames) {
    super();
    fSitePanel.setNames(sitenames);
    // Observed times are accepted only within -2000 to 2000, and the field may not be left empty.
    fObsTimePanel.setMin(-2000.0);
    fObsTimePanel.setMax(2000.0);
    fObsTimePanel.setAllowNull(false);
    // The uncertainty must lie between 0 and 60 and may not be empty.
    fUncertPanel.setMin(0.000);
    fUncertPanel.setMax(60.000);
    fUncertPanel.setAllowNull(false);
    // Add stays disabled until keyReleased finds every field valid.
    fAddButton.setEnabled(false);

    setLayout(new GridLayout(1, 8, 0, 0));
    add(fSitePanel);
    add(fOnsetPanel);
    add(fPhasePanel);
    add(fObsTimePanel);
    add(fUncertPanel);
    fSitePanel.addKeyListener(this);
    fOnsetPanel.addKeyListener(this);
    fPhasePanel.addKeyListener(this);
    fObsTimePanel.addKeyListener(this);
    fUncertPanel.addKeyListener(this);
    fAddButton.addActionListener(this);
    add(fAddButton);
    add(new JPanel()); // blank
    add(new JPanel()); // blank
    add(new JPanel()); // blank
    add(new JPanel()); // blank
  }

  public JButton getAddButton() {
    return fAddButton;
  }

  public String getSitename() {
    return fSitePanel.getTextIfOK();
  }

  public char getOnset() {
    return fOnsetPanel.getOnset();
  }

  public char getFirstMotion() {
    return fOnsetPanel.getMotion();
  }

  public String getPhase() {
    return fPhasePanel.getTextIfOK();
  }

  public float getObsTime() {
    return fObsTimePanel.getFloat();
  }

  public float getUncert() {
    return fUncertPanel.getFloat();
  }

  public boolean isOK() {
    boolean ok = fSitePanel.isOK() && fObsTimePanel.isOK() && fPhasePanel.isOK()
        && fOnsetPanel.isOK() && fUncertPanel.isOK();
    return ok;
  }

  public void keyPressed(KeyEvent e) {
    // Makes Add the default button of the window, so pressing Enter in any field clicks Add.
    getRootPane().setDefaultButton(fAddButton);
  }

  public void keyTyped(KeyEvent e) {
  }

  /**
   * Runs after each key so that it sees the text already updated by the key, then applies the
   * shortcuts and re-checks the row.
   */
  public void keyReleased(KeyEvent e) {
    char c = e.getKeyChar();
    char upcase = Character.toUpperCase(c);
    Component box = e.getComponent();

    // if a space has been typed then trim it off and move on
    if ((c == ' ') && (box instanceof CheckedText)) {
      CheckedText textBox = (CheckedText) box;
      // Focus moves on before the trim, so a space acts like Tab.
      textBox.transferFocus();
      textBox.setText(textBox.getText().trim());
    }

    // a P or S typed in the onset field is removed there and put in the phase field
    if ((box instanceof OnsetTextField) && ((upcase == 'P') || (upcase == 'S'))) {
      CheckedText textBox = (CheckedText) box;
      textBox.transferFocus();
      String thinner = textBox.getText();
      // Drops the character before the caret, which is taken to be the P or S just typed.
      int caret = textBox.getCaretPosition();
      // For example, onset text "iP" with the caret at 2 becomes "i", and the phase field gets
      // "P"; a lowercase p or s is stored as uppercase.
      thinner = thinner.substring(0, caret - 1) + thinner.substring(caret);
      textBox.setText(thinner);

      fPhasePanel.setText("" + upcase);
    }

    // Add is enabled only when the site, onset, phase, time and uncertainty fields all pass isOK.
    fAddButton.setEnabled(isOK());
  }

  // Handle clicking the buttons.
  public void actionPerformed(ActionEvent ae) {
    if (ae.getSource() == fAddButton) {
      fSitePanel.requestFocus();
    }
  }

  public void setSites(HashMap sites) {
    fSitePanel.setNames(sites);
  }
}
