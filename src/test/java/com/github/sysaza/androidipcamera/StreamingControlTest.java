/*
 * Robolectric tests that run the streaming service through an AppHost, let simulated time pass
 * with idle, and check which camera controller the service holds and whether it is streaming.
 * cameraError makes the framework camera report that its server died. clientConnected runs a
 * StreamingServiceLambda to completion in a blocking coroutine, then idles so that the work it
 * posted runs before the assertions.
 */
package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Camera;

import androidx.preference.PreferenceManager;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import unnamed.CameraControls;
import unnamed.Camera1Controller;
import unnamed.ClientConnection;
import unnamed.StreamingServiceLambda;

@RunWith(RobolectricTestRunner.class)
public class StreamingControlTest {
    private final AppHost host = new AppHost();

    private static void cameraError(CameraControls control) {
        // The cast holds only while the service drives the camera through Camera1Controller; any
        // other CameraControls type throws ClassCastException here.
        Camera camera = ((Camera1Controller) control).camera;
        // Reads the callback that the controller registered on the framework Camera through
        // Robolectric reflection; if none was registered this is null and the next line throws.
        Camera.ErrorCallback callback = ReflectionHelpers.getField(camera, "mErrorCallback");
        callback.onError(Camera.CAMERA_ERROR_SERVER_DIED, camera);
    }

    private void clientConnected(StreamingService service) throws InterruptedException {
        // runBlocking keeps the test thread waiting until execute finishes, so the service has
        // seen the connection before idle runs; the byte and flag are passed as they stand.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> new StreamingServiceLambda((byte) 4, service, false).execute(continuation));
        host.idle(0);
    }

    @Test
    public void aCameraErrorReopensTheCameraAtMostOncePerFiveSeconds() throws Exception {
        host.start();
        CameraControls first = host.awaitCamera(null);
        // The first error is raised only after 5000 ms, so it falls outside the five-second window
        // counted from the first open.
        host.idle(5000);
        cameraError(first);
        // 900 ms after the error the old controller is still in place, so the reopen is not
        // immediate.
        host.idle(900);
        assertSame(first, host.service.get().getCameraControl());
        CameraControls second = host.awaitCamera(first);
        assertNotNull(second);
        // The failed controller must be stopped, not just dropped, before its replacement takes
        // over.
        assertTrue(((Camera1Controller) first).stopped);

        // A second error within five seconds of the restart is dropped.
        cameraError(second);
        // 1500 ms is longer than the 900 ms already seen, yet the controller is unchanged, which
        // shows this second error caused no reopen.
        host.idle(1500);
        assertSame(second, host.service.get().getCameraControl());
    }

    @Test
    public void theBootStartStreamsAndAnRtspChangeRestartsTheStream() throws Exception {
        host.start();
        StreamingService service = host.service.get();
        // Delivers START_STREAMING through onStartCommand with flags 0 and start id 2, as a boot
        // start would.
        host.service.withIntent(new Intent(host.app, StreamingService.class)
                .setAction(StreamingService.START_STREAMING)).startCommand(0, 2);
        host.idle(0);
        assertTrue(service.isStreaming());
        // A boot start has no preview surface, so the stream runs without one.
        assertNull(service.getPreviewSurfaceProvider());
        assertNotNull(host.awaitCamera(null));
        // No RTSP server exists yet because rtsp_enabled has not been set.
        assertNull(service.getRtspServer());

        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("rtsp_port", String.valueOf(AppHost.freePort())).putBoolean("rtsp_enabled", true).commit();
        // Within 500 ms the stream is stopped, and by 1100 ms it is running again with an RTSP
        // server on the new port.
        host.idle(500);
        assertFalse(service.isStreaming());
        host.idle(600);
        assertTrue(service.isStreaming());
        assertNotNull(service.getRtspServer());
    }

    @Test
    public void aConnectingClientStartsRestartsOrJoinsTheStream() throws Exception {
        host.start();
        StreamingService service = host.service.get();
        CameraControls camera = host.awaitCamera(null);

        // Not streaming: the client starts the stream.
        clientConnected(service);
        assertTrue(service.isStreaming());

        // No session serves an MJPEG viewer yet: the stream restarts, the camera opens again.
        service.getMjpegEncoder().clients.add(new ClientConnection(new Socket(), OutputStream.nullOutputStream(),
                new PrintWriter(OutputStream.nullOutputStream()), System.currentTimeMillis(), true, true, 0L));
        // The dummy MJPEG client added above has null output streams; its only job is to make the
        // next connection see a viewer that the running session does not serve.
        clientConnected(service);
        camera = host.awaitCamera(camera);
        assertNotNull(camera);
        assertTrue(service.getCameraSession().getDemand().mjpegViewers);

        // The running session serves MJPEG viewers at this size and quality: the client joins it.
        clientConnected(service);
        // After 500 ms the controller is still the same one, so this connection joined the session
        // rather than restarting it.
        host.idle(500);
        assertSame(camera, service.getCameraControl());
    }
}
