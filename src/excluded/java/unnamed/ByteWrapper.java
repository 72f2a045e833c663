/*
 * Immutable holder that boxes a single byte as an object.
 */
package unnamed;

public final class ByteWrapper {
    public final byte value;

    public ByteWrapper(byte value) {
        this.value = value;
    }
}
