package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.github.sysaza.androidipcamera.AppHost;
import com.github.sysaza.androidipcamera.MediaStoreStandIn;
import com.github.sysaza.androidipcamera.StreamingService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final File dir = new File(MediaStoreStandIn.register(), "AndroidIPCamera");

    private static StreamingService start(AppHost host, String mode) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("recording_mode", mode).putString("recording_segment_minutes", "1").commit();
        host.start();
        assertNotNull(host.awaitCamera(null));
        StreamingService service = host.service.get();
        service.setStreaming(true);
        return service;
    }

    /** Idles until the recording in progress has frames in its file. */
    private File awaitFrames(AppHost host, StreamingService service) throws Exception {
        for (int i = 0; i < 500; i++) {
            RecordingSession session = service.getRecordingSession();
            File file = session == null ? null : new File(dir, session.getPath());
            if (file != null && file.length() > 100_000) return file;
            host.idle(20);
            Thread.sleep(10);
        }
        throw new AssertionError("no frames recorded " + service.getRecordingSession() + " " + java.util.Arrays.toString(dir.list()) + " " + service.getH264Streamer().isActive() + " " + service.getRecordingSession().getPath() + " " + service.getRecordingSession().isRecording() + " " + dir + " " + java.util.Arrays.toString(Environment.getExternalStorageDirectory().list()));
    }

    @Test
    public void continuousModeWritesSegmentsOfTheSetLength() throws Exception {
        AppHost host = new AppHost();
        StreamingService service = start(host, "continuous");
        long started = SystemClock.uptimeMillis();
        RecordingSession first = service.getRecordingSession();
        File file = awaitFrames(host, service);
        byte[] head = Arrays.copyOf(Files.readAllBytes(file.toPath()), 8);
        assertEquals("ftyp", new String(head, 4, 4, StandardCharsets.US_ASCII));
        // No more frames while the segment's minute passes on the looper's clock.
        service.releaseCamera();
        host.idle(59_000 - (SystemClock.uptimeMillis() - started));
        assertTrue(first.isRecording());
        host.idle(2_000);
        assertFalse(first.isRecording());
        RecordingSession next = service.getRecordingSession();
        assertTrue(next.isRecording());
        assertNotEquals(first.getPath(), next.getPath());
        // The finished segment is listed by the recordings browser; the next, still empty, is not.
        String listing = list(service);
        assertTrue(listing, listing.contains("\"name\":\"" + first.getPath() + "\""));
        assertFalse(listing, listing.contains(next.getPath()));
        service.setStreaming(false);
        assertFalse(next.isRecording());
        assertFalse("an empty segment is removed", new File(dir, next.getPath()).exists());
    }

    @Test
    public void continuousRecordingGoesIntoTheFolderChosenInTheSettingsAndIsListed() throws Exception {
        File folder = Files.createTempDirectory("chosen").toFile();
        AppHost host = new AppHost();
        SecureStore store = new SecureStore(host.app);
        store.write("secure_username", "viewer");
        store.write("secure_password", "Secret123");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("tls_enabled", false)
                .putString("recording_mode", "continuous").commit();
        host.start();
        assertNotNull(host.awaitCamera(null));
        // Settings: the recording folder's picker, answered with the folder.
        host.top().findViewById(com.github.sysaza.androidipcamera.R.id.settingsButton).performClick();
        host.idle(0);
        ((androidx.preference.PreferenceFragmentCompat) ((androidx.fragment.app.FragmentActivity) host.top())
                .getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("recording_storage_uri").performClick();
        host.idle(0);
        host.pick(folder);
        host.back();
        StreamingService service = host.service.get();
        service.setStreaming(true);
        File file = null;
        for (int i = 0; i < 500 && (file == null || file.length() < 100_000); i++) {
            host.idle(20);
            Thread.sleep(10);
            file = service.getRecordingSession() == null ? null : new File(folder, service.getRecordingSession().getPath());
        }
        assertTrue("recorded into the chosen folder", file != null && file.length() >= 100_000);
        try (Socket socket = new Socket("127.0.0.1", service.getHttpServer().getPort())) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(("GET /files.json HTTP/1.1\r\nHost: camera\r\nAuthorization: Basic "
                    + Base64.getEncoder().encodeToString("viewer:Secret123".getBytes(StandardCharsets.UTF_8))
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(response, response.startsWith("HTTP/1.1 200 OK")
                    && response.contains("\"folder\":\"" + folder.getName() + "\"")
                    && response.contains("\"name\":\"" + file.getName() + "\""));
        }
        service.setStreaming(false);
        for (File recording : folder.listFiles()) recording.delete();
        folder.delete();
    }

    @Test
    public void motionModeRecordsFromMotionUntilTheStopDelayAfterIt() throws Exception {
        AppHost host = new AppHost();
        StreamingService service = start(host, "motion");
        host.idle(1_000);
        assertEquals(null, service.getRecordingSession());
        service.onMotionChanged(true);
        host.idle(0);
        RecordingSession session = service.getRecordingSession();
        assertEquals(RecordingType.MOTION, session.type);
        awaitFrames(host, service);
        service.releaseCamera();
        host.idle(15_000);
        assertTrue("motion goes on", session.isRecording());
        service.onMotionChanged(false);
        host.idle(9_000);
        assertTrue(session.isRecording());
        host.idle(1_500);
        assertFalse("stopped motion_record_stop_delay (10 s) after the motion", session.isRecording());
        assertTrue(list(service).contains(session.getPath()));
        service.setStreaming(false);
    }

    @Test
    public void cleanupDeletesTheOldestFirstAndKeepsTheRecordingInProgress() throws Exception {
        dir.mkdirs();
        for (String name : new String[] {"a.mp4", "b.mp4", "c.mp4", "d.mp4"}) {
            File file = new File(dir, name);
            Files.write(file.toPath(), new byte[40960]);
            file.setLastModified(1_000_000L * (name.charAt(0) - 'a' + 1));
        }
        // 1000 blocks, 95 free: with a 90 % limit, one file of 10 blocks must go.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 95, 95);
        int deleted = CameraRecordingUtils.deleteOldestRecordings(RuntimeEnvironment.getApplication(), 90, () -> "a.mp4");
        assertEquals(1, deleted);
        assertEquals("[a.mp4, c.mp4, d.mp4]", sorted());
        // Below the limit nothing more goes.
        assertEquals(0, CameraRecordingUtils.deleteOldestRecordings(RuntimeEnvironment.getApplication(), 90, () -> null));
    }

    private String sorted() {
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    private static String list(StreamingService service) throws Exception {
        RecordingServer server = new RecordingServer(service, (Function1<String, Unit>) line -> Unit.INSTANCE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.ISO_8859_1));
        assertTrue(server.handleRequest("GET", "/files.json", "/files.json?dir=", new ArrayList<>(), writer, out));
        writer.flush();
        return out.toString("ISO-8859-1");
    }
}
