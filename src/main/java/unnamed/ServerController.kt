/*
 * Runs the app's HTTP server. start opens a plain or TLS listening socket and launches a coroutine
 * that accepts connections and starts a SocketStreamJob for each one with a running connection
 * count. serveClient reads one request head, checks Basic auth and routes to /stream, /snapshot,
 * /status or the recordings browser. An MJPEG viewer is registered with the encoder and keeps its
 * socket until it closes its end. handleData publishes each frame as the snapshot and wakes
 * awaitSnapshot on snapshotLock. serverVersion is bumped on start and in resetState, so an older
 * run's loop and watchdog can tell that they are stale.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.preference.PreferenceManager
import com.github.sysaza.androidipcamera.StreamingService
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.nio.charset.StandardCharsets
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The app's HTTP server on server_port (default 4444): the live MJPEG stream, the latest snapshot,
 * the device-info JSON and the recordings browser, behind Basic auth while enable_auth is on. A
 * server that ends on its own is started again after [restartDelayMs] (RestartWatchdog).
 */
class ServerController(
    @JvmField val context: StreamingService,
    /** Gets each line the server logs (for the main screen), and the recordings browser's. */
    @JvmField val messageCallback: (String) -> Unit,
) {
    /** The server's one log. */
    @JvmField
    val logger: (String) -> Unit = { message ->
        Log.i(TAG, message)
        messageCallback(message)
    }

    /**
     * The delay, in milliseconds, before a server that ended is started again.
     */
    val restartDelayMs = 2000L

    /** Bumped on each start and stop, so a watchdog of an older run does nothing. */
    @Volatile
    var serverVersion = 0L
        private set

    /** The port the server listens on; 0 while stopped. */
    @Volatile
    var port = 0
        private set

    @JvmField
    val encoder = MjpegEncoder(context, this)

    /** The latest camera frame as a JPEG. */
    @Volatile
    var snapshot: CachedSnapshot? = null

    /**
     * A SupervisorJob keeps one failing connection coroutine from cancelling the accept loop or
     * the others; the IO dispatcher suits the blocking accepts and reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held in Ref holders so StopServerLambda and ServerRestartAction can read and clear the same
     * socket and job as this class.
     */
    private val serverSocket = Ref.ObjectRef<ServerSocket?>()
    private val serverJob = Ref.ObjectRef<Job?>()
    /**
     * Numbers connections for the log lines; only the accept loop increments it.
     */
    private val connections = Ref.LongRef()
    /**
     * Monitor for the snapshot: handleData notifies on it and awaitSnapshot waits on it.
     */
    private val snapshotLock = Object()
    /**
     * Toasts for start errors are posted through this handler onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Opens the listening socket and serves on it; a failure is shown as a toast. */
    @Synchronized
    fun start() {
        // A start while the accept job is still live does nothing, and @Synchronized keeps two
        // callers from both passing this check.
        if (serverJob.element?.isActive == true) return
        // The new version is captured so this run's loop and watchdog can compare it with later
        // bumps.
        val version = ++serverVersion
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A blank or non-numeric server_port falls back to 4444; for example, " 8080 " trims to
        // 8080.
        val listenPort = prefs.getString("server_port", "4444")?.trim()?.toIntOrNull() ?: 4444
        val socket = try {
            // A socket error is toasted through ErrorToastTask kind 1 and leaves the server
            // stopped. A null socket means the certificate error was already toasted, so start
            // returns quietly.
            createServerSocket(listenPort)
        } catch (e: Exception) {
            mainHandler.post(ErrorToastTask(this, e, 1))
            return
        } ?: return
        serverSocket.element = socket
        // Read back from the socket, so port shows the port actually bound even when listenPort is
        // 0.
        port = socket.localPort
        encoder.start()
        logger("HTTP server listening on ${socket.inetAddress.hostAddress}:$port")
        serverJob.element = scope.launch {
            try {
                while (true) {
                    // accept blocks until a client arrives; closing the socket makes it throw,
                    // which ends this loop.
                    val client = socket.accept()
                    connections.element++
                    scope.launch(block = SocketStreamJob(this@ServerController, client, "http", connections))
                }
            } catch (e: Exception) {
                // When stop or restart has bumped the version, the closed socket is expected and
                // is not logged.
                if (version == serverVersion) logger("HTTP server socket closed: ${e.message}")
            } finally {
                // A watchdog is launched on every exit from the loop and is given this run's
                // version.
                scope.launch { RestartWatchdog(this@ServerController, version).run() }
            }
        }
    }

    /** Whether the server speaks TLS (tls_enabled). */
    @Volatile
    var isTls = false
        private set

    /**
     * The listening socket: TLS while tls_enabled is on, else plain HTTP; null when the
     * certificate could not be loaded (shown through ErrorToastTask kind 0).
     */
    private fun createServerSocket(listenPort: Int): ServerSocket? {
        val address = CryptoUtils.getListenAddress(context)
        val tls = try {
            // A thrown certificate error is toasted through kind 0 and gives null; a null factory
            // without an error means plain HTTP.
            TlsSocketFactoryProvider.createTlsSocketFactory(context, logger)
        } catch (e: Exception) {
            mainHandler.post(ErrorToastTask(this, e, 0))
            return null
        }
        // isTls is set before either socket is made, so it reflects the chosen mode even if the
        // bind fails.
        isTls = tls != null
        if (tls != null) {
            logger("HTTP server using TLS ${tls.protocol}")
            // Both branches bind to the listen address from CryptoUtils with a backlog of 50.
            return tls.createServerSocket(listenPort, address, 50)
        }
        return ServerSocket(listenPort, 50, address).apply { reuseAddress = true }
    }

    /** Stops the server: the socket, its job, the stream clients. */
    fun stop() {
        // runBlocking makes stop return only after the suspending stop lambda has finished.
        runBlocking { StopServerLambda(serverSocket, this@ServerController, serverJob)() }
    }

    /** Stops and starts the server again, for example after the certificate changed. */
    fun restart() {
        // The restart runs on scope instead of the caller's thread, and start is called only after
        // ServerRestartAction returns.
        scope.launch {
            ServerRestartAction(serverSocket, this@ServerController, serverJob).run()
            start()
        }
    }

    /** Stops the server for good (the service ends). */
    fun close() {
        stop()
        // Cancelling the scope after stop ends its coroutines, a pending watchdog included, and
        // later launches on it will not run.
        scope.cancel()
    }

    fun onServerStopped() {
        resetState()
        port = 0
        logger("HTTP server stopped")
    }

    fun resetState() {
        // Bumping the version marks any running loop and watchdog as stale.
        synchronized(this) { serverVersion++ }
        encoder.stop()
        // Closing each MJPEG socket ends the read loop that serveClient holds it with.
        for (client in encoder.clients) removeClient(client)
        snapshot = null
    }

    fun removeClient(client: ClientConnection) {
        encoder.clients.remove(client)
        // Close errors are ignored, since the client is already out of the list.
        try {
            client.socket.close()
        } catch (_: Exception) {
        }
    }

    /** A new camera frame (MjpegEncoder, through TypedCallback kind 0) becomes the snapshot. */
    fun handleData(jpeg: ByteArray): Any {
        synchronized(snapshotLock) {
            snapshot = CachedSnapshot(jpeg, System.currentTimeMillis())
            // notifyAll under the same lock wakes every awaitSnapshot caller to check the new
            // frame.
            snapshotLock.notifyAll()
        }
        // Returns Unit because the callback that calls it has an Any result.
        return Unit
    }

    /** Reads one request from [socket] and answers it; the stream keeps the socket open. */
    fun serveClient(socket: Socket, tag: String, connection: Long) {
        var streaming = false
        try {
            // The 15 s timeout covers reading the request head; the stream branch clears it later.
            socket.soTimeout = 15000
            val input = BufferedInputStream(socket.getInputStream())
            val output = BufferedOutputStream(socket.getOutputStream())
            val writer = PrintWriter(OutputStreamWriter(output, StandardCharsets.UTF_8))
            // A client that closes early, or sends more than 100 header lines, gets no answer.
            val lines = readHead(input) ?: return
            val parts = lines[0].split(' ')
            // A request line needs a method, a target and a version, as in "GET /stream HTTP/1.1".
            if (parts.size < 3) {
                StreamUtils.writeHttpText(writer, output, "400 Bad Request", "text/plain; charset=utf-8", "Bad request\n")
                return
            }
            val method = parts[0]
            val target = parts[1]
            // The query string is dropped for routing, while target keeps it for the recordings
            // browser.
            val path = target.substringBefore('?')
            val headers = ArrayList(lines.subList(1, lines.size))
            val auth = checkAuth(headers)
            if (!auth.ok) {
                logger("$tag #$connection: $method $path refused (${auth.reason})")
                // Any status other than 401 is written as "<status> Forbidden", and the
                // WWW-Authenticate line goes with every refusal.
                StreamUtils.writeHttpText(
                    writer, output, if (auth.status.toInt() == 401) "401 Unauthorized" else "${auth.status} Forbidden",
                    "text/plain; charset=utf-8", auth.error + "\n",
                    "WWW-Authenticate: Basic realm=\"Camera\", charset=\"UTF-8\"\r\n"
                )
                return
            }
            when (path) {
                STREAM_PATH -> {
                    // No timeout while streaming, because the viewer sends nothing more.
                    socket.soTimeout = 0
                    writer.print("HTTP/1.1 200 OK\r\n")
                    writer.print("Content-Type: multipart/x-mixed-replace; boundary=frame\r\n")
                    writer.print("Cache-Control: no-cache, no-store\r\n")
                    writer.print("Connection: close\r\n\r\n")
                    writer.flush()
                    val client = ClientConnection(socket, output, writer, System.currentTimeMillis(), true)
                    encoder.clients.add(client)
                    context.onViewerConnected()
                    streaming = true
                    logger("$tag #$connection: MJPEG client ${socket.inetAddress.hostAddress} connected")
                    // The client sends nothing more; its end of the stream ends the stream.
                    try {
                        // read returns -1 at end of stream; an exception also ends the wait.
                        while (input.read() >= 0) {
                        }
                    } catch (_: Exception) {
                    }
                    removeClient(client)
                    logger("$tag #$connection: MJPEG client left")
                }
                SNAPSHOT_PATH -> {
                    // When awaitSnapshot gives null, context.takeStill is asked instead; null from
                    // both gives 503.
                    val jpeg = awaitSnapshot() ?: context.takeStill()
                    if (jpeg == null) {
                        StreamUtils.writeHttpText(writer, output, "503 Service Unavailable", "text/plain; charset=utf-8", "No camera frame yet\n")
                    } else {
                        StreamUtils.writeHttpResponseBytes(writer, output, "200 OK", "image/jpeg", jpeg, "Cache-Control: no-cache, no-store\r\n")
                    }
                }
                STATUS_PATH -> StreamUtils.writeHttpText(writer, output, "200 OK", "application/json; charset=utf-8", deviceInfo())
                else -> if (!handleRecordings(method, path, target, headers, writer, output)) {
                    StreamUtils.writeNotFound(writer, output, "Not found\n".toByteArray(StandardCharsets.UTF_8))
                }
            }
        } catch (e: SocketException) {
            // The client went away.
        } catch (e: Exception) {
            logger("$tag #$connection: ${e.message}")
        } finally {
            // The stream branch already closed its socket through removeClient, so it is not
            // closed again here.
            if (!streaming) {
                try {
                    socket.close()
                } catch (_: Exception) {
                }
            }
        }
    }

    /** The recordings browser (/files, /files.json, /files/...), logging to [messageCallback]. */
    private val recordings = RecordingServer(context, TypedCallback(this, 1))

    /** Hands the recordings browser's paths on to it; false = not one of its paths. */
    private fun handleRecordings(
        method: String, path: String, target: String, headers: ArrayList<String>,
        writer: PrintWriter, output: BufferedOutputStream,
    ): Boolean = recordings.handleRequest(method, path, target, headers, writer, output)

    /** Basic auth against the secure username and password while enable_auth is on. */
    private fun checkAuth(headers: List<String>): ApiResult {
        // Header names match in any case, and only the first Authorization line counts.
        val value = headers.firstOrNull { it.substringBefore(':').trim().equals("Authorization", true) }
            ?.substringAfter(':')?.trim()
        val credentials = StreamUtils.parseBasicAuth(value)
        // A missing or unparsable header passes nulls on to checkBasicAuth, which decides the
        // status, reason and error text.
        return StreamUtils.checkBasicAuth(context, credentials?.username, credentials?.password)
    }

    /** The latest frame, waiting up to 3 s for one taken in the last 2 s. */
    private fun awaitSnapshot(): ByteArray? {
        // Freshness is measured from when the request came in. Asked at t=10000, a frame from
        // t=8000 is returned at once; without one, the wait lasts until t=13000.
        val asked = System.currentTimeMillis()
        synchronized(snapshotLock) {
            while (true) {
                val current = snapshot
                if (current != null && asked - current.atMs <= 2000L) return current.jpeg
                val left = asked + 3000L - System.currentTimeMillis()
                if (left <= 0) return null
                // wait can return early or spuriously; the loop checks the snapshot again and
                // recomputes the time left.
                snapshotLock.wait(left)
            }
        }
    }

    /** The request line and header lines, up to the blank line; null if the client sent none. */
    private fun readHead(input: InputStream): List<String>? {
        val lines = ArrayList<String>()
        val line = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0) return null
            if (c == '\n'.code) {
                // ISO-8859-1 maps each byte to one char, and a trailing CR is dropped, so CRLF and
                // bare LF both end a line.
                val text = line.toString("ISO-8859-1").trimEnd('\r')
                line.reset()
                if (text.isEmpty()) {
                    // Blank lines before the request line are skipped.
                    if (lines.isEmpty()) continue
                    return lines
                }
                lines.add(text)
                // More than 100 lines ends the request with no answer.
                if (lines.size > 100) return null
            } else if (line.size() < 8192) {
                line.write(c)
            }
        }
    }

    /** The device-info JSON: cameras, battery, Wi-Fi, temperature and settings. */
    fun deviceInfo(): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameras = ArrayList<CameraStatus>()
        val perCamera = LinkedHashMap<String, Map<String, String>>()
        // A failing camera list gives no cameras, and a camera whose characteristics fail is
        // skipped.
        for (id in try { manager.cameraIdList.toList() } catch (_: Exception) { emptyList() }) {
            val characteristics = try { manager.getCameraCharacteristics(id) } catch (_: Exception) { continue }
            val facing = when (characteristics.get(CameraCharacteristics.LENS_FACING)) {
                CameraCharacteristics.LENS_FACING_FRONT -> "front"
                CameraCharacteristics.LENS_FACING_BACK -> "back"
                else -> "external"
            }
            val nightMode = try { CameraRecordingUtils.getCameraNightMode(manager, id) } catch (_: Exception) { NightMode.NONE }
            val ranges = CameraRecordingUtils.getSensorRanges(characteristics)
            val minFocus = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)
            val afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: IntArray(0)
            // The zoom ratio range needs API 30.
            val zoomRange = if (Build.VERSION.SDK_INT >= 30) characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) else null
            val maxDigital = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
            // stream_fps is clamped to 1..60 with 30 as the default; for example, 120 is reported
            // as 60.
            val fps = prefs.getString("stream_fps", "30")?.toIntOrNull()?.coerceIn(1, 60) ?: 30
            val sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(ImageFormat.YUV_420_888).orEmpty()
                .map { InfoSize(it.width, it.height, bitrates(it.width, it.height, fps)) }
            // Without a ratio range, zoom runs from 1 to the maximum digital zoom; with neither,
            // both ends are null.
            cameras.add(
                CameraStatus(
                    id, facing, "Camera $id ($facing)", characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true,
                    nightMode != NightMode.NONE, nightMode == NightMode.MANUAL,
                    ranges?.exposureMin, ranges?.exposureMax, ranges?.isoMin, ranges?.isoMax,
                    characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
                    minFocus != null && minFocus > 0f, CameraCharacteristics.CONTROL_AF_MODE_AUTO in afModes,
                    minFocus, zoomRange?.lower ?: maxDigital?.let { 1f }, zoomRange?.upper ?: maxDigital, sizes
                )
            )
            val lens = LinkedHashMap<String, String>()
            // Saved night exposure and ISO for this camera go into its map as "night_exposure" and
            // "night_iso", with the id suffix cut off, and only when set.
            for (key in listOf("night_exposure_$id", "night_iso_$id")) {
                prefs.getString(key, null)?.let { lens[key.substringBeforeLast('_')] = it }
            }
            perCamera[id] = lens
        }
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val batteryPercent = (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // EXTRA_TEMPERATURE is in tenths of a degree, so 312 becomes 31.2; a missing extra leaves
        // null.
        val temperature = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            ?.takeIf { it != Int.MIN_VALUE }?.let { it / 10.0 }
        return DeviceInfo(
            context, cameras, batteryPercent, StreamUtils.getWifiSignalLevel(context), temperature,
            readSettings(cameras), perCamera
        ).toJson()
    }

    private fun bitrates(width: Int, height: Int, fps: Int): BitrateValue {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The H.264 figure is encoderConfig's bitrate divided by 1000.
        val h264 = CameraRecordingUtils.encoderConfig(prefs, width, height, fps).bitrate / 1000
        // About 1.5 bits a pixel for a JPEG at the stream quality.
        val mjpeg = (width.toLong() * height * 3 / 2 * fps / 8 / 1000).toInt()
        return BitrateValue(h264, mjpeg)
    }

    /** The settings as the status JSON reports them. */
    private fun readSettings(cameras: List<CameraStatus>): StreamSettings {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        fun text(key: String, default: String) = prefs.getString(key, default) ?: default
        val cameraId = prefs.getString("camera_id", null)
        // A saved camera_id that is not among the listed cameras falls back to the first camera,
        // or to null when there are none.
        val camera = cameras.firstOrNull { it.id == cameraId } ?: cameras.firstOrNull()
        val resolution = text("resolution", "1280x720")
        // A malformed resolution keeps the default part; for example, "1920x" gives width 1920 and
        // height 720.
        val width = resolution.substringBefore('x').toIntOrNull() ?: 1280
        val height = resolution.substringAfter('x').toIntOrNull() ?: 720
        val fps = text("stream_fps", "30")
        val ranges = CameraRecordingUtils.getSensorRangesForService(context, camera?.id)
        val lightSensor = (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager).getDefaultSensor(Sensor.TYPE_LIGHT)
        return StreamSettings(
            cameraId, resolution, text("stream_resolution", resolution), fps,
            CameraRecordingUtils.getNightTorchMode(context), camera?.hasFlash == true, text("audio_gain", "1.0"),
            text("snapshot_resolution", resolution), prefs.getBoolean("motion_detection_enabled", false),
            StreamUtils.shouldNotifyOnMotion(context),
            text("motion_sensitivity", "5"), text("motion_record_stop_delay", "10"),
            StreamUtils.getRecordingMode(context), text("recording_segment_minutes", "5"),
            text("recording_storage_limit_percent", "90"),
            prefs.getBoolean("rtsp_enabled", false),
            prefs.getBoolean("rtsp_enabled", false), prefs.getBoolean("rtsp_audio", true), text("rtsp_sub_size", "640x360"),
            text("rtsp_sub_fps", "15"), text("rtsp_sub_bitrate", "auto"),
            text("stream_bitrate", "auto"), CameraRecordingUtils.normalizeBitrateMode(prefs.getString("stream_bitrate_mode", null)),
            text("stream_keyframe_interval", "1"), text("stream_denoise", "auto"),
            resolution, bitrates(width, height, fps.toIntOrNull()?.coerceIn(1, 60) ?: 30),
            prefs.getBoolean("night_mode", false), prefs.getBoolean("night_live_video", false),
            prefs.getBoolean("night_grayscale", false),
            camera?.nightAvailable == true, camera?.nightManual == true,
            ranges?.exposureMin, ranges?.exposureMax, ranges?.let { CameraRecordingUtils.getNightExposure(context, camera?.id, it) },
            ranges?.isoMin, ranges?.isoMax, ranges?.let { CameraRecordingUtils.getNightIso(context, camera?.id, it) },
            AutoNightMode.getNightMode(context), AutoNightMode.isAutoNightEnabled(context), AutoNightMode.isNightModeFollow(context),
            prefs.getInt("auto_night_offset_minutes", 0),
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED,
            false, prefs.getInt("auto_night_lux_threshold", 10),
            lightSensor != null, prefs.getString("auto_night_start", null), prefs.getString("auto_night_end", null),
            prefs.getBoolean("night_auto_flash", false), prefs.getInt("night_auto_flash_seconds", 0),
            StreamUtils.readOsdSettings(prefs),
            prefs.getInt("overheat_pause_c", 0),
            prefs.getBoolean("hide_sponsor", false)
        )
    }

    companion object {
        private const val TAG = "ServerController"
        /**
         * The MJPEG stream, snapshot and status paths that serveClient routes; any other path goes
         * to the recordings browser and then to 404.
         */
        const val STREAM_PATH = "/stream"
        const val SNAPSHOT_PATH = "/snapshot"
        const val STATUS_PATH = "/status"
    }
}
