/*
 * A Holder built on BaseHolder that exposes its inherited target and clones through copy().
 */
package unnamed;

public final class TargetWrapperAlt extends BaseHolder implements Holder {
    @Override
    public final HolderTarget getTarget() { return target; }

    @Override
    public final Object clone() {
        return copy();
    }

    public TargetWrapperAlt(HolderTarget target) {
        super(target);
    }
}
