// Stand-in for the JMEP expression library (com.neemsoft.jmep), which no registry serves.
package com.neemsoft.jmep;

/** Supplies a variable's value each time an expression is evaluated. */
public interface VariableCB {
    Object getValue();
}
