/*
 * Builds a Swing form for editing a channel set's pole-zero response: a normalization factor field
 * plus grids of real/imaginary text fields, seven rows for poles and five for zeros. The
 * constructor creates every text field, so fillFields and fillChannel can be called any time after
 * construction. fillFields copies the channel set's values into the form in %.5e notation.
 * fillChannel parses the form back, replacing the pole and zero lists with the non-blank,
 * parseable rows in row order.
 */
package com.garderel.wavegui;

import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;

import java.awt.Font;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SitePropertiesPanel extends JPanel  {
   /**
    * Each inner array is one row: index 0 holds the real part and index 1 the imaginary part. The
    * row counts cap how many poles (7) and zeros (5) can be shown or entered. The cells stay null
    * until makeRows fills them.
    */
   JTextField [][] fPoles = new JTextField[7][2], fZeros = new JTextField[5][2];
   JTextField fNormalizationFactor = new JTextField(10);


   static final Font HEADING_FONT = new Font ("SansSerif", Font.PLAIN, 12);

   public SitePropertiesPanel () {

      final JPanel p = new JPanel ();
      p.setLayout (new BoxLayout (p, BoxLayout.Y_AXIS));
      JPanel subPanel = new JPanel ();
      subPanel.add (new JLabel ("Normalization Factor"));
      p.add (subPanel);

      p.add (fNormalizationFactor);

      JLabel jLabel = new JLabel ("Poles");
      subPanel = new JPanel ();
      subPanel.add (jLabel);
      p.add (subPanel);

      JPanel headings = makeHeadings ();

      p.add (headings);

      makeRows (fPoles, p);

      // A fresh headings panel is needed because a Swing component can sit in only one parent, so
      // adding the first one again would move it out of the poles section.
      headings = makeHeadings ();
      subPanel = new JPanel ();
      subPanel.add (new JLabel ("Zeros"));
      p.add (subPanel);
      p.add (headings);

      makeRows (fZeros, p);


      add (p);
   
   }
   
   private JPanel makeHeadings () {
       final JPanel headings = new JPanel();
       
       JLabel realLabel = new JLabel ("real");
       JLabel imagLabel = new JLabel ("imag");
       realLabel.setFont (HEADING_FONT);
       imagLabel.setFont (HEADING_FONT);
       realLabel.setBackground (null);
       realLabel.setBorder (null);
       imagLabel.setBackground (null);
       imagLabel.setBorder (null);
       
       headings.add (realLabel);
       headings.add (imagLabel);
       
       return headings;
       
   }

   private void makeRows(JTextField[][] rows, JPanel parent) {
       for (JTextField[] row : rows) {
           JPanel p = new JPanel ();
           JTextField n1 = new JTextField(10), n2 = new JTextField(10);
           n1.setHorizontalAlignment(JTextField.RIGHT);

           p.add(n1);
           p.add(n2);
           parent.add (p);

           // The new fields are stored into the caller's array, so the same JTextField objects are
           // both displayed and later read by getComplexNums.
           row[0] = n1;
           row[1] = n2;
       }
   }

   public boolean fillChannel (Channel chan) {
      boolean changed = false;
      ChannelSet cs = chan.getChannelSet ();

      // Poles and zeros are replaced on every call, with empty lists when every row is blank. A
      // normalization factor that does not parse leaves the channel set's existing factor
      // untouched.
      cs.setPoles (getComplexNums (fPoles));
      cs.setZeros(getComplexNums (fZeros));
      try {
         cs.setNormalizingFactor (Float.parseFloat (fNormalizationFactor.getText ()));
      } catch (NumberFormatException e) {
      }


      return true;
   }

   public void fillFields (Channel chan) {
      ChannelSet cs = chan.getChannelSet ();

      setComplexNums (cs.getPoles (), fPoles);
      setComplexNums (cs.getZeros (), fZeros);
      fNormalizationFactor.setText (String.format ("%.5e",cs.getNormalizingFactor ()));
   }

   private ArrayList<double []> getComplexNums(JTextField[][] fields) {
        ArrayList<double[]> complexNums = new ArrayList<double[]>();

        for (JTextField[] t : fields){
            // A row counts only if at least one side has text. A blank side is written back into
            // the field as "0", so real "1.5" with an empty imag yields {1.5, 0.0} and the form
            // then shows "0". A row such as "abc"/"2" is dropped silently.
            if (t[0].getText().length() > 0 || t[1].getText().length() > 0) {
                try {
                    if (t[0].getText().isEmpty()) {
                        t[0].setText("0");
                    }
                    if (t[1].getText().isEmpty()) {
                        t[1].setText("0");
                    }

                    double real = Double.parseDouble(t[0].getText());
                    double imag = Double.parseDouble(t[1].getText());
                    double[] d = new double[]{real, imag};

                    complexNums.add(d);
                } catch (NumberFormatException e) {
                    // ignore the bad ones
                }
            }
        }
        return complexNums;
   }

   /**
    * A null list leaves every field as it was. Values beyond the number of rows are dropped, and
    * rows beyond the list are cleared.
    */
   private void setComplexNums(ArrayList<double[]> nums, JTextField[][] fields) {

        if (nums == null)
            return;

        for (int i = 0; i < fields.length; i++) {
            if (i < nums.size()) {
                fields[i][0].setText(String.format("%.5e", nums.get(i)[0]));
                fields[i][1].setText(String.format("%.5e", nums.get(i)[1]));
            } else {
                fields[i][0].setText("");
                fields[i][1].setText("");
            }
        }
   }

   public static void main (String [] args) {
       JPanel p = new SitePropertiesPanel ();
       JFrame f = new JFrame ();
       f.setContentPane (p);
       f.setSize (f.getPreferredSize ());
       f.setVisible (true);
   }
}
