/*
 * Provides a numeric text field with optional bounds and a fixed number of decimal places. It can
 * also serve as a combo box editor. Inserted text keeps only digits, a decimal point and a leading
 * minus, and test then rebuilds the text, drops extra decimals and cuts digits until the value
 * fits under the maximum, writing any change back with setText. On focus loss the text is
 * rewritten in canonical form through getDouble or getInt.
 */
package com.garderel.gui.checkedtext;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import java.util.Locale;

import javax.swing.ComboBoxEditor;

public class NumTextField extends CheckedText implements ComboBoxEditor, FocusListener {
    /**
     * Infinite defaults leave the field unbounded; a negative minimum is also what allows a
     * leading minus.
     */
    double fMin = Double.NEGATIVE_INFINITY;
    double fMax = Double.POSITIVE_INFINITY;
    int fDecPlaces = 3;
    boolean fLeadingZeroes = false;

    public NumTextField(int cols) {
        super(cols);
    }

    public NumTextField(double initVal, int numDigits, int decPlaces, boolean leadingZeroes) {
        super(numDigits);
        // Set before setDouble because setDouble reads fDecPlaces to build its pattern.
        setLeadingZeroes(leadingZeroes);
        setDecPlaces(decPlaces);
        setDouble(initVal);
    }

    public NumTextField(double initVal, int numDigits, int decPlaces) {
        this(initVal, numDigits, decPlaces, false);
    }

    public final void setLeadingZeroes(boolean leadingZeroes) {
        fLeadingZeroes = leadingZeroes;
    }

    public void setMin(double min) {
        fMin = min;
    }

    public void setMax(double max) {
        fMax = max;
    }

    public void setDecPlaces(int places) {
        fDecPlaces = places;
    }

    public void setValue(int val) { setInt(val); }
    public void setValue(double val) { setDouble(val); }

    public void setFloat(float f) {
        setDouble(f);
    }

    public final void setDouble(double d) {
        String fmt = "%." + fDecPlaces + "f";
        // Locale.ROOT keeps '.' as the decimal mark, which filter, test and parseDouble depend on;
        // for example, with 3 places, 2.5 becomes "2.500".
        String txt = String.format(Locale.ROOT, fmt, d);
        setText(txt);
    }

    public void setInt(int i) {
        String fmt;
        if (fLeadingZeroes) {
            // The width is the column count, so with 5 columns 42 becomes "00042" or "   42";
            // filter then drops the padding spaces on insert, while zero padding is kept.
            fmt = "%0" + getColumns() + "d";
        } else {
            fmt = "%" + getColumns() + "d";
        }
        String txt = String.format(fmt, i);
        setText(txt);
    }

    /**
     * Uses the integer path only when no decimal places are allowed, so a value such as 3.7 is cut
     * to 3 by getInt.
     */
    public void format() {
        if (fDecPlaces > 0) {
            double d = getDouble();
            setDouble(d);
        } else {
            int i = getInt();
            setInt(i);
        }
    }

    /**
     * When the text is not OK, this gives 0, or the minimum if 0 is out of range; for example,
     * with a minimum of 5 it returns 5.
     */
    public double getDouble() {
        double d = 0;
        if (isOK()) {
            d = Double.parseDouble(getText());
        } else {
            if (fMin > d || fMax < d) {
                d = fMin;
            }
        }
        return d;
    }

    public float getFloat() {
        return (float) getDouble();
    }

    public int getInt() {
        return (int) getDouble();
    }

    public boolean test(String txt) {
        String  txt2 = "";
        boolean changed = false;
        int     dotCount = 0;
        int     decPlaces = 0;

        for (int i = 0; i < txt.length(); i++) {
            boolean ok = false;
            char c = txt.charAt(i);

            // A minus is kept only as the first character and only when negative values are
            // allowed.
            if (i == 0 && c == '-' && fMin < 0. && dotCount == 0) {
                txt2 += c;
                ok = true;
            }

            if (dotCount == 0 && c == '.' && fDecPlaces > 0) {
                txt2 += c;
                dotCount++;
                ok = true;
            }

            if (Character.isDigit(c)) {
                if (dotCount > 0) {
                    decPlaces++;
                }

                // Digits after the point beyond fDecPlaces are dropped; for example, with 2 places
                // "1.2345" becomes "1.23".
                if (dotCount == 0 || decPlaces <= fDecPlaces) {
                    txt2 += c;
                    ok = true;
                }
            }

            if (ok == false) {
                changed = true;
            }
        }
        double f;
        // Removes trailing characters until the value no longer exceeds the maximum; for example,
        // with a maximum of 100, "150" becomes "15". Text such as "" or "-" cannot be parsed and
        // fails with "Not a number".
        do {
            try {
                f = Double.parseDouble(txt2);
            } catch (NumberFormatException nfe) {
                if (changed) {
                    setText(txt2);
                }
                fFailureReason = "Not a number";
                return false;
            }

            if (f > fMax) {
                if ((txt2.length() > 0)) {
                    changed = true;
                    txt2 = txt2.substring(0, txt2.length() - 1);
                }
            }
        } while ((f > fMax) && (txt2.length() > 0));

        if (f < fMin) {
            if (changed) {
                setText(txt2);
            }
            fFailureReason = "Below minimum";
            return false;
        }

        if (changed) {
            setText(txt2);
        }
        return true;
    }

    public String filter(String txt, int offset) {
        String txt2 = "";

        for (int i = 0; i < txt.length(); i++) {
            char c = txt.charAt(i);

            if (Character.isDigit(c)) {
                txt2 += c;
                continue;
            }

            if (c == '.' && fDecPlaces > 0) {
                txt2 += c;
                continue;
            }

            // The offset is the document position, so a minus is accepted only at the very start
            // of the text.
            if (c == '-' && fMin < 0. && offset+i == 0) {
                txt2 += c;
            }
        }
        return txt2;
    }


    /**
     * Recomputes fIsOK straight from the current text: it must be non-empty, parse as a double and
     * lie within the minimum and maximum.
     */
    public boolean isOk() {
        fIsOK = false;
        String txt = getText();
        if (txt == null || txt.length() == 0) {
            return false;
        }
        double d;
        try {
            d = Double.parseDouble(txt);
        } catch (NumberFormatException nfe) {
            return false;
        }
        if (d  < fMin || d > fMax) {
            return false;
        }
        fIsOK = true;
        return true;
    }

    public Component getEditorComponent() {
        return this;
    }
    public Object getItem() {
        return getText();
    }
    /**
     * Parses the item's string form as a double, so a non-numeric item makes Double.parseDouble
     * throw NumberFormatException.
     */
    public void setItem(Object anObject) {
        if (anObject != null) {
            setValue(Double.parseDouble(anObject.toString()));
        }
    }

    public void focusGained(FocusEvent e) {
        if (getText() != null) {
            select(0, getText().length());
        }
    }

    /**
     * Canonicalises the text when focus leaves, for example "2.5" becomes "2.500" with 3 decimal
     * places.
     */
    public void focusLost(FocusEvent e) {
        format();
    }
}
