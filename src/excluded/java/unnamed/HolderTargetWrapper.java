/*
 * Final Holder over a HolderTarget, where getState returns the inherited state field and clone
 * delegates to the inherited copy().
 */
package unnamed;

public final class HolderTargetWrapper extends BaseHolder implements Holder {
    @Override
    public final HolderTarget getState() {
        return state;
    }

    @Override
    public final Object clone() {
        return copy();
    }

    public HolderTargetWrapper(HolderTarget holderTarget) {
        super(holderTarget);
    }
}
