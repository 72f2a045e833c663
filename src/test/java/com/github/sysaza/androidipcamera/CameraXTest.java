/*
 * Robolectric tests of how the streaming service picks between a CameraX session and a Camera1
 * session, when an existing session can be reused, and how a camera id filter narrows CameraX's
 * list of cameras. JUnit builds a fresh test object for each method, so each test gets its own
 * AppHost. Because the camera opens asynchronously, awaitSession and awaitBinding poll the service
 * while idling the app. The @Before step shuts down the process camera provider first, so no test
 * inherits a CameraX instance left by an earlier one. The checks of CameraSession.matches and
 * CameraIdFilter run without starting the app.
 */
package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import androidx.camera.camera2.internal.Camera2CameraInfoImpl;
import androidx.camera.camera2.internal.compat.CameraManagerCompat;
import androidx.camera.core.CameraInfo;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.github.sysaza.androidipcamera.activities.MainActivity;
import com.github.sysaza.androidipcamera.stubs.StandInCamera2;
import com.github.sysaza.androidipcamera.stubs.StandInExternalCamera;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.CameraBinding;
import unnamed.Camera1Controller;
import unnamed.CameraDemand;
import unnamed.CameraIdFilter;
import unnamed.CameraSession;
import unnamed.SecureStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraXTest {
    private final AppHost host = new AppHost();

    /** CameraX starts afresh, as in a new app process (Robolectric keeps its singleton between tests). */
    @Before
    public void newProcess() throws Exception {
        // The shutdown is awaited for up to 5 seconds. If it takes longer, get throws and the test
        // fails before its body runs.
        ProcessCameraProvider.shutdown().get(5, TimeUnit.SECONDS);
    }

    /** Idles until the service's camera session is one of CameraX ([cameraX]) or Camera1; null after 5 s. */
    private CameraSession awaitSession(boolean cameraX) throws InterruptedException {
        // There are 250 rounds, each with 20 ms of sleep, which gives the 5 seconds in the doc
        // comment. Idling runs queued work in the app, and the sleep gives other threads real
        // time.
        for (int i = 0; i < 250; i++) {
            CameraSession session = host.service.get().getCameraSession();
            // The comparison with the negated wish selects the kind of session. With cameraX true,
            // a session qualifies only when getCamera1() is false, and with false only when it is
            // true.
            if (session != null && session.getCamera1() != cameraX) {
                return session;
            }
            host.idle(20);
            Thread.sleep(20);
        }
        return null;
    }

    /** Idles until the service has a bound CameraX binding other than [previous]; null after 5 s. */
    private CameraBinding awaitBinding(CameraBinding previous) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            CameraBinding binding = host.service.get().getCameraBinding();
            // The wait compares identity with previous, not state, so a rebind is seen only once a
            // new binding object appears. A null previous accepts the first bound binding.
            if (binding != null && binding != previous && binding.bound) {
                return binding;
            }
            host.idle(20);
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void thePreviewRunsThroughCameraXWithStillsAndStreamingThroughCamera1() throws Exception {
        // Both camera classes are installed before start, so the app's first camera lookup already
        // sees them.
        StandInCamera2.install(host.app);
        StandInExternalCamera.install(host.app);
        MainActivity activity = host.start();
        // Only the main screen's preview is wanted at this point, so camera 0 is expected to open
        // through CameraX.
        CameraSession session = awaitSession(true);
        assertNotNull(session);
        assertEquals("0", session.getCamera());
        CameraBinding binding = host.service.get().getCameraBinding();
        // While CameraX runs, the control target is the binding itself. The Camera1 case is
        // checked further down.
        assertSame(binding, host.service.get().getCameraControl());
        // The main screen's preview is bound with the analysis and the still capture.
        assertNotNull(binding.preview);

        // With the preview hidden (Robolectric's PreviewView gives no surface), the camera opens again
        // without it, and a still through CameraX gives JPEG bytes.
        activity.findViewById(R.id.hidePreviewButton).performClick();
        // Passing the old binding makes the wait skip it and return only the new binding, which
        // has no preview.
        CameraBinding hidden = awaitBinding(binding);
        assertNull(hidden.preview);
        AtomicReference<byte[]> still = new AtomicReference<>();
        // takeStill is called on its own thread so that this thread can keep idling the app while
        // the still is taken. The wait is bounded at 300 rounds.
        Thread taker = new Thread(() -> still.set(host.service.get().takeStill()));
        taker.start();
        for (int i = 0; i < 300 && taker.isAlive(); i++) {
            host.idle(20);
            Thread.sleep(10);
        }
        // FF D8 is the JPEG start-of-image marker. If the taker never finished, still.get() is
        // null and this line throws.
        assertEquals((byte) 0xFF, still.get()[0]);
        assertEquals((byte) 0xD8, still.get()[1]);

        // Streaming needs the frames of the background consumers: Camera1 opens camera 0.
        host.service.get().setStreamingEnabled(true);
        // Enabling streaming has to move the session to Camera1, so the wait here is for a Camera1
        // session, and the CameraX binding before it must be released.
        assertNotNull(awaitSession(false));
        assertTrue(hidden.released);
        assertTrue(host.service.get().getCameraControl() instanceof Camera1Controller);

        // A camera only camera2 lists (an external one) runs through CameraX all the same.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("camera_id", "2").commit();
        host.service.get().restartCamera();
        CameraSession external = awaitSession(true);
        assertEquals("2", external.getCamera());
        // The external camera gets a CameraX session even though its demand needs the stream,
        // whereas camera 0 went to Camera1 for the stream above.
        assertTrue(external.getDemand().needsStream());
    }

    @Test
    public void anMjpegViewerStartsTheStreamWhileStreamingIsOff() throws Exception {
        // The credentials go into SecureStore and TLS is turned off, so a plain socket with Basic
        // auth can reach the server.
        SecureStore store = new SecureStore(host.app);
        store.write("secure_username", "viewer");
        store.write("secure_password", "Secret123");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("tls_enabled", false).commit();
        StandInCamera2.install(host.app);
        host.start();
        assertNotNull(awaitSession(true));
        assertFalse(host.service.get().isStreaming());

        // A raw socket is used so the multipart body can be read as it arrives. At this point the
        // service still reports that streaming is off.
        try (Socket socket = new Socket("127.0.0.1", host.service.get().getHttpServer().getPort())) {
            socket.getOutputStream().write(("GET /stream HTTP/1.1\r\nAuthorization: Basic "
                    + Base64.getEncoder().encodeToString("viewer:Secret123".getBytes(StandardCharsets.UTF_8))
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            // The pattern matches one part header followed by the first two JPEG bytes.
            // Content-Length is matched as any run of digits because the frame size varies.
            String part = "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: \\d+\r\n\r\n\u00ff\u00d8";
            for (int i = 0; i < 500 && !got.toString("ISO-8859-1").matches("(?s).*" + part + ".*"); i++) {
                host.idle(20);
                Thread.sleep(20);
                got.write(in.readNBytes(in.available()));
            }
            assertTrue(got.toString("ISO-8859-1").matches("(?s).*" + part + ".*"));
        }
        // The viewer's request alone turned streaming on.
        assertTrue(host.service.get().isStreaming());
    }

    @Test
    public void aSessionIsReusedOnlyForTheSameCameraFpsAndNeeds() {
        // Each demand sets exactly one of the eight positional flags, so each comparison below
        // changes only one need.
        CameraDemand preview = new CameraDemand(false, false, false, false, false, false, true, false);
        CameraDemand h264 = new CameraDemand(true, false, false, false, false, false, false, false);
        CameraDemand recording = new CameraDemand(false, false, true, false, false, false, false, false);
        CameraDemand mjpeg = new CameraDemand(false, true, false, false, false, false, false, false);
        CameraDemand snapshot = new CameraDemand(false, false, false, false, false, true, false, false);

        // Each false line below changes just one of id, fps or demand from the matching call.
        CameraSession cameraX = new CameraSession(preview, false, false, 30, "0");
        assertTrue(cameraX.matches(preview, 30, "0"));
        assertFalse(cameraX.matches(preview, 30, "1"));
        assertFalse(cameraX.matches(preview, 15, "0"));
        assertFalse(cameraX.matches(h264, 30, "0"));
        // A surface encoder serves only the same encoder need; without one it does not matter.
        CameraSession encoder = new CameraSession(h264, false, true, 30, "0");
        assertFalse(encoder.matches(mjpeg, 30, "0"));
        // When the encoder flag of the session is false, a demand that adds a second flag on top
        // of the first still matches.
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
        // The results are the same info objects that were passed in. In these three calls the byte
        // argument never changes the outcome, which follows the id string, and an id that no
        // camera has gives an empty list rather than an error.
        List<CameraInfo> front = new CameraIdFilter((byte) 1, "1").filter(cameras);
        assertEquals(1, front.size());
        assertSame(cameras.get(1), front.get(0));
        assertEquals(cameras.subList(0, 1), new CameraIdFilter((byte) 2, "0").filter(cameras));
        assertTrue(new CameraIdFilter((byte) 1, "2").filter(cameras).isEmpty());
    }
}
