/*
 * AsyncFunction that chains one future step. apply receives the previous result and, with a stored
 * owner and argument, returns the future from one of three static methods chosen by the type byte.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.impl.ImmediateSurface;
import androidx.camera.core.impl.utils.futures.AsyncFunction;

import java.util.List;

import unnamed.ListenableFuture;

public final class k implements AsyncFunction {
    public final byte type;
    /**
     * owner and argument are untyped. Type 0 expects a CaptureSession and an ImmediateSurface,
     * type 1 a ScreenFlashTask and a ListenableFuture, and other types a
     * SynchronizedCaptureSessionBaseImpl and a List.
     */
    public final Object owner;
    public final Object argument;

    public k(Object owner, Object argument, byte type) {
        this.type = type;
        this.owner = owner;
        this.argument = argument;
    }

    @Override // androidx.camera.core.impl.utils.futures.AsyncFunction
    public final ListenableFuture apply(Object input) {
        switch (type) {
            case 0:
                // Void has no instances, so only a null input passes this cast.
                return Camera2CameraImpl.j((CaptureSession) owner, (ImmediateSurface) argument, (Void) input);
            case 1:
                return Camera2CapturePipeline.ScreenFlashTask.m((Camera2CapturePipeline.ScreenFlashTask) owner, (ListenableFuture) argument, input);
            default:
                return SynchronizedCaptureSessionBaseImpl.d((SynchronizedCaptureSessionBaseImpl) owner, (List) argument, (List) input);
        }
    }
}
