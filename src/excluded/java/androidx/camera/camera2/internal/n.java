/*
 * Runnable holding one target object. run casts it to the class that the byte selects and invokes
 * one action on it: a static helper for most types, or the instance method executePostCapture for
 * type 1.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.impl.DeferrableSurface;

import java.util.LinkedHashSet;

public final class n implements Runnable {
    public final byte type;
    /**
     * The real class of target must match the byte: ScheduledReopen for 0, Pipeline for 1,
     * CaptureSession for 2, LinkedHashSet for 3, ProcessingCaptureSession for 4, DeferrableSurface
     * for 5, SynchronizedCaptureSessionBaseImpl for 6, and SynchronizedCaptureSessionImpl
     * otherwise.
     */
    public final Object target;

    /**
     * The type byte is the first parameter here, while a0, b, c and the other multi-type classes
     * take it last.
     */
    public n(byte type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                Camera2CameraImpl.StateCallback.ScheduledReopen.a((Camera2CameraImpl.StateCallback.ScheduledReopen) target);
                return;
            // Type 1 calls an instance method directly on target, so a null target throws
            // NullPointerException here and not inside a helper.
            case 1:
                ((Camera2CapturePipeline.Pipeline) target).executePostCapture();
                return;
            case 2:
                CaptureSession.a((CaptureSession) target);
                return;
            case 3:
                CaptureSessionRepository$1.b((LinkedHashSet) target);
                return;
            case 4:
                ProcessingCaptureSession.e((ProcessingCaptureSession) target);
                return;
            case 5:
                ProcessingCaptureSession.b((DeferrableSurface) target);
                return;
            case 6:
                SynchronizedCaptureSessionBaseImpl.e((SynchronizedCaptureSessionBaseImpl) target);
                return;
            default:
                SynchronizedCaptureSessionImpl.h((SynchronizedCaptureSessionImpl) target);
                return;
        }
    }
}
