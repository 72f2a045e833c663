/*
 * Wraps a legacy android.hardware.Camera for one id. The constructor opens it with retries, picks
 * a preview size and detects torch support. The CameraControls methods read, change and write back
 * Camera.Parameters; most swallow exceptions, so a failed change leaves the camera as it was
 * without telling the caller. Setting a PreviewFrameCallback hands the camera three reusable frame
 * buffers. stop drops the callback, stops the preview and releases the camera, after which the
 * camera calls no longer work.
 */
package unnamed;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

public final class Camera1Controller implements CameraControls {
    public final Camera camera;
    public final int cameraId;
    /**
     * Three buffers, each sized for one preview frame, or null while no preview callback is set.
     */
    public byte[][] frameBuffers;
    public final int previewHeight;
    public PreviewFrameCallback previewCallback;
    public final int previewWidth;
    /**
     * Volatile so that the write in stop is seen by reads on other threads.
     */
    public volatile boolean stopped;

    public final boolean torchSupported;

    public volatile boolean torchEnabled;

    public Camera1Controller(int cameraId, int previewWidth, int previewHeight) {
        this.cameraId = cameraId;
        try {
            // Pauses 400 ms before the first open attempt. An interrupt during this pause is
            // ignored.
            Thread.sleep(400L);
        } catch (Exception unused) {
        }
        Camera opened = null;
        Exception openError = null;
        // Opening may fail transiently, so it is tried up to five times
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                opened = Camera.open(cameraId);
                break;
            } catch (Exception e) {
                // Each failure is kept and followed by a 250 ms pause; an interrupt during that
                // pause is rethrown instead.
                openError = e;
                try {
                    Thread.sleep(250L);
                } catch (InterruptedException interrupted) {
                    throw sneakyThrow(interrupted);
                }
            }
        }
        // After five failures the last exception is rethrown. The RuntimeException covers
        // Camera.open returning null without throwing.
        if (opened == null) {
            throw sneakyThrow(openError == null
                    ? new RuntimeException(StringConcat.concat("Camera.open(", cameraId, ") failed"))
                    : openError);
        }
        this.camera = opened;
        int width = previewWidth;
        int height = previewHeight;
        // If the camera reports no size list, the requested width and height are kept unchanged.
        List<Camera.Size> supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        if (supportedPreviewSizes != null) {
            Camera.Size match = null;
            for (Camera.Size size : supportedPreviewSizes) {
                if (size.width == previewWidth && size.height == previewHeight) {
                    match = size;
                    break;
                }
            }
            if (match == null) {
                // No exact match: take the first size whose area is closest to the requested one
                int targetArea = previewWidth * previewHeight;
                int bestDiff = 0;
                for (Camera.Size size : supportedPreviewSizes) {
                    int diff = Math.abs(size.width * size.height - targetArea);
                    // The strict comparison keeps the earliest of equal distances. For 1280x720
                    // (area 921600), 1024x768 differs by 135168 and 1280x960 by 307200, so
                    // 1024x768 is chosen.
                    if (match == null || bestDiff > diff) {
                        match = size;
                        bestDiff = diff;
                    }
                }
            }
            if (match != null) {
                width = match.width;
                height = match.height;
            }
        }
        this.previewWidth = width;
        this.previewHeight = height;
        // Any failure while reading the flash modes counts as no torch.
        boolean torch = false;
        try {
            List<String> supportedFlashModes = camera.getParameters().getSupportedFlashModes();
            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                torch = true;
            }
        } catch (Exception unused) {
        }
        this.torchSupported = torch;
    }

    /**
     * Delivers the JPEG at most once. The first caller to flip finished removes every pending
     * callback and message on handler, then invokes callback; later calls do nothing.
     */
    public static final void runOnce(AtomicBoolean finished, Handler handler, CaptureResultHandler callback, byte[] jpeg) {
        if (finished.compareAndSet(false, true)) {
            handler.removeCallbacksAndMessages(null);
            callback.invoke(jpeg);
        }
    }

    @Override // unnamed.CameraControls
    public boolean isTorchSupported() {
        return this.torchSupported;
    }

    @Override // unnamed.CameraControls
    public void setZoom(float zoom) {
        // The zoom change goes through CameraParametersConfigurer with kind 0, and
        // updateParameters swallows any error.
        updateParameters(new CameraParametersConfigurer(zoom, (byte) 0));
    }

    @Override // unnamed.CameraControls
    public void setExposureCompensation(int compensation) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            int minExposureCompensation = parameters.getMinExposureCompensation();
            int maxExposureCompensation = parameters.getMaxExposureCompensation();
            // When min and max are equal the value is left alone; otherwise it is clamped, e.g. 5
            // with range -3..3 becomes 3. The parameters are written back in both cases.
            if (minExposureCompensation != maxExposureCompensation) {
                parameters.setExposureCompensation(RangesKt.coerceIn(compensation, minExposureCompensation, maxExposureCompensation));
            }
            camera.setParameters(parameters);
        } catch (Exception unused) {
        }
    }

    @Override // unnamed.CameraControls
    public boolean isTorchEnabled() {
        return this.torchEnabled;
    }

    @Override // unnamed.CameraControls
    public void setTorch(boolean enabled) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            // Records enabled only when the torch is supported, so isTorchEnabled stays false
            // without one. The flag is set before setParameters and is not reverted if that call
            // throws.
            this.torchEnabled = enabled && this.torchSupported;
            if (this.torchSupported) {
                parameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(parameters);
        } catch (Exception unused) {
        }
    }

    @Override // unnamed.CameraControls
    public void setFocusDistance(float distance) {
        updateParameters(new CameraParametersConfigurer(distance, (byte) 1));
    }

    @Override // unnamed.CameraControls
    public void autoFocus(CaptureResultHandler callback) {
        AtomicBoolean taking = new AtomicBoolean(false);
        AtomicBoolean finished = new AtomicBoolean(false);
        Handler handler = new Handler(Looper.getMainLooper());
        CameraCaptureTask captureTask = new CameraCaptureTask(taking, this, handler, finished, callback);
        try {
            camera.cancelAutoFocus();
            camera.autoFocus(new AutoFocusCallbackAdapter(captureTask));
            handler.postDelayed(new TaskRunnable((byte) 2, captureTask), 1200L);
        } catch (Exception unused) {
            captureTask.invoke();
        }
    }

    /**
     * Read-modify-write of the camera parameters: configure mutates the Parameters object it
     * receives. Any exception from reading, configuring or writing is swallowed.
     */
    public final void updateParameters(Function1 configure) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            configure.invoke(parameters);
            camera.setParameters(parameters);
        } catch (Exception unused) {
        }
    }

    public void setPreviewCallback(PreviewFrameCallback previewFrameCallback) {
        this.previewCallback = previewFrameCallback;
        // Null detaches the camera's preview callback and drops the buffers.
        if (previewFrameCallback == null) {
            try {
                camera.setPreviewCallbackWithBuffer(null);
            } catch (Exception unused) {
            }
            this.frameBuffers = null;
            return;
        }
        // NV21 frame size
        int frameSize = (this.previewWidth * this.previewHeight * 3) / 2;
        byte[][] buffers = new byte[3][];
        for (int i = 0; i < 3; i++) {
            buffers[i] = new byte[frameSize];
        }
        this.frameBuffers = buffers;
        // Installs the listener first, then queues each buffer with addCallbackBuffer so the
        // camera has buffers to fill.
        camera.setPreviewCallbackWithBuffer(new FrameBufferListener(this));
        // Read back from the field, so if it was cleared in the meantime no buffers are queued.
        byte[][] queued = this.frameBuffers;
        if (queued != null) {
            for (byte[] buffer : queued) {
                camera.addCallbackBuffer(buffer);
            }
        }
    }

    @Override // unnamed.CameraControls
    public void stop() {
        // Set first, so readers of stopped see it before release. Each teardown step swallows its
        // own failure, so release still runs.
        this.stopped = true;
        setPreviewCallback(null);
        try {
            this.camera.stopPreview();
        } catch (Exception unused) {
        }
        try {
            this.camera.release();
        } catch (Exception unused) {
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
