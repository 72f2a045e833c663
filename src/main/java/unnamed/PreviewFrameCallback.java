package unnamed;

/** Gets each NV21 preview frame of a Camera1Controller; the buffer goes back to the camera after. */
public interface PreviewFrameCallback {
    void onPreviewFrame(byte[] frame, Camera1Controller camera);
}
