package unnamed;

/**
 * A class representing a polynomial whose coefficients are in Galois/Finite
 * Field GF(2^m)
 */
public final class GF2Polynomial {
    /**
     * The degree of this polynomial
     */
    public int degree;

    /**
     * The Galois Field GF(2^m) over which this polynomial has these
     * coefficients
     */
    public GfField field;

    /**
     * The coefficients of this polynomial, index i holding the coefficient of degree i
     */
    public int[] coefficients;

    public GF2Polynomial() {
    }

    /**
     * trims this to the correct degree.
     */
    public final void trim() {
        degree = coefficients.length - 1;
        while (degree >= 0 && coefficients[degree] == 0) {
            degree--;
        }
    }

    /**
     * Returns degree of <code>v</code>
     */
    public static int degreeOf(int[] v) {
        int d = v.length - 1;
        while (d >= 0 && v[d] == 0) {
            d--;
        }

        return d;
    }

    /**
     * creates a new polynomial whose coefficients are represented as a byte array.
     * The length of <code>cc</code> should be a multiple of <code>
     * ((int) Math.ceil ((double) GFying.extensionDegree / 8))</code>
     * Convert every segment with ((int) Math.ceil ((double)GFying.
     * extensionDegree/ 8)) bytes to an integer value and store it in a new
     * <code>coefficients</code> array.
     *
     * @param GFying The finite field in which the coefficients are contained
     * @param cc     the coefficients of the polynomial encoded in a byte array
     */
    public GF2Polynomial(GfField GFying, byte[] cc) {
        field = GFying;
        int n = 0;
        int d = 8;
        int bpc = 1;
        while (GFying.extensionDegree > d) {
            bpc++;
            d += 8;
        }
        if (cc.length % bpc == 0) {
            coefficients = new int[cc.length / bpc];
        } else {
            ErrorReporter.report(" Error: byte array is not encoded polynomial over given finite field GF2m");
            throw null;
        }
        for (int i = 0; i < coefficients.length; i++) {
            for (int j = 0; j < d; j += 8) {
                coefficients[i] ^= (((int) cc[n++]) & 0x000000ff) << j;
            }
            if (!GFying.isValidElement(coefficients[i])) {
                ErrorReporter.report(" Error: byte array is not encoded polynomial over given finite field GF2m");
                throw null;
            }
        }
        if (coefficients.length == 1 || coefficients[coefficients.length - 1] != 0) {
            trim();
        } else {
            ErrorReporter.report(" Error: byte array is not encoded polynomial over given finite field GF2m");
            throw null;
        }
    }

    /**
     * generates a polynomial with coefficient in the given array <tt>p</tt>
     *
     * @param p array whose coefficients are elements of <tt>gF</tt>
     */
    public GF2Polynomial(GfField gF, int[] p) {
        int d;
        field = gF;
        d = degreeOf(p);
        if (d == -1) {
            coefficients = new int[1];
        } else if (p.length == d + 1) {
            coefficients = new int[p.length];
            System.arraycopy(p, 0, coefficients, 0, p.length);
        } else {
            coefficients = new int[d + 1];
            System.arraycopy(p, 0, coefficients, 0, d + 1);
        }
        trim();
    }

    /**
     * returns <tt>a+b</tt>
     */
    public final int[] add(int[] a, int[] b) {
        int[] result, d;
        if (a.length < b.length) {
            result = new int[b.length];
            System.arraycopy(b, 0, result, 0, b.length);
            d = a;
        } else {
            result = new int[a.length];
            System.arraycopy(a, 0, result, 0, a.length);
            d = b;
        }

        for (int i = d.length - 1; i >= 0; i--) {
            // addition in GF(2^m) is XOR
            result[i] = result[i] ^ d[i];
        }

        return result;
    }

    /**
     * Returns the coefficient of the monomial specified by the given degree.
     *
     * @param i the degree
     * @return the coefficient of the degree i monomial
     */
    public final int coefficientAt(int i) {
        if (i < 0 || i > degree) {
            return 0;
        }
        return coefficients[i];
    }

    /**
     * returns <tt>pc</tt> where <tt>c</tt> is a single element of
     * the field
     */
    public final int[] scale(int[] p, int scalar) {
        int[] result;

        int n = degreeOf(p);
        if (n == -1 || scalar == 0) {
            return new int[1];
        } else if (scalar == 1) {
            result = new int[p.length];
            System.arraycopy(p, 0, result, 0, p.length);
        } else {
            result = new int[n + 1];
            while (n >= 0) {
                result[n] = MathUtils.multiplyGf2m(p[n], scalar, field.reductionPoly);
                n--;
            }
        }
        return result;

    }

    /**
     * returns a byte array representation of this polynomial. The reverse
     * operation is done by the constructor {@link #GF2Polynomial(GfField, byte[])}.
     *
     * @return a byte array representation of this polynomial
     */
    public final byte[] toBytes() {
        byte[] cc;
        int n, j, bpc, d;
        d = 8;
        bpc = 1;
        while (field.extensionDegree > d) {
            bpc++;
            d += 8;
        }
        cc = new byte[coefficients.length * bpc];
        n = 0;
        for (int i = 0; i < coefficients.length; i++) {
            for (j = 0; j < d; j += 8) {
                cc[n++] = (byte) (coefficients[i] >>> j);
            }
        }
        return cc;
    }

    /**
     * Two polynomials are equal, if their corresponding arrays of coefficients
     * are equal, and they have equal GF2 fields.
     *
     * @return true or false
     */
    @Override
    public final boolean equals(Object other) {
        GF2Polynomial otherGF2Polynomial;
        int[] otherCoefficients, thisCoefficients;
        if (other == null || !(other instanceof GF2Polynomial)) {
            return false;
        }
        otherGF2Polynomial = (GF2Polynomial) other;
        if (!field.equals(otherGF2Polynomial.field)) {
            return false;
        }
        if (degree != otherGF2Polynomial.degree) {
            return false;
        }

        thisCoefficients = coefficients;
        otherCoefficients = otherGF2Polynomial.coefficients;
        int degree = degreeOf(thisCoefficients);
        if (degree != degreeOf(otherCoefficients)) {
            return false;
        }
        for (int i = 0; i <= degree; i++) {
            if (thisCoefficients[i] != otherCoefficients[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the hashcode of this polynomial
     *
     * @return the hashcode of this polynomial
     */
    @Override
    public final int hashCode() {
        int hash = field.reductionPoly;
        for (int i = 0; i < coefficients.length; i++) {
            hash = 31 * hash + coefficients[i];
        }
        return hash;
    }

    /**
     * Creates a string representation of this polynomial.
     *
     * @return a string representation of this polynomial
     */
    @Override
    public final String toString() {
        String str;
        str = " Polynomial over " + field.toString() + ": \n";
        for (int i = 0; i < coefficients.length; i++) {
            StringBuilder append = new StringBuilder().append(str);
            String str2 = "";
            int b = coefficients[i];
            for (int n = 0; n < field.extensionDegree; n++) {
                str2 = (((b & 0x01) == 0) ? "0" : "1") + str2;
                b >>>= 1;
            }
            str = append.append(str2 + "").append(i).append("+").toString();
        }
        str += ";";
        return str;
    }
}
