package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * value is declared Serializable so it can hold either payload: String and AtomicReference both
 * implement it.
 */
public final class j implements Runnable {
    public final byte type;
    public final Object owner;
    public final CallbackToFutureAdapter.Completer completer;
    public final Serializable value;

    /**
     * Fixes type 0, so run() casts owner to Camera2CameraImpl and value to String.
     */
    public j(Camera2CameraImpl camera2CameraImpl, CallbackToFutureAdapter.Completer completer, String cameraId) {
        this.type = 0;
        this.owner = camera2CameraImpl;
        this.completer = completer;
        this.value = cameraId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                Camera2CameraImpl.t((Camera2CameraImpl) owner, completer, (String) value);
                return;
            default:
                Camera2CapturePipeline.ScreenFlashTask.a((Camera2CapturePipeline.ScreenFlashTask) owner, (AtomicReference) value, completer);
                return;
        }
    }

    /**
     * Fixes type 1, so run() casts owner to ScreenFlashTask and value to AtomicReference.
     */
    public j(Camera2CapturePipeline.ScreenFlashTask task, AtomicReference atomicReference, CallbackToFutureAdapter.Completer completer) {
        this.type = 1;
        this.owner = task;
        this.value = atomicReference;
        this.completer = completer;
    }
}
