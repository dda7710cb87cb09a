/*
 * Evaluates a formula given as text against the numeric fields of this object. The constructor
 * binds variable names to callbacks that read those fields, adds the constant e and four one-line
 * math functions, then parses the equation once. Callers set the fields and call calculate, which
 * can be repeated with new values without parsing again. Evaluating A0 or logA0 also updates the
 * a0 field.
 */
package com.garderel.parser;

import com.neemsoft.jmep.Environment;
import com.neemsoft.jmep.Expression;
import com.neemsoft.jmep.FunctionCB;
import com.neemsoft.jmep.VariableCB;
import com.neemsoft.jmep.XExpression;

/**
 * Fields are public and read only when the expression is evaluated, so changing a field after
 * construction affects the next calculate call.
 */
public class Parser
{
    public double traceAmplitude;
    public double waRatio;
    public double groundAmplitude;
    public double period;
    public double surfaceWaveAmplitude;
    public double delta;
    public double distance;
    /**
     * a0 has no variable name of its own; wdAttenuationFactor writes it each time A0 or logA0 is
     * evaluated.
     */
    public double a0;
    public double p1;
    public double D;
    public double E;
    public double A;

    public double focalDistance;

    /**
     * Each Parser has its own Environment, so variable callbacks always read this instance's
     * fields.
     */
    private Environment env = new Environment();
    private Expression expression = null;

    public Parser(String equation) throws XExpression
    {
        // Each callback returns the current field value autoboxed to Double at evaluation time,
        // not at parse time.
        env.addVariable("At", new VariableCB() {
            @Override
            public Object getValue() {return traceAmplitude;}
        });
        env.addVariable("A0", new VariableCB() {
            @Override
            public Object getValue() {return wdAttenuationFactor();}
        });
        env.addVariable("p1", new VariableCB() {
            @Override
            public Object getValue() {return p1;}
        });
        env.addVariable("R", new VariableCB() {
            @Override
            public Object getValue() {return waRatio;}
        });
        env.addVariable("Rf", new VariableCB() {
            @Override
            public Object getValue() {return focalDistance;}
        });
        env.addVariable("Ap", new VariableCB() {
            @Override
            public Object getValue() {return groundAmplitude;}
        });
        env.addVariable("T", new VariableCB() {
            @Override
            public Object getValue() {return period;}
        });
        env.addVariable("Q", new VariableCB() {
            @Override
            public Object getValue() {return qAttenuationFactor();}
        });
        env.addVariable("As", new VariableCB() {
            @Override
            public Object getValue() {return surfaceWaveAmplitude;}
        });
        env.addVariable("delta", new VariableCB() {
            @Override
            public Object getValue() {return delta;}
        });
        env.addVariable("D", new VariableCB() {
            @Override
            public Object getValue() {return D;}
        });
        env.addVariable("E", new VariableCB() {
            @Override
            public Object getValue() {return E;}
        });
        env.addVariable("A", new VariableCB() {
            @Override
            public Object getValue() {return A;}
        });
        // logA0 and A0 call the same method, so both names give the same value.
        env.addVariable("logA0", new VariableCB() {
            @Override
            public Object getValue() {return wdAttenuationFactor();}
        });
        
        env.addConstant("e", 2.718281828459045);
        
        //log10(val)
        env.addFunction("log", new FunctionCB() {
            public Object call(Object[] pars)
            {
                if (pars == null) return null;
                // Wrong arity or a missing argument array makes the function return null instead
                // of a number.
                if (pars.length != 1) return null;
                
                // Only Double, Integer and Float are accepted; any other Number type, such as
                // Long, returns null.
                if (!(pars[0] instanceof Double) 
                && !(pars[0] instanceof Integer) 
                && !(pars[0] instanceof Float))
                    return null;
                
                double val = ((Number)pars[0]).doubleValue();
                
                // Zero yields -10 instead of -Infinity, boxed as a Double.
                // Negative input yields NaN from Math.log10.
                if (val == 0) return -10.0;
                
                // For example, log(1000) gives 3.0.
                return Math.log10(val);
            }            
        });
        
        //ln(val)
        env.addFunction("ln", new FunctionCB() {
            public Object call(Object[] pars)
            {
                if (pars == null) return null;
                if (pars.length != 1) return null;
                
                if (!(pars[0] instanceof Double) 
                && !(pars[0] instanceof Integer) 
                && !(pars[0] instanceof Float))
                    return null;
                
                double val = ((Number)pars[0]).doubleValue();
                
                // ln(0) also gives -10.0, the same value as log(0), rather than a natural-log
                // equivalent.
                if (val == 0) return -10.0;
                
                return Math.log(val);
            }            
        });
        
        //power(base, exp)
        env.addFunction("power", new FunctionCB() {
            public Object call(Object[] pars)
            {
                if (pars == null) return null;
                if (pars.length != 2) return null;
                
                if (!(pars[0] instanceof Double) 
                && !(pars[0] instanceof Integer) 
                && !(pars[0] instanceof Float))
                    return null;
                if (!(pars[1] instanceof Double) 
                && !(pars[1] instanceof Integer) 
                && !(pars[1] instanceof Float))
                    return null;
                
                double val1 = ((Number)pars[0]).doubleValue();
                double val2 = ((Number)pars[1]).doubleValue();

                // For example, power(2, 10) gives 1024.0; a negative base with a fractional
                // exponent gives NaN.
                return Math.pow(val1, val2);
            }            
        });

        //sqrt(val)
        env.addFunction("sqrt", new FunctionCB() {
            public Object call(Object[] pars)
            {
                if (pars == null) return null;
                if (pars.length != 1) return null;
                
                if (!(pars[0] instanceof Double) 
                && !(pars[0] instanceof Integer) 
                && !(pars[0] instanceof Float))
                    return null;
                
                // A negative argument gives NaN from Math.sqrt.
                return Math.sqrt((((Number)pars[0]).doubleValue()));
            }            
        });

        // Parsing happens here, so a syntax error in the equation is thrown as XExpression from
        // the constructor.
        expression = new Expression(equation, env);
    }

    public double calculate() throws XExpression
    {
        // The result is cast to Double and unboxed, so the equation must evaluate to a Double
        // value.
        return (Double)expression.evaluate();
    }
    
    private double wdAttenuationFactor()
    {
        double value;
        // A distance of exactly zero is special-cased, because Math.log(0) would give negative
        // infinity.
        if(distance == 0)
        {
            value = 1.4;
        }
        else
        {
            // Base-10 log through natural logs; for distance 100 this is 2 + 0.301 + 0.7 = 3.001.
            value = Math.log(distance)/Math.log(10) + 0.00301*distance + 0.7;
        }
        // The stored a0 is rounded to float precision, while the returned value keeps full double
        // precision.
        a0 = (float)value;
        return value;
    }

    private double qAttenuationFactor()
    {
        // Q always evaluates to 0.0 whatever the field values.
        return 0.0;
    }
}
