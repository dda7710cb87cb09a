/*
 * Edits one level trigger both as a percentage of full scale and as the same threshold in motion
 * units, keeping the two fields in step. Full scale is MAX_COUNTS times the counts-to-units
 * factor. Enter or a key release in either field commits its text and recomputes the other field
 * through recalcPercent or recalcUnits. Both of those apply the factor of 1000 or the g conversion
 * chosen by setMotionUnits. Neither setMotionUnits nor setCountsToUnits refreshes the fields, so
 * set them before setPercent. A check box holds whether the trigger is enabled.
 */
package com.garderel.wavegui.gecko;

import com.garderel.seismology.MotionUnits;
import com.garderel.wave.CountConverter;

import java.awt.Component;

import javax.swing.GroupLayout;
import javax.swing.JFormattedTextField;
import javax.swing.LayoutStyle;
import javax.swing.text.DefaultFormatterFactory;

public class LevelTriggerPanel extends javax.swing.JPanel
{
    /**
     * Multiplied by MAX_COUNTS to give the full-scale value that 100 percent stands for.
     */
    private float _countsToUnits = 0.1f;
    private static float MAX_COUNTS = 8388607.0f; // (2^23 -1 )
    /**
     * True only while acceleration is shown in g; set by setMotionUnits and read by both recalc
     * methods.
     */
    private boolean _g = false;
    private int _motionUnits = 2;  // velocity = mm/s
    /**
     * Shared by all panels, one factory for each count of decimal places from 3 to 8; recalcUnits
     * picks one by the size of the value.
     */
    private static javax.swing.text.DefaultFormatterFactory DFF3
            = new javax.swing.text.DefaultFormatterFactory(
          new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("0.000")));
    private static javax.swing.text.DefaultFormatterFactory DFF4
            = new javax.swing.text.DefaultFormatterFactory(
          new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("0.0000")));
    private static javax.swing.text.DefaultFormatterFactory DFF5
            = new javax.swing.text.DefaultFormatterFactory(
          new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("0.00000")));
    private static javax.swing.text.DefaultFormatterFactory DFF6
            = new javax.swing.text.DefaultFormatterFactory(
          new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("0.000000")));
    private static javax.swing.text.DefaultFormatterFactory DFF7
            = new javax.swing.text.DefaultFormatterFactory(
          new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("0.0000000")));
    private static javax.swing.text.DefaultFormatterFactory DFF8
            = new javax.swing.text.DefaultFormatterFactory(
          new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("0.00000000")));

  /** Creates new form LevelTriggerPanel */
  public LevelTriggerPanel()
  {
    initComponents();
  }
  /**
   * Accepts unit codes 1 to 6 only and builds the label from the MotionUnits suffix, prefixed with
   * "m" for codes 1 to 3. For other codes the label goes blank and the previous unit and g flag
   * are kept. The fields are not recomputed here.
   */
  public void setMotionUnits(int unit, boolean g)
  {
      String s;
      if(unit >= 1 && unit <= 6)
      {
          _motionUnits = unit;
          _g = false;
          s = MotionUnits.UNIT_SUFFIX[unit];
          if (_motionUnits <= 3)
              s = "m"+s;

          // acceleration may be shown in g instead
          if(_motionUnits == MotionUnits.ACCELERATION && g)
          {
              // "g" replaces the whole label and sets _g, which makes the recalc methods divide or
              // multiply by CountConverter.GRAVITY instead of using the factor of 1000.
              s = "g";
              _g = true;
          }
      }
      else
      {
          s = " ";
      }
      _unitsLabel.setText(s);
  }
  /**
   * Changes only the label text; the unit code and g flag used in conversions stay as they were.
   */
  public void setMotionUnits(String s)
  {
      _unitsLabel.setText(s);
  }
  /**
   * Clamps to 0..100, then derives the units field from it with the current factor and unit.
   */
  public void setPercent(float percent)
  {
      if(percent > 100.0f)
          percent = 100.0f;
      if(percent < 0.0f)
          percent = 0.0f;
      _percentField.setValue(percent);
      recalcUnits();
  }
  /**
   * The field value must be a Number; out-of-range entries are clamped to 0..100 here rather than
   * rejected.
   */
  public float getPercent()
  {
      float f = ((Number)_percentField.getValue()).floatValue();
      if(f > 100.0f)
          f = 100.0f;
      if(f < 0.0f)
          f = 0.0f;
      return f;
  }
  /**
   * Does not refresh either field; call setPercent or recalcUnits afterwards for the new factor to
   * show.
   */
  public void setCountsToUnits(float f)
  {
      _countsToUnits = f;
  }
  public float getCountToUnits()
  {
      return _countsToUnits;
  }
  public void setTrigEnabled(boolean enabled)
  {
      _enabledCheck.setSelected(enabled);
  }
  public boolean isTrigEnabled()
  {
     return _enabledCheck.isSelected();
  }
  public void recalcPercent()
  {
      try
      {
          // Commits the typed text first so a partly edited value is used. If it can't be parsed,
          // the exception skips the update and the percent field keeps its old value.
          _unitsField.commitEdit();
          Number n = (Number)_unitsField.getValue();
          float units = n.floatValue();
          // Inverse of recalcUnits. With _countsToUnits 1e-6, full scale is 8.388607, so 4194.3035
          // typed gives 50000 here and 50 after the divide by 1000 below.
          float pc = (units * 100.0f)/(_countsToUnits*MAX_COUNTS);
          if (_motionUnits == MotionUnits.DISPLACEMENT  || _motionUnits == MotionUnits.VELOCITY ||
                  (_motionUnits == MotionUnits.ACCELERATION && _g == false))
              pc /= 1000.0f;
          if(_motionUnits == MotionUnits.ACCELERATION && _g == true)
              pc *= CountConverter.GRAVITY;
          // Only the upper bound is clamped here, so a negative entry stays negative until
          // getPercent clamps it on read.
          if(pc > 100)
              pc = 100;
          _percentField.setValue(pc);
      } catch (java.text.ParseException ex)
      {
          System.out.println(ex.getMessage());
      }
  }
  public void recalcUnits()
  {
      try
      {
          // Commits the percent text first; a parse failure leaves the units field unchanged.
          _percentField.commitEdit();
          Number n = (Number)_percentField.getValue();
          float pc = n.floatValue();
          // With _countsToUnits 1e-6, 50 percent gives 0.5 × 8.388607 = 4.1943035, then ×1000
          // below gives 4194.3035.
          float units = (pc * 0.01f)*(_countsToUnits*MAX_COUNTS);
          if (_motionUnits == MotionUnits.DISPLACEMENT  || _motionUnits == MotionUnits.VELOCITY ||
                  (_motionUnits == MotionUnits.ACCELERATION && _g == false))
              units *= 1000.0f;
          if (_motionUnits == MotionUnits.ACCELERATION && _g == true)
              units /= CountConverter.GRAVITY;
          JFormattedTextField.AbstractFormatterFactory aff = _unitsField.getFormatterFactory();
          DefaultFormatterFactory dff;
          // Smaller values get more decimal places so a low threshold does not show as zero. For
          // example, 0.05 takes DFF4 and shows as 0.0500, while 0.000002 falls through to DFF8.
          if(units >= 0.1f)
              dff = DFF3;
          else if (units >= 0.01f)
              dff = DFF4;
          else if (units >= 0.001)
              dff = DFF5;
          else if (units >= 0.0001)
              dff = DFF6;
          else if (units >= 0.00001)
              dff = DFF7;
          else
              dff = DFF8;
          // Compared by identity with the shared factories, so the formatter is reinstalled only
          // when the chosen precision changes.
          if(dff != aff)
              _unitsField.setFormatterFactory(dff);

          // Set after the factory so the value is formatted with the newly chosen pattern.
          _unitsField.setValue(units);
      } catch (java.text.ParseException ex)
      {
          System.out.println(ex.getMessage());
      }
  }
  /**
   * Passes the state on to each direct child so the check box, fields and labels follow the panel.
   */
  @Override
  public void setEnabled(boolean en)
  {
      super.setEnabled(en);
      for(Component c : getComponents())
      {
          c.setEnabled(en);
      }
  }

  /** This method is called from within the constructor to
   * initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is
   * always regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents()
  {
    _enabledCheck = new javax.swing.JCheckBox();
    _percentLabel = new javax.swing.JLabel();
    _unitsLabel = new javax.swing.JLabel();
    _percentField = new javax.swing.JFormattedTextField();
    _unitsField = new javax.swing.JFormattedTextField();

    _enabledCheck.setText(" ");
    _enabledCheck.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        _enabledCheckActionPerformed(evt);
      }
    });

    _percentLabel.setText("%");

    _unitsLabel.setText("mm/s");

    _percentField.setColumns(4);
    _percentField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(
      new javax.swing.text.NumberFormatter(new java.text.DecimalFormat(""))));
    _percentField.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        _percentFieldActionPerformed(evt);
      }
    });
    _percentField.addKeyListener(new java.awt.event.KeyAdapter()
    {
      public void keyReleased(java.awt.event.KeyEvent evt)
      {
        _percentFieldKeyReleased(evt);
      }
    });

    // This factory is replaced by one of DFF3 to DFF8 the first time recalcUnits runs.
    _unitsField.setColumns(8);
    _unitsField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(
            new javax.swing.text.NumberFormatter(new java.text.DecimalFormat(""))));
    _unitsField.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        _unitsFieldActionPerformed(evt);
      }
    });
    _unitsField.addKeyListener(new java.awt.event.KeyAdapter()
    {
      public void keyReleased(java.awt.event.KeyEvent evt)
      {
        _unitsFieldKeyReleased(evt);
      }
    });

    // Two rows: the check box with the percent field, then the units field, with both labels in a
    // column at the right.
    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
      .addGap(0, 0, 0)
      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
      .addGroup(layout.createSequentialGroup()
      .addComponent(_enabledCheck)
      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .addComponent(_percentField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
      .addComponent(_unitsField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
      .addGap(4, 4, 4)
      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(_unitsLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .addComponent(_percentLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      )
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
      .addComponent(_percentLabel)
      .addComponent(_percentField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
      .addComponent(_enabledCheck))
      .addGap(2, 2, 2)
      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
      .addComponent(_unitsLabel)
      .addComponent(_unitsField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
      )
    );
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Enter and every key release in one field recompute the other field, so each keystroke that
   * parses updates the pair.
   */
  private void _percentFieldActionPerformed(java.awt.event.ActionEvent evt) //GEN-FIRST:event__percentFieldActionPerformed
  {//GEN-HEADEREND:event__percentFieldActionPerformed
      recalcUnits();
  }//GEN-LAST:event__percentFieldActionPerformed

  private void _unitsFieldActionPerformed(java.awt.event.ActionEvent evt) //GEN-FIRST:event__unitsFieldActionPerformed
  {//GEN-HEADEREND:event__unitsFieldActionPerformed
      recalcPercent();
  }//GEN-LAST:event__unitsFieldActionPerformed

  private void _percentFieldKeyReleased(java.awt.event.KeyEvent evt) //GEN-FIRST:event__percentFieldKeyReleased
  {//GEN-HEADEREND:event__percentFieldKeyReleased
      recalcUnits();
  }//GEN-LAST:event__percentFieldKeyReleased

  private void _unitsFieldKeyReleased(java.awt.event.KeyEvent evt) //GEN-FIRST:event__unitsFieldKeyReleased
  {//GEN-HEADEREND:event__unitsFieldKeyReleased
      recalcPercent();
  }//GEN-LAST:event__unitsFieldKeyReleased

  private void _enabledCheckActionPerformed(java.awt.event.ActionEvent evt) //GEN-FIRST:event__enabledCheckActionPerformed
  {//GEN-HEADEREND:event__enabledCheckActionPerformed
  
  }//GEN-LAST:event__enabledCheckActionPerformed
  /**
   * Zeroes both fields directly without recalculating either one, unchecks the trigger and leaves
   * the panel enabled.
   */
  public void clear()
  {
      _enabledCheck.setSelected(false);
      _percentField.setValue(0.0f);
      _unitsField.setValue(0.0f);
      setEnabled(true);
  }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JCheckBox _enabledCheck;
  private javax.swing.JFormattedTextField _percentField;
  private javax.swing.JLabel _percentLabel;
  private javax.swing.JFormattedTextField _unitsField;
  private javax.swing.JLabel _unitsLabel;
  // End of variables declaration//GEN-END:variables
}
