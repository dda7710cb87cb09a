/*
 * Edits the map preferences: the initial zoom level, chosen on a 0 to 18 slider whose caption
 * shows the current value, and a Smart Zoom checkbox. The checkbox stores the inverse of the
 * fixed-zoom preference. setFields loads both values and updatePrefs saves them. The slider's
 * change events keep the caption in step while the user drags.
 */
package com.garderel.eqwave.settings;

import com.garderel.eqwave.EqWaveProps;
import com.garderel.wave.SiteProps;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MapSettingsPanel extends SettingsPanel implements ActionListener, ChangeListener {

  JPanel pan = new JPanel(new GridBagLayout());
  JComboBox<String> modelsCombo = new JComboBox<String>();

  private static final String ZOOM_LABEL = "Initial Zoom Level:";
  private final JLabel zoomLabel = new JLabel(ZOOM_LABEL);
  private final JCheckBox dynamicZoomCheckbox = new JCheckBox("Smart Zoom");
  /**
   * Zoom range is 0 to 18 inclusive. Per the JSlider constructor the slider starts at the
   * midpoint, 9, until setFields runs.
   */
  private final JSlider zoomSlider = new JSlider(0, 18);

  public MapSettingsPanel(EqWaveProps prefs, SiteProps siteProps) {
    super(prefs, siteProps);

    buildDialog();
  }

  private void buildDialog() {
    Font boldFont = zoomLabel.getFont();
    boldFont = new Font(boldFont.getName(), Font.BOLD, boldFont.getSize());

    zoomLabel.setFont(boldFont);

    zoomSlider.setMinorTickSpacing(1);
    // A major spacing of 18 puts major ticks, and so the painted labels, only at 0 and 18, with
    // minor ticks at every step between.
    zoomSlider.setMajorTickSpacing(18);
    zoomSlider.setPaintTicks(true);
    zoomSlider.setPaintLabels(true);

    zoomSlider.addChangeListener(this);

    dynamicZoomCheckbox.addActionListener(this);

    // lay-out the dialog
    int row = 0;
    JPanel p = new JPanel();
    p.setBorder(new EmptyBorder(0, 0, 0, 0));
    p.add(Box.createRigidArea(new Dimension(18, 10)));
    p.add(zoomLabel);
    // Post-increment places the caption panel in row 0, the slider in row 1 and the checkbox panel
    // in row 2.
    addRight(row++, p);
    addRight(row++, zoomSlider);
    // this panel gets a little padding above
    p = new JPanel();
    p.setBorder(new EmptyBorder(10, 0, 0, 0));
    p.add(Box.createRigidArea(new Dimension(15, 10)));
    p.add(dynamicZoomCheckbox);
    addRight(row++, p);
    validate();
  }

  public void setFields() {
    // A checked Smart Zoom box means the zoom is not fixed, so the flag is inverted here and again
    // in updatePrefs.
    dynamicZoomCheckbox.setSelected(!fPrefs.getFixedMapZoom());
    zoomSlider.setValue(fPrefs.getMapZoom());
    // Needed because JSlider fires no change event when setValue receives the value it already
    // holds, and the caption would then miss the number.
    setZoomLabelText(fPrefs.getMapZoom());
  }

  public void updatePrefs() {
    fPrefs.setDefaultMapZoom(zoomSlider.getValue());
    fPrefs.setFixedMapZoom(!dynamicZoomCheckbox.isSelected());
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == dynamicZoomCheckbox) {

    }
  }

  public void stateChanged(ChangeEvent e) {
    if (e.getSource() == zoomSlider) {
      setZoomLabelText(zoomSlider.getValue());
    }
  }

  private void setZoomLabelText(int val) {
    zoomLabel.setText(ZOOM_LABEL + " " + val);
  }

}
