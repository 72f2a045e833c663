package unnamed;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

/**
 * Runs one action chosen by type, casting target and argument to what that action expects. A task
 * built with the wrong objects fails with ClassCastException only when run. Any type not listed,
 * including negative bytes, falls to the last case.
 */
public final class DispatchTask implements Runnable {
    public final byte type;
    public final Object target;
    public final Object argument;

    public DispatchTask(Object target, Object argument, byte type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        byte type = this.type;
        // Declared outside the switch so the type 28 failure path can tell whether the TLS socket
        // was ever created.
        SSLSocket sslSocket = null;
        // The LocalTlsBridge and Camera2 night capture kinds are joined here; the camera kinds of jobs not joined yet
        // wait in src/pending/java/unnamed/DispatchTask.java, the library-only kinds are in
        // src/excluded/java/unnamed/DispatchTask.java. Other types do nothing.
        switch (type) {
            case 27: {
                // Accept local clients until the bridge is closed, one worker thread per client.
                ActiveConnection bridge = (ActiveConnection) this.target;
                ServerSocket server = (ServerSocket) this.argument;
                while (!bridge.closed) {
                    Socket client;
                    try {
                        // Closing the server socket elsewhere makes accept throw. The warning is
                        // logged only if the bridge was not closed, and the loop ends either way.
                        client = server.accept();
                    } catch (IOException ex) {
                        if (!bridge.closed) {
                            BuilderUtils.logWarning("accept failed: ", ex.getMessage(), "LocalTlsBridge");
                        }
                        return;
                    }
                    // Each client gets its own thread running type 28, named with the client's
                    // port.
                    Thread worker = new Thread(new DispatchTask(bridge, client, (byte) 28), Utils.appendIntTo(client.getPort(), "opentunnel-bridge-"));
                    worker.start();
                }
                return;
            }
            case 28: {
                // Relay one local client over a TLS connection in both directions.
                ActiveConnection bridge = (ActiveConnection) this.target;
                Socket client = (Socket) this.argument;
                client.getClass();
                ConcurrentHashMap.KeySetView openSockets = bridge.openSockets;
                // The client is tracked before connecting, so it is listed while the connect and
                // handshake block.
                openSockets.add(client);
                try {
                    Object sslContextValue = bridge.sslContext.getValue();
                    sslContextValue.getClass();
                    SSLContext ctx = (SSLContext) sslContextValue;
                    SSLSocketFactory factory = ctx.getSocketFactory();
                    // If this throws, sslSocket stays null and only the client is closed below.
                    Socket rawSocket = factory.createSocket(bridge.host, bridge.port);
                    rawSocket.getClass();
                    sslSocket = (SSLSocket) rawSocket;
                    openSockets.add(sslSocket);
                    // Only the one protocol in bridge.protocol is enabled. A server that cannot
                    // speak it fails the handshake.
                    sslSocket.setEnabledProtocols(new String[]{bridge.protocol});
                    // The 15 s read timeout covers only the handshake. Setting it to 0 afterwards
                    // lets relay reads block indefinitely on an idle link.
                    sslSocket.setSoTimeout(15000);
                    sslSocket.startHandshake();
                    sslSocket.setSoTimeout(0);
                    // Both pumps share one cleanup over the same socket pair. Up copies client to
                    // TLS, and down copies TLS to client.
                    BridgeCleanup cleanup = new BridgeCleanup(bridge, client, sslSocket, (byte) 0);
                    StreamPump up = new StreamPump(bridge, client, sslSocket, cleanup);
                    new Thread(up, "opentunnel-bridge-up").start();
                    StreamPump down = new StreamPump(bridge, sslSocket, client, cleanup);
                    new Thread(down, "opentunnel-bridge-down").start();
                    // On success both sockets stay in openSockets and the pump threads own them.
                    return;
                } catch (Exception ex) {
                    BuilderUtils.logWarning("local TLS connection failed: ", ex.getMessage(), "LocalTlsBridge");
                    if (sslSocket != null) {
                        // Close errors are ignored so both closes are always attempted and both
                        // sockets leave openSockets.
                        try { sslSocket.close(); } catch (Exception ignored) {}
                    }
                    try { client.close(); } catch (Exception ignored) {}
                    openSockets.remove(client);
                    if (sslSocket != null) {
                        openSockets.remove(sslSocket);
                    }
                    return;
                }
            }
            case 6: {
                Camera2NightCapture cam = (Camera2NightCapture) this.target;
                NightCaptureCallback callback = (NightCaptureCallback) this.argument;
                // If a stop was requested before this runs, the callback gets a failure result and
                // the camera is not opened. An exception while opening is logged and reported the
                // same way.
                if (cam.stopRequested) {
                    cam.postResult(false, callback);
                } else {
                    try {
                        cam.openCamera(callback, 0);
                    } catch (Exception ex) {
                        BuilderUtils.logError("open: ", ex.getMessage(), "Camera2NightCapture");
                        cam.postResult(false, callback);
                    }
                }
                return;
            }
            case 7: {
                Camera2NightCapture cam = (Camera2NightCapture) this.target;
                Function1 frameCallback = (Function1) this.argument;
                CameraCaptureSession session = cam.captureSession;
                CameraDevice device = cam.cameraDevice;
                ImageReader reader = cam.jpegImageReader;
                // Only one capture may be pending. It needs a running, unstopped session with
                // device and JPEG reader, and no stored callback. Otherwise the new callback gets
                // null at once and the stored one is left alone.
                if (!cam.stopRequested && cam.running && session != null && device != null && reader != null && cam.pendingCallback == null) {
                    // The callback is stored and the 20 s timeout posted before the request is
                    // sent, so a capture that never completes still ends through the timeout task.
                    cam.pendingCallback = frameCallback;
                    CaptureRunnable timeout = new CaptureRunnable(cam, (byte) 1);
                    cam.captureTimeoutRunnable = timeout;
                    cam.backgroundHandler.postDelayed(timeout, 20000L);
                    try {
                        // Exposure in nanoseconds from captureTimeoutMs, floored at 1 ms: 250 gives
                        // 250,000,000 ns.
                        long frameNs = RangesKt.coerceAtLeast(cam.captureTimeoutMs, 1L) * 1000000L;
                        // Template 2 is still capture.
                        android.hardware.camera2.CaptureRequest.Builder builder = device.createCaptureRequest(2);
                        builder.addTarget(reader.getSurface());
                        // AE mode 0 turns auto-exposure off. Without it the manual exposure time
                        // and sensitivity below are ignored.
                        builder.set(CaptureRequest.CONTROL_AE_MODE, 0);
                        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, frameNs);
                        // Sensitivity comes from jpegQuality, floored at 1.
                        builder.set(CaptureRequest.SENSOR_SENSITIVITY, RangesKt.coerceAtLeast(cam.jpegQuality, 1));
                        // Frame duration is never shorter than 33,333,333 ns and stretches to fit
                        // a longer exposure: 10 ms gives 33.3 ms, 250 ms gives 250 ms.
                        builder.set(CaptureRequest.SENSOR_FRAME_DURATION, Math.max(frameNs, 33333333L));
                        // AF 4 is continuous-picture, AWB 1 is auto, flash 2 is torch and 0 is
                        // off, and intent 2 is still capture.
                        builder.set(CaptureRequest.CONTROL_AF_MODE, 4);
                        builder.set(CaptureRequest.CONTROL_AWB_MODE, 1);
                        int flashMode = cam.currentFlashMode ? 2 : 0;
                        builder.set(CaptureRequest.FLASH_MODE, flashMode);
                        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, 2);
                        CaptureRequest request = builder.build();
                        // Throws NullPointerException on a null request, which lands in the catch
                        // below.
                        request.getClass();
                        session.capture(request, cam.frameBuffer, cam.backgroundHandler);
                    } catch (Exception ex) {
                        Log.e("Camera2NightCapture", "capture request: " + ex.getMessage());
                        // A failed request is reported through deliverResult with a null frame.
                        cam.deliverResult(null);
                    }
                } else {
                    frameCallback.invoke(null);
                }
                return;
            }
        }
    }
}
