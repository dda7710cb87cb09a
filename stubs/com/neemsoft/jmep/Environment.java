// Stand-in for the JMEP expression library (com.neemsoft.jmep), which no registry serves.
package com.neemsoft.jmep;

import java.util.HashMap;

/** The names an expression may use: variables, constants and functions. */
public class Environment {
    final HashMap<String, VariableCB> variables = new HashMap<>();
    final HashMap<String, Object> constants = new HashMap<>();
    final HashMap<String, FunctionCB> functions = new HashMap<>();

    public void addVariable(String name, VariableCB cb) {
        variables.put(name, cb);
    }

    public void addConstant(String name, Object value) {
        constants.put(name, value);
    }

    public void addFunction(String name, FunctionCB cb) {
        functions.put(name, cb);
    }
}
