/*
 * Represents a polynomial over a binary extension field as an int array of coefficients, lowest
 * power first, together with the field and a degree. Both constructors normalise the array and
 * then call trim, which sets degree to the highest non-zero index, or to -1 for the zero
 * polynomial. The byte-array constructor and toByteArray are inverses. Each coefficient takes the
 * fewest whole bytes that hold field.degree bits, least significant byte first. add and
 * scalarMultiply work on raw int arrays rather than on the instance: addition is XOR, and products
 * use StreamUtils.gfMultiply with field.polynomial.
 */
package unnamed;

public final class BinaryFieldPolynomial
{
    public int[] coefficients;
    public BinaryField field;
    /**
     * Index of the highest non-zero coefficient, as set by trim; it is -1 when every coefficient
     * is zero.
     */
    public int degree;

    public BinaryFieldPolynomial() {
    }

    /**
     * Scans from the end and returns -1 for an empty or all-zero array; for example, {4,0,0} gives
     * 0.
     */
    public static int lastNonZeroIndex(int[] values) {
        int index = values.length - 1;

        while (index >= 0 && values[index] == 0) {
            --index;
        }

        return index;
    }

    /**
     * Copies the longer array (the first one on a tie) and XORs the shorter one into its low
     * positions. The result has the longer length and is not trimmed; for example, {1,2} plus {3}
     * gives {2,2}.
     */
    public final int[] add(int[] first, int[] second) {
        int[] result;
        if (first.length < second.length) {
            result = new int[second.length];
            System.arraycopy(second, 0, result, 0, second.length);
        } else {
            result = new int[first.length];
            System.arraycopy(first, 0, result, 0, first.length);
            // From here on, first names the shorter operand, which the loop below XORs in.
            first = second;
        }

        // addition in the binary field is XOR
        for (int i = first.length - 1; i >= 0; --i) {
            result[i] = result[i] ^ first[i];
        }
        return result;
    }

    /**
     * The do-while decrements before each test, so {3,0,5,0} stops at index 2, and an empty or
     * all-zero array leaves degree at -1.
     */
    public final void trim() {
        int index = this.coefficients.length;
        do {
            --index;
            degree = index;
        } while (index >= 0 && this.coefficients[index] == 0);
    }

    public BinaryFieldPolynomial(BinaryField gf2m, byte[] poly) {
        field = gf2m;
        int bitsPerCoefficient = 8;
        int byteCount;
        // Bytes per coefficient grow by one for every further 8 bits the field degree needs:
        // degree 8 gives 1 byte, degree 13 gives 2.
        for (byteCount = 1; gf2m.degree > bitsPerCoefficient; bitsPerCoefficient += 8) {
            byteCount++;
        }

        // The input must split into whole coefficients; any other length falls through to the
        // failure below.
        if (poly.length % byteCount == 0) {
            coefficients = new int[poly.length / byteCount];

            int byteIndex = 0;
            boolean valid = true;
            for (int index = 0; index < coefficients.length; index++) {
                for (int shift = 0; shift < bitsPerCoefficient; shift += 8) {
                    // Bytes are assembled little-endian: with 2 bytes per coefficient, the bytes
                    // 0x01 and 0x02 yield 0x0201.
                    coefficients[index] ^= (poly[byteIndex] & 255) << shift;
                    byteIndex++;
                }

                if (!field.contains(coefficients[index])) {
                    valid = false;
                    break;
                }
            }

            // Besides field membership, the encoding must be canonical: a zero last coefficient is
            // accepted only when it is the sole coefficient.
            if (valid && (coefficients.length == 1 || coefficients[coefficients.length - 1] != 0)) {
                trim();
                return;
            }
        }

        // Every rejected input ends here, and the throw after the log call means the constructor
        // never completes normally on such input.
        ErrorLog.fail(" Error: byte array is not encoded " +
                "polynomial over given finite " +
                "field GF2m");
        throw null;
    }

    public final int getCoefficient(int index) {
        // Indices outside 0..degree read as 0, so callers can ask for any power without a bounds
        // check.
        return index >= 0 && index <= degree ? coefficients[index] : 0;
    }

    public final byte[] toByteArray() {
        int bitsPerCoefficient = 8;
        int byteCount = 1;

        while (field.degree > bitsPerCoefficient) {
            ++byteCount;
            bitsPerCoefficient += 8;
        }

        // Sized from coefficients.length rather than degree, so stored zero coefficients are
        // written out too.
        byte[] result = new byte[coefficients.length * byteCount];

        int position = 0;
        for (int index = 0; index < coefficients.length; ++index) {
            for (int shift = 0; shift < bitsPerCoefficient; shift += 8) {
                result[position] = (byte) (coefficients[index] >>> shift);
                ++position;
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if(o != null && o instanceof BinaryFieldPolynomial) {
            BinaryFieldPolynomial other = (BinaryFieldPolynomial) o;
            // Coefficients are compared only up to the last non-zero entry, so stored trailing
            // zeros do not affect equality.
            if (field.equals(other.field) && degree == other.degree) {
                int[] ownCoefficients = this.coefficients;
                int[] otherCoefficients = other.coefficients;
                int index1 = lastNonZeroIndex(ownCoefficients);
                int index2 = lastNonZeroIndex(otherCoefficients);
                if (index1 != index2) {
                    return false;
                } else {
                    for (int i = 0; i <= index1; i++) {
                        if (ownCoefficients[i] != otherCoefficients[i]) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final int[] scalarMultiply(int[] coeffs, int scalar) {
        // A zero polynomial or a zero scalar gives the single-element array {0}. A scalar of 1
        // returns an array as long as the full input. Any other scalar produces exactly index + 1
        // entries.
        int index = lastNonZeroIndex(coeffs);
        int[] result;
        int i;
        if (index != -1 && scalar != 0) {
            if (scalar == 1) {
                result = new int[coeffs.length];
                System.arraycopy(coeffs, 0, result, 0, coeffs.length);
            } else {
                result = new int[index + 1];

                for (i = index; i >= 0; --i) {
                    BinaryField gf = field;
                    result[i] = StreamUtils.gfMultiply(coeffs[i], scalar, gf.polynomial);
                }
            }
        } else {
            result = new int[1];
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Seeded with the field's polynomial, then folds in every stored coefficient using the
        // multiplier 31.
        int hash = field.polynomial;
        int index = 0;

        while (true) {
            int[] values = coefficients;
            if (index >= values.length) {
                return hash;
            }
            hash = hash * 31 + values[index];
            ++index;
        }
    }

    @Override
    public String toString() {
        String text = " Polynomial over " + field.toString() + ": \n";
        for (int index = 0; index < coefficients.length; ++index) {
            StringBuilder bits = new StringBuilder("");

            int value = coefficients[index];
            // Emits field.degree binary digits per coefficient, inserting each lower bit at the
            // front. With degree 3, the value 6 prints as 110, followed by Y^ and its index.
            for (int bit = 0; bit < field.degree; bit++) {
                byte lowByte = (byte) value;
                String digit;
                if ((lowByte & 1) == 0) {
                    digit = "0";
                } else {
                    digit = "1";
                }

                bits.insert(0, digit);
                value >>>= 1;
            }

            text = text + bits.toString() + "Y^" + index + "+";
        }

        return text + ";";
    }
    /**
     * Creates a new polynomial over the given finite field integers.
     *
     * @param field  The finite field
     * @param coefficients The coefficients of the constructed polynomial
     */
    public BinaryFieldPolynomial(BinaryField field, int[] coefficients) {
        this.field = field;
        // Drops trailing zeros; an all-zero or empty input becomes the single coefficient {0}, for
        // which trim sets degree to -1.
        int lastNonZeroElement = lastNonZeroIndex(coefficients);
        if (lastNonZeroElement == -1)
        {
            this.coefficients = new int[1];
        }
        else if (coefficients.length == lastNonZeroElement + 1)
        {
            this.coefficients = new int[coefficients.length];
            System.arraycopy(coefficients, 0, this.coefficients, 0, coefficients.length);
        }
        else
        {
            this.coefficients = new int[lastNonZeroElement + 1];
            // Copies only the first lastNonZeroElement + 1 entries, ending at the last non-zero
            // coefficient.
            System.arraycopy(coefficients, 0, this.coefficients, 0, this.coefficients.length);
        }
        trim();
    }
}
