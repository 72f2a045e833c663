package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.github.sysaza.androidipcamera.AppHost;
import com.github.sysaza.androidipcamera.MediaStoreStandIn;
import com.github.sysaza.androidipcamera.StreamingService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On SDK 35 the recordings browser reads MediaStore, here {@link MediaStoreStandIn}. */
@RunWith(RobolectricTestRunner.class)
public class RecordingServerTest {
    private RecordingServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = new File(MediaStoreStandIn.register(), "AndroidIPCamera");
        StreamingService service = Robolectric.buildService(StreamingService.class).get();
        server = new RecordingServer(service, (Function1<String, Unit>) line -> Unit.INSTANCE);
        write("old.mp4", "0123456789", 1_000_000L);
        write("new.mp4", "abcdefghijklmnopqrst", 2_000_000L);
        write("sub/inner.mp4", "xyz", 3_000_000L);
    }

    @Test
    public void browsesDownloadsARangeAndDeletesRecordings() throws Exception {
        String page = request("GET", "/files");
        assertTrue(page, page.startsWith("HTTP/1.1 200 OK") && page.contains("/files.json"));

        assertEquals("[sub/ 0, new.mp4 20, old.mp4 10]", list(""));
        assertEquals("[inner.mp4 3]", list("sub"));

        String part = request("GET", "/files/old.mp4", "Range: bytes=2-5");
        assertTrue(part, part.startsWith("HTTP/1.1 206 Partial Content\r\n"));
        assertTrue(part, part.contains("Content-Range: bytes 2-5/10\r\n"));
        assertTrue(part, part.endsWith("\r\n\r\n2345"));
        String past = request("GET", "/files/old.mp4", "Range: bytes=10-");
        assertTrue(past, past.startsWith("HTTP/1.1 416 ") && past.contains("Content-Range: bytes */10"));

        assertTrue(request("DELETE", "/files/old.mp4").startsWith("HTTP/1.1 200 OK\r\n"));
        assertEquals("[sub/ 0, new.mp4 20]", list(""));
        assertTrue(request("DELETE", "/files/sub").startsWith("HTTP/1.1 200 OK\r\n"));
        assertEquals("[new.mp4 20]", list(""));
        assertTrue(request("DELETE", "/files/sub").startsWith("HTTP/1.1 404 "));
    }

    @Test
    public void httpServerServesARangeOfARecording() throws Exception {
        SecureStore store = new SecureStore(RuntimeEnvironment.getApplication());
        store.write("secure_username", "viewer");
        store.write("secure_password", "Secret123");
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("tls_enabled", false).commit();
        AppHost host = new AppHost();
        host.start();
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:"
                + host.service.get().getHttpServer().getPort() + "/files/sub/inner.mp4").openConnection();
        http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                "viewer:Secret123".getBytes(StandardCharsets.UTF_8)));
        http.setRequestProperty("Range", "bytes=1-");
        assertEquals(206, http.getResponseCode());
        assertEquals("yz", new String(http.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
        host.service.get().stopServer();
    }

    @Test
    public void refusesPathsOutsideTheFolderAndOtherMethods() throws Exception {
        assertTrue(request("GET", "/files/sub/../../secret").startsWith("HTTP/1.1 400 "));
        assertTrue(request("DELETE", "/files/..").startsWith("HTTP/1.1 400 "));
        assertTrue(request("GET", "/files.json?dir=..").startsWith("HTTP/1.1 400 "));
        assertTrue(request("PUT", "/files/new.mp4").startsWith("HTTP/1.1 405 "));
        assertTrue(new File(dir, "new.mp4").exists());
        assertFalse(server.handleRequest("GET", "/filesx", "/filesx", new ArrayList<>(),
                new PrintWriter(new ByteArrayOutputStream()), new ByteArrayOutputStream()));
    }

    @Test
    public void readsRtspRequestsAndSkipsInterleavedFrames() throws Exception {
        String input = "\r\nOPTIONS rtsp://127.0.0.1:8554/ RTSP/1.0\r\nCSeq: 2\r\n\r\n"
                + "$\u0000\u0000\u0002ab"
                + "GET / HTTP/1.1\r\n\r\n";
        RecordingServer reader = new RecordingServer(new BufferedInputStream(
                new ByteArrayInputStream(input.getBytes(StandardCharsets.ISO_8859_1))));
        HttpRequest request = ((RequestReceived) reader.readRequest()).getRequest();
        assertEquals("OPTIONS rtsp://127.0.0.1:8554/ RTSP/1.0 2", request.getMethod() + " "
                + request.getUri() + " " + request.getVersion() + " " + request.getHeaders().get("cseq"));
        assertTrue(reader.readRequest() instanceof InterleavedFrameSkipped);
        try {
            reader.readRequest();
            fail("an HTTP request line is not RTSP");
        } catch (RequestParseException expected) {
        }
    }

    private void write(String path, String content, long modified) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.US_ASCII));
        }
        file.setLastModified(modified * 1000L);
    }

    private String list(String folder) throws Exception {
        String response = request("GET", "/files.json?dir=" + Uri.encode(folder));
        JSONObject json = new JSONObject(response.substring(response.indexOf("\r\n\r\n") + 4));
        assertEquals(folder, json.getString("path"));
        JSONArray entries = json.getJSONArray("entries");
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            names.add(entry.getString("name") + (entry.getBoolean("isDirectory") ? "/" : "")
                    + " " + entry.getLong("sizeBytes"));
        }
        return names.toString();
    }

    private String request(String method, String target, String... headers) throws Exception {
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.ISO_8859_1));
        assertTrue(server.handleRequest(method, path, target, new ArrayList<>(Arrays.asList(headers)),
                writer, out));
        writer.flush();
        return out.toString("ISO-8859-1");
    }
}
