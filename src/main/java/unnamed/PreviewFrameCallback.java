package unnamed;

/** Gets each NV21 preview frame of a CameraController2; the buffer goes back to the camera after. */
public interface PreviewFrameCallback {
    void onPreviewFrame(byte[] frame, CameraController2 camera);
}
