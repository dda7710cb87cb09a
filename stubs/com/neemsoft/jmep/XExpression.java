// Stand-in for the JMEP expression library (com.neemsoft.jmep), which no registry serves.
package com.neemsoft.jmep;

/** An expression that cannot be parsed or evaluated. */
public class XExpression extends Exception {
    public XExpression(String message) {
        super(message);
    }
}
