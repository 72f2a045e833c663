package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraManager;

import androidx.preference.PreferenceManager;

import com.github.sysaza.androidipcamera.stubs.StandInCamera2;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import unnamed.CachedSnapshot;
import unnamed.Camera2NightCapture;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NightStillsTest {
    private final AppHost host = new AppHost();

    /** Streaming (at night or not) with camera 0's stored exposure 250 ms and ISO 800; returns the service. */
    private StreamingService stream(boolean night) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("night_mode", night)
                .putString("night_torch_mode", "off").putString("night_exposure_0", "250")
                .putString("night_iso_0", "800").commit();
        StandInCamera2.install(host.app);
        host.start();
        assertNotNull(host.awaitCamera(null));
        StreamingService service = host.service.get();
        service.setStreamingEnabled(true);
        return service;
    }

    /** Lets time pass (the stand-in's shutter runs on the host's clock) until [done]; false after ~10 s. */
    private boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            host.idle(100);
            Thread.sleep(30);
        }
        return done.getAsBoolean();
    }

    /** The snapshot when it is a grey frame (a still: the live camera's frames are tinted); else null. */
    private static Bitmap greyStill(StreamingService service) {
        CachedSnapshot snapshot = service.getHttpServer().getSnapshot();
        Bitmap frame = snapshot == null ? null : BitmapFactory.decodeByteArray(snapshot.getJpeg(), 0, snapshot.getJpeg().length);
        if (frame == null) {
            return null;
        }
        int p = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
        return Math.abs((p >> 16 & 0xff) - (p & 0xff)) < 8 ? frame : null;
    }

    private static int meanLuma(Bitmap frame) {
        long sum = 0;
        int count = 0;
        for (int y = 0; y < frame.getHeight(); y += 8) {
            for (int x = 0; x < frame.getWidth(); x += 8) {
                sum += frame.getPixel(x, y) & 0xff;
                count++;
            }
        }
        return (int) (sum / count);
    }

    @Test
    public void nightStillsTakeTheCamerasStoredExposureAndIsoIntoTheStream() throws Exception {
        // A viewer of the H.264 stream is there before night falls.
        StreamingService service = stream(false);
        AtomicInteger h264Frames = new AtomicInteger();
        service.getH264Listeners().add((bytes, key, timeUs) -> h264Frames.incrementAndGet());
        assertTrue(await(() -> service.getH264Streamer().isActive()));
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("night_mode", true).commit();
        assertTrue(await(() -> greyStill(service) != null));
        // The Camera2 camera took the still with camera 0's stored values; the live camera is closed.
        assertTrue(service.getCaptureController() instanceof Camera2NightCapture);
        assertNull(service.getCameraControl());
        assertEquals(250_000_000L, StandInCamera2.lastExposureNs);
        assertEquals(800, StandInCamera2.lastIso);
        // Brightness follows exposure x ISO (250 x 800 / 1000 = 200), scaled to the stream's size.
        Bitmap still = greyStill(service);
        assertEquals(200, meanLuma(still), 12);
        assertEquals(service.getResolution().getWidth(), still.getWidth());
        // The stills also go into the H.264 stream.
        int before = h264Frames.get();
        assertTrue(await(() -> h264Frames.get() > before + 1));

        // Night mode off: the live camera comes back.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("night_mode", false).commit();
        assertNotNull(host.awaitCamera(null));
        assertNull(service.getCaptureController());
    }

    @Test
    public void aStillThatNeverComesTimesOutAndTwoFailuresGoBackToLiveVideo() throws Exception {
        StreamingService service = stream(true);
        assertTrue(await(() -> greyStill(service) != null));
        Camera2NightCapture camera = (Camera2NightCapture) service.getCaptureController();
        // The loop's next still is pending; another capture meanwhile gets null at once.
        for (int i = 0; i < 200 && camera.pendingCallback == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(camera.pendingCallback);
        AtomicReference<Object> second = new AtomicReference<>("none");
        camera.capture(image -> {
            second.set(image);
            return Unit.INSTANCE;
        });
        for (int i = 0; i < 200 && "none".equals(second.get()); i++) {
            Thread.sleep(10);
        }
        assertNull(second.get());

        // The camera is lost before the still arrives: after 20 s the still fails, the retry fails at
        // once (no session), and the second failure goes back to live video with a notice.
        shadowOf(host.app.getSystemService(CameraManager.class)).triggerDisconnect();
        for (int i = 0; i < 200 && camera.running; i++) {
            Thread.sleep(10);
        }
        assertFalse(camera.running);
        host.idle(19_000);
        assertNotNull(camera.pendingCallback);
        host.idle(1_000);
        assertTrue(await(() -> service.getCaptureController() == null));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Night stills are not working on back camera 0"));
        assertNotNull(host.awaitCamera(null));
        // They stay off while night mode lasts.
        service.applyNightMode();
        host.idle(0);
        assertNull(service.getCaptureController());
    }
}
