/*
 * Holds a fixed pair, a PrimaryStateHolder and a SecondaryValue, in public final fields, and
 * returns them through the ViewPairBase getters; getPrimary widens the primary to BaseStateHolder.
 */
package unnamed;

public final class ViewPair extends ViewPairBase {
    public final PrimaryStateHolder primary;
    public final SecondaryValue secondary;

    public ViewPair(PrimaryStateHolder primary, SecondaryValue secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final SecondaryValue getSecondary() {
        return this.secondary;
    }

    @Override
    public final BaseStateHolder getPrimary() {
        return this.primary;
    }
}
