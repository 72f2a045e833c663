package unnamed;

import android.hardware.Camera;

/**
 * The buffered preview callback of a Camera1Controller: hands each frame to its callback, then
 * queues the buffer again so the camera can fill it.
 */
public final class FrameBufferListener implements Camera.PreviewCallback {
    public final Camera1Controller controller;

    public FrameBufferListener(Camera1Controller controller) {
        this.controller = controller;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || controller.stopped) {
            return;
        }
        PreviewFrameCallback callback = controller.previewCallback;
        try {
            if (callback != null) {
                callback.onPreviewFrame(data, controller);
            }
        } finally {
            if (controller.frameBuffers != null) {
                camera.addCallbackBuffer(data);
            }
        }
    }
}
