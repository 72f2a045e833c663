/*
 * An AsyncFunction over one captured target. Kinds 0 and 1 run TorchTask methods with a Void
 * input, and any other kind runs a Pipeline method with a Boolean input.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.impl.utils.futures.AsyncFunction;

import unnamed.iq;

public final class x implements AsyncFunction {
    // Selects which capture step apply() runs.
    public final byte kind;
    /**
     * Its runtime type must match the kind: a TorchTask for 0 and 1, a Pipeline otherwise. A
     * mismatch throws ClassCastException only when apply() is called, not at construction.
     */
    public final Object target;

    public x(byte kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final iq apply(Object obj) {
        switch (this.kind) {
            case 0:
                return Camera2CapturePipeline.TorchTask.a((Camera2CapturePipeline.TorchTask) this.target, (Void) obj);
            case 1:
                return Camera2CapturePipeline.TorchTask.e((Camera2CapturePipeline.TorchTask) this.target, (Void) obj);
            default:
                return Camera2CapturePipeline.Pipeline.d((Camera2CapturePipeline.Pipeline) this.target, (Boolean) obj);
        }
    }
}
