/*
 * Runs one of three actions, chosen by kind, on a captured SettableSurface. This lets a close, a
 * use-count decrement or the static d call be posted to an executor.
 */
package androidx.camera.core.processing;

public final class c implements Runnable {
    // Selects which surface action run() performs.
    public final byte kind;
    public final SurfaceEdge.SettableSurface settableSurface;

    public c(SurfaceEdge.SettableSurface settableSurface, byte kind) {
        this.kind = kind;
        this.settableSurface = settableSurface;
    }

    @Override
    public final void run() {
        // Only 0 closes the surface and only 1 decrements its use count. A kind of 2, or any other
        // value, calls SettableSurface.d.
        switch (kind) {
            case 0:
                settableSurface.close();
                return;
            case 1:
                settableSurface.decrementUseCount();
                return;
            default:
                SurfaceEdge.SettableSurface.d(settableSurface);
                return;
        }
    }
}
