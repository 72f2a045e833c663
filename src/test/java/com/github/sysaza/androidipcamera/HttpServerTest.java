/*
 * Robolectric tests of the app's HTTP server over a plain loopback socket, covering the MJPEG
 * stream's multipart framing, snapshot JPEGs and their pixels, the overlay, Basic authentication
 * and the status JSON. The @Before step stores the credentials and turns TLS off before starting
 * the app, then reads the port the server bound. request writes a GET by hand. line and head parse
 * the reply byte by byte, so the body stays unread on the stream. run idles the app in short steps
 * so camera frames keep arriving while a test waits.
 */
package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import unnamed.MjpegEncoder;
import unnamed.SecureStore;
import unnamed.ServerController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpServerTest {
    /**
     * These credentials match the ones written in startApp, and the value ends with CRLF so it can
     * be passed straight to request.
     */
    private static final String AUTH = "Authorization: Basic "
            + Base64.getEncoder().encodeToString("viewer:Secret123".getBytes(StandardCharsets.UTF_8)) + "\r\n";
    private final AppHost host = new AppHost();
    private int port;

    @Before
    public void startApp() {
        // The credentials and the TLS setting are written before start, so they are already in
        // place when the app comes up.
        SecureStore store = new SecureStore(host.app);
        store.write("secure_username", "viewer");
        store.write("secure_password", "Secret123");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("tls_enabled", false).commit();
        host.start();
        port = host.service.get().getHttpServer().getPort();
        // A port of 0 or below would mean the server never bound.
        assertTrue(port > 0);
    }

    private Socket request(String path, String headers) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        // The 10-second read timeout makes a reply that never arrives fail the test instead of
        // blocking it.
        socket.setSoTimeout(10000);
        // A blank line ends the request. The headers argument must carry its own CRLFs, as AUTH
        // does, or be empty.
        socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: camera\r\n" + headers + "\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        return socket;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The line is read one byte at a time up to LF, so nothing past it is taken from the
        // caller's stream. End of stream before LF throws, and CRs are dropped.
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("closed");
            out.write(c);
        }
        return out.toString("ISO-8859-1").replace("\r", "");
    }

    /** The status line and headers; the body follows in [in]. */
    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        // The first empty line ends the head.
        for (String l; !(l = line(in)).isEmpty(); ) head.append(l).append('\n');
        return head.toString();
    }

    private String get(String path, String headers) throws IOException {
        try (Socket socket = request(path, headers)) {
            InputStream in = socket.getInputStream();
            String head = head(in);
            // readAllBytes waits for end of stream, so get only suits replies after which the
            // server closes the connection.
            return head + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static boolean isJpeg(byte[] jpeg) {
        int n = jpeg.length;
        // A JPEG must start with the marker FF D8 and end with FF D9, and anything of 4 bytes or
        // fewer is rejected.
        return n > 4 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8
                && (jpeg[n - 2] & 0xff) == 0xff && (jpeg[n - 1] & 0xff) == 0xd9;
    }

    /** Lets the app run (the stand-in camera delivers frames) for about [millis] of real time. */
    private void run(long millis) throws InterruptedException {
        // The loop is bounded by wall-clock time. Each round idles the app for 70 ms and then
        // sleeps for 10 ms.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            host.idle(70);
            Thread.sleep(10);
        }
    }

    private Bitmap snapshot() throws Exception {
        run(300);
        // The camera opens on its own thread, slower on a busy machine.
        for (int i = 0; i < 50 && host.service.get().getHttpServer().getSnapshot() == null; i++) run(100);
        try (Socket socket = request(ServerController.SNAPSHOT_PATH, AUTH)) {
            InputStream in = socket.getInputStream();
            String head = head(in);
            assertTrue(head, head.startsWith("HTTP/1.1 200 OK\nContent-Type: image/jpeg\n"));
            byte[] jpeg = in.readAllBytes();
            assertTrue(isJpeg(jpeg));
            // The JPEG is decoded so callers can compare pixel values.
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        }
    }

    private static int green(Bitmap bitmap, int x, int y) {
        // In an ARGB pixel, bits 8 to 15 are green, which serves as a rough luma.
        return (bitmap.getPixel(x, y) >> 8) & 0xff;
    }

    @Test
    public void mjpegStreamAndSnapshotCarryTheCameraFramesAsJpegs() throws Exception {
        MjpegEncoder encoder = host.service.get().getMjpegEncoder();
        // The MJPEG encoder is streaming as soon as the app has started, before any viewer
        // connects.
        assertTrue(encoder.isStreaming());
        try (Socket socket = request(ServerController.STREAM_PATH, AUTH)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String head = head(in);
            assertTrue(head, head.startsWith("HTTP/1.1 200 OK\n"));
            assertTrue(head, head.contains("Content-Type: multipart/x-mixed-replace; boundary=frame\n"));
            // Two parts are read, to check that one part follows another, each with its own
            // boundary.
            for (int part = 0; part < 2; part++) {
                // The stand-in camera's frames, through FrameHandler kind 3.
                for (int i = 0; i < 100 && in.available() == 0; i++) run(50);
                assertEquals("--frame", line(in));
                assertEquals("Content-Type: image/jpeg", line(in));
                // Content-Length gives the size of the JPEG, so the body is read exactly instead
                // of being scanned for markers.
                int length = Integer.parseInt(line(in).substring("Content-Length: ".length()));
                assertEquals("", line(in));
                byte[] jpeg = new byte[length];
                in.readFully(jpeg);
                assertTrue(isJpeg(jpeg));
                // The part ends with CRLF before the next boundary.
                assertEquals("", line(in));
            }
        }
        // The test pattern: dark bars on the left, bright ones on the right.
        Bitmap snapshot = snapshot();
        assertEquals(640, snapshot.getWidth());
        // On row 240, the pixel at x 620 must be more than 120 greener than the pixel at x 20.
        assertTrue(green(snapshot, 620, 240) - green(snapshot, 20, 240) > 120);
    }

    /** How many pixels of the top-left area differ in luma from those half a frame below. */
    private static int drawn(Bitmap bitmap) {
        // The top-left area, a sixth of the height by a third of the width, is compared with the
        // same area half a frame lower. For a 640 by 480 frame, that is x 0-212 and y 0-79 against
        // y 240-319, and a pixel counts when its green differs by more than 40.
        int count = 0;
        for (int y = 0; y < bitmap.getHeight() / 6; y++) {
            for (int x = 0; x < bitmap.getWidth() / 3; x++) {
                if (Math.abs(green(bitmap, x, y) - green(bitmap, x, y + bitmap.getHeight() / 2)) > 40) count++;
            }
        }
        return count;
    }

    @Test
    public void theOverlayIsDrawnIntoTheStreamedFramesOnlyWhileOsdIsOn() throws Exception {
        // Every item is on by default; the overlay as a whole is not.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("osd_camera_name", "Porch").commit();
        // Only the camera name has been set, so this snapshot must show no overlay at all.
        Bitmap off = snapshot();
        assertEquals(0, drawn(off));
        // The overlay should now appear, with only the enable flag changed.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("osd_enabled", true).commit();
        // The overlay is rendered again at most once a second.
        run(1000);
        Bitmap on = snapshot();
        // More than 200 changed pixels shows that the band or the text was drawn.
        assertTrue(drawn(on) > 200);
        // Below the overlay the frame is the camera's.
        for (int x = 0; x < 640; x += 7) assertEquals(green(off, x, 400), green(on, x, 400), 2);
    }

    @Test
    public void authRefusesMissingOrWrongCredentialsAndAcceptsTheRightOnes() throws Exception {
        // A request to the status path without credentials must get a 401 with a Basic challenge.
        String missing = get(ServerController.STATUS_PATH, "");
        assertTrue(missing, missing.startsWith("HTTP/1.1 401 Unauthorized\n"));
        assertTrue(missing, missing.contains("WWW-Authenticate: Basic"));
        // A password that differs in its last character is refused on the stream path as well.
        String wrong = get(ServerController.STREAM_PATH, "Authorization: Basic "
                + Base64.getEncoder().encodeToString("viewer:Secret124".getBytes(StandardCharsets.UTF_8)) + "\r\n");
        assertTrue(wrong, wrong.startsWith("HTTP/1.1 401 Unauthorized\n"));
        assertTrue(get(ServerController.STATUS_PATH, AUTH).startsWith("HTTP/1.1 200 OK\n"));
        // With valid credentials, an unknown path gets a 404.
        assertTrue(get("/nothing", AUTH).startsWith("HTTP/1.1 404 Not Found\n"));
        // The recordings browser's paths are handed on to it.
        assertTrue(get("/files", AUTH).contains("Content-Type: text/html"));
        // Auth is turned off without restarting the app, and the next request without credentials
        // already succeeds.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("enable_auth", false).commit();
        assertTrue(get(ServerController.STATUS_PATH, "").startsWith("HTTP/1.1 200 OK\n"));
    }

    @Test
    public void statusJsonCarriesTheCamerasAndTheSettings() throws Exception {
        // Camera 0 is registered in the shadow CameraManager as back facing, with a flash, sensor
        // orientation 90 and the backward compatible capability, which the JSON must report.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadowOf((CameraManager) host.app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        // These preferences show up in the settings object of the reply. The stream fps is stored
        // as the string 15, and the reply returns it as a string.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("stream_fps", "15").putString("camera_id", "0")
                .putBoolean("osd_enabled", true).putString("osd_camera_name", "Porch")
                .putString("night_torch_mode", "motion").commit();

        String response = get(ServerController.STATUS_PATH, AUTH);
        assertTrue(response, response.contains("Content-Type: application/json; charset=utf-8\n"));
        // head ends with a newline and get adds another, so the JSON body starts just after the
        // first double newline.
        JSONObject json = new JSONObject(response.substring(response.indexOf("\n\n") + 2));
        JSONObject camera = json.getJSONArray("cameras").getJSONObject(0);
        assertEquals("0", camera.getString("id"));
        assertEquals("back", camera.getString("facing"));
        assertTrue(camera.getBoolean("hasFlash"));
        assertEquals(90, camera.getInt("sensorOrientation"));
        assertNotNull(camera.getJSONObject("nightMode"));
        JSONObject settings = json.getJSONObject("settings");
        assertEquals("0", settings.getString("cameraId"));
        assertEquals("15", settings.getString("fps"));
        assertTrue(settings.getBoolean("deviceHasFlash"));
        assertEquals("motion", settings.getJSONObject("nightMode").getString("torchMode"));
        assertTrue(settings.getJSONObject("osd").getBoolean("enabled"));
        assertEquals("Porch", settings.getJSONObject("osd").getString("name"));
        // These fields depend on the device, so only their presence is checked.
        assertTrue(json.has("batteryPercent") && json.has("wifiStrength") && json.has("appVersion"));
    }
}
