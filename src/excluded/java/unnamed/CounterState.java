package unnamed;

public final class CounterState extends BaseState {
    public int firstCount;
    public int secondCount;
    public int thirdCount;

    public CounterState(byte variant) {
        // Variant 1 passes 0 to the base state, every other variant passes 1
        super(variant == 1 ? 0 : 1);
        this.firstCount = 0;
        this.secondCount = 0;
        this.thirdCount = 0;
    }
}
