/*
 * Function that casts its single input and maps it through one of five static helpers chosen by
 * the type byte. The input is cast to Void for 0, to a List for 2, and to TotalCaptureResult for
 * 1, 3 and all other bytes.
 */
package androidx.camera.camera2.internal;

import android.hardware.camera2.TotalCaptureResult;

import androidx.arch.core.util.Function;

import java.util.List;

public final class q implements Function {
    public final byte type;

    public q(byte type) {
        this.type = type;
    }

    @Override // androidx.arch.core.util.Function
    public final Object apply(Object input) {
        switch (this.type) {
            case 0:
                // Void has no instances, so only a null input avoids ClassCastException here.
                return Camera2CapturePipeline.AePreCaptureTask.a((Void) input);
            case 1:
                return Camera2CapturePipeline.CameraCapturePipelineImpl.b((TotalCaptureResult) input);
            case 2:
                return Camera2CapturePipeline$Pipeline$1.a((List) input);
            case 3:
                return Camera2CapturePipeline.ScreenFlashTask.b((TotalCaptureResult) input);
            default:
                return Camera2CapturePipeline.TorchTask.d((TotalCaptureResult) input);
        }
    }
}
