/*
 * Runs the client side of a WebSocket to a relay over a plain TCP or TLS socket and does its own
 * framing. connect() opens the socket, sends the HTTP upgrade and checks the handshake. runLoop()
 * then reads frames on the calling thread until a close or a failure. It reassembles fragmented
 * messages and passes text messages to onMessage, which dispatches JSON commands to the client
 * reached through holder. sendFrame writes masked frames and locks on this instance, so other
 * threads can send while the loop reads. close() and a received close frame both set closed, which
 * ends the loop, and onClosed logs an unexpected failure at most once.
 */
package unnamed

import android.util.Base64
import android.util.Log
import java.io.BufferedInputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.launch
import org.json.JSONObject

class RelayWebSocket(
    private val url: String,
    private val headers: Map<String, String>,
    private val holder: RelayClientHolder
) {
    /**
     * Starts as the raw TCP socket and is replaced by the TLS wrapper when secure; close() and
     * every exit from runLoop set it to null.
     */
    @Volatile private var socket: Socket? = null
    @Volatile var outputStream: OutputStream? = null
        private set
    private var inputStream: BufferedInputStream? = null
    /**
     * Lets onClosed report at most once, even if more than one exit path reaches it.
     */
    private val closeReported = AtomicBoolean(false)
    /**
     * runLoop checks this before each frame and reads it in its catch to tell an expected shutdown
     * from a failure.
     */
    @Volatile var closed = false
        private set
    /**
     * Opcode and collected bytes of a fragmented message in progress; opcode 0 means none is
     * pending. Only runLoop reads or writes them.
     */
    private var pendingOpcode = 0
    private var pendingPayload = ByteArray(0)

    fun connect() {
        val uri = URI(url)
        // Both wss and https select TLS; any other scheme, including ws and http, uses plain TCP.
        val secure = uri.scheme.equals("wss", ignoreCase = true) ||
            uri.scheme.equals("https", ignoreCase = true)
        val originalHost = uri.host ?: run {
            ErrorLog.fail("Relay URL has no host")
            return
        }
        // An explicit port wins; otherwise a wss URL with no port gets 443 and a ws URL gets 80.
        val port = when {
            uri.port > 0 -> uri.port
            secure -> 443
            else -> 80
        }
        val baseSocket = Socket().apply {
            tcpNoDelay = true
            keepAlive = true
            // Connecting gives up after 15 seconds; soTimeout 0 afterwards lets frame reads wait
            // for server traffic with no deadline.
            connect(InetSocketAddress(originalHost, port), 15_000)
            soTimeout = 0
        }
        // Held at once, so close() releases it when the TLS handshake or the upgrade fails.
        socket = baseSocket
        val activeSocket = if (secure) {
            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            (factory.createSocket(baseSocket, originalHost, port, true) as SSLSocket).apply {
                // HTTPS endpoint identification makes the handshake check the certificate against
                // the host name.
                val parameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                // Literal IP addresses get no SNI server name.
                if (!originalHost.contains(':') &&
                    !originalHost.split('.').let { parts ->
                        parts.size == 4 &&
                            parts.all { part -> part.toIntOrNull()?.let { it in 0..255 } == true }
                    }
                ) {
                    // runCatching stops a host name that SNIHostName refuses from aborting
                    // connect(); the handshake then goes ahead with no server name.
                    runCatching { parameters.serverNames = listOf(SNIHostName(originalHost)) }
                }
                sslParameters = parameters
                // The handshake runs now, so certificate or protocol failures are thrown from
                // connect().
                startHandshake()
            }
        } else baseSocket
        socket = activeSocket
        // A fresh random 16-byte key for each connection; the Sec-WebSocket-Accept check below
        // needs it again.
        val key = ByteArray(16).also { SecureRandom().nextBytes(it) }.toBase64()
        // The same 32 KiB buffered stream serves the handshake response and later frames, so bytes
        // the server sends right after the 101 stay in the buffer.
        val input = BufferedInputStream(activeSocket.getInputStream(), 32 * 1024)
        inputStream = input
        val output = activeSocket.getOutputStream()
        outputStream = output
        // Path and query stay percent-encoded; an empty path becomes "/", so no path with query
        // a=1 gives "/?a=1".
        val path = (uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/") +
            (uri.rawQuery?.let { "?$it" } ?: "")
        // Encoded as ISO-8859-1, one byte per character, as HTTP header bytes.
        val request = buildString {
            append("GET ").append(path).append(" HTTP/1.1\r\n")
            append("Host: ").append(originalHost)
            // The port goes into Host only when it differs from the scheme default, so wss on 8443
            // gives host:8443.
            if (if (secure) port != 443 else port != 80) append(':').append(port)
            append("\r\n")
            append("Upgrade: websocket\r\n")
            append("Connection: Upgrade\r\n")
            append("Sec-WebSocket-Key: ").append(key).append("\r\n")
            append("Sec-WebSocket-Version: 13\r\n")
            append("User-Agent: Android-IP-Camera\r\n")
            // Caller headers follow the fixed ones verbatim, one per line.
            headers.forEach { (name, value) -> append(name).append(": ").append(value).append("\r\n") }
            append("\r\n")
        }.toByteArray(Charsets.ISO_8859_1)
        output.write(request)
        output.flush()

        val statusLine = readLine(input).orEmpty()
        // The status is the second space-separated token, so "HTTP/1.1 101 Switching Protocols"
        // gives 101; a missing or non-numeric token gives 0, which fails the 101 check.
        val status = statusLine.split(' ', limit = 3).getOrNull(1)?.toIntOrNull() ?: 0
        val responseHeaders = mutableMapOf<String, String>()
        // Headers are read up to the blank line and keyed in trimmed lowercase. A repeated header
        // keeps its last value, and lines with no ':' are skipped.
        while (true) {
            val line = readLine(input).orEmpty()
            if (line.isEmpty()) break
            val separator = line.indexOf(':')
            if (separator > 0) {
                responseHeaders[line.substring(0, separator).trim().lowercase()] =
                    line.substring(separator + 1).trim()
            }
        }
        if (status != 101) {
            // The error body is read only when Content-Length is 1 to 8192, under a 2 second read
            // timeout. Any failure leaves body null, and the previous timeout is restored either
            // way.
            val body = responseHeaders["content-length"]?.toLongOrNull()
                ?.takeIf { it in 1..8_192 }
                ?.let { length ->
                    val previous = activeSocket.soTimeout
                    try {
                        activeSocket.soTimeout = 2_000
                        input.readBytes(length.toInt()).toString(Charsets.UTF_8)
                    } catch (e: Exception) {
                        null
                    } finally {
                        runCatching { activeSocket.soTimeout = previous }
                    }
                }
            val errorCode = RelayErrors.errorCode(body)
            // Only a 401 or 403 whose error code contains "device not registered" throws
            // RelayRejectedException, a separate type from other upgrade failures.
            if ((status == 401 || status == 403) && errorCode.orEmpty().contains("device not registered")) {
                val message = RelayErrors.errorMessage(body)?.let {
                    "Relay rejected this camera (HTTP $status: $it)"
                } ?: "Relay rejected this camera (HTTP $status)"
                throw RelayRejectedException(message)
            }
            ErrorLog.fail("Relay rejected WebSocket upgrade: $statusLine" + RelayErrors.errorMessage(body)?.let { ": $it" }.orEmpty())
            return
        }
        val accept = responseHeaders["sec-websocket-accept"]
        // As in the WebSocket standard, the accept value is Base64 of the SHA-1 of the key joined
        // with the protocol's fixed GUID; a missing or different header fails.
        val expected = MessageDigest.getInstance("SHA-1")
            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray(Charsets.ISO_8859_1))
            .toBase64()
        if (accept != expected) {
            ErrorLog.fail("Relay returned an invalid WebSocket accept header")
            return
        }
        // The connection is marked active only after every handshake check has passed.
        holder.client.lastActivityMillis.set(System.currentTimeMillis())
        holder.client.setStatus("Connected", true)
    }

    fun close() {
        // Only the first call does the work. Setting closed before the socket closes makes runLoop
        // treat the read error that follows as expected.
        if (closed) return
        closed = true
        // A close frame, opcode 8, with an empty payload; a send failure is ignored because the
        // socket is closed next anyway.
        runCatching { sendFrame(ByteArray(0), 8) }
        runCatching { socket?.close() }
        socket = null
    }

    /**
     * Blocks reading frames until closed. Every exit closes the socket and calls onClosed, which
     * gets the error only when closed was not already set.
     */
    fun runLoop() {
        try {
            while (!closed) {
                val input = inputStream
                if (input == null) {
                    ErrorLog.fail("WebSocket is not connected")
                    continue
                }
                val first = input.requiredRead()
                val second = input.requiredRead()
                // The first byte holds FIN in bit 7 and the opcode in the low 4 bits; the second
                // holds the mask flag in bit 7 and a 7-bit length.
                val fin = first and 0x80 != 0
                val opcode = first and 0x0F
                val masked = second and 0x80 != 0
                var length = (second and 0x7F).toLong()
                // A length of 126 means a 16-bit big-endian length follows, and 127 a 64-bit one;
                // for example bytes 0x01 0x00 after 126 give 256.
                if (length == 126L) {
                    length = ((input.requiredRead() shl 8) or input.requiredRead()).toLong()
                } else if (length == 127L) {
                    length = 0L
                    repeat(8) { length = (length shl 8) or input.requiredRead().toLong() }
                }
                // A negative result from a 64-bit length with its top bit set, or anything over 16
                // MiB, ends the loop through the catch.
                if (length < 0 || length > 16 * 1024 * 1024L) {
                    throw IOException("WebSocket frame is too large: $length")
                }
                val mask = if (masked) input.readBytes(4) else null
                val payload = input.readBytes(length.toInt())
                if (mask != null) {
                    // Byte i is XORed with mask[i % 4].
                    for (index in payload.indices) payload[index] = (payload[index].toInt() xor mask[index % 4].toInt()).toByte()
                }
                when (opcode) {
                    // Continuation frames add to the pending message and deliver it on FIN; a
                    // continuation with nothing pending is dropped.
                    0x0 -> if (pendingOpcode != 0) {
                        pendingPayload += payload
                        if (fin) {
                            val op = pendingOpcode
                            pendingOpcode = 0
                            val full = pendingPayload
                            pendingPayload = ByteArray(0)
                            onMessage(full, op)
                        }
                    }
                    // A non-final text or binary frame starts a pending message and replaces any
                    // earlier unfinished one.
                    0x1, 0x2 -> if (fin) onMessage(payload, opcode) else {
                        pendingOpcode = opcode
                        pendingPayload = payload
                    }
                    // On a peer close the loop replies with a close frame and exits normally, so
                    // onClosed gets null.
                    0x8 -> {
                        closed = true
                        runCatching { sendFrame(ByteArray(0), 8) }
                        break
                    }
                    // A ping gets a pong with the same payload, and a pong only refreshes the
                    // activity time; other opcodes are ignored.
                    0x9 -> sendFrame(payload, 0xA)
                    0xA -> holder.client.lastActivityMillis.set(System.currentTimeMillis())
                }
            }
        } catch (e: Throwable) {
            // Read before closed is set, so a failure that follows close() counts as a normal
            // close.
            val closedExpectedly = closed
            closed = true
            runCatching { socket?.close() }
            socket = null
            onClosed(if (closedExpectedly) null else e)
            return
        }
        closed = true
        runCatching { socket?.close() }
        socket = null
        onClosed(null)
    }

    fun onMessage(data: ByteArray, opcode: Int) {
        // Only text messages are handled; binary data and text that is not a JSON object are
        // dropped silently.
        if (opcode != 0x1) return
        val text = String(data, Charsets.UTF_8)
        val client = holder.client
        val message = try {
            JSONObject(text)
        } catch (e: Exception) {
            return
        }
        // Dispatches on "type" and ignores unknown or missing types. An http-cancel removes the
        // connection stored under its id, if there is one, and closes it.
        when (message.optString("type")) {
            "http-request" -> {
                val id = message.optString("id")
                if (id.isBlank()) return
                val method = message.optString("method", "GET").uppercase()
                val path = message.optString("path", "/")
                val headers = message.optJSONObject("headers")
                // A missing or blank body becomes null; anything else is Base64-decoded.
                val body = message.optString("body").takeIf { it.isNotBlank() }
                    ?.let { Base64.decode(it, Base64.DEFAULT) }
                // Each request runs in its own coroutine on the client scope, so proxying does not
                // hold up frame reading.
                client.scope.launch { CameraHttpProxy(client, id, method, path, headers, body).run() }
            }
            "http-cancel" -> message.optString("id").takeIf { it.isNotBlank() }
                ?.let { client.connections.remove(it) }
                ?.let { runCatching { it.close() } }
            "auth-check" -> {
                val id = message.optString("id")
                if (id.isBlank()) return
                // The auth-result carries the request id along with all four results from
                // authenticate.
                val (ok, status, reason, error) = client.authenticate(
                    message.optString("username", ""),
                    message.optString("password", "")
                )
                client.sendJson(JSONObject().put("type", "auth-result").put("id", id)
                    .put("ok", ok).put("status", status).put("reason", reason).put("error", error))
            }
            "media-start" -> {
                val (ok, status, reason, error) = client.authenticate(
                    message.optString("username", ""),
                    message.optString("password", "")
                )
                if (ok) {
                    // After a successful check the frame queue is emptied before ready is set.
                    client.frameQueue.clear()
                    client.setReady(true)
                } else {
                    client.setReady(false)
                    client.sendJson(JSONObject().put("type", "media-denied").put("status", status)
                        .put("reason", reason).put("error", error))
                }
            }
            "keyframe" -> client.requestKeyFrame.invoke()
            "media-stop" -> client.setReady(false)
        }
    }

    fun onClosed(error: Throwable?) {
        // compareAndSet lets only the first caller report; nothing is logged once the client has
        // stopped running or when the close carried no error.
        if (closeReported.compareAndSet(false, true) && holder.client.running) {
            error?.let { Log.w("RelayClient", "Relay WebSocket closed: ${it.message}") }
        }
    }

    fun sendFrame(payload: ByteArray, opcode: Int) {
        // Every frame sent has FIN set and is masked, as client frames must be.
        val output = outputStream ?: run {
            ErrorLog.fail("WebSocket is not connected")
            return
        }
        val header = ByteArray(14)
        header[0] = (0x80 or opcode).toByte()
        var offset = 2
        when {
            // Under 126 bytes the length fits in the second byte with mask bit 0x80; up to 65535
            // it uses 0xFE (mask plus 126) and 2 bytes; larger sizes use 0xFF and 8 big-endian
            // bytes in header[2..9]. For example, 300 bytes gives 0xFE 0x01 0x2C.
            payload.size < 126 -> header[1] = (0x80 or payload.size).toByte()
            payload.size <= 0xFFFF -> {
                header[1] = 0xFE.toByte()
                header[2] = ((payload.size shr 8) and 0xFF).toByte()
                header[3] = (payload.size and 0xFF).toByte()
                offset = 4
            }
            else -> {
                header[1] = 0xFF.toByte()
                var remaining = payload.size.toLong()
                for (index in 9 downTo 2) {
                    header[index] = (remaining and 0xFF).toByte()
                    remaining = remaining shr 8
                }
                offset = 10
            }
        }
        // A new random mask follows the length for each frame, so the header is 6, 8 or 14 bytes.
        val mask = ByteArray(4).also { SecureRandom().nextBytes(it) }
        System.arraycopy(mask, 0, header, offset, mask.size)
        offset += mask.size
        val masked = ByteArray(payload.size) { index ->
            (payload[index].toInt() xor mask[index % 4].toInt()).toByte()
        }
        // The lock keeps the header and payload of concurrent senders from interleaving; masking
        // happens outside it.
        synchronized(this) {
            output.write(header, 0, offset)
            output.write(masked)
            output.flush()
        }
    }

    /**
     * Turns end of stream into an EOFException, so the frame loop ends through its catch.
     */
    private fun BufferedInputStream.requiredRead(): Int = read().also {
        if (it == -1) throw EOFException("Relay closed the WebSocket")
    }

    /**
     * Loops because read can return fewer bytes than asked for; end of stream partway through
     * throws.
     */
    private fun BufferedInputStream.readBytes(count: Int): ByteArray {
        val bytes = ByteArray(count)
        var offset = 0
        while (offset < count) {
            val read = read(bytes, offset, count - offset)
            if (read == -1) throw EOFException("Relay closed the WebSocket")
            offset += read
        }
        return bytes
    }

    /**
     * Reads one byte per character up to LF and drops CRs; a line over 8192 characters is reported
     * as a failure and returns null.
     */
    private fun readLine(input: BufferedInputStream): String? {
        val output = StringBuilder()
        while (true) {
            val value = input.read()
            if (value == -1) throw EOFException("Relay closed during WebSocket handshake")
            if (value == '\n'.code) return output.toString()
            if (value != '\r'.code) output.append(value.toChar())
            if (output.length > 8_192) {
                ErrorLog.fail("WebSocket handshake line is too long")
                return null
            }
        }
    }

    private companion object {
        /**
         * NO_WRAP keeps the value on a single line, as a header value needs.
         */
        private fun ByteArray.toBase64(): String =
            Base64.encodeToString(this, Base64.NO_WRAP)
    }
}
