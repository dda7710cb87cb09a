/*
 * Provides a text field for numbers that filters typed keys to digits, minus, point and control
 * characters, and converts its text to and from int, float and double. Double and float values go
 * through a SeisFormat with a fixed number of decimals when one is set, and otherwise through
 * plain string concatenation. Reads fall back to 0 when the text does not parse. Static helpers
 * give a JFormattedTextField a NumberFormatter and read its committed value.
 */
package com.garderel.gui;

import com.garderel.util.SeisFormat;

import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class NumField extends JTextField {

    String fValidChars = "1234567890-.";
    SeisFormat fFormat = null;

    public NumField() {
        super("");
    }

    public NumField(int initVal, int numDigits, boolean editable) {
        super("" + initVal, numDigits);
        setEditable(editable);
    }

    /**
     * The initial value is set while fFormat is still null, so it appears as plain concatenation.
     * The pattern, e.g. "%.2f" for decPlaces 2, applies to later setValue calls.
     */
    public NumField(double initVal, int numDigits, int decPlaces, boolean editable) {
        super(numDigits);
        setValue(initVal);
        setEditable(editable);
        fFormat = new SeisFormat("%." + decPlaces + "f");
    }

    public void setDecPlaces(int n) {
        fFormat = new SeisFormat("%." + n + "f");
    }

    //--------------------------------------------------
    // Public methods 
    //--------------------------------------------------
    public final void setValue(int val) {
        setText("" + val);
    }

    public void setValue(double val) {
        String str;
        if (fFormat != null) {
            str = fFormat.form(val);
        } else {
            str = "" + val;
        }
        setText(str);
    }

    public void setValue(float val) {
        String str;
        if (fFormat != null) {
            str = fFormat.form(val);
        } else {
            str = "" + val;
        }
        setText(str);
    }

    /**
     * Any text that is not a plain integer, including empty text, "1.5" or a lone "-", yields 0.
     */
    public int getInt() {
        try {
            return Integer.parseInt(getText());
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    public double getDouble() {
        try {
            return Double.parseDouble(getText());
        } catch (NumberFormatException nfe) {
            return 0.;
        }
    }

    public float getFloat() {
        return (float) getDouble();
    }

    // Only digits, '-', '.' and control characters may be typed
    @Override
    protected void processComponentKeyEvent(KeyEvent e) {
        // Only KEY_TYPED events are filtered; pressed and released events, such as arrow keys and
        // shortcuts, pass through unchanged.
        boolean ok = false;
        if (e.getID() == KeyEvent.KEY_TYPED) {
            for (int i = 0; i < fValidChars.length(); i++) {
                if (e.getKeyChar() == fValidChars.charAt(i)) {
                    ok = true;
                }
                if (Character.isISOControl(e.getKeyChar())) {
                    ok = true;
                }
            }
            if (!ok) {
                e.consume();
                return;
            }
        }
        super.processComponentKeyEvent(e);
    }

    /**
     * intDigits and decimalDigits cap the integer and fraction digits of a number format taken
     * from the default locale.
     */
    public static void formatNumberField(JFormattedTextField f, int intDigits, int decimalDigits) {

        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(decimalDigits);
        nf.setMaximumIntegerDigits(intDigits);

        DefaultFormatterFactory dff = new DefaultFormatterFactory(new NumberFormatter(nf));

        f.setFormatterFactory(dff);

    }

    /**
     * Empty text yields 0 without committing. Otherwise commitEdit parses the text into the
     * field's value; a ParseException is printed and leaves the result at 0.
     */
    public static float getFloat(JFormattedTextField ftf) {
        float f = (float) 0.0;

        try {
            if (ftf.getText().isEmpty()) {
                f = (float) 0.0;
            } else {
                // commitEdit() throws a ParseException for text it doesn't recognise as valid
                ftf.commitEdit();
                Number n = (Number) ftf.getValue();
                if (n != null) {
                    f = n.floatValue();
                }
            }
        } catch (ParseException e) {
            e.printStackTrace(System.out);
            System.out.println(e.getMessage() + " Text=[" + ftf.getText() + "]");
        }

        return f;
    }

    /**
     * Unlike getFloat, empty text is not special-cased and goes to commitEdit; a ParseException is
     * printed and 0 returned.
     */
    public static int getInt(JFormattedTextField ftf) {

        int i = 0;
        try {
            ftf.commitEdit();  // ParseException!
            Number n = (Number) ftf.getValue();
            i = n.intValue();
        } catch (ParseException e) {
            e.printStackTrace(System.out);
            System.out.println(e.getMessage());
        }
        return i;
    }
}
