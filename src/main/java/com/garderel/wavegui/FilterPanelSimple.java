/*
 * Shows a filter band as one white bold line such as "Filtered from 0.5 to 10 Hz", writing each
 * frequency without trailing zeros.
 */
package com.garderel.wavegui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.math.BigDecimal;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;

//=============================================================================================
/**
 * Panel showing the high and low frequency filter range as text
 */

public class FilterPanelSimple extends JPanel{
   
   static final Font FONT = new Font("Sanserif", Font.BOLD, 16);
   private JLabel _label = new JLabel();
   
   public FilterPanelSimple()
   {
      super();
      
      this.add(_label);
      
      for(Component c: getComponents()){
         c.setFont(FONT);
         c.setForeground(Color.white);
      }
   }
   
   /**
    * Each value is rounded to four decimals in the root locale so BigDecimal can parse the dot,
    * then trailing zeros are stripped: 0.5 becomes "0.5", and 10 gives "1E+1", which toPlainString
    * turns back into "10".
    */
   public void setValues(float highPass, float lowPass){
      BigDecimal number = new BigDecimal(String.format(Locale.ROOT, "%.4f", highPass));
      String h = number.stripTrailingZeros().toPlainString();
      number = new BigDecimal(String.format(Locale.ROOT, "%.4f", lowPass));
      String l = number.stripTrailingZeros().toPlainString();
      _label.setText("Filtered from " + h + " to " + l + " Hz");
   }
   
   /**
    * Also changes the text shown on screen.
    */
   public String getText(float highPass, float lowPass){
      setValues(highPass, lowPass);
      return _label.getText();
   }
}
