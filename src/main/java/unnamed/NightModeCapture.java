/*
 * Runs a single-still night capture session on CameraX. start requests the camera provider and,
 * once the future completes, runs a DeferredTask on the main executor. bindAutoMode picks the
 * first supported of manual, night scene and low-light boost. bindMode settles exposure and ISO
 * within the sensor ranges, and bindNightSession binds an ImageCapture to the lifecycle owner,
 * adding a metering ImageAnalysis where binding allows. capture takes one picture at a time under
 * a 15-second timeout, and completeOnce answers each request once. stop clears the flags, switches
 * off the torch and unbinds everything.
 */
package unnamed;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.github.sysaza.androidipcamera.StreamingService;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

/**
 * Single-shot night capture using ImageCapture.
 */
public final class NightModeCapture implements CaptureController {

    private static final String TAG = "NightModeCapture";

    /**
     * The same service object supplies both the Context used for system services and the
     * LifecycleOwner the camera is bound to.
     */
    public final StreamingService context;
    public final StreamingService lifecycleOwner;
    public final boolean frontFacing;
    public final String cameraId;
    public final Size targetSize;
    /**
     * These are optional defaults, used only while no positive exposure or ISO is stored, and they
     * are still clamped to the sensor ranges.
     */
    public final Long fixedExposureMs;
    public final Integer fixedIso;
    /**
     * Receives a user-facing message when night mode is unavailable or binding fails.
     */
    public final Function1 errorCallback;

    public final Executor mainExecutor;
    public final Handler mainHandler;
    public final ExecutorService takePictureExecutor;

    public ImageCapture imageCapture;
    public Camera camera;
    public ProcessCameraProvider cameraProvider;
    /**
     * Set only after a successful bind; capture refuses to run until it is true, and both stop and
     * a failed bind clear it.
     */
    public volatile boolean sessionReady;
    public volatile boolean meteringAvailable;
    /**
     * Only stop sets this, and nothing here clears it, so any later bind answers false at once.
     */
    public volatile boolean stopped;
    public volatile boolean torchEnabled;
    /** In milliseconds, as SensorRanges and fixedExposureMs hold it. */
    public volatile long exposureMs;
    /**
     * Zero or less means no ISO has been chosen yet, so bindMode derives one.
     */
    public volatile int isoValue;
    /**
     * The pending timeout of the current capture, which completeOnce removes from the handler.
     */
    public volatile DeferredTask timeoutTask;
    /**
     * Allows one capture at a time; capture sets it, and completeOnce or stop clears it.
     */
    public final AtomicBoolean captureInFlight;

    /**
     * These static single-thread executors are shared by every instance, so all captures run on
     * one thread and all analysis on another.
     */
    public static final ExecutorService captureExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory((byte) 3));

    public static final ExecutorService analysisExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory((byte) 4));

    public NightModeCapture(StreamingService context, StreamingService lifecycleOwner,
                     boolean frontFacing, String cameraId, Size targetSize,
                     Long fixedExposureMs, Integer fixedIso,
                     Function1 errorCallback) {
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        this.frontFacing = frontFacing;
        this.cameraId = cameraId;
        this.targetSize = targetSize;
        this.fixedExposureMs = fixedExposureMs;
        this.fixedIso = fixedIso;
        this.errorCallback = errorCallback;
        this.mainExecutor = ContextCompat.getMainExecutor(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.takePictureExecutor = captureExecutor;
        this.captureInFlight = new AtomicBoolean(false);
    }

    public static final void completeOnce(AtomicBoolean completed,
                                     NightModeCapture owner,
                                     Function1 callback,
                                     ImageData result) {
        // Whichever of the picture callback, the timeout or a takePicture failure arrives first
        // wins; later calls return at once, so the callback runs once per request.
        if (!completed.compareAndSet(false, true)) return;
        DeferredTask timeout = owner.timeoutTask;
        if (timeout != null) {
            // Cancelling the timeout here keeps it from firing after a real result has arrived.
            owner.mainHandler.removeCallbacks(timeout);
        }
        owner.timeoutTask = null;
        owner.captureInFlight.set(false);
        callback.invoke(result);
    }

    @Override
    public final boolean isTorchEnabled() {
        return torchEnabled;
    }

    @Override
    public final boolean setTorch(boolean enabled) {
        Camera camera = this.camera;
        // Without a bound camera the torch cannot be set; enabling also needs a flash unit, while
        // disabling skips that check.
        if (camera == null) return false;
        if (enabled && !camera.getCameraInfo().hasFlashUnit()) {
            return false;
        }
        try {
            camera.getCameraControl().enableTorch(enabled);
            // The flag changes only when enableTorch did not throw, so stop turns off only a torch
            // that this object switched on.
            torchEnabled = enabled;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "enableTorch(" + enabled + "): " + e.getMessage());
            return false;
        }
    }

    @Override
    public final boolean isMeteringAvailable() {
        return meteringAvailable;
    }

    @Override
    public final void start(NightCaptureCallback callback) {
        ListenableFuture providerFuture =
                ProcessCameraProvider.Companion.getInstance(context);
        // The listener runs on the main executor once the provider future completes; the task
        // carries this object, the callback and the future.
        providerFuture.addListener(
                new DeferredTask(this, callback, providerFuture, (byte) 12),
                mainExecutor);
    }

    @Override
    public final void capture(Function1 callback) {
        ImageCapture capture = this.imageCapture;
        // Answers null when no session is bound, after stop, or before bindNightSession has
        // finished.
        if (capture == null || stopped || !sessionReady) {
            callback.invoke(null);
            return;
        }
        // Only one capture may be pending; a second request is answered with null and leaves the
        // first untouched.
        if (!captureInFlight.compareAndSet(false, true)) {
            Log.w(TAG, "capture skipped: previous capture still in flight");
            callback.invoke(null);
            return;
        }
        // A fresh flag for each request lets this request's timeout and result race only with each
        // other.
        AtomicBoolean completed = new AtomicBoolean(false);
        DeferredTask timeout = new DeferredTask(completed, this, callback, (byte) 11);
        timeoutTask = timeout;
        // The timeout task runs on the main looper after 15000 ms unless completeOnce removes it
        // first.
        mainHandler.postDelayed(timeout, 15000L);
        try {
            capture.takePicture(takePictureExecutor,
                    new NightModeCaptureCallback(completed, this, callback));
        } catch (Exception e) {
            LogUtils.logPrefixed("takePicture: ", e.getMessage(), TAG);
            // A synchronous failure completes the request with null and releases captureInFlight.
            completeOnce(completed, this, callback, null);
        }
    }

    /** Returns null when the mode cannot be used for a still session. */
    @SuppressWarnings("unchecked")
    private ImageCapture.Builder buildImageCapture(NightMode mode, long exposureMs, int iso) {
        ImageCapture.Builder builder = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setFlashMode(ImageCapture.FLASH_MODE_OFF)
                .setTargetRotation(Surface.ROTATION_0)
                .setResolutionSelector(new ResolutionSelector.Builder()
                        .setAspectRatioStrategy(new AspectRatioStrategy(
                                (double) targetSize.getWidth() / targetSize.getHeight() >= 1.5
                                        ? AspectRatio.RATIO_16_9
                                        : AspectRatio.RATIO_4_3,
                                AspectRatioStrategy.FALLBACK_RULE_AUTO))
                        .setResolutionStrategy(new ResolutionStrategy(targetSize,
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                        .setAllowedResolutionMode(ResolutionSelector.PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE)
                        .build());

        Camera2Interop.Extender<ImageCapture> c2 = new Camera2Interop.Extender<>(builder);
        switch (mode) {
            case MANUAL: {
                // Camera2 takes nanoseconds, so 500 ms becomes 500,000,000 ns.
                long exposureNs = exposureMs * 1_000_000L;
                // Auto-exposure must be off for the manual exposure time and sensitivity below to
                // take effect.
                c2.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_OFF);
                c2.setCaptureRequestOption(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureNs);
                c2.setCaptureRequestOption(CaptureRequest.SENSOR_SENSITIVITY, iso);
                // The frame duration must cover the exposure and is never below 33,333,333 ns; a
                // 500 ms exposure sets 500,000,000 ns, while 10 ms sets 33,333,333 ns.
                c2.setCaptureRequestOption(CaptureRequest.SENSOR_FRAME_DURATION,
                        Math.max(exposureNs, 33_333_333L));
                c2.setCaptureRequestOption(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            }
            case SCENE: {
                // CONTROL_MODE must select scene mode for the night scene setting to apply.
                c2.setCaptureRequestOption(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                c2.setCaptureRequestOption(CaptureRequest.CONTROL_SCENE_MODE,
                        CaptureRequest.CONTROL_SCENE_MODE_NIGHT);
                c2.setCaptureRequestOption(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            }
            case LOW_LIGHT_BOOST:
                c2.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_LOW_LIGHT_BOOST_BRIGHTNESS_PRIORITY);
                break;
            // EXTENSION adds no Camera2 options and returns the plain builder.
            case EXTENSION:
                break;
            case NONE:
                return null;
        }
        return builder;
    }

    public final void bindNightSession(ProcessCameraProvider provider, CameraSelector selector,
                                  NightMode mode,
                                  NightCaptureCallback callback) {
        // A bind requested after stop reports failure without touching the camera.
        if (stopped) {
            callback.invoke(Boolean.FALSE);
            return;
        }
        try {
            // The volatile values are read once so the builder and the log line use the same
            // numbers.
            long exposureMs = this.exposureMs;
            int iso = isoValue;

            ImageCapture.Builder captureBuilder = buildImageCapture(mode, exposureMs, iso);
            if (captureBuilder == null) {
                callback.invoke(Boolean.FALSE);
                return;
            }
            ImageCapture capture = captureBuilder.build();

            ImageAnalysis analysis = null;
            // Extension mode binds the still capture alone, with no metering stream.
            if (mode != NightMode.EXTENSION) {
                analysis = createAnalysis();
            }

            // Unbinding first lets this session replace whatever use cases were bound before.
            provider.unbindAll();
            if (analysis != null) {
                try {
                    camera = provider.bindToLifecycle(lifecycleOwner, selector, capture, analysis);
                    meteringAvailable = true;
                } catch (Exception e) {
                    Log.w(TAG, "ImageAnalysis metering unavailable, using stills only: "
                            + e.getMessage());
                    try {
                        analysis.clearAnalyzer();
                    } catch (Exception ignored) {
                    }
                    provider.unbindAll();
                    camera = provider.bindToLifecycle(lifecycleOwner, selector, capture);
                    meteringAvailable = false;
                }
            } else {
                camera = provider.bindToLifecycle(lifecycleOwner, selector, capture);
                meteringAvailable = false;
            }

            // Both are set only after a bind succeeded, and capture checks them together.
            imageCapture = capture;
            sessionReady = true;

            Log.i(TAG, "night still session ready mode=" + mode + " metering=" + meteringAvailable
                    + " " + targetSize.getWidth() + "x" + targetSize.getHeight() + " exposure=" + exposureMs
                    + "ms iso=" + iso);
            callback.invoke(Boolean.TRUE);
        } catch (Exception e) {
            Log.e(TAG, "bind " + mode + " failed: " + e.getMessage());
            errorCallback.invoke("Night mode could not start: " + e.getMessage());
            imageCapture = null;
            meteringAvailable = false;
            sessionReady = false;
            callback.invoke(Boolean.FALSE);
        }
    }

    public final void bindAutoMode(ProcessCameraProvider provider, CameraSelector selector,
                              NightCaptureCallback callback) {
        CameraManager manager = getCameraManager();
        String realId = CameraRecordingUtils.resolveCameraId(manager, cameraId);
        CameraCharacteristics characteristics =
                CameraRecordingUtils.findCameraCharacteristics(manager, cameraId, realId);

        // The resolved camera's own characteristics are also consulted; if that lookup throws,
        // only the first set decides.
        CameraCharacteristics physicalCharacteristics = null;
        if (realId != null) {
            try {
                physicalCharacteristics = manager.getCameraCharacteristics(realId);
            } catch (Exception ignored) {
            }
        }

        // Modes are tried in order: manual when sensor ranges exist, then night scene, then
        // low-light boost, otherwise NONE, which bindMode reports as unavailable.
        NightMode mode;
        if (CameraRecordingUtils.getSensorRangesForCamera(manager, cameraId) != null) {
            mode = NightMode.MANUAL;
        } else if (CameraRecordingUtils.hasSceneModes(characteristics)
                || CameraRecordingUtils.hasSceneModes(physicalCharacteristics)) {
            mode = NightMode.SCENE;
        } else if (CameraRecordingUtils.hasAeModes(characteristics)
                || CameraRecordingUtils.hasAeModes(physicalCharacteristics)) {
            mode = NightMode.LOW_LIGHT_BOOST;
        } else {
            mode = NightMode.NONE;
        }
        bindMode(provider, selector, mode, callback);
    }

    public final void bindMode(ProcessCameraProvider provider, CameraSelector selector,
                          NightMode mode,
                          NightCaptureCallback callback) {
        // NONE is reported through errorCallback and answered false without binding anything.
        if (mode == NightMode.NONE) {
            errorCallback.invoke("Night mode is not available on this camera");
            callback.invoke(Boolean.FALSE);
            return;
        }

        if (mode == NightMode.MANUAL) {
            CameraManager manager = getCameraManager();
            SensorRanges ranges = CameraRecordingUtils.getSensorRangesForCamera(manager, cameraId);
            // Without sensor ranges the values cannot be clamped, so the choice falls back to
            // bindAutoMode, which picks a non-manual mode when the ranges lookup is again null.
            if (ranges == null) {
                bindAutoMode(provider, selector, callback);
                return;
            }
            long exposureMs;
            // A positive exposure kept from an earlier bind is reused, clamped into the current
            // range.
            if (this.exposureMs > 0L) {
                exposureMs = RangesKt.coerceIn(this.exposureMs,
                        ranges.getExposureMin(), ranges.getExposureMax());
            } else {
                // Default to the middle of the supported exposure range
                long nightExposureMs = fixedExposureMs != null ? fixedExposureMs
                        : (RangesKt.coerceAtLeast(ranges.getExposureMax(), ranges.getExposureMin())
                                - ranges.getExposureMin()) * 50L / 100L + ranges.getExposureMin();
                // Without a fixed value the default is min + (max(max, min) - min) * 50 / 100; a
                // range of 1..1000 ms gives 1 + 999 * 50 / 100 = 500 ms. A fixed value is clamped
                // in the same way.
                exposureMs = RangesKt.coerceIn(
                        nightExposureMs, ranges.getExposureMin(), ranges.getExposureMax());
            }
            // Storing the result lets later binds reuse it as the stored positive value.
            this.exposureMs = exposureMs;
            int isoValue;
            // ISO follows the same scheme: a stored positive value is clamped, otherwise fixedIso
            // or 3200 is used; a range of 100..1600 turns 3200 into 1600.
            if (this.isoValue > 0) {
                isoValue = RangesKt.coerceIn(this.isoValue, ranges.getIsoMin(), ranges.getIsoMax());
            } else {
                int targetIso = fixedIso != null ? fixedIso
                        : RangesKt.coerceIn(3200, ranges.getIsoMin(), ranges.getIsoMax());
                isoValue = RangesKt.coerceIn(targetIso, ranges.getIsoMin(), ranges.getIsoMax());
            }
            this.isoValue = isoValue;
        }

        // Modes other than manual arrive here with the stored exposure and ISO unchanged, and
        // buildImageCapture applies them only in MANUAL.
        bindNightSession(provider, selector, mode, callback);
    }

    public final ImageAnalysis createAnalysis() {
        // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so metering always sees the
        // newest frame instead of a backlog.
        ImageAnalysis.Builder analysisBuilder = new ImageAnalysis.Builder()
                .setTargetRotation(Surface.ROTATION_0)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888);
        // maxIso stays null when the characteristics or sensitivity range cannot be read, and any
        // lookup error is swallowed so analysis is still created.
        Integer maxIso = null;
        try {
            CameraManager manager = getCameraManager();
            String realId = CameraRecordingUtils.resolveCameraId(manager, cameraId);
            CameraCharacteristics characteristics =
                    CameraRecordingUtils.findCameraCharacteristics(manager, cameraId, realId);
            if (characteristics != null) {
                Range<Integer> isoRange =
                        characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                if (isoRange != null) {
                    maxIso = isoRange.getUpper();
                }
            }
        } catch (Exception ignored) {
        }
        // The session capture callback is built with the sensor's upper ISO bound, or null.
        new Camera2Interop.Extender<>(analysisBuilder)
                .setSessionCaptureCallback(new CaptureCallbackHandler((byte) 2, maxIso));
        ImageAnalysis analysis = analysisBuilder.build();
        NightMeterAnalyzer analyzer = new NightMeterAnalyzer((byte) 18);
        // Frames are analyzed on the single shared analysis thread.
        analysis.setAnalyzer(analysisExecutor, analyzer);
        return analysis;
    }

    public final CameraManager getCameraManager() {
        return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public final void stop() {
        // The flags are cleared first, so capture and bindNightSession refuse new work while
        // teardown runs.
        stopped = true;
        sessionReady = false;
        meteringAvailable = false;
        imageCapture = null;
        timeoutTask = null;
        captureInFlight.set(false);
        // The torch is switched off only if this object turned it on; errors are ignored and the
        // flag is cleared either way.
        if (torchEnabled) {
            try {
                Camera camera = this.camera;
                if (camera != null) {
                    CameraControl cameraControl = camera.getCameraControl();
                    if (cameraControl != null) {
                        cameraControl.enableTorch(false);
                    }
                }
            } catch (Exception e) {
            }
            torchEnabled = false;
        }
        this.camera = null;
        try {
            // Removing all callbacks also cancels a pending capture timeout, which nulling
            // timeoutTask above did not.
            mainHandler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {
        }
        // Each teardown step is guarded on its own, so one failing step does not stop the rest.
        try {
            ProcessCameraProvider provider = cameraProvider;
            if (provider != null) {
                provider.unbindAll();
            }
        } catch (Exception ignored) {
        }
        cameraProvider = null;
    }
}
