/*
 * Holds one recorder entry read from a response list line: polarity, output, high and low cutoff
 * frequencies with their orders, equipment type and serial. parseEqlocl fills the fields from a
 * single line, and toString prints them with short labels.
 */
package com.garderel.response;

import com.garderel.util.SeisTokenizer;

import java.util.NoSuchElementException;

public class RecorderResponse {
    // fields read directly from eqloc.lst
    /**
     * Polarity.
     */
    public short fPolarity;

    /**
     * Recorder output.
     */
    public float fOutput;

    /**
     * High pass frequency cutoff in Hz.
     */
    public float fHiFreq;

    /**
     * High pass order.
     */
    public float fHiOrder;

    /**
     * Low pass frequency cutoff in Hz.
     */
    public float fLoFreq;

    /**
     * Low pass order.
     */
    public float fLoOrder;

    /**
     * Type of equipment.
     */
    public String fType;

    /**
     * Serial number of equipment.
     */
    public String fSerial;

    /**
     * Tokens may be separated by any mix of spaces, tabs and commas.
     */
    static final String DELIMITERS = " \t,";

    /**
     * Reads a short, five floats, then two strings, in that order; for example "1 2.5 0.1 2 50 4
     * L4C 1234". A type or serial beginning with "!" is stored as "_". Too few tokens or a bad
     * number raises a plain Exception quoting the line, and fields already assigned before the
     * failure keep their new values.
     */
    public void parseEqlocl(String line) throws Exception {
        SeisTokenizer tokens = new SeisTokenizer(line, DELIMITERS);

        try {
            fPolarity = tokens.nextShort();
            fOutput = tokens.nextFloat();
            fHiFreq = tokens.nextFloat();
            fHiOrder = tokens.nextFloat();
            fLoFreq = tokens.nextFloat();
            fLoOrder = tokens.nextFloat();
            fType = tokens.nextToken();
            if (fType.startsWith("!"))
                fType = "_";

            fSerial = tokens.nextToken();
            if (fSerial.startsWith("!"))
                fSerial = "_";
        } catch (NoSuchElementException nsee) {
            throw new Exception("Not enough elements in line \"" + line + "\"");
        } catch (NumberFormatException nfe) {
            throw new Exception("A non-number element on line \"" + line + "\"");
        }

    }

    @Override
    public String toString() {
        String s =
                "Pol:" + fPolarity + " Output:" + fOutput + " HiFreq:" + fHiFreq + " HiOrder:" + fHiOrder +
                        " LoFreq:" + fLoFreq + " LoOrder:" + fLoOrder + " Type:" + fType + " Serial:" + fSerial;
        return s;
    }
}
