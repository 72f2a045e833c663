/*
 * Tests the RTSP server that StreamingService starts when rtsp_enabled is set, talking to it over
 * raw sockets. start writes the RTSP, auth and TLS preferences for a free port, turns streaming on
 * and waits for the listening socket. The tests then push Annex-B key frames into notifyListeners,
 * as the encoder does, and check what clients receive. request sends one RTSP request and parses
 * the answer, skipping any interleaved '$' media packets that arrive first, and digest builds an
 * Authorization header from a 401 challenge. The cases are DESCRIBE, SETUP, PLAY and TEARDOWN over
 * TCP interleaving with FU-A fragmentation, UDP delivery, RTSPS, and lockout after five failed
 * logins.
 */
package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.CameraRecordingUtils;
import unnamed.VideoStream;
import unnamed.SecureStore;
import unnamed.RtspServer;

@RunWith(RobolectricTestRunner.class)
public class RtspServerTest {
    /**
     * These parameter sets lead every key frame from keyFrame, and DESCRIBE must echo them,
     * Base64-encoded, in sprop-parameter-sets.
     */
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80};
    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    /**
     * Set by start. tearDown turns streaming off only if start got as far as creating it.
     */
    private StreamingService service;
    private int port;

    /** Starts streaming with RTSP on a free port; auth and TLS as given. */
    private RtspServer start(boolean auth, boolean tls) throws Exception {
        // The service is only created here. RTSP starts later, through setStreaming(true), after
        // the preferences are written.
        service = Robolectric.buildService(StreamingService.class).create().get();
        // Binding port 0 picks a free port; closing the probe frees that port so the server can
        // bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // commit writes the preferences synchronously, so they are in place before streaming is
        // switched on.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("rtsp_enabled", true)
                .putString("rtsp_port", String.valueOf(port)).putBoolean("enable_auth", auth).putBoolean("tls_enabled", tls).commit();
        service.setStreaming(true);
        RtspServer server = service.getRtspServer();
        assertNotNull(server);
        // Waits up to 100 x 20 ms = 2 s for serverSocket to be set before handing the server back.
        for (int i = 0; i < 100 && server.serverSocket == null; i++) Thread.sleep(20);
        return server;
    }

    @After
    public void tearDown() {
        if (service != null) service.setStreaming(false);
    }

    /** A key frame as the encoder gives it: SPS, PPS and an IDR slice of the given size, Annex-B. */
    private static byte[] keyFrame(int idrSize) {
        // Every NAL unit gets a 00 00 00 01 start code. The IDR unit is its header byte 0x65
        // followed by idrSize - 1 filler bytes, so keyFrame(3000) holds a 3000-byte IDR unit and
        // 11 + 8 + 3004 = 3023 bytes in all.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] nal : new byte[][] {SPS, PPS}) {
            out.write(0); out.write(0); out.write(0); out.write(1);
            out.write(nal, 0, nal.length);
        }
        out.write(0); out.write(0); out.write(0); out.write(1);
        out.write(0x65);
        for (int i = 1; i < idrSize; i++) out.write(0x11);
        return out.toByteArray();
    }

    /**
     * One parsed RTSP answer: the status line, the headers in arrival order under their names as
     * sent, and a body that stays empty when there is no Content-Length.
     */
    private static final class Response {
        String status;
        final Map<String, String> headers = new LinkedHashMap<>();
        String body = "";
    }

    /**
     * Reads up to '\n' and drops every '\r', so both CRLF and a bare LF end a line; it returns
     * null if the stream ends first.
     */
    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return null;
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private static Response request(Socket socket, String method, String url, String... headers) throws IOException {
        // Every request carries CSeq 1, then the extra headers, each followed by CRLF, and then a
        // blank line.
        StringBuilder sb = new StringBuilder(method + " " + url + " RTSP/1.0\r\nCSeq: 1\r\n");
        for (String header : headers) sb.append(header).append("\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
        InputStream in = socket.getInputStream();
        Response response = new Response();
        // Interleaved packets of a playing session may come before the answer.
        int c;
        // An interleaved packet is '$', a channel byte and a 16-bit big-endian length. The loop
        // discards the channel and then skips that many bytes. Java evaluates the two length reads
        // left to right, so the high byte comes first: 0x05 0xDC skips 1500 bytes.
        while ((c = in.read()) == '$') {
            in.read();
            in.readNBytes(in.read() << 8 | in.read());
        }
        // An end of stream here, before any status line, returns null.
        if (c < 0) return null;
        // The loop above already consumed the status line's first byte, so it is put back in front
        // of the rest of the line.
        response.status = (char) c + line(in);
        // Headers run until the first empty line; each is split at its first colon, and its value
        // is trimmed.
        for (String h; !(h = line(in)).isEmpty(); ) {
            response.headers.put(h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim());
        }
        // A body is read only when Content-Length is present, and readFully blocks until every
        // byte of it has arrived.
        String length = response.headers.get("Content-Length");
        if (length != null) {
            byte[] body = new byte[Integer.parseInt(length)];
            new DataInputStream(in).readFully(body);
            response.body = new String(body, StandardCharsets.UTF_8);
        }
        return response;
    }

    private static String md5(String value) throws Exception {
        return CameraRecordingUtils.bytesToHex(MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    private static String digest(Response challenge, String user, String password, String method, String url)
            throws Exception {
        // The pattern matches only when realm comes before nonce and both are quoted.
        Matcher m = Pattern.compile("realm=\"([^\"]*)\", nonce=\"([^\"]*)\"").matcher(challenge.headers.get("WWW-Authenticate"));
        assertTrue(m.find());
        // This is the digest response without qop: md5(HA1 ":" nonce ":" HA2), where HA1 =
        // md5(user:realm:password) and HA2 = md5(method:uri). Each inner hash enters as the hex
        // text from bytesToHex.
        String response = md5(md5(user + ":" + m.group(1) + ":" + password) + ":" + m.group(2) + ":" + md5(method + ":" + url));
        return "Authorization: Digest username=\"" + user + "\", realm=\"" + m.group(1) + "\", nonce=\"" + m.group(2)
                + "\", uri=\"" + url + "\", response=\"" + response + "\"";
    }

    @Test
    public void aClientDescribesAndPlaysTheH264StreamOverTcp() throws Exception {
        RtspServer server = start(false, false);
        // This key frame is fed before any client connects, and DESCRIBE must then report its SPS
        // and PPS.
        server.notifyListeners(keyFrame(100), true, System.nanoTime() / 1000L, VideoStream.MAIN);
        String url = "rtsp://127.0.0.1:" + port + "/";
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            Response describe = request(socket, "DESCRIBE", url, "Accept: application/sdp");
            assertEquals("RTSP/1.0 200 OK", describe.status);
            assertTrue(describe.body, describe.body.contains("a=rtpmap:96 H264/90000"));
            assertTrue(describe.body, describe.body.contains("profile-level-id=42c01e;sprop-parameter-sets="
                    + Base64.encodeToString(SPS, Base64.NO_WRAP) + "," + Base64.encodeToString(PPS, Base64.NO_WRAP)));

            // The client asks for TCP interleaving with RTP on channel 0 and RTCP on channel 1;
            // the server must echo this and add an ssrc.
            Response setup = request(socket, "SETUP", url + "trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1");
            assertEquals("RTSP/1.0 200 OK", setup.status);
            assertTrue(setup.headers.get("Transport").startsWith("RTP/AVP/TCP;unicast;interleaved=0-1;ssrc="));
            // Only the session id before the first ';' is sent back, without any parameters that
            // follow it.
            String session = setup.headers.get("Session").split(";")[0];
            Response play = request(socket, "PLAY", url, "Session: " + session);
            assertEquals("RTSP/1.0 200 OK", play.status);
            // RTP-Info names the track URL and a starting sequence number, and the first RTP
            // packet read below must carry that number.
            Matcher seq = Pattern.compile("^url=" + Pattern.quote(url + "trackID=0") + ";seq=(\\d+)$").matcher(play.headers.get("RTP-Info"));
            assertTrue(play.headers.get("RTP-Info"), seq.find());

            // The encoder keeps sending key frames until the client has read one.
            Thread feeder = new Thread(() -> {
                while (!Thread.currentThread().isInterrupted()) {
                    server.notifyListeners(keyFrame(3000), true, System.nanoTime() / 1000L, VideoStream.MAIN);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            // The feeder is interrupted in the finally block, so it stops even when an assertion
            // fails.
            feeder.start();
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int expectedSeq = Integer.parseInt(seq.group(1));
                // SPS and PPS go whole; the 3000-byte IDR slice as FU-A fragments of 1398, 1398 and 203 bytes.
                int[] types = {7, 8, 28, 28, 28};
                int[] sizes = {SPS.length, PPS.length, 1400, 1400, 205};
                // i advances only for RTP packets on channel 0. RTCP packets on channel 1 are read
                // and dropped without using up an expected slot.
                for (int i = 0; i < types.length; ) {
                    assertEquals('$', in.readUnsignedByte());
                    int channel = in.readUnsignedByte();
                    byte[] packet = new byte[in.readUnsignedShort()];
                    in.readFully(packet);
                    if (channel == 1) continue; // RTCP sender report
                    assertEquals(0, channel);
                    // 0x80 is RTP version 2 with no padding, extension or CSRCs, so the payload
                    // starts at byte 12. 96 is the payload type mapped in the SDP.
                    assertEquals(0x80, packet[0] & 0xFF);
                    assertEquals(96, packet[1] & 0x7F);
                    // '+' binds tighter than '&', so this reads (expectedSeq + i) & 0xFFFF and
                    // wraps: with a starting seq of 65535, the second packet carries 0.
                    assertEquals(expectedSeq + i & 0xFFFF, (packet[2] & 0xFF) << 8 | packet[3] & 0xFF);
                    assertEquals(types[i], packet[12] & 0x1F);
                    // Sizes leave out the 12-byte RTP header. The 2999 IDR bytes after its header
                    // byte are split across three fragments, and each fragment adds an FU
                    // indicator and an FU header.
                    assertEquals(sizes[i], packet.length - 12);
                    if (types[i] == 28) {
                        // The FU header keeps the unit's own type, 0x65 & 0x1F = 5. The start bit
                        // 0x80 is set on the first fragment only and the end bit 0x40 on the last
                        // only.
                        assertEquals(5, packet[13] & 0x1F);
                        assertEquals(i == 2, (packet[13] & 0x80) != 0);
                        assertEquals(i == 4, (packet[13] & 0x40) != 0);
                    }
                    // The marker bit ends the frame.
                    assertEquals(i == 4, (packet[1] & 0x80) != 0);
                    i++;
                }
            } finally {
                feeder.interrupt();
            }
            // Media packets may still be arriving ahead of TEARDOWN's answer; request skips them.
            assertEquals("RTSP/1.0 200 OK", request(socket, "TEARDOWN", url, "Session: " + session).status);
        }
    }

    @Test
    public void aClientPlaysOverUdpOnTheClientPortsItChose() throws Exception {
        RtspServer server = start(false, false);
        String url = "rtsp://127.0.0.1:" + port + "/";
        try (Socket socket = new Socket("127.0.0.1", port);
             DatagramSocket rtp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(5000);
            // RTP goes to the bound port and RTCP is announced on the next one, and the server
            // must echo both client ports.
            int clientPort = rtp.getLocalPort();
            Response setup = request(socket, "SETUP", url + "trackID=0",
                    "Transport: RTP/AVP;unicast;client_port=" + clientPort + "-" + (clientPort + 1));
            assertEquals("RTSP/1.0 200 OK", setup.status);
            // The server's RTP port must be even, since its last digit is 0, 2, 4, 6 or 8, and the
            // ssrc must be eight uppercase hex digits.
            assertTrue(setup.headers.get("Transport"), setup.headers.get("Transport").matches(
                    "RTP/AVP;unicast;client_port=" + clientPort + "-" + (clientPort + 1) + ";server_port=(\\d*[02468])-\\d+;ssrc=[0-9A-F]{8}"));
            String session = setup.headers.get("Session").split(";")[0];
            assertEquals("RTSP/1.0 200 OK", request(socket, "PLAY", url, "Session: " + session).status);
            // Key frames come until the streamer, started just after PLAY's answer, sends one.
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            rtp.setSoTimeout(100);
            // A new DatagramPacket's length is its 2048-byte buffer, and receive shrinks it to the
            // datagram's size, so the loop runs until a shorter packet arrives. Each pass feeds a
            // key frame and waits up to 100 ms; a timeout on pass 50 or later fails the test.
            for (int i = 0; packet.getLength() == 2048; i++) {
                server.notifyListeners(keyFrame(100), true, System.nanoTime() / 1000L, VideoStream.MAIN);
                try {
                    rtp.receive(packet);
                } catch (java.net.SocketTimeoutException e) {
                    assertTrue(i < 50);
                }
            }
            // The first datagram must be RTP type 96 carrying the SPS, NAL type 7, because the SPS
            // leads each key frame.
            assertEquals(96, packet.getData()[1] & 0x7F);
            assertEquals(7, packet.getData()[12] & 0x1F);
        }
    }

    @Test
    public void theServerSpeaksRtspsWhenTlsIsOn() throws Exception {
        start(false, true);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        // The RTSP exchange inside the TLS socket is the same as in plain RTSP; only the request
        // URL uses the rtsps scheme.
        try (Socket socket = context.getSocketFactory().createSocket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            Response options = request(socket, "OPTIONS", "rtsps://127.0.0.1:" + port + "/");
            assertEquals("RTSP/1.0 200 OK", options.status);
            // OPTIONS advertises exactly these five methods in this order.
            assertEquals("OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN", options.headers.get("Public"));
        }
    }

    @Test
    public void aWrongPasswordIsRefusedAndFiveFailuresLockTheAddressOut() throws Exception {
        start(true, false);
        SecureStore store = new SecureStore(service);
        store.write("secure_username", "admin");
        store.write("secure_password", "Secret123");
        String url = "rtsp://127.0.0.1:" + port + "/";
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            // OPTIONS passes without a login, while DESCRIBE is challenged with a 401 carrying a
            // realm and a nonce.
            assertEquals("RTSP/1.0 200 OK", request(socket, "OPTIONS", url).status);
            Response challenge = request(socket, "DESCRIBE", url);
            assertEquals("RTSP/1.0 401 Unauthorized", challenge.status);
            // The nonce from this one challenge is reused for every later attempt on the
            // connection.
            assertEquals("RTSP/1.0 200 OK", request(socket, "DESCRIBE", url, digest(challenge, "admin", "Secret123", "DESCRIBE", url)).status);
            // Each of four wrong passwords gets 401. The correct login sent earlier does not keep
            // the failures from reaching five.
            for (int i = 1; i <= 4; i++) {
                assertEquals("RTSP/1.0 401 Unauthorized",
                        request(socket, "DESCRIBE", url, digest(challenge, "admin", "wrong" + i, "DESCRIBE", url)).status);
            }
            // The fifth failure within 10 minutes blocks the address, and the connection ends.
            assertEquals("RTSP/1.0 403 Forbidden",
                    request(socket, "DESCRIBE", url, digest(challenge, "admin", "wrong5", "DESCRIBE", url)).status);
            assertEquals(-1, socket.getInputStream().read());
        }
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            // A new connection from the same address is refused with 403, even for OPTIONS, which
            // needs no login.
            assertEquals("RTSP/1.0 403 Forbidden", request(socket, "OPTIONS", url).status);
        }
    }
}
