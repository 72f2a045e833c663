/*
 * Adapts ScreenFlashTask steps to AsyncFunction so they can be chained on futures. apply()
 * forwards the captured task and the input to one of four static ScreenFlashTask methods, chosen
 * by kind, and returns the resulting iq.
 */
package androidx.camera.camera2.internal;

import androidx.camera.core.impl.utils.futures.AsyncFunction;

import unnamed.iq;

public final class u implements AsyncFunction {
    // Selects which ScreenFlashTask step apply() runs.
    public final byte kind;
    public final Camera2CapturePipeline.ScreenFlashTask task;

    public u(Camera2CapturePipeline.ScreenFlashTask screenFlashTask, byte kind) {
        this.kind = kind;
        this.task = screenFlashTask;
    }

    @Override
    public final iq apply(Object obj) {
        // A non-null input that is not a Void throws ClassCastException here, before any step
        // runs.
        Void input = (Void) obj;
        // Kinds 0 to 2 are explicit. A kind of 3, or any other value, runs ScreenFlashTask.d.
        switch (kind) {
            case 0:
                return Camera2CapturePipeline.ScreenFlashTask.c(task, input);
            case 1:
                return Camera2CapturePipeline.ScreenFlashTask.l(task, input);
            case 2:
                return Camera2CapturePipeline.ScreenFlashTask.e(task, input);
            default:
                return Camera2CapturePipeline.ScreenFlashTask.d(task, input);
        }
    }
}
