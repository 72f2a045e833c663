// The app kinds of unnamed.DispatchTask (src/main/java/unnamed/DispatchTask.java) whose jobs are not
// joined yet: the Camera2 night capture (6, 7); they go back into its switch with their job.
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraX;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
            case 6: {
                Camera2NightCapture cam = (Camera2NightCapture) this.target;
                NightCaptureCallback callback = (NightCaptureCallback) this.argument;
                // If a stop was requested before this runs, the callback gets a failure result and
                // the camera is not opened. An exception while opening is logged and reported the
                // same way.
                if (cam.stopRequested) {
                    cam.notifyResult(false, callback);
                } else {
                    try {
                        cam.openCamera(callback, 0);
                    } catch (Exception ex) {
                        BuilderUtils.logError("open: ", ex.getMessage(), "Camera2NightCapture");
                        cam.notifyResult(false, callback);
                    }
                }
                return;
            }
            case 7: {
                Camera2NightCapture cam = (Camera2NightCapture) this.target;
                Function1 frameCallback = (Function1) this.argument;
                CameraCaptureSession session = cam.captureSession;
                CameraDevice device = cam.cameraDevice;
                ImageReader reader = cam.jpegReader;
                // Only one capture may be pending. It needs a running, unstopped session with
                // device and JPEG reader, and no stored callback. Otherwise the new callback gets
                // null at once and the stored one is left alone.
                if (!cam.stopRequested && cam.running && session != null && device != null && reader != null && cam.callback == null) {
                    // The callback is stored and the 20 s timeout posted before the request is
                    // sent, so a capture that never completes still ends through the timeout task.
                    cam.callback = frameCallback;
                    CaptureTimeoutTask timeout = new CaptureTimeoutTask(cam, (byte) 1);
                    cam.timeoutTask = timeout;
                    cam.backgroundHandler.postDelayed(timeout, 20000L);
                    try {
                        // Exposure in nanoseconds from timeoutMillis, floored at 1 ms: 250 gives
                        // 250,000,000 ns.
                        long frameNs = RangesKt.coerceAtLeast(cam.timeoutMillis, 1L) * 1000000L;
                        // Template 2 is still capture.
                        android.hardware.camera2.CaptureRequest.Builder builder = device.createCaptureRequest(2);
                        builder.addTarget(reader.getSurface());
                        // AE mode 0 turns auto-exposure off. Without it the manual exposure time
                        // and sensitivity below are ignored.
                        builder.set(CaptureRequest.CONTROL_AE_MODE, 0);
                        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, frameNs);
                        // Sensitivity comes from mode, floored at 1.
                        builder.set(CaptureRequest.SENSOR_SENSITIVITY, RangesKt.coerceAtLeast(cam.mode, 1));
                        // Frame duration is never shorter than 33,333,333 ns and stretches to fit
                        // a longer exposure: 10 ms gives 33.3 ms, 250 ms gives 250 ms.
                        builder.set(CaptureRequest.SENSOR_FRAME_DURATION, Math.max(frameNs, 33333333L));
                        // AF 4 is continuous-picture, AWB 1 is auto, flash 2 is torch and 0 is
                        // off, and intent 2 is still capture.
                        builder.set(CaptureRequest.CONTROL_AF_MODE, 4);
                        builder.set(CaptureRequest.CONTROL_AWB_MODE, 1);
                        int flashMode = cam.flashEnabled ? 2 : 0;
                        builder.set(CaptureRequest.FLASH_MODE, flashMode);
                        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, 2);
                        CaptureRequest request = builder.build();
                        // Throws NullPointerException on a null request, which lands in the catch
                        // below.
                        request.getClass();
                        session.capture(request, cam.frameBuffer, cam.backgroundHandler);
                    } catch (Exception ex) {
                        Log.e("Camera2NightCapture", "capture request: " + ex.getMessage());
                        // A failed request is reported through deliverFrame with a null frame.
                        cam.deliverFrame(null);
                    }
                } else {
                    frameCallback.invoke(null);
                }
                return;
            }
