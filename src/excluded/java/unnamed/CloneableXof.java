/*
 * Holds a WrappedState for StateSource access; clone() delegates to the inherited copy() rather
 * than Object.clone.
 */
package unnamed;

public final class CloneableXof extends StateWrapper implements StateSource {
    public CloneableXof(WrappedState state) {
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
