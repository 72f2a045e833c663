package androidx.camera.core.processing;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class d implements CallbackToFutureAdapter.Resolver {
    // Selects which completer attachment runs.
    public final byte a;
    public final Object b;

    public d(byte kind, Object target) {
        this.a = kind;
        this.b = target;
    }

    /**
     * The target is cast by kind: SettableSurface for 0, SurfaceOutputImpl otherwise. A mismatched
     * target throws ClassCastException.
     */
    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        switch (this.a) {
            case (byte) 0:
                return SurfaceEdge.SettableSurface.e((SurfaceEdge.SettableSurface) this.b, completer);
            default:
                return SurfaceOutputImpl.a((SurfaceOutputImpl) this.b, completer);
        }
    }
}
