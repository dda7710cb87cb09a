// Stand-in for Flanagan's complex polynomial class (flanagan.complex), which no registry serves.
package flanagan.complex;

/** A polynomial with complex coefficients, the constant term first. */
public class ComplexPoly {
    private final Complex[] coeffs;

    public ComplexPoly(Complex constant) {
        this(new Complex[] {constant});
    }

    public ComplexPoly(Complex[] coefficients) {
        coeffs = coefficients.clone();
    }

    /** The polynomial (x - r0)(x - r1)... of the given roots. */
    public static ComplexPoly rootsToPoly(Complex[] roots) {
        org.apache.commons.math3.complex.Complex[] p = {org.apache.commons.math3.complex.Complex.ONE};
        for (Complex root : roots) {
            org.apache.commons.math3.complex.Complex[] q = new org.apache.commons.math3.complex.Complex[p.length + 1];
            q[p.length] = p[p.length - 1];
            q[0] = p[0].multiply(root.c).negate();
            for (int i = 1; i < p.length; i++) {
                q[i] = p[i - 1].subtract(p[i].multiply(root.c));
            }
            p = q;
        }
        Complex[] result = new Complex[p.length];
        for (int i = 0; i < p.length; i++) {
            result[i] = new Complex(p[i]);
        }
        return new ComplexPoly(result);
    }

    /** The coefficients themselves, not a copy. */
    public Complex[] polyNomReference() {
        return coeffs;
    }

    public Complex evaluate(Complex x) {
        org.apache.commons.math3.complex.Complex sum = org.apache.commons.math3.complex.Complex.ZERO;
        for (int i = coeffs.length - 1; i >= 0; i--) {
            sum = sum.multiply(x.c).add(coeffs[i].c);
        }
        return new Complex(sum);
    }

    public ComplexPoly times(double factor) {
        Complex[] result = new Complex[coeffs.length];
        for (int i = 0; i < coeffs.length; i++) {
            result[i] = new Complex(coeffs[i].c.multiply(factor));
        }
        return new ComplexPoly(result);
    }
}
