/*
 * Wraps a copy of a byte array as a key with array-content equality and hashing, hex text and an
 * ordering, so keys can sit in hash or sorted collections.
 */
package unnamed;

import java.util.Arrays;

public final class ByteKey implements Comparable {
    public final byte[] bytes;

    public ByteKey(byte[] bytes) {
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    /**
     * Orders by length first, so any shorter key sorts before a longer one; equal lengths compare
     * byte by byte as signed values, so 0x80 (-128) sorts before 0x01.
     */
    @Override
    public final int compareTo(Object o) {
        ByteKey other = (ByteKey) o;

        byte[] left = this.bytes;
        byte[] right = other.bytes;
        if (left.length != right.length) {
            return left.length - right.length;
        }

        for (int i = 0; i < left.length; i++) {
            byte b1 = left[i];
            byte b2 = other.bytes[i];
            if (b1 != b2) {
                return b1 - b2;
            }
        }
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ByteKey)) {
            return false;
        }

        ByteKey other = (ByteKey) obj;
        return Arrays.equals(bytes, other.bytes);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public final String toString() {
        return StreamUtils.toHex(bytes);
    }
}
