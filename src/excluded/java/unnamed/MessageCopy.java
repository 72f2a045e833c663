/*
 * Holder over a HolderTarget: getValue returns the stored target and clone delegates to the base
 * class's duplicate.
 */
package unnamed;

public final class MessageCopy extends BaseHolder implements Holder {
    @Override
    public final HolderTarget getValue() {
        return super.value;
    }

    public MessageCopy(HolderTarget value) {
        super(value);
    }

    @Override
    public final Object clone() {
        return super.duplicate();
    }
}
