/*
 * Stand-in: a camera device for the app under Robolectric (a device is not rebuilt here). It is a
 * Robolectric shadow of android.hardware.Camera, the platform API the app's Camera1 path reads:
 * a back camera 0 and a front camera 1 that deliver NV21 preview frames, a test pattern computed
 * per frame, into the buffers the app queues, answer autofocus, and take JPEG stills.
 */
package com.github.sysaza.androidipcamera.stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {
    /** Frames per second the stand-in delivers while previewing. */
    public static final int FPS = 15;

    /** Still until a runner command sets the pattern moving. */
    public static volatile boolean moving;

    private static int frameCount;

    @RealObject private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();
    private Camera.PreviewCallback callback;
    private boolean previewing;
    private int id;
    private final Runnable frameTask = this::deliverFrame;

    /** Gives the device a back camera 0 and a front camera 1. */
    public static void install() {
        clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            addCameraInfo(id, info);
        }
        moving = false;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("zoom-supported") == null) {
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "4");
            parameters.set("zoom", "0");
            parameters.set("zoom-ratios", "100,150,200,300,400");
            parameters.set("focus-mode-values", "auto,infinity,fixed,continuous-video,continuous-picture");
            parameters.set("flash-mode-values", "off,torch");
            // Night mode: the legacy night scene.
            parameters.set("scene-mode-values", "auto,night");
            parameters.set("scene-mode", "auto");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback previewCallback) {
        super.setPreviewCallbackWithBuffer(previewCallback);
        callback = previewCallback;
        buffers.clear();
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        buffers.add(buffer);
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        id = getLastOpenedCameraId();
        if (!previewing) {
            previewing = true;
            handler.postDelayed(frameTask, 1000 / FPS);
        }
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        previewing = false;
        handler.removeCallbacks(frameTask);
    }

    @Implementation
    @Override
    protected void release() {
        stopPreview();
        super.release();
    }

    /** Focuses at once: the callback reports success a little later, as a device does. */
    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback focusCallback) {
        super.autoFocus(focusCallback);
        handler.postDelayed(() -> focusCallback.onAutoFocus(true, camera), 100);
    }

    /** The preview stops for the still, which arrives as a JPEG of the pattern. */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        stopPreview();
        Camera.Size size = getParameters().getPictureSize();
        byte[] still = jpeg(size.width, size.height);
        handler.postDelayed(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(still, camera);
            }
        }, 50);
    }

    private void deliverFrame() {
        if (!previewing) {
            return;
        }
        Camera.Size size = getParameters().getPreviewSize();
        byte[] frame = buffers.poll();
        // With no buffer queued a device drops the frame, and so does the stand-in.
        if (callback != null && frame != null && frame.length >= size.width * size.height * 3 / 2) {
            fillNv21(frame, size.width, size.height, frameCount);
            callback.onPreviewFrame(frame, camera);
        }
        if (moving) {
            frameCount++;
        }
        handler.postDelayed(frameTask, 1000 / FPS);
    }

    /** Luma of the pattern: eight vertical bars, shifted by the frame count while moving. */
    private int luma(int x, int y, int width, int frame) {
        int bar = ((x + frame * 4) % width) * 8 / width;
        return 16 + bar * 28 + (y * 16 / Math.max(1, width));
    }

    private void fillNv21(byte[] frame, int width, int height, int count) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) luma(x, y, width, count);
            }
        }
        // Chroma tells the cameras apart: the back camera is bluish, the front one reddish.
        byte v = (byte) (id == 0 ? 112 : 176);
        byte u = (byte) (id == 0 ? 176 : 112);
        for (int i = width * height; i + 1 < width * height * 3 / 2; i += 2) {
            frame[i] = v;
            frame[i + 1] = u;
        }
    }

    private byte[] jpeg(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int l = luma(x, y, width, frameCount);
                image.setRGB(x, y, id == 0 ? (l << 8) | Math.min(255, l + 40) : (Math.min(255, l + 40) << 16) | (l << 8) | l);
            }
        }
        return encodeJpeg(image);
    }

    /** The image as JPEG bytes (the Camera2 stand-in's stills too). */
    static byte[] encodeJpeg(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
