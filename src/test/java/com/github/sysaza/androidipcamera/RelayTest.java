/*
 * Drives the camera app against a relay run in the same process. Before each test, the relay is
 * started with pairing code 4711, a viewer login is put in the SecureStore and the app host is
 * started. Each test then pairs the device, either through the settings screen or by calling
 * StreamingService.pairRelay directly, and watches the outcome with await. await polls the relay's
 * view of the device, the relay_status and relay_connected preferences and the relay keys in the
 * SecureStore, idling the host so posted work can run. The cases are a viewer's HTTP requests
 * proxied through the relay, a refused code, a relay that drops the device, and a relay that
 * refuses the connection upgrade.
 */
package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.github.sysaza.androidipcamera.activities.SettingsActivity;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import relay.RelayStandIn;
import unnamed.AssociationStore;
import unnamed.ImageConverter;
import unnamed.MjpegEncoder;
import unnamed.PairingIntent;
import unnamed.SecureStore;
import unnamed.RelayCallback;
import unnamed.RelayDevice;
import unnamed.ServerController;

/** Pairing, proxying and unpairing against the relay stand-in of stubs/relay (started in-process). */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    /**
     * These four SecureStore keys hold a pairing. secureRelayCleared counts the device as unpaired
     * only when every one of them reads back null.
     */
    private static final String[] SECURE_KEYS = {"secure_relay_server", "secure_relay_device_id",
            "secure_relay_device_name", "secure_relay_token"};

    /**
     * The service reference held here is how tearDown and the tests reach the relay client and the
     * MJPEG encoder.
     */
    private final AppHost host = new AppHost();
    private RelayStandIn relay;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        // The relay is given pairing code "4711", which the tests pair with; the second test shows
        // "9999" being refused.
        relay = RelayStandIn.start(0, 0, "4711");
        // This login is stored before the host starts, and it is the one a viewer must send
        // through the relay to get past the 401.
        new SecureStore(host.app).write("secure_username", "viewer");
        new SecureStore(host.app).write("secure_password", "Secret123");
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        host.start();
    }

    @After
    public void tearDown() throws IOException {
        // getRelayClient is null-checked because a test may end without one; the client is stopped
        // before the relay itself is closed.
        if (host.service.get().getRelayClient() != null) host.service.get().getRelayClient().stop();
        relay.close();
    }

    /**
     * Makes up to 200 passes, each running host.idle(0) so queued main-thread work proceeds and
     * then sleeping 25 ms, for at least about 5 seconds. The final assertTrue evaluates the
     * condition once more and puts what in the failure message.
     */
    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            host.idle(0);
            Thread.sleep(25);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Reads the four relay keys afresh through a new SecureStore and returns false at the first
     * one that is still set.
     */
    private boolean secureRelayCleared() {
        SecureStore store = new SecureStore(host.app);
        for (String key : SECURE_KEYS) if (store.read(key, null) != null) return false;
        return true;
    }

    /**
     * Builds a request to the relay's viewer port without connecting; it opens on the first
     * getResponseCode or getInputStream. login is "user:password", sent as Basic with its UTF-8
     * bytes in Base64, for example "viewer:Secret123". A null login sends no Authorization header.
     */
    private HttpURLConnection viewer(String path, String login) throws IOException {
        HttpURLConnection viewer = (HttpURLConnection)
                new URL("http://127.0.0.1:" + relay.viewerPort() + path).openConnection();
        if (login != null) {
            viewer.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
        }
        return viewer;
    }

    /**
     * The relay API base, with no trailing slash. The first test types it with "/" appended and
     * still expects getServerUrl to equal this value, so the stored server URL loses that slash.
     */
    private String relayUrl() {
        return "http://127.0.0.1:" + relay.apiPort();
    }

    @Test
    public void pairingFromSettingsConnectsProxiesTheAppsAnswerAndUnpairs() throws Exception {
        // setup() takes the activity through create, start and resume so the settings fragment is
        // attached, and idling lets pending work finish before the fragment is looked up by
        // android.R.id.content.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        host.idle(0);
        SettingsActivity.SettingsPanel panel = (SettingsActivity.SettingsPanel)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) panel.findPreference("relay_server_url")).setText(relayUrl() + "/");
        // Calling the pairing code's change listener directly starts pairing against the server
        // URL set on the line above, just as a typed code would.
        panel.findPreference("relay_pairing_code").callChangeListener("4711");

        String name = AssociationStore.INSTANCE.deviceName();
        // Both sides must agree: the relay reports the device connected and the app has recorded
        // relay_connected.
        await("connected", () -> relay.connected(name) && prefs.getBoolean("relay_connected", false));
        assertEquals("Associated with " + name, ShadowToast.getTextOfLatestToast());
        RelayDevice device = AssociationStore.INSTANCE.getRelayDevice(host.app);
        assertEquals(relayUrl(), device.getServerUrl());
        assertEquals("Connected", prefs.getString("relay_status", null));

        // A viewer reaches the app's HTTP server through the relay, with its own login.
        assertEquals(401, viewer(ServerController.STATUS_PATH, null).getResponseCode());
        HttpURLConnection status = viewer(ServerController.STATUS_PATH, "viewer:Secret123");
        assertEquals(200, status.getResponseCode());
        assertEquals("application/json; charset=utf-8", status.getContentType());
        JSONObject info = new JSONObject(new String(status.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // A cameras field in the JSON answer shows that the request went through to the app's HTTP
        // server and came back intact.
        assertTrue(info.toString(), info.has("cameras"));
        // A camera frame, as FrameHandler kind 3 hands it to the MJPEG encoder.
        MjpegEncoder encoder = host.service.get().getMjpegEncoder();
        // A 320x240 NV21 buffer is 320*240*3/2 = 115200 bytes, that is 76800 luma bytes plus 38400
        // interleaved chroma bytes. Publishing it gives the snapshot path a frame to serve.
        encoder.publishFrame(encoder.prepareFrame(
                ImageConverter.nv21ToJpeg(new byte[320 * 240 * 3 / 2], 320, 240, 70), 70, 0, 0, false, 0));
        HttpURLConnection snapshot = viewer(ServerController.SNAPSHOT_PATH, "viewer:Secret123");
        assertEquals(200, snapshot.getResponseCode());
        byte[] jpeg = snapshot.getInputStream().readAllBytes();
        // The body must be complete, matching Content-Length, and must begin with the JPEG
        // start-of-image marker 0xFF 0xD8.
        assertEquals(snapshot.getContentLength(), jpeg.length);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // Unpairing must reach the relay and also wipe every relay key in the SecureStore before
        // the status preferences are checked.
        panel.findPreference("relay_unpair").performClick();
        await("unpaired", () -> !relay.paired(name) && secureRelayCleared());
        assertEquals("Not associated", prefs.getString("relay_status", null));
        assertFalse(prefs.getBoolean("relay_connected", true));
    }

    @Test
    public void aWrongCodeFailsAndARelayThatForgotTheCameraUnpairsIt() throws Exception {
        // Holds the callback's outcome as "<ok> <message>", written from whichever thread answers;
        // null means no answer yet.
        AtomicReference<String> result = new AtomicReference<>();
        StreamingService service = host.service.get();
        service.pairRelay(new PairingIntent(relayUrl(), "9999"), new RelayCallback((byte) 0,
                (Function2<Boolean, String, Unit>) (ok, message) -> {
                    result.set(ok + " " + message);
                    return Unit.INSTANCE;
                }));
        await("answered", () -> result.get() != null);
        // A refused code reports false with the relay's message, and no RelayDevice is stored.
        assertEquals("false invalid pairing code", result.get());
        assertNull(AssociationStore.INSTANCE.getRelayDevice(host.app));

        service.pairRelay(new PairingIntent(relayUrl(), "4711"), new RelayCallback((byte) 0,
                (Function2<Boolean, String, Unit>) (ok, message) -> Unit.INSTANCE));
        String name = AssociationStore.INSTANCE.deviceName();
        await("connected", () -> relay.connected(name));
        RelayDevice device = AssociationStore.INSTANCE.getRelayDevice(host.app);
        assertNotNull(device);

        // The relay forgets the camera behind its back: the WebSocket drops, and the reconnect is
        // refused with 401 "device not registered".
        HttpURLConnection delete = (HttpURLConnection)
                new URL(relayUrl() + "/api/devices/" + name.replace(" ", "%20")).openConnection();
        delete.setRequestMethod("DELETE");
        // The device's own bearer token authorizes the DELETE, and spaces in the device name are
        // percent-encoded in the path.
        delete.setRequestProperty("Authorization", "Bearer " + device.getToken());
        assertEquals(200, delete.getResponseCode());
        // The app clears the pairing, tells the user to pair again and stops the client. Each of
        // these is polled separately.
        await("rejected", this::secureRelayCleared);
        await("status", () -> prefs.getString("relay_status", "").contains("Pair it again"));
        await("stopped", () -> !service.getRelayClient().running);
    }

    @Test
    public void aRelayThatRefusesTheUpgradeHasTheConnectionClosed() throws Exception {
        // A bare loopback socket plays the relay here: it reads the camera's upgrade request and
        // answers 503 instead of switching protocols.
        try (ServerSocket refusing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            SecureStore store = new SecureStore(host.app);
            // The pairing is written straight into the SecureStore so that startRelayClient dials
            // this socket without any pairing step; no device name is stored.
            store.write("secure_relay_server", "http://127.0.0.1:" + refusing.getLocalPort());
            store.write("secure_relay_device_id", "camera-1");
            store.write("secure_relay_token", "token-1");
            host.service.get().startRelayClient();
            try (Socket camera = refusing.accept()) {
                // With a 5-second timeout, a camera that keeps the refused connection open makes a
                // read throw SocketTimeoutException, so the test fails rather than hangs.
                camera.setSoTimeout(5000);
                InputStream in = camera.getInputStream();
                // Reads one byte at a time up to the blank line that ends the request head; an end
                // of stream before that line fails the assertion.
                for (String head = ""; !head.endsWith("\r\n\r\n"); ) {
                    int next = in.read();
                    assertTrue("the upgrade request", next >= 0);
                    head += (char) next;
                }
                camera.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                // The camera lets go of the refused connection: the stream ends, no read times out.
                while (in.read() >= 0) { }
            }
        }
    }
}
