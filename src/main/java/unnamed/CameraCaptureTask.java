/*
 * Function0 that takes one still picture on a Camera1Controller and reports the result through a
 * CaptureResultHandler on the given Handler. The shared taking flag lets only one invocation start
 * a capture. A stopped camera or a takePicture failure reports null at once through
 * Camera1Controller.runOnce. Otherwise PhotoCallback handles the picture and a StillTimeout is
 * posted after 3000 ms. All three receive the same finished flag and callback.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CameraCaptureTask implements Function0 {
    public final AtomicBoolean taking;
    public final Camera1Controller camera;
    public final Handler handler;
    public final AtomicBoolean finished;
    public final CaptureResultHandler callback;

    public CameraCaptureTask(AtomicBoolean taking, Camera1Controller camera, Handler handler, AtomicBoolean finished, CaptureResultHandler callback) {
        this.taking = taking;
        this.camera = camera;
        this.handler = handler;
        this.finished = finished;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // Only the call that flips taking from false to true proceeds; later calls return Unit at
        // once.
        if (taking.compareAndSet(false, true)) {
            if (camera.stopped) {
                Camera1Controller.runOnce(finished, handler, callback, null);
                return Unit.INSTANCE;
            }
            try {
                camera.camera.takePicture(null, null, new PhotoCallback(finished, handler, callback));
                handler.postDelayed(new StillTimeout(camera, finished, handler, callback, (byte) 0), 3000L);
            } catch (Exception e) {
                Logger.warn(e, new StringBuilder("takePicture: "), "Camera1Capture");
                // Preview is restarted after a failed capture, with its own errors swallowed so
                // the callback still runs.
                try {
                    this.camera.camera.startPreview();
                } catch (Exception ignored) {
                }

                Camera1Controller.runOnce(finished, handler, callback, null);
            }
        }
        return Unit.INSTANCE;
    }
}
