/*
 * Serves one RTSP control connection. handleRequest first refuses blocked addresses, then sends
 * every method except OPTIONS through authorized, which checks a Digest answer against the nonce
 * made in the constructor, and then dispatches to describe, setup, play or the TEARDOWN branch.
 * setup creates the RtspStreamer on first use and adds the video or audio track to it. play starts
 * a daemon thread running runStreamer, which drains the streamer's queue. Responses are written
 * through sendResponse under writeLock, and close runs its teardown only once because of the
 * closed flag.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;
import kotlin.text.MatchResult;

/**
 * One RTSP connection: answers OPTIONS, DESCRIBE, SETUP, PLAY and TEARDOWN (TaskRunnable's client
 * loop reads the requests), asks for Digest credentials when enable_auth is on, and owns the
 * RtspStreamer that sends the session's RTP.
 */
public final class RtspClient {
    /** The Digest realm. */
    public static final String REALM = "Android IP Camera";

    /**
     * Shared by every connection, so ids start at 1 and rise by one per connection; describe puts
     * the id in the SDP origin line.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public final RtspServer server;
    public final Socket socket;
    public final int id;
    public final InetAddress remoteAddress;
    public final OutputStream output;
    /** Held while a response or a run of interleaved packets is written. */
    public final Object writeLock = new Object();
    /**
     * Set by close; its compareAndSet makes any later close return at once.
     */
    public final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Null until the first SETUP and again after TEARDOWN. The request thread writes it, while
     * readTimeoutMillis and close read it, hence volatile.
     */
    public volatile RtspStreamer streamer;
    /** When the write in progress began (System.nanoTime), or Long.MIN_VALUE when none is. */
    public volatile long lastWriteNanos = Long.MIN_VALUE;
    /**
     * Hex of 16 random bytes, fixed for the connection's life. Every challenge on this connection
     * carries the same nonce, so a client can reuse its answer for later requests.
     */
    private final String nonce;

    public RtspClient(RtspServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.id = nextId.getAndIncrement();
        this.remoteAddress = socket.getInetAddress();
        this.output = new BufferedOutputStream(socket.getOutputStream());
        byte[] nonceBytes = new byte[16];
        server.random.nextBytes(nonceBytes);
        this.nonce = CameraRecordingUtils.bytesToHex(nonceBytes);
    }

    /** Clients keep a session alive within its 60 s timeout; a playing one may be quieter over TCP. */
    public int readTimeoutMillis() {
        RtspStreamer current = streamer;
        // Only play sets the streamer's active flag, so a session that was set up but never played
        // keeps the 60 s limit.
        return current != null && current.active ? 120000 : 60000;
    }

    /** Answers one request; false ends the connection. */
    public boolean handleRequest(HttpRequest request) throws IOException {
        String ip = remoteAddress.getHostAddress();
        // The block check runs before anything else, OPTIONS included, so a locked-out address
        // gets 403 and the connection ends.
        if (server.isBlocked(ip)) {
            // The refusal is logged only when server.limiter.allow passes for this address with
            // the 60000 ms argument, so repeated refusals are not each logged.
            if (server.limiter.allow(ip, 60000L)) {
                server.host.logger.invoke("RTSP client " + ip + " refused: blocked after too many failed logins");
            }
            sendResponse(this, request, "403 Forbidden", null);
            return false;
        }
        String method = request.getMethod();
        // OPTIONS needs no credentials, so a client can learn the methods before it is challenged.
        if (!method.equals("OPTIONS") && !authorized(request, ip)) {
            // authorized may have just recorded the failed attempt that locks this address out, so
            // the block is checked again before a new challenge is sent.
            if (server.isBlocked(ip)) {
                sendResponse(this, request, "403 Forbidden", null);
                return false;
            }
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"");
            // Returning true keeps the connection open, so the client can answer the challenge on
            // the same socket, where the same nonce stays valid.
            sendResponse(this, request, "401 Unauthorized", headers);
            return true;
        }
        switch (method) {
            case "OPTIONS": {
                Map<String, String> headers = new LinkedHashMap<>();
                headers.put("Public", "OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN");
                sendResponse(this, request, "200 OK", headers);
                return true;
            }
            case "DESCRIBE":
                describe(request);
                return true;
            case "SETUP":
                setup(request);
                return true;
            case "PLAY":
                play(request);
                return true;
            case "TEARDOWN": {
                // The field is cleared before stop so later requests no longer see the session.
                // Audio capture is re-evaluated because the set of sessions changed.
                RtspStreamer current = streamer;
                streamer = null;
                if (current != null) {
                    current.stop();
                    server.updateAudioCapture();
                }
                sendResponse(this, request, "200 OK", null);
                return true;
            }
            default:
                sendResponse(this, request, "501 Not Implemented", null);
                return true;
        }
    }

    /**
     * With enable_auth on, the request must carry a Digest answer (RFC 2617, MD5, no qop) to this
     * connection's nonce for secure_username and secure_password. A wrong answer counts toward
     * the address's lockout; a missing one or one to another nonce only gets a new challenge.
     */
    private boolean authorized(HttpRequest request, String ip) {
        // enable_auth defaults to true, so credentials are required unless the setting was turned
        // off.
        if (!PreferenceManager.getDefaultSharedPreferences(server.host.context).getBoolean("enable_auth", true)) {
            return true;
        }
        String header = request.getHeaders().get("authorization");
        // regionMatches with ignoreCase accepts the scheme word in any case, for example "digest "
        // as well as "Digest ".
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) {
            return false;
        }
        Map<String, String> params = parseDigestParams(header.substring(7));
        // Because the comparison is against this connection's own nonce, an answer made for
        // another connection's nonce is not accepted.
        if (!nonce.equals(params.get("nonce"))) {
            return false;
        }
        SecureStore store = new SecureStore(server.host.context);
        String username = store.read("secure_username", "");
        String password = store.read("secure_password", "");
        // Both values are trimmed, so spaces stored around them take no part in the hash.
        username = username == null ? "" : username.trim();
        password = password == null ? "" : password.trim();
        String uri = params.get("uri");
        String response = params.get("response");
        boolean ok = false;
        // An empty stored username or password leaves ok false. Turning auth on without
        // credentials therefore gets every request except OPTIONS challenged.
        if (!username.isEmpty() && !password.isEmpty() && username.equals(params.get("username"))
                && uri != null && response != null) {
            // HA1 = MD5(user:realm:password), HA2 = MD5(method:uri), answer = MD5(HA1:nonce:HA2).
            // The uri comes from the Authorization header, not from the request line.
            String ha1 = CryptoUtils.Companion.md5Hex(username + ":" + REALM + ":" + password);
            String ha2 = CryptoUtils.Companion.md5Hex(request.getMethod() + ":" + uri);
            String expected = CryptoUtils.Companion.md5Hex(ha1 + ":" + nonce + ":" + ha2);
            // MessageDigest.isEqual takes the same time wherever the bytes differ. The client's
            // hex digits are lower-cased before the comparison.
            ok = MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                    response.toLowerCase(Locale.US).getBytes(StandardCharsets.US_ASCII));
        }
        // Every case that reaches here with the right nonce counts as a failure: wrong user or
        // password, missing uri or response, or unset credentials.
        if (!ok) {
            server.host.logger.invoke("RTSP client " + ip + ": wrong username or password");
            server.recordFailedAttempt(ip);
        }
        return ok;
    }

    /** name=value and name="value" pairs, comma-separated. */
    private static Map<String, String> parseDigestParams(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        int i = 0;
        int length = text.length();
        while (i < length) {
            while (i < length && (text.charAt(i) == ',' || text.charAt(i) == ' ')) i++;
            int eq = text.indexOf('=', i);
            // When no "=" is left, parsing ends and any trailing text is dropped.
            if (eq < 0) break;
            // Names are lower-cased, so "Username" and "username" share one key, and a repeated
            // name keeps its last value.
            String name = text.substring(i, eq).trim().toLowerCase(Locale.US);
            i = eq + 1;
            String value;
            // A quoted value runs to the next quote, with no escape handling; an unclosed quote
            // takes the rest of the text.
            if (i < length && text.charAt(i) == '"') {
                int close = text.indexOf('"', i + 1);
                if (close < 0) close = length;
                value = text.substring(i + 1, close);
                i = close + 1;
            } else {
                int comma = text.indexOf(',', i);
                if (comma < 0) comma = length;
                value = text.substring(i, comma).trim();
                // i stays on the comma, which the skip loop at the top of the next pass consumes.
                i = comma;
            }
            params.put(name, value);
        }
        return params;
    }

    /** The stream a URL names: one whose path starts with /sub is the sub-stream. */
    private static VideoStream streamOf(String uri) {
        String path = uri.replaceFirst("^[a-zA-Z]+://[^/]*", "");
        return path.equals("/sub") || path.startsWith("/sub/") ? VideoStream.SUB : VideoStream.MAIN;
    }

    private boolean audioAvailable() {
        // DESCRIBE offers audio, and SETUP accepts track 1, only while RECORD_AUDIO is granted.
        return ContextCompat.checkSelfPermission(server.host.context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void describe(HttpRequest request) throws IOException {
        VideoStream stream = streamOf(request.getUri());
        // MapsKt.getValue throws when the map has no entry for the stream.
        StreamState state = (StreamState) MapsKt.getValue(server.streamStates, stream);
        Pair<byte[], byte[]> parameterSets = state.parameterSets;
        if (parameterSets == null) {
            // The SPS and PPS also come in-band with the next key frame.
            server.keyFrameRequester.invoke(stream);
        }
        InetAddress local = socket.getLocalAddress();
        // The origin and connection lines use the address family of the local address this client
        // reached.
        String addressType = local instanceof Inet6Address ? "IP6" : "IP4";
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(id).append(" 1 IN ").append(addressType).append(' ')
                .append(local.getHostAddress()).append("\r\n")
                .append("s=").append(REALM).append("\r\n")
                .append("c=IN ").append(addressType).append(local instanceof Inet6Address ? " ::" : " 0.0.0.0").append("\r\n")
                .append("t=0 0\r\n")
                .append("a=control:*\r\n")
                .append("m=video 0 RTP/AVP 96\r\n")
                .append("a=rtpmap:96 H264/90000\r\n")
                .append("a=fmtp:96 packetization-mode=1");
        if (parameterSets != null) {
            byte[] sps = parameterSets.getFirst();
            byte[] pps = parameterSets.getSecond();
            // profile-level-id is hex of SPS bytes 1 to 3 (profile_idc, constraint flags,
            // level_idc); the length check keeps a short SPS from being read past its end.
            if (sps.length >= 4) {
                sdp.append(";profile-level-id=").append(CameraRecordingUtils.bytesToHex(java.util.Arrays.copyOfRange(sps, 1, 4)));
            }
            // sprop-parameter-sets is the SPS, then the PPS, each in base64 without line breaks,
            // joined by a comma.
            sdp.append(";sprop-parameter-sets=").append(Base64.encodeToString(sps, Base64.NO_WRAP))
                    .append(',').append(Base64.encodeToString(pps, Base64.NO_WRAP));
        }
        sdp.append("\r\n").append("a=control:trackID=0\r\n");
        if (audioAvailable()) {
            // The config value is the hex of AacAudioCapture.audioConfig. The 97 payload type and
            // the 44100 Hz mono rtpmap must match what setup passes to addTrack.
            sdp.append("m=audio 0 RTP/AVP 97\r\n")
                    .append("a=rtpmap:97 MPEG4-GENERIC/44100/1\r\n")
                    .append("a=fmtp:97 streamtype=5;profile-level-id=15;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config=")
                    .append(CameraRecordingUtils.bytesToHex(AacAudioCapture.audioConfig)).append("\r\n")
                    .append("a=control:trackID=1\r\n");
        }
        String uri = request.getUri();
        Map<String, String> headers = new LinkedHashMap<>();
        // Content-Base always ends in "/", so a client resolving trackID=0 against it gets
        // uri/trackID=0 instead of replacing the URL's last segment.
        headers.put("Content-Base", uri.endsWith("/") ? uri : uri + "/");
        sendResponse(this, request, "200 OK", headers, "application/sdp",
                sdp.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The first alternative of a Transport header that can be served, or null. */
    static RtspTransport parseTransport(String header) {
        if (header == null) return null;
        // Alternatives are tried in the client's order, and the first RTP/AVP one without
        // multicast is returned. For example, "RTP/AVP;multicast,
        // RTP/AVP/TCP;unicast;interleaved=0-1" skips the first and returns TCP with channels 0 and
        // 1.
        for (String spec : header.split(",")) {
            String[] parts = spec.trim().split(";");
            String protocol = parts[0].trim().toUpperCase(Locale.US);
            if (!protocol.startsWith("RTP/AVP")) continue;
            // A protocol ending in /TCP means interleaved over this connection; RTP/AVP alone or
            // RTP/AVP/UDP means UDP.
            boolean tcp = protocol.endsWith("/TCP");
            Pair<Integer, Integer> interleaved = null;
            Pair<Integer, Integer> clientPorts = null;
            boolean multicast = false;
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].trim();
                int eq = part.indexOf('=');
                String name = (eq < 0 ? part : part.substring(0, eq)).toLowerCase(Locale.US);
                String value = eq < 0 ? "" : part.substring(eq + 1);
                if (name.equals("multicast")) multicast = true;
                // Channels are parsed within 0 to 255 and ports within 1 to 65535.
                if (name.equals("interleaved")) interleaved = CryptoUtils.Companion.parseIntRangePair(value, new IntRange(0, 255));
                if (name.equals("client_port")) clientPorts = CryptoUtils.Companion.parseIntRangePair(value, new IntRange(1, 65535));
            }
            if (!multicast) return new RtspTransport(tcp, interleaved, clientPorts);
        }
        return null;
    }

    private boolean sessionMismatch(HttpRequest request, RtspStreamer current) {
        String session = request.getHeaders().get("session");
        // A request without a Session header, or any request before a session exists, is not a
        // mismatch.
        if (session == null || current == null) return false;
        // Only the part before ";" is compared, so "ab12;timeout=60" matches session ab12.
        return !session.split(";")[0].trim().equals(current.sessionId);
    }

    private void setup(HttpRequest request) throws IOException {
        String uri = request.getUri();
        // The first group of trackIdPattern gives the track index; a URL without a match is taken
        // as track 0, the video.
        MatchResult match = RtspServer.trackIdPattern.find(uri, 0);
        int index = match != null ? Integer.parseInt(match.getGroupValues().get(1)) : 0;
        // Only tracks 0 and 1 exist, and track 1 only while audio is available.
        if (index > 1 || index == 1 && !audioAvailable()) {
            sendResponse(this, request, "404 Not Found", null);
            return;
        }
        RtspStreamer current = streamer;
        if (sessionMismatch(request, current)) {
            sendResponse(this, request, "454 Session Not Found", null);
            return;
        }
        RtspTransport transport = parseTransport(request.getHeaders().get("transport"));
        if (transport == null) {
            sendResponse(this, request, "461 Unsupported Transport", null);
            return;
        }
        // The first SETUP creates the session with the hex of 8 random bytes as its id and binds
        // it to the stream its URL names. Later SETUPs add tracks to the same streamer, so the
        // main or sub choice of the first URL holds.
        if (current == null) {
            byte[] sessionBytes = new byte[8];
            server.random.nextBytes(sessionBytes);
            current = new RtspStreamer(server, CameraRecordingUtils.bytesToHex(sessionBytes), this, streamOf(uri));
            streamer = current;
        }
        // Video uses payload type 96 at a 90 kHz clock and audio uses 97 at 44100 Hz, matching the
        // rtpmap lines that describe sends.
        RtspTrack track = index == 0
                ? current.addTrack(0, transport, uri, 96, 90000)
                : current.addTrack(1, transport, uri, 97, 44100);
        // addTrack can still refuse the transport, which is also answered with 461.
        if (track == null) {
            sendResponse(this, request, "461 Unsupported Transport", null);
            return;
        }
        // SSRC as eight upper-case hex digits; for example, 0x1A2B becomes 00001A2B.
        String ssrc = String.format(Locale.US, "%08X", track.rtpState.ssrc);
        String reply;
        // The reply repeats what addTrack settled on: the channel pair for TCP, or the client's
        // and this server's UDP port pairs.
        if (track.interleaved != null) {
            reply = "RTP/AVP/TCP;unicast;interleaved=" + track.interleaved.getFirst() + "-" + track.interleaved.getSecond()
                    + ";ssrc=" + ssrc;
        } else {
            reply = "RTP/AVP;unicast;client_port=" + track.udpPorts.rtpRemotePort + "-" + track.udpPorts.rtcpRemotePort
                    + ";server_port=" + track.udpPorts.rtpSocket.getLocalPort() + "-" + track.udpPorts.rtcpSocket.getLocalPort()
                    + ";ssrc=" + ssrc;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Transport", reply);
        headers.put("Session", current.sessionId + ";timeout=60");
        sendResponse(this, request, "200 OK", headers);
    }

    private void play(HttpRequest request) throws IOException {
        RtspStreamer current = streamer;
        // PLAY needs a session with at least one track set up.
        if (current == null || current.videoTrack == null && current.audioTrack == null) {
            sendResponse(this, request, "455 Method Not Valid in This State", null);
            return;
        }
        if (sessionMismatch(request, current)) {
            sendResponse(this, request, "454 Session Not Found", null);
            return;
        }
        List<String> rtpInfo = new ArrayList<>();
        ValueMapper mapper = new ValueMapper((byte) 19);
        // Each track that was set up, video first, gives one RTP-Info entry through mapper; the
        // entries are joined with commas below.
        for (RtspTrack track : CollectionsKt.listOfNotNull(current.videoTrack, current.audioTrack)) {
            rtpInfo.add((String) mapper.invoke(track));
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Session", current.sessionId + ";timeout=60");
        headers.put("Range", "npt=0.000-");
        headers.put("RTP-Info", String.join(",", rtpInfo));
        sendResponse(this, request, "200 OK", headers);
        // Packets flow only after the answer, so the client reads the answer first.
        if (!current.active) {
            current.active = true;
            Thread thread = new Thread(() -> runStreamer(current), "RtspStreamer");
            // Daemon, so this thread does not keep the process alive.
            thread.setDaemon(true);
            current.thread = thread;
            thread.start();
            server.host.logger.invoke("RTSP client " + remoteAddress.getHostAddress() + " playing "
                    + (current.videoTrack != null && current.videoTrack.interleaved != null ? "over TCP" : "over UDP"));
        }
        // A key frame is requested on every PLAY, so the client gets parameter sets and a
        // decodable picture soon after it starts.
        server.keyFrameRequester.invoke(current.stream);
        server.updateAudioCapture();
    }

    /** Sends the streamer's queued frames and its sender reports until it stops. */
    private void runStreamer(RtspStreamer current) {
        try {
            while (!current.stopped) {
                // The 500 ms poll limits how long sender reports wait when no frame comes and how
                // soon a stop is noticed.
                MediaFrame frame = current.queue.poll(500L, TimeUnit.MILLISECONDS);
                // Checked again after the wait, so a frame taken after stop is not sent.
                if (current.stopped) return;
                if (frame != null) current.sendFrame(frame);
                current.sendSenderReports();
            }
        } catch (InterruptedException e) {
            // stop() interrupts the thread.
        } catch (IOException e) {
            // An IOException after stop comes from the torn-down session and is ignored; any other
            // one closes the whole connection.
            if (!current.stopped) {
                server.host.logger.invoke("RTSP client " + remoteAddress.getHostAddress() + " disconnected: " + e.getMessage());
                close();
            }
        }
    }

    public static void sendResponse(RtspClient client, HttpRequest request, String status, Map<String, String> headers)
            throws IOException {
        sendResponse(client, request, status, headers, null, null);
    }

    /** Writes "RTSP/1.0 status" with the request's CSeq, the headers and the body, if any. */
    public static void sendResponse(RtspClient client, HttpRequest request, String status, Map<String, String> headers,
                                    String contentType, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder("RTSP/1.0 ").append(status).append("\r\n");
        // Without a request, or without a CSeq in it, the response has no CSeq line.
        String cseq = request != null ? request.getHeaders().get("cseq") : null;
        if (cseq != null) head.append("CSeq: ").append(cseq).append("\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        // Content-Type and Content-Length are written only with a body.
        if (body != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
            head.append("Content-Length: ").append(body.length).append("\r\n");
        }
        head.append("\r\n");
        // The lock keeps a response from mixing with other writes under writeLock on the same
        // stream. lastWriteNanos marks how long the current write has been under way.
        synchronized (client.writeLock) {
            client.lastWriteNanos = System.nanoTime();
            try {
                client.output.write(head.toString().getBytes(StandardCharsets.UTF_8));
                if (body != null) client.output.write(body);
                client.output.flush();
            } finally {
                // Reset in finally, so a failed write does not leave a start time behind.
                client.lastWriteNanos = Long.MIN_VALUE;
            }
        }
    }

    public void close() {
        // compareAndSet lets only the first of the request thread and the streamer thread run the
        // teardown.
        if (!closed.compareAndSet(false, true)) return;
        RtspStreamer current = streamer;
        if (current != null) current.stop();
        server.sessions.remove(this);
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        // Runs after the session is gone, so audio capture is re-evaluated without this client.
        server.updateAudioCapture();
    }
}
