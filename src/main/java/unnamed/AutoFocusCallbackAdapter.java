package unnamed;

import android.hardware.Camera;

/** Runs the capture once the legacy camera reports focus, whether it locked or not. */
public final class AutoFocusCallbackAdapter implements Camera.AutoFocusCallback {
    public final CameraCaptureTask task;

    public AutoFocusCallbackAdapter(CameraCaptureTask task) {
        this.task = task;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        task.invoke();
    }
}
