/*
 * A Holder over the HolderTarget given to the BaseHolder constructor; clone returns copy().
 */
package unnamed;

public final class TargetWrapper extends BaseHolder implements Holder {
    @Override
    public final HolderTarget getTarget() { return target; }

    @Override
    public final Object clone() {
        return copy();
    }

    public TargetWrapper(HolderTarget target) {
        super(target);
    }
}
