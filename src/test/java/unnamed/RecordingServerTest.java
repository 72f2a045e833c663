package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.github.sysaza.androidipcamera.StreamingService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The recordings browser on SDK 35 reads MediaStore; Robolectric has none, so {@link MediaStoreStandIn}
 * plays the device's part over files in a temporary Movies folder.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingServerTest {
    private RecordingServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        MediaStoreStandIn.movies = Files.createTempDirectory("movies").toFile();
        dir = new File(MediaStoreStandIn.movies, "AndroidIPCamera");
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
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

    /** MediaStore's video table as Android keeps it: one row per file, RELATIVE_PATH ending in '/'. */
    public static final class MediaStoreStandIn extends ContentProvider {
        static File movies;
        private final Map<Long, File> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            rows.clear();
            addRows(cursor, projection, movies, "Movies/", args[0].replace("%", ""));
            return cursor;
        }

        private void addRows(MatrixCursor cursor, String[] projection, File folder, String relative, String prefix) {
            File[] children = folder.listFiles();
            if (children == null) return;
            for (File child : children) {
                if (child.isDirectory()) {
                    addRows(cursor, projection, child, relative + child.getName() + "/", prefix);
                } else if (relative.startsWith(prefix)) {
                    long id = rows.size() + 1;
                    rows.put(id, child);
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        switch (projection[i]) {
                            case "_id": row[i] = id; break;
                            case "_display_name": row[i] = child.getName(); break;
                            case "_size": row[i] = child.length(); break;
                            case "date_modified": row[i] = child.lastModified() / 1000L; break;
                            case "relative_path": row[i] = relative; break;
                            default: row[i] = null;
                        }
                    }
                    cursor.addRow(row);
                }
            }
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            File file = rows.get(ContentUris.parseId(uri));
            return file != null && file.delete() ? 1 : 0;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = rows.get(ContentUris.parseId(uri));
            if (file == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
