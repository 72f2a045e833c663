/*
 * A UseCaseAttachState filter whose result comes from one of four static UseCaseAttachState
 * predicates, fixed per instance by kind.
 */
package androidx.camera.core.impl;

public final class c implements UseCaseAttachState.AttachStateFilter {
    // Selects which attach-state filter is applied.
    public final byte kind;

    public c(byte kind) {
        this.kind = kind;
    }

    @Override
    public final boolean filter(UseCaseAttachState.UseCaseAttachInfo useCaseAttachInfo) {
        // Kinds 0 to 2 map to b, c and d. A kind of 3, or any other value, maps to a, so the
        // letter order does not follow the kind order.
        switch (this.kind) {
            case 0:
                return UseCaseAttachState.b(useCaseAttachInfo);
            case 1:
                return UseCaseAttachState.c(useCaseAttachInfo);
            case 2:
                return UseCaseAttachState.d(useCaseAttachInfo);
            default:
                return UseCaseAttachState.a(useCaseAttachInfo);
        }
    }
}
