/*
 * A CallbackToFutureAdapter resolver that attaches the completer through either SettableSurface.e
 * or SurfaceOutputImpl.a, depending on kind, and returns that method's result.
 */
package androidx.camera.core.processing;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class d implements CallbackToFutureAdapter.Resolver {
    // Selects which completer attachment runs.
    public final byte kind;
    /**
     * Must be a SettableSurface when kind is 0 and a SurfaceOutputImpl otherwise, or
     * attachCompleter throws ClassCastException.
     */
    public final Object target;

    public d(byte kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        switch (this.kind) {
            case 0:
                return SurfaceEdge.SettableSurface.e((SurfaceEdge.SettableSurface) this.target, completer);
            default:
                return SurfaceOutputImpl.a((SurfaceOutputImpl) this.target, completer);
        }
    }
}
