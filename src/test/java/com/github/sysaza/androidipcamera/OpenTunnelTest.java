package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;
import androidx.preference.PreferenceManager;

import com.github.sysaza.androidipcamera.activities.MainActivity;
import com.github.sysaza.androidipcamera.activities.SettingsActivity;
import com.github.sysaza.androidipcamera.opentunnel.OpenTunnelNative;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.OpenTunnelStatus;
import unnamed.SecureStore;
import unnamed.StreamUtils;
import unnamed.StreamingTask;

@RunWith(RobolectricTestRunner.class)
public class OpenTunnelTest {
    private final AppHost host = new AppHost();

    private OpenTunnelStatus status() {
        // Reads the tunnel status from the running service, so the service must have started
        // first.
        return StreamUtils.getOpenTunnelStatus(host.service.get());
    }

    private void tapTunnel() {
        // Clicks on whatever activity is on top, then idles so the click's main-thread work runs.
        host.top().findViewById(R.id.openTunnelButton).performClick();
        host.idle(0);
    }

    /** A TLS server on the loopback answering every request with "camera", as the HTTP server would. */
    private static SSLServerSocket tlsServer(File dir) throws Exception {
        File store = new File(dir, "server.p12");
        // The JDK's keytool creates a self-signed RSA key pair in a PKCS12 store valid for two
        // days; a nonzero exit fails the test.
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "s", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret1").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new java.io.FileInputStream(store), "secret1".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret1".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // No trust managers are given, since this side only presents its own certificate.
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 gives a free port, read later through getLocalPort.
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
        // Serves one connection at a time; close() makes accept throw, the exception is swallowed,
        // and the loop ends on isClosed.
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    // Only the request line is read before the fixed answer, whose Content-Length
                    // 6 is the length of 'camera'.
                    new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 6\r\nConnection: close\r\n\r\ncamera"
                            .getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }
        }).start();
        return server;
    }

    private boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each advancing the host by 20 ms and sleeping 30 ms of real time, so
        // background threads get about 6 s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            host.idle(20);
            Thread.sleep(30);
        }
        return condition.getAsBoolean();
    }

    /** A request through the API stand-in's public port, with the app's credentials. */
    private static String get(String port, String path) throws Exception {
        try (Socket client = new Socket("127.0.0.1", Integer.parseInt(port))) {
            OutputStream out = client.getOutputStream();
            // The Basic credentials are the ones the test writes into SecureStore, so the request
            // passes the app's auth.
            out.write(("GET " + path + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\nAuthorization: Basic "
                    + java.util.Base64.getEncoder().encodeToString("admin:Secret123".getBytes(StandardCharsets.UTF_8))
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // readAllBytes returns once the peer closes, which Connection: close asks for.
            return new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void registerConnectReachTheServerAndForget() throws Exception {
        // The native tunnel library must have loaded for the rest of the test to run.
        assertTrue(OpenTunnelNative.INSTANCE.isLoaded());
        MainActivity activity = host.start();
        Process api = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/opentunnel/OpenTunnelApiStandIn.java", "0", "0").start();
        SSLServerSocket server = tlsServer(activity.getCacheDir());
        try {
            String[] ports = new BufferedReader(new InputStreamReader(api.getInputStream())).readLine().split(" ");
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString("opentunnel_api_url", "http://127.0.0.1:" + ports[1])
                    .putString("server_port", String.valueOf(server.getLocalPort()))
                    .putString("tls_version", "1.2").commit();
            SecureStore store = new SecureStore(activity);
            store.write("secure_username", "admin");
            store.write("secure_password", "Secret123");

            tapTunnel();
            assertTrue(await(() -> "OpenTunnel connected".equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(status().getRegistered() && status().getConnected());
            // Kept so the second tap can be shown to replace the bridge rather than reuse it.
            Object firstBridge = host.service.get().getTunnelBridge();
            // Clearing the toast makes the next wait see only the reconnect's toast.
            ShadowToast.reset();
            tapTunnel();
            assertTrue(await(() -> "OpenTunnel connected".equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(status().getConnected() && host.service.get().getTunnelBridge() != firstBridge);
            TextView shown = activity.findViewById(R.id.openTunnelStatusText);
            assertEquals(View.VISIBLE, shown.getVisibility());
            assertTrue(shown.getText().toString().contains("http://127.0.0.1:" + ports[3]));

            String answer = get(ports[3], "/");
            assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.endsWith("camera"));

            // With TLS off the tunnel reaches the app's own HTTP server directly.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("tls_enabled", false)
                    .putString("server_port", "0").commit();
            // With TLS off and server_port 0, restarting the server lets it bind a free plain HTTP
            // port, which is then stored so the tunnel points at it.
            host.service.get().stopServer();
            host.service.get().startServer();
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString("server_port", String.valueOf(host.service.get().getHttpServer().getPort())).commit();
            ShadowToast.reset();
            tapTunnel();
            assertTrue(await(() -> "OpenTunnel connected".equals(ShadowToast.getTextOfLatestToast())));
            answer = get(ports[3], "/status");
            assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.contains("{"));

            StreamingService service = host.service.get();
            // Runs a streaming task built with the given byte on the IO dispatcher in the
            // service's lifecycle scope; afterwards the tunnel is expected to be unregistered and
            // its stored config file deleted.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(service), Dispatchers.getIO(),
                    CoroutineStart.DEFAULT, new StreamingTask(service, (byte) 2));
            assertTrue(await(() -> !status().getRegistered()));
            assertFalse(status().getConnected());
            assertFalse(new File(service.getFilesDir(), "opentunnel/default.json").exists());
        } finally {
            api.destroy();
            server.close();
        }
    }

    @Test
    public void withAuthOffTheControlRefusesAndOpensSettings() {
        MainActivity activity = host.start();
        // Auth is turned off after the activity has started, so the tap sees the new setting.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("enable_auth", false).commit();
        tapTunnel();
        // Any toast counts here; its text is not checked.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof SettingsActivity);
        assertFalse(status().getRegistered());
    }
}
