// Stand-in for the JMEP expression library (com.neemsoft.jmep), which no registry serves.
package com.neemsoft.jmep;

import java.util.ArrayList;

/**
 * An arithmetic expression over the names of an Environment: numbers, variables, constants,
 * + - * / ^ (right associative, above unary minus), brackets and function calls with
 * comma-separated arguments. It is parsed once; evaluate() reads the variables each time and
 * returns a Double.
 */
public class Expression {

    private interface Node {
        Object eval() throws XExpression;
    }

    private final String text;
    private final Environment env;
    private final Node root;
    private int pos = 0;

    public Expression(String expression, Environment env) throws XExpression {
        this.text = expression;
        this.env = env;
        root = parseSum();
        skipSpaces();
        if (pos < text.length()) {
            throw error("unexpected '" + text.charAt(pos) + "'");
        }
    }

    public Object evaluate() throws XExpression {
        return number(root.eval());
    }

    private static Double number(Object value) throws XExpression {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        throw new XExpression("not a number: " + value);
    }

    private XExpression error(String message) {
        return new XExpression(message + " at " + pos + " in \"" + text + "\"");
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean take(char c) {
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private Node parseSum() throws XExpression {
        Node left = parseProduct();
        while (true) {
            Node l = left;
            if (take('+')) {
                Node r = parseProduct();
                left = () -> number(l.eval()) + number(r.eval());
            } else if (take('-')) {
                Node r = parseProduct();
                left = () -> number(l.eval()) - number(r.eval());
            } else {
                return left;
            }
        }
    }

    private Node parseProduct() throws XExpression {
        Node left = parseUnary();
        while (true) {
            Node l = left;
            if (take('*')) {
                Node r = parseUnary();
                left = () -> number(l.eval()) * number(r.eval());
            } else if (take('/')) {
                Node r = parseUnary();
                left = () -> number(l.eval()) / number(r.eval());
            } else {
                return left;
            }
        }
    }

    private Node parseUnary() throws XExpression {
        if (take('-')) {
            Node n = parseUnary();
            return () -> -number(n.eval());
        }
        if (take('+')) {
            return parseUnary();
        }
        Node base = parsePrimary();
        if (take('^')) {
            Node exponent = parseUnary();
            return () -> Math.pow(number(base.eval()), number(exponent.eval()));
        }
        return base;
    }

    private Node parsePrimary() throws XExpression {
        skipSpaces();
        if (pos >= text.length()) {
            throw error("missing operand");
        }
        char c = text.charAt(pos);
        if (take('(')) {
            Node inner = parseSum();
            if (!take(')')) {
                throw error("missing ')'");
            }
            return inner;
        }
        if (Character.isDigit(c) || c == '.') {
            return parseNumber();
        }
        if (Character.isLetter(c) || c == '_') {
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
            String name = text.substring(start, pos);
            if (take('(')) {
                return parseCall(name);
            }
            VariableCB variable = env.variables.get(name);
            if (variable != null) {
                return variable::getValue;
            }
            if (env.constants.containsKey(name)) {
                Object value = env.constants.get(name);
                return () -> value;
            }
            throw error("unknown name " + name);
        }
        throw error("unexpected '" + c + "'");
    }

    private Node parseCall(String name) throws XExpression {
        FunctionCB function = env.functions.get(name);
        if (function == null) {
            throw error("unknown function " + name);
        }
        ArrayList<Node> args = new ArrayList<>();
        if (!take(')')) {
            do {
                args.add(parseSum());
            } while (take(','));
            if (!take(')')) {
                throw error("missing ')'");
            }
        }
        return () -> {
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = args.get(i).eval();
            }
            Object result = function.call(values);
            if (result == null) {
                throw new XExpression(name + " cannot take these arguments");
            }
            return result;
        };
    }

    private Node parseNumber() throws XExpression {
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        // An exponent only when digits follow it.
        if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
            int p = pos + 1;
            if (p < text.length() && (text.charAt(p) == '+' || text.charAt(p) == '-')) {
                p++;
            }
            if (p < text.length() && Character.isDigit(text.charAt(p))) {
                pos = p;
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                    pos++;
                }
            }
        }
        try {
            Double value = Double.valueOf(text.substring(start, pos));
            return () -> value;
        } catch (NumberFormatException e) {
            throw error("bad number " + text.substring(start, pos));
        }
    }
}
