/*
 * Checked exception with an optional message; both constructors only pass through to Exception.
 */
package com.garderel.seismology.hypocenter;

public class BadLocationException extends Exception {
    public BadLocationException() {
        super();
    }

    public BadLocationException(String msg) {
        super(msg);
    }
}
