// Stand-in for Flanagan's complex-number class (flanagan.complex), which no registry serves.
// The arithmetic is handed on to commons-math3.
package flanagan.complex;

/** An immutable complex number. */
public class Complex {
    final org.apache.commons.math3.complex.Complex c;

    Complex(org.apache.commons.math3.complex.Complex c) {
        this.c = c;
    }

    public Complex(double real) {
        this(real, 0.0);
    }

    public Complex(double real, double imag) {
        this(new org.apache.commons.math3.complex.Complex(real, imag));
    }

    public double getReal() {
        return c.getReal();
    }

    public Complex over(Complex divisor) {
        return new Complex(c.divide(divisor.c));
    }

    public Complex times(Complex factor) {
        return new Complex(c.multiply(factor.c));
    }

    public Complex conjugate() {
        return new Complex(c.conjugate());
    }

    public double abs() {
        return c.abs();
    }
}
