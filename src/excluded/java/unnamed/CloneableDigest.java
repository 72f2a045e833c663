/*
 * Wraps a WrappedState, exposes it through StateSource, and makes clone() return the inherited
 * copy().
 */
package unnamed;

public final class CloneableDigest extends StateWrapper implements StateSource {
    public CloneableDigest(WrappedState state) {
        super(state);
    }

    @Override
    public WrappedState getState() {
        return this.state;
    }

    @Override
    public Object clone() {
        return copy();
    }
}
