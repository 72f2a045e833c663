/*
 * Stand-in: the device's cameras as the camera2 API (and so CameraX) lists them, for the app under
 * Robolectric: a back camera 0 and a front camera 1 registered through Robolectric's
 * ShadowCameraManager.addCamera, each with the characteristics the app and CameraX read (lens
 * facing, a FULL hardware level, sensor orientation and array, AE frame-rate ranges, the YUV, JPEG
 * and private output sizes, flash on the back one; for night stills manual sensor control with
 * exposure 1 ms-1 s and ISO 100-3200, and the night scene). CameraXTest and NightStillsTest install
 * it; the other tests keep the Camera1 path. Robolectric's own camera device shadow opens it. The
 * shadows below, listed in robolectric.properties, answer the capture session (the handler calls
 * of the night stills' Camera2NightCapture, and CameraX's executor calls): a still request
 * (capture) gets a TotalCaptureResult carrying the exposure time and ISO it asked for and, in each ImageReader it targets, a JPEG of a test pattern at the
 * reader's size whose brightness follows exposure x ISO (mean luma ~ exposure ms x ISO / 1000, up
 * to 255); a repeating request gets a dim YUV frame five times a second in its readers. A closed
 * (lost) camera sends nothing.
 */
package com.github.sysaza.androidipcamera.stubs;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class StandInCamera2 {
    /** The last image each reader was given; the reader's image reads its planes from it. */
    private static final Map<ImageReader, byte[]> latest = new ConcurrentHashMap<>();

    /** Exposure (ns) and ISO of the last still request. */
    public static volatile long lastExposureNs;
    public static volatile int lastIso;

    private StandInCamera2() {}

    /** Registers the two cameras with the context's CameraManager (again: replacing them). */
    public static void install(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager shadow = Shadow.extract(manager);
        for (String id : new String[] {"0", "1"}) {
            try {
                shadow.removeCamera(id);
            } catch (Exception ignored) {
                // Not there yet.
            }
        }
        shadow.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadow.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270));
        lastExposureNs = 0;
        lastIso = 0;
    }

    private static CameraCharacteristics characteristics(int facing, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(1_000_000L, 1_000_000_000L));
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[] {
                CameraCharacteristics.CONTROL_SCENE_MODE_DISABLED, CameraCharacteristics.CONTROL_SCENE_MODE_NIGHT});
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // The map takes the HAL formats: 0x21 BLOB (JPEG), 0x22 private, 0x23 YUV_420_888.
        for (int format : new int[]{0x21, ImageFormat.PRIVATE, ImageFormat.YUV_420_888}) {
            for (Size size : new Size[]{new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240)}) {
                sizes.addOutputSize(format, size);
            }
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        return characteristics;
    }

    /** The reader whose surface this is (Robolectric's ImageReader surface knows its reader). */
    private static ImageReader readerOf(Surface surface) {
        Object shadowReader = ReflectionHelpers.getField(surface, "this$0");
        return ReflectionHelpers.getField(shadowReader, "imageReader");
    }

    /**
     * Hands the reader of [surface] its next image, made for the reader; its listener is told.
     * Surfaces of no ImageReader (a preview's) get nothing.
     */
    private static void post(Surface surface, java.util.function.Function<ImageReader, byte[]> data) {
        if (!surface.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) {
            return;
        }
        ImageReader reader = readerOf(surface);
        latest.put(reader, data.apply(reader));
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    /** The still: eight vertical bars around a mean luma of exposure ms x ISO / 1000. */
    private static byte[] still(int width, int height, long exposureNs, int iso) {
        double level = Math.min(255.0, exposureNs / 1_000_000.0 * iso / 1000.0);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int l = (int) Math.min(255, level * (9 + x * 8 / width - 4) / 8.5);
                image.setRGB(x, y, (l << 16) | (l << 8) | l);
            }
        }
        return StandInCamera.encodeJpeg(image);
    }

    /** The capture session of the Camera2 device. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSession session;
        private volatile Runnable repeating;

        /** A still: the result with the requested exposure and ISO, then the JPEG in each target reader. */
        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
            Long exposure = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
            Integer iso = request.get(CaptureRequest.SENSOR_SENSITIVITY);
            boolean manual = Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_OFF).equals(request.get(CaptureRequest.CONTROL_AE_MODE));
            // With auto exposure the device picks a night exposure of its own.
            long exposureNs = manual && exposure != null ? exposure : 100_000_000L;
            int sensitivity = manual && iso != null ? iso : 800;
            lastExposureNs = exposureNs;
            lastIso = sensitivity;
            // The shutter stays open for the exposure (at most 1 s here), then the still comes.
            target.postDelayed(() -> {
                // A camera closed meanwhile (lost, disconnected) sends nothing.
                if (closed()) {
                    return;
                }
                TotalCaptureResult result = totalResult(exposureNs, sensitivity);
                if (callback != null) {
                    callback.onCaptureCompleted(session, request, result);
                }
                for (Surface surface : request.getTargets()) {
                    post(surface, reader -> still(reader.getWidth(), reader.getHeight(), exposureNs, sensitivity));
                }
            }, Math.min(1000L, exposureNs / 1_000_000L));
            return 1;
        }

        /** A preview: a dim YUV frame in each target reader five times a second until replaced. */
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
            Runnable frame = new Runnable() {
                @Override
                public void run() {
                    if (repeating != this || closed()) {
                        return;
                    }
                    for (Surface surface : request.getTargets()) {
                        post(surface, reader -> {
                            int luma = reader.getWidth() * reader.getHeight();
                            byte[] yuv = new byte[luma * 3 / 2];
                            java.util.Arrays.fill(yuv, 0, luma, (byte) 24);
                            java.util.Arrays.fill(yuv, luma, yuv.length, (byte) 128);
                            return yuv;
                        });
                    }
                    if (callback != null) {
                        callback.onCaptureCompleted(session, request, totalResult(66_000_000L, 1600));
                    }
                    target.postDelayed(this, 200);
                }
            };
            repeating = frame;
            target.postDelayed(frame, 200);
            return 1;
        }

        /** CameraX's forms of the two (callbacks on its executor): the same frames and stills. */
        @Implementation
        @Override
        protected int setSingleRepeatingRequest(CaptureRequest request, java.util.concurrent.Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            return setRepeatingRequest(request, onExecutor(executor, callback), null);
        }

        @Implementation
        @Override
        protected int captureSingleRequest(CaptureRequest request, java.util.concurrent.Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            return capture(request, onExecutor(executor, callback), null);
        }

        private static CameraCaptureSession.CaptureCallback onExecutor(java.util.concurrent.Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            return callback == null ? null : new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r, TotalCaptureResult result) {
                    executor.execute(() -> callback.onCaptureCompleted(s, r, result));
                }
            };
        }

        @Implementation
        protected void stopRepeating() {
            repeating = null;
        }

        @Implementation
        @Override
        protected void close() {
            repeating = null;
            super.close();
        }

        private boolean closed() {
            Object device = ReflectionHelpers.getField(session, "mDeviceImpl");
            return device == null || (Boolean) ReflectionHelpers.getField(Shadow.extract(device), "closed");
        }

        private static TotalCaptureResult totalResult(long exposureNs, int iso) {
            TotalCaptureResult result = ReflectionHelpers.callStaticMethod(
                    org.robolectric.shadows.ShadowTotalCaptureResult.class, "newTotalCaptureResult");
            ShadowCaptureResult shadow = Shadow.extract(result);
            shadow.set(CaptureResult.SENSOR_EXPOSURE_TIME, exposureNs);
            shadow.set(CaptureResult.SENSOR_SENSITIVITY, iso);
            shadow.set(CaptureResult.SENSOR_FRAME_DURATION, Math.max(exposureNs, 33_333_333L));
            return result;
        }
    }

    /**
     * The ImageReader: Robolectric's plain one in either graphics mode (its native one would need
     * real buffers), so that the session hands images to it as above.
     */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
    }

    /** An image of a reader: its planes hold what the session last gave the reader. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Image extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            byte[] data = latest.getOrDefault(reader, new byte[0]);
            Class<?> planeClass = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                    "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = java.lang.reflect.Array.newInstance(planeClass, numPlanes);
            int width = reader.getWidth();
            int height = reader.getHeight();
            int offset = 0;
            for (int i = 0; i < numPlanes; i++) {
                // JPEG: one plane of the file; YUV: the Y plane, then U and V at half size.
                boolean yuv = reader.getImageFormat() == ImageFormat.YUV_420_888;
                int stride = yuv ? (i == 0 ? width : width / 2) : 0;
                int length = yuv ? (i == 0 ? width * height : width * height / 4) : data.length;
                ByteBuffer buffer = ByteBuffer.wrap(data, Math.min(offset, data.length),
                        Math.max(0, Math.min(length, data.length - offset))).slice();
                offset += length;
                java.lang.reflect.Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass,
                        ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, stride),
                        ClassParameter.from(int.class, yuv ? 1 : 0), ClassParameter.from(ByteBuffer.class, buffer)));
            }
            return planes;
        }
    }
}
