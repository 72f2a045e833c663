package unnamed;

/**
 * A {@link WrapperBase} that exposes its wrapped object and clones by copying the wrapper.
 */
public final class WrappedCloneable extends WrapperBase implements WrappedAccessor {

    public WrappedCloneable(Wrapped wrapped) {
        super(wrapped);
    }

    @Override
    public final Wrapped getWrapped() {
        return wrapped;
    }

    /**
     * Creates a copy of the object. Calls the {@link #copyOfWrapper()}
     * method.
     *
     * @return A copy of the object.
     */
    @Override
    public final Object clone() {
        return copyOfWrapper();
    }
}
