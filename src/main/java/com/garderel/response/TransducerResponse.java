/*
 * Holds one transducer entry read from a response list line: polarity, output, natural frequency,
 * damping, equipment type and serial. parseEqlocl fills the fields from a single line, and
 * toString prints them with short labels.
 */
package com.garderel.response;

import com.garderel.util.SeisTokenizer;

import java.util.NoSuchElementException;

public class TransducerResponse {
    // fields read directly from eqloc.lst
    /**
     * Polarity.
     */
    public short fPolarity = 0;

    /**
     * Transducer output.
     */
    public float fOutput = 0.0f;

    /**
     * Natural frequency in Hz.
     */
    public float fFrequency = 0.0f;

    /**
     * Damping ratio.
     */
    public float fDamping = 0.0f;

    /**
     * Type of equipment.
     */
    public String fType = null;

    /**
     * Serial number of equipment.
     */
    public String fSerial = null;

    static final String DELIMITERS = " \t,";

    /**
     * Reads a short, three floats, then two strings, for example "1 0.3 1.0 0.7 L4C 1234". A type
     * or serial starting with "!" becomes "_". Missing tokens or a bad number raise a plain
     * Exception quoting the line, and fields assigned before the failure keep their new values.
     */
    public void parseEqlocl(String line) throws Exception {
        SeisTokenizer tokens = new SeisTokenizer(line, DELIMITERS);

        try {
            fPolarity = tokens.nextShort();
            fOutput = tokens.nextFloat();
            fFrequency = tokens.nextFloat();
            fDamping = tokens.nextFloat();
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
                "Pol:" + fPolarity + " Output:" + fOutput + " Freq:" + fFrequency + " Damping:" + fDamping +
                        " Type:" + fType + " Serial:" + fSerial;
        return s;
    }
}
