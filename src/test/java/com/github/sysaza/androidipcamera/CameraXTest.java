package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import androidx.camera.camera2.internal.Camera2CameraInfoImpl;
import androidx.camera.camera2.internal.compat.CameraManagerCompat;
import androidx.camera.core.CameraInfo;

import com.github.sysaza.androidipcamera.stubs.StandInCamera2;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.CameraBinding;
import unnamed.CameraController2;
import unnamed.CameraDemand;
import unnamed.CameraIdFilter;
import unnamed.CameraSession;

@RunWith(RobolectricTestRunner.class)
public class CameraXTest {
    private final AppHost host = new AppHost();

    /** Idles until the service's camera session is one of CameraX ([cameraX]) or Camera1; null after 5 s. */
    private CameraSession awaitSession(boolean cameraX) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            CameraSession session = host.service.get().getCameraSession();
            if (session != null && session.getCamera1() != cameraX) {
                return session;
            }
            host.idle(20);
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void thePreviewRunsThroughCameraXAndStreamingThroughCamera1() throws Exception {
        StandInCamera2.install(host.app);
        host.start();
        CameraSession session = awaitSession(true);
        assertNotNull(session);
        CameraBinding binding = host.service.get().getCameraBinding();
        assertTrue(binding.bound);
        assertSame(binding, host.service.get().getCameraControl());
        assertEquals("0", session.getCamera());
        // The main screen's preview is bound with the analysis and the still capture.
        assertNotNull(binding.preview);
        assertNotNull(binding.imageAnalysis);
        assertNotNull(binding.imageCapture);

        // Streaming needs the NV21 frames of the background consumers: Camera1 takes over.
        host.service.get().setStreamingEnabled(true);
        assertNotNull(awaitSession(false));
        assertTrue(binding.released);
        assertTrue(host.service.get().getCameraControl() instanceof CameraController2);
    }

    @Test
    public void aSessionIsReusedOnlyForTheSameCameraFpsAndNeeds() {
        CameraDemand preview = new CameraDemand(false, false, false, false, false, false, true, false);
        CameraDemand h264 = new CameraDemand(true, false, false, false, false, false, false, false);
        CameraDemand recording = new CameraDemand(false, false, true, false, false, false, false, false);
        CameraDemand mjpeg = new CameraDemand(false, true, false, false, false, false, false, false);
        CameraDemand snapshot = new CameraDemand(false, false, false, false, false, true, false, false);

        CameraSession cameraX = new CameraSession(preview, false, false, 30, "0");
        assertTrue(cameraX.matches(preview, 30, "0"));
        assertFalse(cameraX.matches(preview, 30, "1"));
        assertFalse(cameraX.matches(preview, 15, "0"));
        assertFalse(cameraX.matches(h264, 30, "0"));
        // A surface encoder serves only the same encoder need; without one it does not matter.
        CameraSession encoder = new CameraSession(h264, false, true, 30, "0");
        assertFalse(encoder.matches(mjpeg, 30, "0"));
        assertTrue(new CameraSession(h264, false, false, 30, "0").matches(new CameraDemand(true, true, false, false, false, false, false, false), 30, "0"));
        assertTrue(encoder.matches(recording, 30, "0"));

        // Camera1: a session made for background work serves any demand, else none that needs it.
        assertTrue(new CameraSession(mjpeg, true, false, 30, "0").matches(snapshot, 30, "0"));
        assertFalse(new CameraSession(snapshot, true, false, 30, "0").matches(mjpeg, 30, "0"));
        assertTrue(new CameraSession(snapshot, true, false, 30, "0").matches(recording, 30, "0"));
    }

    @Test
    public void theCameraIdFilterKeepsOnlyTheCameraOfItsId() throws Exception {
        StandInCamera2.install(host.app);
        CameraManagerCompat manager = CameraManagerCompat.from(host.app);
        List<CameraInfo> cameras = Arrays.asList(new Camera2CameraInfoImpl("0", manager), new Camera2CameraInfoImpl("1", manager));
        List<CameraInfo> front = new CameraIdFilter((byte) 1, "1").filter(cameras);
        assertEquals(1, front.size());
        assertSame(cameras.get(1), front.get(0));
        assertEquals(cameras.subList(0, 1), new CameraIdFilter((byte) 2, "0").filter(cameras));
        assertTrue(new CameraIdFilter((byte) 1, "2").filter(cameras).isEmpty());
    }
}
