/*
 * Groups the widgets for one numbered model layer: a "Layer n" caption and depth, P velocity and S
 * velocity fields, also added together to a right-aligned flow panel.
 */
package com.garderel.eqwave.settings;

import com.garderel.gui.DecimalFormatNumField;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ModelLayer {

  /**
   * Layer number, starting at 1. ModelsSettingsPanel uses num + 1 as the grid row and num - 1 as
   * the model slot.
   */
  int num;
  JPanel row = new JPanel(new FlowLayout(FlowLayout.TRAILING));
  JLabel layerNum;
  DecimalFormatNumField depth = new DecimalFormatNumField(4, 2);
  DecimalFormatNumField pVel = new DecimalFormatNumField(4, 2);
  DecimalFormatNumField sVel = new DecimalFormatNumField(4, 2);

  public ModelLayer(int num) {
    this.num = num;
    layerNum = new JLabel("Layer " + num);
    row.add(depth);
    row.add(pVel);
    row.add(sVel);
  }

}
