package unnamed;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Kind 0: the timeout of a legacy still capture; when no picture came, the preview starts again
 * and the handler gets null.
 */
public final class StillTimeout implements Runnable {
    public final Camera1Controller camera;
    public final AtomicBoolean finished;
    public final Handler handler;
    public final CaptureResultHandler callback;
    public final byte kind;

    public StillTimeout(Camera1Controller camera, AtomicBoolean finished, Handler handler,
            CaptureResultHandler callback, byte kind) {
        this.camera = camera;
        this.finished = finished;
        this.handler = handler;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (finished.get()) {
            return;
        }
        try {
            if (!camera.stopped) {
                camera.camera.startPreview();
            }
        } catch (Exception ignored) {
        }
        Camera1Controller.runOnce(finished, handler, callback, null);
    }
}
