package com.garderel.gui;

import com.garderel.gui.checkedtext.NumTextField;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * a numeric text field object that formats its value with a DecimalFormat
 *
 */
public final class DecimalFormatNumField extends NumTextField implements KeyListener {
    /**
     * English symbols make the decimal separator always '.', whatever the default locale. Pattern
     * "0" shows no fraction until setDecPlaces raises the maximum.
     */
    DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance( Locale.ENGLISH ));
    /**
     * Cached number. getValue returns this, not a fresh parse of the text.
     */
    double  value;

   /**
    * creates a numeric text field
    */
    public DecimalFormatNumField (  int numCols) {

        super( numCols);
    }

    /**
    * creates a numeric text field
    */
    public DecimalFormatNumField (  double initVal, int numCols, int decPlaces, int alignment) {

        super(numCols);

        setColumns(numCols);
        setEditable(true);

        setDecPlaces(decPlaces  );
        setValue(initVal);
        setHorizontalAlignment(alignment );
    }

    /**
    * creates a numeric text field. numCols is the width and decPlaces is the number of
    * decimal places; the initial value is 0.
    */
    public  DecimalFormatNumField(int numCols, int decPlaces) {

        this (0d, numCols, decPlaces, LEFT);
    }

    /**
    * creates a numeric text field. numCols is the width, decPlaces is the number of
    * decimal places and initVal is the initial value of the field.
    */
    public  DecimalFormatNumField( double initVal, int numCols, int decPlaces) {

        this (initVal, numCols, decPlaces, LEFT);
    }

    public void     setDecPlaces			(int n)     {
        super.setDecPlaces(n);
        // Only the maximum is set, so trailing zeros are dropped: with 3 places, 1.5 shows as
        // "1.5".
        df.setMaximumFractionDigits(n);
    }

    public void setValue(double val) {
        value = val;
        String str = df.format(val);
        setText (str);
    }
    public void	    setValue			(int val)   {
         value = val;
         String str = df.format(val);
         setText (str);
    }
    public void setValue(float val) {
     value = val;
     String str = df.format(val);
     setText (str);
    }

    /**
     * Redraws the text from the cached value with the current decimal places.
     */
    public void format() {
        setValue(value);
    }

    public double getValue() {

        return value ;
    }

    public void keyReleased(KeyEvent e) {
        // When registered as a key listener, this keeps the cache in step with the typed text.
        value = getDouble();
    }

    public void clearValue() {
        // The cache becomes 0 while the text stays empty.
        value = 0d;
         setText ("");
    }

}
