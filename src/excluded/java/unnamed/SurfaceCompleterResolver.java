/*
 * Adapts a DeferrableSurface to a CallbackToFutureAdapter resolver. The mode byte fixed at
 * construction picks one of two static DeferrableSurface helpers, which receives the surface and
 * the completer, and whatever that helper returns is passed back.
 */
package unnamed;

import androidx.camera.core.impl.DeferrableSurface;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class SurfaceCompleterResolver implements CallbackToFutureAdapter.Resolver {
    public final byte mode;
    public final DeferrableSurface surface;

    public SurfaceCompleterResolver(DeferrableSurface deferrableSurface, byte mode) {
        this.mode = mode;
        this.surface = deferrableSurface;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        switch (this.mode) {
            case 0:
                return DeferrableSurface.a(this.surface, completer);
            default:
                return DeferrableSurface.b(this.surface, completer);
        }
    }
}
