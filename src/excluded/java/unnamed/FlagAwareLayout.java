/*
 * A constructed value whose mode byte decides element selection. In mode 1, selectFirst and
 * selectLast both return this object itself; every other mode defers to the ConstructedValue
 * behaviour over the element list.
 */
package unnamed;

public final class FlagAwareLayout extends ConstructedValue {
    public final byte mode;

    public FlagAwareLayout(ElementList elements, byte mode) {
        super(elements);
        this.mode = mode;
    }

    @Override
    public final Primitive selectFirst() {
        switch (mode) {
            case 1:
                return this;

            default:
                return super.selectFirst();
        }
    }

    @Override
    public final Primitive selectLast() {
        switch (mode) {
            case 1:
                return this;

            default:
                return super.selectLast();
        }
    }
}
