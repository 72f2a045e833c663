package unnamed;

/**
 * The controls of an open camera: zoom, focus, exposure, torch, a still capture (autoFocus
 * focuses, then takes the picture) and stop.
 */
public interface CameraControls {
    boolean isTorchSupported();

    void setZoom(float zoom);

    void setExposureCompensation(int compensation);

    boolean isTorchEnabled();

    void setTorch(boolean enabled);

    void setFocusDistance(float distance);

    /** Focuses, takes one JPEG still and hands it (null on failure) to the handler once. */
    void autoFocus(CaptureResultHandler handler);

    void stop();
}
