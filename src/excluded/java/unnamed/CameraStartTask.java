/*
 * A Runnable that stores the arguments of one camera start call and, when run, passes them to one
 * of two static CameraX helpers. Which helper runs depends only on which constructor built the
 * task. Both constructors take the same six values, just in a different parameter order.
 */
package unnamed;

import android.content.Context;

import androidx.camera.core.CameraX;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.Executor;

public final class CameraStartTask implements Runnable {
    /**
     * Set by the constructor. It is 1 for the (cameraX, context, executor, lensFacing, completer,
     * timeoutMs) order and 0 for the (cameraX, executor, timeoutMs, lensFacing, context,
     * completer) order.
     */
    public final byte mode;
    public final CameraX cameraX;
    public final Context context;
    public final Executor executor;
    public final int lensFacing;
    public final CallbackToFutureAdapter.Completer completer;
    public final long timeoutMs;
    public CameraStartTask(CameraX cameraX, Context context, Executor executor, int lensFacing, CallbackToFutureAdapter.Completer completer, long timeoutMs) {
        mode = 1;
        this.cameraX = cameraX;
        this.context = context;
        this.executor = executor;
        this.lensFacing = lensFacing;
        this.completer = completer;
        this.timeoutMs = timeoutMs;
    }

    public CameraStartTask(CameraX cameraX, Executor executor, long timeoutMs, int lensFacing, Context context, CallbackToFutureAdapter.Completer completer) {
        mode = 0;
        this.cameraX = cameraX;
        this.executor = executor;
        this.timeoutMs = timeoutMs;
        this.lensFacing = lensFacing;
        this.context = context;
        this.completer = completer;
    }

    @Override
    public void run() {
        // Mode 0 goes to CameraX.e and any other value to CameraX.a. Both receive the same six
        // values in the same argument order.
        switch (mode) {
            case 0:
                Context ctx = context;
                CallbackToFutureAdapter.Completer completer = this.completer;
                CameraX.e(this.cameraX, ctx, executor, lensFacing, completer, this.timeoutMs);
                break;
            default:
                completer = this.completer;
                long timeout = this.timeoutMs;
                CameraX.a(this.cameraX, context, executor, lensFacing, completer, timeout);
                break;
        }
    }
}
