/*
 * Holder built on BaseHolder: getEntries returns the entries handed to the constructor, and clone
 * delegates to copy.
 */
package unnamed;

public final class ListNode extends BaseHolder implements Holder {
    @Override
    public final HolderTarget getEntries() {
        return entries;
    }

    @Override
    public final Object clone() {
        return copy();
    }

    public ListNode(HolderTarget entries) {
        super(entries);
    }
}
