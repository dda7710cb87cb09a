// Stand-in for the JMEP expression library (com.neemsoft.jmep), which no registry serves.
package com.neemsoft.jmep;

/** A function of an expression; it returns null when it cannot take the given parameters. */
public interface FunctionCB {
    Object call(Object[] pars);
}
