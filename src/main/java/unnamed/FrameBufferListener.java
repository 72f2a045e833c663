package unnamed;

import android.hardware.Camera;

/**
 * The buffered preview callback of a CameraController2: hands each frame to its callback, then
 * queues the buffer again so the camera can fill it.
 */
public final class FrameBufferListener implements Camera.PreviewCallback {
    public final CameraController2 controller;

    public FrameBufferListener(CameraController2 controller) {
        this.controller = controller;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        CameraController2 controller = this.controller;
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
