/*
 * Stand-in: the camera device as the Camera2 API sees it, for the app under Robolectric (the night
 * stills open it; the stream uses the Camera1 stand-in, StandInCamera). AppHost installs it:
 * Robolectric's ShadowCameraManager gets a back camera "0" and a front camera "1" with the
 * characteristics the app reads (facing, orientation 90, flash on the back one, manual sensor, exposure 1 ms-1 s, ISO 100-3200, JPEG and YUV
 * sizes, the night scene). The two shadows below, listed in robolectric.properties, answer the
 * capture session: a still request (capture) gets a TotalCaptureResult carrying the exposure time
 * and ISO it asked for and, in each ImageReader it targets, a JPEG of a test pattern whose
 * brightness follows exposure x ISO (mean luma ~ exposure ms x ISO / 1000, up to 255); a repeating
 * request gets a dim YUV frame five times a second in its readers. A closed (lost) camera sends
 * nothing.
 */
package com.github.sysaza.androidipcamera.stubs;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class StandInCamera2 {
    /** The JPEG still size and the YUV preview size. */
    public static final int STILL_WIDTH = 640, STILL_HEIGHT = 480, YUV_WIDTH = 320, YUV_HEIGHT = 240;

    /** The last image each reader was given; the reader's image reads its planes from it. */
    private static final Map<ImageReader, byte[]> latest = new ConcurrentHashMap<>();

    /** Exposure (ns) and ISO of the last still request. */
    public static volatile long lastExposureNs;
    public static volatile int lastIso;

    private StandInCamera2() {}

    /** Gives the device's CameraManager its back camera "0" and front camera "1". */
    public static void install() {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        ShadowCameraManager shadow = Shadow.extract(manager);
        for (int id = 0; id < 2; id++) {
            try {
                shadow.removeCamera(String.valueOf(id));
            } catch (Exception ignored) {
                // Not there yet.
            }
            shadow.addCamera(String.valueOf(id), characteristics(id == 0
                    ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT));
        }
        lastExposureNs = 0;
        lastIso = 0;
    }

    private static CameraCharacteristics characteristics(int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(1_000_000L, 1_000_000_000L));
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[] {
                CameraCharacteristics.CONTROL_SCENE_MODE_DISABLED, CameraCharacteristics.CONTROL_SCENE_MODE_NIGHT});
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK);
        // The HAL's formats: 0x21 (BLOB) is JPEG, 0x22 the device's own (previews), 0x23 YUV_420_888.
        StreamConfiguration[] outputs = {
                new StreamConfiguration(0x21, STILL_WIDTH, STILL_HEIGHT, false),
                new StreamConfiguration(0x22, YUV_WIDTH, YUV_HEIGHT, false),
                new StreamConfiguration(0x23, YUV_WIDTH, YUV_HEIGHT, false)};
        StreamConfigurationDuration[] durations = {
                new StreamConfigurationDuration(0x21, STILL_WIDTH, STILL_HEIGHT, 33_333_333L),
                new StreamConfigurationDuration(0x22, YUV_WIDTH, YUV_HEIGHT, 33_333_333L),
                new StreamConfigurationDuration(0x23, YUV_WIDTH, YUV_HEIGHT, 33_333_333L)};
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(outputs, durations,
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, false));
        return c;
    }

    /** The reader whose surface this is (Robolectric's ImageReader surface knows its reader). */
    private static ImageReader readerOf(Surface surface) {
        Object shadowReader = ReflectionHelpers.getField(surface, "this$0");
        return ReflectionHelpers.getField(shadowReader, "imageReader");
    }

    /** Hands [data] to the reader of [surface] as its next image; its listener is told. */
    private static void post(Surface surface, byte[] data) {
        latest.put(readerOf(surface), data);
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    /** The still: eight vertical bars around a mean luma of exposure ms x ISO / 1000. */
    public static byte[] still(long exposureNs, int iso) {
        double level = Math.min(255.0, exposureNs / 1_000_000.0 * iso / 1000.0);
        BufferedImage image = new BufferedImage(STILL_WIDTH, STILL_HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < STILL_HEIGHT; y++) {
            for (int x = 0; x < STILL_WIDTH; x++) {
                int l = (int) Math.min(255, level * (9 + x * 8 / STILL_WIDTH - 4) / 8.5);
                image.setRGB(x, y, (l << 16) | (l << 8) | l);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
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
                byte[] jpeg = still(exposureNs, sensitivity);
                for (Surface surface : request.getTargets()) {
                    post(surface, jpeg);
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
                    byte[] yuv = new byte[YUV_WIDTH * YUV_HEIGHT * 3 / 2];
                    java.util.Arrays.fill(yuv, 0, YUV_WIDTH * YUV_HEIGHT, (byte) 24);
                    java.util.Arrays.fill(yuv, YUV_WIDTH * YUV_HEIGHT, yuv.length, (byte) 128);
                    for (Surface surface : request.getTargets()) {
                        post(surface, yuv);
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
