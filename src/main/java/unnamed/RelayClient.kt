/*
 * Keeps the camera connected to a relay server over a WebSocket and forwards local HTTP responses
 * through it. start() launches a writer thread and a reconnect loop. The loop builds the device
 * URL from stored association data, connects with a bearer token, and runs the socket until it
 * ends. It then retries with capped backoff, while a rejection wipes the stored pairing and stops
 * it. While connected, a keep-alive coroutine pings every 30 s and closes the link after 95 s
 * without activity. running, connected, ready and webSocket are volatile because several threads
 * read them, and setStatus persists each status and reports it to connectionListener.
 */
package unnamed

import android.util.Base64
import android.util.Log

import androidx.preference.PreferenceManager

import com.github.sysaza.androidipcamera.StreamingService

import java.io.BufferedInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import javax.net.SocketFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject

class RelayClient(
    val service: StreamingService,
    private val statusCallback: (String) -> Unit,
    private val connectionListener: (Boolean, String) -> Unit,
    private val videoStateCallback: (Boolean) -> Unit,
    val requestKeyFrame: () -> Unit
) {
    /**
     * Because of the supervisor job, a failing child coroutine does not cancel the connect or
     * keep-alive coroutines beside it.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var connectJob: Job? = null
    private var writerThread: Thread? = null
    @JvmField
    val frameQueue = ArrayBlockingQueue<ByteArray>(12)
    /**
     * Holds open local sockets keyed by a string id, and closeAllConnections empties it whenever a
     * relay link ends.
     */
    val connections = ConcurrentHashMap<String, Socket>()
    /**
     * This class only reads the value, comparing it with the clock in keepAliveLoop.
     */
    val lastActivityMillis = AtomicLong(0L)

    @JvmField @Volatile
    var running = false
    @Volatile
    private var connected = false
    /**
     * Changes only through setReady, which ignores calls that would not change it.
     */
    @Volatile
    var ready = false
        private set
    @JvmField @Volatile
    var webSocket: RelayWebSocket? = null
    /**
     * Built on first use, only when openSocket is asked for a TLS socket.
     */
    private val sslContext = lazy(SslContextFactory(1))

    /**
     * Delegates to StreamUtils.checkBasicAuth, and any exception there is logged and turned into a
     * 403 auth-error result instead of being thrown.
     */
    fun authenticate(username: String?, password: String?): ApiResult {
        return try {
            StreamUtils.checkBasicAuth(service, username, password)
        } catch (error: Exception) {
            Log.e("RelayClient", "Could not evaluate relay authentication", error)
            ApiResult("auth-error", "The camera could not read its authentication settings.", 403, false)
        }
    }

    @Synchronized
    fun start() {
        // Repeated start calls are ignored while the client is running.
        if (running) return
        // Without a stored relay device nothing is launched.
        if (AssociationStore.getRelayDevice(service) == null) {
            setStatus("Not associated", false)
            return
        }
        running = true
        // As a daemon, the writer thread does not keep the process alive, and it runs beside the
        // connect coroutine launched next.
        writerThread = Thread(TaskRunnable(28, this), "RelayVideoWriter").apply {
            isDaemon = true
            start()
        }
        connectJob = scope.launch { runConnectLoop() }
    }

    @Synchronized
    fun stop() {
        // Even when the client is already stopped, listeners still get a Disconnected status.
        if (!running) {
            setStatus("Disconnected", false)
            return
        }
        // running is cleared first so that the connect, keep-alive and HTTP relay loops all see it
        // and exit.
        running = false
        connectJob?.cancel()
        connectJob = null
        webSocket?.close()
        webSocket = null
        writerThread?.interrupt()
        writerThread = null
        frameQueue.clear()
        closeAllConnections()
        // Notifies videoStateCallback only if the relay was ready.
        setReady(false)
        connected = false
        setStatus("Disconnected", false)
    }

    @Synchronized
    fun unpair() {
        SecureStore(service).apply {
            remove("secure_relay_server")
            remove("secure_relay_device_id")
            remove("secure_relay_device_name")
            remove("secure_relay_token")
        }
        // The credentials are removed before stop(), and the status set next replaces the
        // Disconnected that stop() reports.
        stop()
        setStatus("Not associated", false)
    }

    fun setReady(value: Boolean) {
        if (ready == value) return
        ready = value
        // On becoming ready, queued frames are dropped and requestKeyFrame runs before
        // videoStateCallback sees true.
        if (value) {
            frameQueue.clear()
            requestKeyFrame()
        }
        videoStateCallback(value)
    }

    fun sendJson(json: JSONObject) {
        // Does nothing when no socket is open, and send failures are logged rather than thrown.
        try {
            // Sent as a text frame
            webSocket?.sendFrame(json.toString().toByteArray(Charsets.UTF_8), 1)
        } catch (error: Exception) {
            Log.w("RelayClient", "Could not send relay message: ${error.message}")
        }
    }

    private suspend fun runConnectLoop() {
        // Counts consecutive failed attempts and is reset to 0 after each successful connect.
        var attempt = 0
        while (running) {
            // The association is re-read on every attempt, so a wiped pairing ends the loop.
            val device = AssociationStore.getRelayDevice(service)
            if (device == null) {
                setStatus("Not associated", false)
                break
            }
            val secure = device.serverUrl.startsWith("https://")
            // An https URL becomes wss and an http URL becomes ws, while a URL with neither scheme
            // gets wss prefixed. Trailing slashes are trimmed before /ws/device and the
            // URL-encoded deviceId are appended.
            val wsBase = when {
                secure -> "wss://" + device.serverUrl.substring("https://".length)
                device.serverUrl.startsWith("http://") -> "ws://" + device.serverUrl.substring("http://".length)
                else -> "wss://" + device.serverUrl
            }.trimEnd('/')
            val url =
                "$wsBase/ws/device?deviceId=${URLEncoder.encode(device.deviceId, Charsets.UTF_8.name())}"
            val socket = RelayWebSocket(
                url,
                mapOf("Authorization" to "Bearer ${device.token}"),
                RelayClientHolder(14, this)
            )
            // Stored before connect(), so stop() can close this socket and keepAliveLoop can check
            // that it is still current.
            webSocket = socket

            try {
                socket.connect()
                connected = true
                attempt = 0
                setStatus("Connected", true)
                // Keep-alive runs only while runLoop blocks. If runLoop throws, this job is not
                // cancelled here, but it exits after its next 30 s wait because webSocket no
                // longer points at this socket.
                val keepAliveJob = scope.launch { keepAliveLoop(socket) }
                socket.runLoop()
                keepAliveJob.cancel()
            } catch (error: RelayRejectedException) {
                Log.w("RelayClient", "Relay rejected this camera: ${error.message}")
                SecureStore(service).apply {
                    remove("secure_relay_server")
                    remove("secure_relay_device_id")
                    remove("secure_relay_device_name")
                    remove("secure_relay_token")
                }
                setStatus(
                    "${error.message?.takeIf { it.isNotBlank() } ?: "Relay rejected this camera"}. Pair it again from the relay page.",
                    false
                )
                // With running false, the check after finally breaks out, so no reconnect is
                // scheduled.
                running = false
                writerThread?.interrupt()
                writerThread = null
                frameQueue.clear()
            } catch (error: Throwable) {
                Log.w("RelayClient", "Relay connection failed: ${error.message}")
                setStatus(error.message ?: "Connection failed", false)
            } finally {
                // Runs after success, rejection and failure alike: the link is torn down, ready is
                // cleared and every local socket is closed.
                connected = false
                webSocket = null
                socket.close()
                setReady(false)
                closeAllConnections()
            }
            if (!running) break

            // Exponential backoff capped at one minute, with random jitter
            val backoffMillis =
                minOf(60000L, 1000L shl minOf(attempt, 6)) + SecureRandom().nextInt(500)
            // The wait uses the count before this increment. Attempts 0, 1 and 2 wait 1, 2 and 4 s
            // plus up to 499 ms, and from attempt 6 the 64 s shift is capped at 60 s. The status
            // shows whole seconds, so the first retry reads "Reconnecting in 1s".
            attempt++
            setStatus("Reconnecting in ${backoffMillis / 1000}s", false)
            delay(backoffMillis)
        }
    }

    private suspend fun keepAliveLoop(socket: RelayWebSocket) {
        // Loops only while this socket is still the current one and the client is both running and
        // connected.
        while (scope.isActive && running && connected && webSocket === socket) {
            delay(30000L)
            if (!running || webSocket !== socket) break
            // With no activity recorded for more than 95 s, the socket is closed and pinging
            // stops. This is reported only through statusCallback and is not persisted.
            if (System.currentTimeMillis() - lastActivityMillis.get() > 95000L) {
                statusCallback("Relay keepalive timed out; reconnecting")
                socket.close()
                break
            }
            try {
                // Empty ping frame
                socket.sendFrame(ByteArray(0), 9)
            } catch (_: Exception) {
                // A failed ping also closes the socket.
                socket.close()
                break
            }
        }
    }

    private fun closeAllConnections() {
        // The map is copied and cleared before closing, and each close failure is ignored so that
        // one bad socket cannot block the rest.
        val activeConnections = connections.values.toList()
        connections.clear()
        activeConnections.forEach { runCatching { it.close() } }
    }

    /**
     * Decodes an HTTP chunked body. Each hex size line is read, with any extension after ';'
     * ignored, and that many bytes are forwarded as http-chunk messages of at most 16384 bytes
     * each; a size line "1a;x" yields 26 bytes. A zero size consumes trailer lines up to the blank
     * line and ends. An unparsable size line, end of stream, a closed socket or running turning
     * false also ends it.
     */
    fun relayHttpResponse(id: String, input: BufferedInputStream, socket: Socket) {
        val buffer = ByteArray(16384)
        while (running && !socket.isClosed) {
            val sizeLine = readLine(input) ?: break
            val chunkLength = sizeLine.substringBefore(';').trim().toIntOrNull(16) ?: break
            if (chunkLength == 0) {
                while (true) {
                    val trailer = readLine(input)
                    if (trailer == null || trailer.isEmpty()) break
                }
                break
            }
            var remaining = chunkLength
            while (remaining > 0 && running) {
                val read = input.read(buffer, 0, minOf(buffer.size, remaining))
                // End of stream in the middle of a chunk returns at once, skipping the trailer
                // handling.
                if (read == -1) return
                if (read > 0) {
                    remaining -= read
                    sendChunk(id, buffer, read)
                }
            }
            // Consumes the line break that follows each chunk's data.
            readLine(input)
        }
    }

    fun sendChunk(id: String, bytes: ByteArray, length: Int) {
        // Each piece is Base64-encoded without line breaks and tagged with the request id.
        sendJson(
            JSONObject()
                .put("type", "http-chunk")
                .put("id", id)
                .put("data", Base64.encodeToString(bytes, 0, length, Base64.NO_WRAP))
        )
    }

    /**
     * Reads bytes up to LF, drops every CR and maps each byte to one char. At end of stream a
     * partial line is returned, while an empty one gives null. A line longer than 16384 chars is
     * reported to ErrorLog and also gives null.
     */
    fun readLine(input: BufferedInputStream): String? {
        val line = StringBuilder()
        while (true) {
            val value = input.read()
            if (value == -1) return if (line.isNotEmpty()) line.toString() else null
            if (value == 10) return line.toString()
            if (value == 13) continue
            line.append(value.toChar())
            if (line.length > 16384) {
                ErrorLog.report("Camera response line is too long")
                return null
            }
        }
    }

    /**
     * Always connects to the loopback address. local selects a TLS socket from the lazily built
     * SSLContext, otherwise a plain socket is used. Connecting waits up to 10 s and reads time out
     * after 60 s. The TLS handshake runs here, so a handshake failure is thrown to the caller.
     */
    fun openSocket(port: Int, local: Boolean): Socket {
        val factory = if (local) {
            (sslContext.value as SSLContext).socketFactory
        } else {
            SocketFactory.getDefault()
        }
        val socket = factory.createSocket()
        socket.tcpNoDelay = true
        socket.connect(InetSocketAddress("127.0.0.1", port), 10000)
        socket.soTimeout = 60000
        if (socket is SSLSocket) {
            socket.startHandshake()
        }
        return socket
    }

    /**
     * Sets the connected flag and stores the status, the flag and the current time in default
     * shared preferences. The asynchronous apply() is used, and connectionListener is called
     * afterwards.
     */
    fun setStatus(status: String, isConnected: Boolean) {
        connected = isConnected
        PreferenceManager.getDefaultSharedPreferences(service)
            .edit()
            .putBoolean("relay_connected", isConnected)
            .putString("relay_status", status)
            .putLong("relay_status_updated_at", System.currentTimeMillis())
            .apply()
        connectionListener(isConnected, status)
    }
}
