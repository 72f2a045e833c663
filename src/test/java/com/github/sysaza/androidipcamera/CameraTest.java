/*
 * Starts the app through AppHost and follows the camera path. The first camera opens with a
 * preview and delivers frames; switching opens camera 1 and stops the first controller; a still
 * capture returns bytes that begin with the JPEG start marker; zoom and focus values land in
 * Camera.Parameters; frames reach both the motion listeners and NightLightMeter. awaitFrame is the
 * shared wait: it adds a frame consumer, then alternates looper idles with short real sleeps until
 * one frame arrives.
 */
package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import androidx.preference.PreferenceManager;

import com.github.sysaza.androidipcamera.activities.MainActivity;
import com.github.sysaza.androidipcamera.stubs.StandInCamera;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.PreviewFrameQueue;
import unnamed.CameraControls;
import unnamed.Camera1Controller;
import unnamed.CaptureResultHandler;
import unnamed.NightLightMeter;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private final AppHost host = new AppHost();

    /**
     * Returns the first frame's bytes and fills source with its queue, or returns null after 100
     * rounds without a frame. The consumer stays registered afterwards.
     */
    private byte[] awaitFrame(AtomicReference<PreviewFrameQueue> source) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<byte[]> frame = new AtomicReference<>();
        host.service.get().frameConsumers().add((queue, bytes) -> {
            source.set(queue);
            // A copy, so the bytes checked later cannot change if the array passed in is written
            // again.
            frame.set(bytes.clone());
            latch.countDown();
            return Unit.INSTANCE;
        });
        // At most 100 rounds of 70 ms looper time and 10 ms real sleep, about 7 s of app time and
        // 1 s of wall time.
        for (int i = 0; i < 100 && latch.getCount() > 0; i++) {
            host.idle(70);
            Thread.sleep(10);
        }
        return frame.get();
    }

    @Test
    public void theCameraOpensWithThePreviewAndItsFramesReachAConsumer() throws Exception {
        host.start();
        Camera1Controller camera = (Camera1Controller) host.awaitCamera(null);
        assertNotNull(camera);
        assertEquals(0, camera.cameraId);
        assertNotNull(host.service.get().getPreviewSurfaceProvider());

        AtomicReference<PreviewFrameQueue> source = new AtomicReference<>();
        byte[] frame = awaitFrame(source);
        assertNotNull(frame);
        // A frame holds width × height × 3 / 2 bytes, the size of a 4:2:0 frame; 640 × 480, for
        // example, gives 460800.
        assertEquals(source.get().width * source.get().height * 3 / 2, frame.length);
        assertEquals(640, source.get().width);
    }

    @Test
    public void switchingOpensTheOtherCamera() throws Exception {
        MainActivity activity = host.start();
        CameraControls first = host.awaitCamera(null);
        activity.switchCamera();
        // awaitCamera is given the first controller, and camera_id is expected to be saved as "1".
        Camera1Controller second = (Camera1Controller) host.awaitCamera(first);
        assertNotNull(second);
        assertEquals(1, second.cameraId);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("camera_id", null));
        assertTrue(((Camera1Controller) first).stopped);
        assertNotNull(awaitFrame(new AtomicReference<>()));
    }

    @Test
    public void aStillCaptureReturnsJpegBytes() throws Exception {
        host.start();
        CameraControls camera = host.awaitCamera(null);
        byte[][] result = new byte[1][];
        CountDownLatch latch = new CountDownLatch(1);
        // The handler fills result[0] and counts the latch down once, as the asserts below expect.
        camera.autoFocus(new CaptureResultHandler(result, latch, 1));
        // 500 ms of looper time lets the focus and capture callbacks run.
        host.idle(500);
        assertEquals(0, latch.getCount());
        // FF D8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, result[0][0]);
        assertEquals((byte) 0xD8, result[0][1]);
    }

    @Test
    public void zoomAndFocusReachTheParameterTheyName() throws Exception {
        host.start();
        Camera1Controller camera = (Camera1Controller) host.awaitCamera(null);
        // 2.1f is expected to end up as zoom step 2. Focus distance 0 is expected to give infinity
        // focus, and -1 continuous-video focus. The last assert shows that changing focus leaves
        // the zoom alone.
        camera.setZoom(2.1f);
        camera.setFocusDistance(0f);
        Camera.Parameters parameters = camera.camera.getParameters();
        assertEquals(2, parameters.getZoom());
        assertEquals(Camera.Parameters.FOCUS_MODE_INFINITY, parameters.getFocusMode());
        camera.setFocusDistance(-1f);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.camera.getParameters().getFocusMode());
        assertEquals(2, camera.camera.getParameters().getZoom());
    }

    @Test
    public void cameraFramesReachTheMotionDetectorAndTheLightMeter() throws Exception {
        // Committed before host.start, so the settings are already in place when the app starts.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("night_torch_mode", "motion").putString("motion_sensitivity", "10").commit();
        // Clears what earlier tests left in NightLightMeter, so a non-null lastLuminance below
        // proves that this run measured light.
        NightLightMeter.reset();
        host.start();
        assertNotNull(host.awaitCamera(null));
        AtomicBoolean motion = new AtomicBoolean();
        host.service.get().getMotionListeners().add(moving -> {
            // Latches the first true; later false reports cannot clear it.
            motion.compareAndSet(false, moving);
            return Unit.INSTANCE;
        });
        // A still scene gives no motion, a moving one does.
        for (int i = 0; i < 100; i++) {
            host.idle(70);
            Thread.sleep(10);
        }
        assertFalse(motion.get());
        assertNotNull(NightLightMeter.lastLuminance);
        StandInCamera.moving = true;
        for (int i = 0; i < 200 && !motion.get(); i++) {
            host.idle(70);
            Thread.sleep(10);
        }
        assertTrue(motion.get());
    }
}
