/*
 * Singleton marker subclass of Base64Utils: every FullMode instance compares equal, shares one
 * constant hash and prints as Full.
 */
package unnamed;

public final class FullMode extends Base64Utils {
    public static final FullMode INSTANCE = new FullMode();

    @Override
    public boolean equals(final Object obj) {
        return this == obj || obj instanceof FullMode;
    }

    @Override
    public int hashCode() {
        return -424901967;
    }

    @Override
    public String toString() {
        return "Full";
    }
}
