/*
 * Drives one camera through Camera2 for still capture, with camera work posted to its own
 * HandlerThread and results handed to callers on the main looper. openCamera picks a camera id,
 * records the sensor's maximum ISO, chooses a JPEG size and a YUV size, creates an ImageReader for
 * each, and opens the device, retrying while the camera is busy. start and capture only post
 * tasks, so their work runs in posting order on the background thread. deliverResult passes a JPEG
 * to the single waiting callback and cancels that callback's timeout. stop and setTorch change
 * volatile flags at once and leave the rest to posted work.
 */
package unnamed;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.github.sysaza.androidipcamera.StreamingService;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * CaptureController using the Camera2 API. Photos come from a JPEG
 * ImageReader, camera frames also go to a parallel YUV ImageReader.
 */
public final class Camera2NightCapture implements CaptureController {
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader jpegImageReader;
    public ImageReader yuvImageReader;
    /** Callback waiting for the next photo. */
    public Function1 pendingCallback;
    /**
     * The timeout task posted for pendingCallback; deliverResult removes it from the background
     * handler and clears it.
     */
    public CaptureRunnable captureTimeoutRunnable;
    /**
     * These flags are volatile because stop() and setTorch() write them on the caller's
     * thread while posted work reads them on the background thread.
     */
    public volatile boolean stopRequested;
    public volatile boolean running;
    /**
     * Upper bound of the sensor sensitivity range read by the last openCamera, or null when the
     * camera does not report one.
     */
    public volatile Integer hwMaxIso;
    public volatile boolean torchEnabled;
    public final boolean isFront;
    public final String cameraLabel;
    public final Size previewResolution;
    public final long exposureMs;
    public final int iso;
    public final CameraManager cameraManager;
    public final HandlerThread backgroundThread;
    public final Handler backgroundHandler;
    public final Handler mainHandler;
    /**
     * Set to true in the constructor and never changed, so isMeteringAvailable() always returns
     * true.
     */
    public final boolean meteringAvailable;
    public final NightStillCallback stillCallback;
    public final NightCaptureCallback nightCaptureCallback;

    public Camera2NightCapture(StreamingService service, boolean isFront, String cameraLabel, Size previewResolution,
            long exposureMs, int iso, Function1 eventHandler) {
        this.isFront = isFront;
        this.cameraLabel = cameraLabel;
        this.previewResolution = previewResolution;
        this.exposureMs = exposureMs;
        this.iso = iso;
        cameraManager = (CameraManager) service.getSystemService(Context.CAMERA_SERVICE);
        HandlerThread thread = new HandlerThread("NightModeCamera2");
        thread.start();
        backgroundThread = thread;
        // getLooper() needs the thread to be started, so thread.start() above has to run first.
        backgroundHandler = new Handler(backgroundThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        meteringAvailable = true;
        stillCallback = new NightStillCallback();
        nightCaptureCallback = new NightCaptureCallback((byte) 0, this);
    }

    @Override
    public final boolean isTorchEnabled() {
        return torchEnabled;
    }

    @Override
    public final boolean setTorch(boolean enabled) {
        // The flag is stored before posting, so isTorchEnabled() and later requests see the new
        // value at once. It returns true whatever the hardware supports.
        torchEnabled = enabled;
        // The posted FlagRunnable carries the new value and applies it on the background thread.
        backgroundHandler.post(new FlagRunnable(this, enabled, (byte) 2));
        return true;
    }

    @Override
    public final boolean isMeteringAvailable() {
        return meteringAvailable;
    }

    @Override
    public final void start(NightCaptureCallback callback) {
        backgroundHandler.post(new DispatchTask(this, callback, (byte) 6));
    }

    @Override
    public final void capture(Function1 callback) {
        backgroundHandler.post(new DispatchTask(this, callback, (byte) 7));
    }

    /** Hands the JPEG bytes (or null) to the waiting callback and cancels its timeout. */
    public final void deliverResult(byte[] jpeg) {
        // Clearing pendingCallback before invoking it means a second delivery, such as a late
        // image after a timeout, finds null and does nothing.
        Function1 callback = this.pendingCallback;
        if (callback == null) {
            return;
        }
        this.pendingCallback = null;
        CaptureRunnable timeout = this.captureTimeoutRunnable;
        if (timeout != null) {
            backgroundHandler.removeCallbacks(timeout);
        }
        this.captureTimeoutRunnable = null;
        // A null jpeg reaches the callback as null, not as an empty ImageData.
        callback.invoke(jpeg != null ? new ImageData(jpeg, 0) : null);
    }

    public final void postResult(boolean success, Function1 callback) {
        // Runs the callback on the main looper with the success flag.
        mainHandler.post(new FlagRunnable(callback, success, (byte) 3));
    }

    /**
     * attempt counts busy-camera retries; retrying stops once it reaches 8.
     */
    public final void openCamera(NightCaptureCallback callback, int attempt) {
        try {
            String cameraId = CameraRecordingUtils.resolveCameraId(cameraManager, cameraLabel);
            // If the label does not resolve, the first camera whose lens faces the requested way
            // is used, then the first listed id, and null if the list is empty or the lookup
            // throws.
            if (cameraId == null) {
                int facing = isFront ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
                try {
                    for (String id : cameraManager.getCameraIdList()) {
                        Integer lensFacing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                        if (lensFacing != null && lensFacing == facing) {
                            cameraId = id;
                            break;
                        }
                    }
                    if (cameraId == null) {
                        cameraId = ArraysKt.firstOrNull(cameraManager.getCameraIdList());
                    }
                } catch (Exception e) {
                    cameraId = null;
                }
            }
            if (cameraId == null) {
                postResult(false, callback);
                return;
            }
            // A CameraAccessException thrown here is not reported through postResult; the outer
            // catch rethrows it to the background thread.
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Range<Integer> sensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            hwMaxIso = sensitivityRange != null ? sensitivityRange.getUpper() : null;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                postResult(false, callback);
                return;
            }

            // The requested resolution is kept when the camera lists no JPEG sizes.
            Size jpegSize = previewResolution;
            List<Size> jpegSizes;
            try {
                Size[] outputSizes = map.getOutputSizes(ImageFormat.JPEG);
                if (outputSizes != null) {
                    jpegSizes = ArraysKt.toList(outputSizes);
                } else {
                    jpegSizes = CollectionsKt.emptyList();
                }
            } catch (Exception e) {
                jpegSizes = CollectionsKt.emptyList();
            }
            if (!jpegSizes.isEmpty()) {
                // Smallest size that covers the requested resolution
                Size best = null;
                long bestArea = 0;
                // For a 1280x720 request with sizes 1920x1080, 1280x960 and 640x480, the first two
                // cover it and 1280x960 wins with the smaller area (1228800). Areas are computed
                // as long to avoid int overflow, and because the comparison is strict, the first
                // size wins a tie.
                for (Size size : jpegSizes) {
                    if (size.getWidth() >= previewResolution.getWidth() && size.getHeight() >= previewResolution.getHeight()) {
                        long area = (long) size.getWidth() * size.getHeight();
                        if (best == null || area < bestArea) {
                            best = size;
                            bestArea = area;
                        }
                    }
                }
                if (best == null) {
                    // Otherwise the size whose area is closest to the requested one
                    long targetArea = (long) previewResolution.getWidth() * previewResolution.getHeight();
                    long bestDiff = 0;
                    for (Size size : jpegSizes) {
                        long diff = Math.abs((long) size.getWidth() * size.getHeight() - targetArea);
                        if (best == null || diff < bestDiff) {
                            best = size;
                            bestDiff = diff;
                        }
                    }
                }
                if (best != null) {
                    jpegSize = best;
                }
            }

            // This size is kept when no YUV sizes are listed, and it is also the area target
            // below.
            Size yuvSize = new Size(640, 480);
            List<Size> yuvSizes;
            try {
                Size[] outputSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                if (outputSizes != null) {
                    yuvSizes = ArraysKt.toList(outputSizes);
                } else {
                    yuvSizes = CollectionsKt.emptyList();
                }
            } catch (Exception e) {
                yuvSizes = CollectionsKt.emptyList();
            }
            if (!yuvSizes.isEmpty()) {
                // Size of at least 320x240 whose area is closest to 640x480
                long targetArea = (long) yuvSize.getWidth() * yuvSize.getHeight();
                Size best = null;
                long bestDiff = 0;
                // The target area is 307200. 1280x720 differs by 614400 and 352x288 by 205824,
                // while 176x144 is excluded as smaller than 320x240, so 352x288 is chosen.
                for (Size size : yuvSizes) {
                    if (size.getWidth() >= 320 && size.getHeight() >= 240) {
                        long diff = Math.abs((long) size.getWidth() * size.getHeight() - targetArea);
                        if (best == null || diff < bestDiff) {
                            best = size;
                            bestDiff = diff;
                        }
                    }
                }
                if (best == null) {
                    // Otherwise the smallest available size
                    long bestArea = 0;
                    for (Size size : yuvSizes) {
                        long area = (long) size.getWidth() * size.getHeight();
                        if (best == null || area < bestArea) {
                            best = size;
                            bestArea = area;
                        }
                    }
                }
                if (best != null) {
                    yuvSize = best;
                }
            }

            // Each reader holds at most 2 images at a time.
            ImageReader jpegReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
            ImageReader yuvReader = ImageReader.newInstance(yuvSize.getWidth(), yuvSize.getHeight(), ImageFormat.YUV_420_888, 2);
            // Both listeners run on the background handler, so image callbacks share a thread with
            // the other posted work.
            jpegReader.setOnImageAvailableListener(new JpegImageListener(this), backgroundHandler);
            yuvReader.setOnImageAvailableListener(new YuvImageListener(), backgroundHandler);
            this.jpegImageReader = jpegReader;
            yuvImageReader = yuvReader;
            try {
                cameraManager.openCamera(cameraId, new CameraStateCallback(this, callback), backgroundHandler);
            } catch (CameraAccessException e) {
                // Only CAMERA_IN_USE is retried, 300 ms later through a RetryRunnable; other
                // reasons, or a busy camera at attempt 8, are logged and reported as failure.
                if (e.getReason() == CameraAccessException.CAMERA_IN_USE && attempt < 8) {
                    Log.w("Camera2NightCapture", "camera busy, retrying (" + (attempt + 1) + "/8)");
                    // The retry makes new readers; these would otherwise be dropped unclosed.
                    jpegReader.close();
                    yuvReader.close();
                    backgroundHandler.postDelayed(new RetryRunnable(this, callback, attempt, (byte) 0), 300L);
                } else {
                    LogUtils.logWithPrefix("open: ", e.getMessage(), "Camera2NightCapture");
                    postResult(false, callback);
                }
            } catch (Exception e) {
                LogUtils.logWithPrefix("open: ", e.getMessage(), "Camera2NightCapture");
                postResult(false, callback);
            }
        } catch (CameraAccessException e) {
            // Propagates without a checked declaration
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds a preview request with a single target, automatic exposure, focus and white balance,
     * and an AE frame rate range of 15 to 30. torchEnabled is read while the request is built, so
     * a request that has already been built keeps its flash mode.
     */
    public final CaptureRequest buildCaptureRequest(CameraDevice device, Surface surface) throws CameraAccessException {
        CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(surface);
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(15, 30));
        builder.set(CaptureRequest.FLASH_MODE,
                torchEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        return builder.build();
    }

    @Override
    public final void stop() {
        // The flags change on the caller's thread right away, while the posted CaptureRunnable
        // runs only after any work already queued on the background handler.
        stopRequested = true;
        running = false;
        torchEnabled = false;
        backgroundHandler.post(new CaptureRunnable(this, (byte) 0));
    }

    /**
     * The unchecked cast is erased, so the checked exception is thrown as is. Returning
     * RuntimeException lets a caller write throw sneakyThrow(e), so the compiler treats that
     * branch as ending.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
