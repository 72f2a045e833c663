package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * d is declared Serializable so it can hold either payload: String and AtomicReference both
 * implement it.
 */
public final class j implements Runnable {
    public final byte a;
    public final Object c;
    public final CallbackToFutureAdapter.Completer b;
    public final Serializable d;

    /**
     * Fixes type 0, so run() casts c to Camera2CameraImpl and d to String.
     */
    public j(Camera2CameraImpl camera2CameraImpl, CallbackToFutureAdapter.Completer completer, String cameraId) {
        this.a = (byte) 0;
        this.c = camera2CameraImpl;
        this.b = completer;
        this.d = cameraId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte type = this.a;
        CallbackToFutureAdapter.Completer completer = this.b;
        Serializable value = this.d;
        Object owner = this.c;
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
     * Fixes type 1, so run() casts c to ScreenFlashTask and d to AtomicReference.
     */
    public j(Camera2CapturePipeline.ScreenFlashTask task, AtomicReference atomicReference, CallbackToFutureAdapter.Completer completer) {
        this.a = (byte) 1;
        this.c = task;
        this.d = atomicReference;
        this.b = completer;
    }
}
