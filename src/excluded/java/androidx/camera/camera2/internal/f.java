/*
 * Future resolver that passes a received completer with two stored objects to a static method
 * chosen by the type byte: Camera2CameraImpl.o for 0, Pipeline.e for 1, and ScreenFlashTask.g
 * otherwise.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.impl.CaptureConfig;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.atomic.AtomicReference;

public final class f implements CallbackToFutureAdapter.Resolver {
    public final byte type;
    /**
     * first is cast to the owner and second to that owner's extra input, a String, a
     * CaptureConfig.Builder or an AtomicReference, so both must match the type the caller chose.
     */
    public final Object first;
    public final Object second;

    public f(Object first, Object second, byte type) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        switch (type) {
            // Argument order differs by target. o takes the completer second, while e and g take
            // it last.
            case 0:
                return Camera2CameraImpl.o((Camera2CameraImpl) first, completer, (String) second);
            case 1:
                return Camera2CapturePipeline.Pipeline.e((Camera2CapturePipeline.Pipeline) first, (CaptureConfig.Builder) second, completer);
            default:
                return Camera2CapturePipeline.ScreenFlashTask.g((Camera2CapturePipeline.ScreenFlashTask) first, (AtomicReference) second, completer);
        }
    }
}
