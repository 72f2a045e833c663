package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A camera that takes night stills for the stream (Camera2NightCapture: Camera2 long exposure;
 * NightModeCapture: CameraX night modes). start reports on the main thread whether the camera is
 * ready; capture answers each call once, with the JPEG or null.
 */
public interface CaptureController {
    void start(NightCaptureCallback callback);

    void stop();

    boolean isTorchEnabled();

    /** Returns whether the torch could be set. */
    boolean setTorch(boolean enabled);

    /** Whether the camera meters the scene (NightLightMeter) beside the stills. */
    boolean isMeteringAvailable();

    void capture(Function1<? super ImageData, Unit> callback);
}
