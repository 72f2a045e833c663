/*
 * Holder around a HolderTarget: getTarget returns the stored target, and clone returns copy().
 */
package unnamed;

public final class WrappedObject extends BaseHolder implements Holder {
    @Override
    public final HolderTarget getTarget() {
        return this.target;
    }

    @Override // java.lang.Object
    public final Object clone() {
        return copy();
    }

    public WrappedObject(HolderTarget target) {
        super(target);
    }
}
