/*
 * Wraps the no-argument static ScreenFlashTask.f() as a Runnable.
 */
package androidx.camera.camera2.internal;

public final class v implements Runnable {
    public v() {
    }

    @Override
    public final void run() {
        Camera2CapturePipeline.ScreenFlashTask.f();
    }
}
