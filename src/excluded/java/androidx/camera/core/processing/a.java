/*
 * Defers one of two processing calls as a Runnable. Target and argument are kept as Object and
 * cast in run() according to kind.
 */
package androidx.camera.core.processing;

import java.util.concurrent.atomic.AtomicReference;

public final class a implements Runnable {
    public final Object argument;
    // Selects which processing call run() makes.
    public final byte kind;
    public final Object target;

    public a(Object target, Object argument, byte kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Kind 0 needs a DefaultSurfaceProcessor target and a PendingSnapshot argument. Any other
        // kind needs a SurfaceOutputImpl and an AtomicReference. A mismatch throws
        // ClassCastException only when run() executes, not at construction.
        switch (kind) {
            case 0:
                DefaultSurfaceProcessor.a((DefaultSurfaceProcessor) target,
                        (AutoValue_DefaultSurfaceProcessor_PendingSnapshot) argument);
                return;
            default:
                SurfaceOutputImpl.b((SurfaceOutputImpl) target, (AtomicReference) argument);
                return;
        }
    }
}
