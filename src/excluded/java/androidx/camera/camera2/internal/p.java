/*
 * Adapts one stored target to two callback interfaces: attachCompleter hands the target and
 * completer to one of six static capture-pipeline helpers and returns their result, while run
 * hands the target and the configured session to SynchronizedCaptureSessionImpl.f. The
 * constructor's byte must match the object passed in, or the cast fails with ClassCastException
 * when the callback fires.
 */
package androidx.camera.camera2.internal;

import androidx.camera.camera2.internal.compat.workaround.ForceCloseCaptureSession;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Serves as both a Resolver and an OnConfigured callback. Only attachCompleter uses the type byte.
 */
public final class p implements CallbackToFutureAdapter.Resolver, ForceCloseCaptureSession.OnConfigured {
    public final byte type;
    /**
     * Held as Object because its class varies with type; each branch casts it back.
     */
    public final Object target;

    public p(byte type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // Example: p((byte) 3, task) routes to ScreenFlashTask.i, while p((byte) 9, task) falls to
        // the default and expects a TorchTask.
        switch (type) {
            case 0:
                return Camera2CapturePipeline.AePreCaptureTask.b((Camera2CapturePipeline.AePreCaptureTask) target, completer);
            case 1:
                return Camera2CapturePipeline.CameraCapturePipelineImpl.a((Camera2CapturePipeline.CameraCapturePipelineImpl) target, completer);
            case 2:
                return Camera2CapturePipeline.ResultListener.a((Camera2CapturePipeline.ResultListener) target, completer);
            case 3:
                return Camera2CapturePipeline.ScreenFlashTask.i((Camera2CapturePipeline.ScreenFlashTask) target, completer);
            // The target is an AtomicReference here, not a task.
            case 4:
                return Camera2CapturePipeline.ScreenFlashTask.k((AtomicReference) target, completer);
            // Any byte of 5 or more casts the target to TorchTask.
            default:
                return Camera2CapturePipeline.TorchTask.b((Camera2CapturePipeline.TorchTask) target, completer);
        }
    }

    @Override // androidx.camera.camera2.internal.compat.workaround.ForceCloseCaptureSession.OnConfigured
    public final void run(SynchronizedCaptureSession synchronizedCaptureSession) {
        // This cast ignores type, so any instance used as OnConfigured must hold a
        // SynchronizedCaptureSessionImpl.
        SynchronizedCaptureSessionImpl.f((SynchronizedCaptureSessionImpl) this.target, synchronizedCaptureSession);
    }
}
