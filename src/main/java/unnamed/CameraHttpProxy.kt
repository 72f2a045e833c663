/*
 * Forwards one relayed HTTP request to the local camera server over a socket and streams the reply
 * back through the owning RelayClient. After checking the path and method, it writes a request
 * with a fixed Host and a filtered set of headers. It then parses the status line and headers and
 * sends them as an http-response message. The body follows as chunks, read by Content-Length, by
 * the client's chunked relay, or until end of stream. An http-end or http-error message closes the
 * exchange, and the socket is held in the owner's connection map under the id only while in use.
 */
package unnamed

import androidx.preference.PreferenceManager
import java.io.BufferedInputStream
import java.io.IOException
import java.net.Socket
import java.util.Locale
import org.json.JSONObject

class CameraHttpProxy(
    private val owner: RelayClient,
    private val id: String,
    private val method: String,
    private val path: String,
    private val headers: JSONObject?,
    private val body: ByteArray?,
) {
    fun run() {
        var socket: Socket? = null
        try {
            // Rejecting CR or LF keeps the path from splitting the request line into extra lines,
            // and the path must start with a slash.
            if (path.any { it == '\r' || it == '\n' } || !path.startsWith("/")) throw IOException("Invalid request path")
            if (method !in setOf("GET", "HEAD", "POST", "PUT", "DELETE", "OPTIONS")) throw IOException("Unsupported method")
            val prefs = PreferenceManager.getDefaultSharedPreferences(owner.service)
            // A missing, non-numeric or out-of-range port setting falls back to 4444, so "70000"
            // gives 4444.
            val port = prefs.getString("server_port", "4444")?.toIntOrNull()?.takeIf { it in 1..65535 } ?: 4444
            socket = owner.openSocket(port, prefs.getBoolean("tls_enabled", true))
            // Registering under the request id makes this socket visible in the owner's map while
            // the request runs.
            owner.connections[id] = socket
            val request = buildString {
                append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
                append("Host: 127.0.0.1:").append(port).append("\r\n")
                // These lines ask the server for an uncompressed reply on a connection it closes
                // afterwards.
                append("Connection: close\r\n")
                append("Accept-Encoding: identity\r\n")
                headers?.keys()?.forEach { key ->
                    val lower = key.lowercase(Locale.ROOT)
                    if (lower in setOf("accept", "range", "content-type", "if-none-match", "if-modified-since", "authorization")) {
                        val value = headers.optString(key)
                        // a value with line breaks would add extra header lines
                        if (value.none { it == '\r' || it == '\n' }) {
                            append(key).append(": ").append(value).append("\r\n")
                        }
                    }
                }
                if (body != null) append("Content-Length: ").append(body.size).append("\r\n")
                append("\r\n")
            }
            socket.getOutputStream().apply {
                write(request.toByteArray(Charsets.ISO_8859_1))
                body?.let { write(it) }
                flush()
            }
            val input = BufferedInputStream(socket.getInputStream(), 16384)
            val statusLine = owner.readLine(input) ?: throw IOException("Camera closed the request")
            // The status is the second space-separated token, so "HTTP/1.1 200 OK" gives 200, and
            // an unparsable line gives 502.
            val status = statusLine.split(' ', limit = 3).getOrNull(1)?.toIntOrNull() ?: 502
            val responseHeaders = LinkedHashMap<String, String>()
            while (true) {
                val line = owner.readLine(input) ?: break
                if (line.isEmpty()) break
                val index = line.indexOf(':')
                // Header names are trimmed and lower-cased so the lookups below match, and a
                // repeated header keeps only its last value.
                if (index > 0) responseHeaders[line.substring(0, index).trim().lowercase(Locale.ROOT)] = line.substring(index + 1).trim()
            }
            owner.sendJson(JSONObject().put("type", "http-response").put("id", id).put("status", status).put("headers", JSONObject(responseHeaders)))
            if (method != "HEAD") {
                val transferEncoding = responseHeaders["transfer-encoding"].orEmpty()
                val contentLength = responseHeaders["content-length"]?.toLongOrNull()
                if (transferEncoding.contains("chunked")) owner.relayHttpResponse(id, input, socket)
                else {
                    val buffer = ByteArray(16 * 1024)
                    if (contentLength != null) {
                        var remaining = contentLength
                        // Each read asks for at most what remains, so 20000 bytes are read as
                        // 16384 then 3616; the loop stops early on end of stream or when the owner
                        // stops running.
                        while (remaining > 0 && owner.running) {
                            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                            if (read == -1) break
                            if (read > 0) {
                                remaining -= read
                                owner.sendChunk(id, buffer, read)
                            }
                        }
                    } else {
                        while (owner.running) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            if (read > 0) owner.sendChunk(id, buffer, read)
                        }
                    }
                }
            }
            owner.sendJson(JSONObject().put("type", "http-end").put("id", id))
        } catch (e: Throwable) {
            owner.sendJson(JSONObject().put("type", "http-error").put("id", id).put("message", e.message ?: "Camera request failed"))
        } finally {
            // The two-argument remove drops the entry only if it still maps to this socket.
            socket?.let { owner.connections.remove(id, it); runCatching { it.close() } }
        }
    }
}
