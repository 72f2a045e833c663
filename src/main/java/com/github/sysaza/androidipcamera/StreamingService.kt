package com.github.sysaza.androidipcamera

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.util.Size
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.IBinder
import android.widget.Toast

import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import javax.net.ssl.SSLContext

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import com.github.sysaza.androidipcamera.opentunnel.OpenTunnelNative

import unnamed.LocalTlsBridge
import unnamed.AppControlReceiver
import unnamed.AssociationStore
import unnamed.PreviewFrameQueue
import unnamed.CameraControls
import unnamed.Camera1Controller
import unnamed.CameraDemand
import unnamed.RtspServerHost
import unnamed.VideoStream
import unnamed.FrameCallback
import unnamed.FrameHandler
import unnamed.OverlayCache
import unnamed.RtspClient
import unnamed.VideoEncoder
import unnamed.ChannelImportanceWatcher
import unnamed.CompatHelpers
import unnamed.MjpegEncoder
import unnamed.MotionMonitor
import unnamed.NotificationHelper
import unnamed.OpenTunnelConfig
import unnamed.PairingIntent
import unnamed.RelayAssociationJob
import unnamed.RelayCallback
import unnamed.RelayClient
import unnamed.RelayDisconnectCoroutine
import unnamed.StreamingTask
import unnamed.StreamingServiceLambda
import unnamed.OnvifServer
import unnamed.startOnvifServer
import unnamed.RtspServer
import unnamed.ServerController
import unnamed.SslContextFactory
import unnamed.TlsSocketFactoryProvider
import unnamed.StreamingBinder
import unnamed.RecordingSession
import unnamed.ContinuousRecordingMonitor
import unnamed.ImageSink
import unnamed.MotionSettings
import unnamed.RecordingType
import unnamed.StorageCleanupLambda
import unnamed.StreamUtils
import unnamed.StreamingSettings
import unnamed.CameraBinding
import unnamed.CameraSession
import unnamed.CameraSurfaceProvider
import unnamed.ClientStopLambda
import unnamed.CounterHolder
import unnamed.DispatchTask
import unnamed.CameraXStillRequest
import unnamed.CameraGlPipe
import unnamed.TaskSupplier
import unnamed.Camera1StillRequest

/**
 * The foreground service that owns the camera and the servers; the main screen binds to it
 * through StreamingBinder.
 */
class StreamingService : LifecycleService() {
    private val binder = StreamingBinder(this)
    private val channelReceiver = AppControlReceiver(this, 1)

    /** Closing the app (CLOSE_APP) also ends the service. */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            lifecycleScope.launch { unnamed.StreamStartTask(this@StreamingService, false).run() }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** Told when what the main screen shows of the stream changes. */
    var frameCallback: ((Any?) -> Unit)? = null

    /** Told whether the service streams. */
    var stateCallback: ((Any?) -> Unit)? = null

    /** Gets each line the service logs for the main screen. */
    var logListener: ((Any?) -> Any?)? = null

    var isStreaming = false
        set(value) {
            field = value
            updateRtspServer()
            onvifServer?.setStreamActive(value)
            updateRecording()
            mainHandler.post { updateNightStills() }
        }

    /** Where the camera draws its on-screen preview; null while the preview is detached. */
    var previewSurfaceProvider: Preview.SurfaceProvider? = null
        private set

    override fun onCreate() {
        super.onCreate()
        NotificationHelper.createStreamingChannel(this)
        motionMonitor = MotionMonitor(this)
        ContextCompat.registerReceiver(
            this, channelReceiver,
            IntentFilter(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED
        )
        ContextCompat.registerReceiver(
            this, closeReceiver, IntentFilter(CLOSE_APP), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        lifecycleScope.launch { ChannelImportanceWatcher(this@StreamingService).watch(this) }
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(onvifSettingsListener)
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(recordingSettingsListener)
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(rtspSettingsListener)
        startOnvif()
        motionListeners.add { onvifServer?.setMotion(it) }
        startServer()
        if (AssociationStore.getRelayDevice(this) != null) startRelayClient()
        startNightMode()
    }

    override fun onDestroy() {
        releaseCamera()
        captureController?.stop()
        stopNightMode()
        stopOpenTunnel()
        h264Streamer.stop()
        subEncoder.stop()
        rtspServer?.stop()
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(onvifSettingsListener)
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(recordingSettingsListener)
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(rtspSettingsListener)
        stopRecording()
        stopOnvif()
        stopServer()
        cameraExecutor.shutdown()
        relayClient?.stop()
        unregisterReceiver(channelReceiver)
        unregisterReceiver(closeReceiver)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val notification = NotificationCompat.Builder(this, NotificationHelper.STREAMING_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_app)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.streaming_running))
            .setOngoing(true)
            .addAction(
                0, getString(R.string.exit),
                PendingIntent.getBroadcast(
                    this, 0, Intent(CLOSE_APP).setPackage(packageName), PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()
        // Android 14 refuses the camera and microphone types without their permissions.
        when {
            Build.VERSION.SDK_INT < 29 -> startForeground(1, notification)
            granted(Manifest.permission.CAMERA) && granted(Manifest.permission.RECORD_AUDIO) ->
                CompatHelpers.startMediaForeground(this, notification)
            else -> CompatHelpers.startForegroundNoType(this, notification)
        }
        handleOpenTunnelAction(intent?.action)
        handleCommand(intent?.action)
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return binder
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    fun log(message: String) {
        logListener?.invoke(message)
    }

    /** Runs once the main screen has set its callbacks: the camera opens. */
    fun initialize() {
        log("bound to the main screen")
        startCamera(previewSurfaceProvider)
    }

    fun refreshState() {
        stateCallback?.invoke(isStreaming)
    }

    fun setPreviewSurfaceProvider(provider: Preview.SurfaceProvider?) {
        previewSurfaceProvider = provider
        followCameraDemand()
    }

    /** The open camera's controls; null while no camera is open. */
    var cameraControl: CameraControls? = null
        private set

    /** The legacy camera's frame source while the camera runs. */
    var capture: PreviewFrameQueue? = null
        private set

    private val consumers = CopyOnWriteArrayList<(PreviewFrameQueue, ByteArray) -> Unit>()
    private val cameraExecutor = Executors.newSingleThreadExecutor { Thread(it, "CameraOpen") }
    private val mainHandler = Handler(Looper.getMainLooper())
    private var cameraGeneration = 0

    /** Whoever takes the camera's NV21 frames (with their source, which knows the size). */
    fun frameConsumers(): MutableList<(PreviewFrameQueue, ByteArray) -> Unit> = consumers

    /** What needs the camera now: the stream while streaming, else the on-screen preview. */
    fun currentDemand() =
        CameraDemand(rtspServer?.sessions?.isEmpty() == false, mjpegEncoder?.clients?.isEmpty() == false, false, false, isStreaming, false, previewSurfaceProvider != null, false)

    /**
     * Opens the camera that camera_id names (the first one when unset or gone) on the camera
     * thread, starts its preview and hands its frames to [frameConsumers]. [preview] is the
     * on-screen preview, attached only while not streaming.
     */
    fun startCamera(preview: Preview.SurfaceProvider?) {
        previewSurfaceProvider = if (isStreaming) null else preview
        // While the night stills have the camera, the live camera stays closed.
        if (captureController != null) return
        if (startCameraX()) return
        releaseCamera()
        val generation = ++cameraGeneration
        val count = Camera.getNumberOfCameras()
        if (count == 0) {
            log("no camera")
            return
        }
        val id = PreferenceManager.getDefaultSharedPreferences(this).getString("camera_id", null)
            ?.toIntOrNull()?.takeIf { it in 0 until count } ?: 0
        cameraExecutor.execute {
            val controller = try {
                Camera1Controller(id, 1280, 720)
            } catch (e: Exception) {
                log("camera $id failed to open: ${e.message}")
                return@execute
            }
            mainHandler.post {
                // A later start or a release won while this camera was opening.
                if (generation != cameraGeneration) {
                    controller.stop()
                    return@post
                }
                controller.updateParameters { (it as Camera.Parameters).setPreviewSize(controller.previewWidth, controller.previewHeight) }
                controller.camera.setPreviewTexture(SurfaceTexture(0))
                controller.camera.setErrorCallback { error, _ -> eventHandler(error) }
                capture = PreviewFrameQueue(controller) { source, frame -> consumers.forEach { it(source, frame) } }
                controller.camera.startPreview()
                cameraControl = controller
                cameraSession = CameraSession(currentDemand(), true, false, cameraFps(), id.toString())
                applyNightMode()
                log("camera $id open, ${controller.previewWidth}x${controller.previewHeight}")
            }
        }
    }

    /** Opens the camera again, for example after camera_id changed. */
    fun restartCamera() {
        startCamera(previewSurfaceProvider)
    }

    fun releaseCamera() {
        cameraGeneration++
        releaseCameraX()
        capture?.close()
        capture = null
        cameraControl?.stop()
        cameraControl = null
    }

    /**
     * The streaming notification's channel was blocked, so nothing shows that the camera is
     * serving: the user is told how to show it again.
     */
    fun onNotificationChannelBlocked() {
        val message = getString(R.string.channel_blocked)
        log(message)
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /** The session with the relay server; null until the service first starts it. */
    var relayClient: RelayClient? = null
        private set

    /** Connects to the relay of the stored pairing (at start when paired, else after pairing). */
    fun startRelayClient() {
        val client = relayClient ?: RelayClient(
            this,
            { log(it) },
            { _, status -> log("relay: $status") },
            { on -> log(if (on) "relay viewer asked for video" else "relay video stopped") },
            { log("relay asked for a key frame") },
        ).also { relayClient = it }
        client.start()
    }

    /** Pairs with the relay by the code its page shows; the callback hears how it ended. */
    fun pairRelay(pairing: PairingIntent, callback: RelayCallback) {
        lifecycleScope.launch {
            RelayAssociationJob(this@StreamingService, pairing.serverUrl, pairing.code, callback).run()
        }
    }

    /** The relay forgets this camera, and the stored pairing is cleared. */
    fun unpairRelay() {
        lifecycleScope.launch {
            RelayDisconnectCoroutine(this@StreamingService, PreferenceManager.getDefaultSharedPreferences(this@StreamingService)).run()
        }
    }

    /** The HTTP server (MJPEG stream, snapshot, device info, recordings); null until started. */
    var httpServer: ServerController? = null
        private set

    /** The HTTP server's MJPEG encoder, which the camera frames go to. */
    val mjpegEncoder: MjpegEncoder?
        get() = httpServer?.encoder

    fun startServer() {
        val server = httpServer ?: ServerController(this) { log(it) }.also { httpServer = it }
        server.start()
    }

    /** Starts the HTTP server again, for example with a new certificate. */
    fun restartServer() {
        log("Restarting the server with the new certificate")
        httpServer?.restart() ?: startServer()
    }

    fun stopServer() {
        httpServer?.close()
        httpServer = null
    }

    /**
     * Streaming on: the camera serves the clients, so it stays open and the on-screen preview is
     * detached; off: the camera feeds the preview again once the main screen attaches it.
     */
    fun setStreamingEnabled(enabled: Boolean) {
        isStreaming = enabled
        if (enabled) previewSurfaceProvider = null
        followCameraDemand()
        log(if (enabled) "streaming on" else "streaming off")
        stateCallback?.invoke(isStreaming)
    }

    /** Tells the main screen to show the service's state again. */
    fun refreshUi() {
        frameCallback?.invoke(null)
    }

    /** Shows a status line on the main screen's log and as a toast, from any thread. */
    fun showStatus(message: String) {
        mainHandler.post {
            log(message)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    /** Held while [tunnelBridge] is replaced or closed. */
    val tunnelLock = Any()

    /** The local TLS bridge the tunnel reaches the HTTP server through; null while none runs. */
    var tunnelBridge: LocalTlsBridge? = null

    /**
     * Starts the tunnel through the native library, which registers the device first when it has
     * no registration. The tunnel's target is the local bridge to the HTTP server's TLS port, or
     * the server itself while TLS is off.
     */
    fun startOpenTunnel(register: Boolean) {
        showStatus(if (register) "Registering OpenTunnel\u2026" else "Connecting OpenTunnel\u2026")
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val port = prefs.getString("server_port", "4444")?.toIntOrNull() ?: 4444
        val started = try {
            val target = synchronized(tunnelLock) {
                tunnelBridge?.close()
                tunnelBridge = null
                if (!prefs.getBoolean("tls_enabled", true)) {
                    "127.0.0.1:$port"
                } else {
                    val protocol = "TLSv" + prefs.getString("tls_version", "1.3")
                    val bridge = LocalTlsBridge("127.0.0.1", port, protocol, lazy { SslContextFactory(1).invoke() as SSLContext })
                    tunnelBridge = bridge
                    "127.0.0.1:${bridge.localPort}"
                }
            }
            OpenTunnelNative.nativeDisconnect()
            OpenTunnelNative.nativeStart(filesDir.absolutePath, OpenTunnelConfig.apiUrl(this), target, "default")
        } catch (e: Exception) {
            log("OpenTunnel failed: ${e.message}")
            false
        }
        if (!started) {
            synchronized(tunnelLock) {
                tunnelBridge?.close()
                tunnelBridge = null
            }
        }
        showStatus(if (started) "OpenTunnel connected" else "OpenTunnel failed to connect")
        refreshUi()
    }

    /** The main screen's OpenTunnel control starts the service with these while it is not bound. */
    private fun handleOpenTunnelAction(action: String?) {
        when (action) {
            "com.github.sysaza.androidipcamera.OPEN_TUNNEL_CONNECT" ->
                lifecycleScope.launch(Dispatchers.IO, block = StreamingTask(this, 17))
            "com.github.sysaza.androidipcamera.OPEN_TUNNEL_REGISTER" ->
                lifecycleScope.launch(Dispatchers.IO, block = StreamingTask(this, 16))
        }
    }

    /** Ends the tunnel and its bridge; the registration stays. */
    fun stopOpenTunnel() {
        synchronized(tunnelLock) {
            tunnelBridge?.close()
            tunnelBridge = null
        }
        if (OpenTunnelNative.isLoaded) OpenTunnelNative.nativeDisconnect()
    }

    /** The RTSP server, running while the service streams with rtsp_enabled on. */
    var rtspServer: RtspServer? = null
        private set

    /** Starts or stops the RTSP server to follow isStreaming and rtsp_enabled. */
    fun updateRtspServer() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (isStreaming && prefs.getBoolean("rtsp_enabled", false)) {
            if (rtspServer != null) return
            val port = prefs.getString("rtsp_port", null)?.toIntOrNull() ?: 8554
            val server = RtspServer(RtspServerHost(this, { log(it) }, { TlsSocketFactoryProvider.createTlsSocketFactory(this) { log(it) } }), port) { sink -> requestKeyFrame(sink) }
            rtspServer = server
            server.start()
        } else {
            rtspServer?.stop()
            rtspServer = null
        }
    }

    /** Asks the encoder of [sink]'s stream for a key frame, so a client starting to play gets a picture. */
    fun requestKeyFrame(sink: VideoStream) {
        log("RTSP: key frame wanted for the ${sink.name.lowercase()} stream")
        keyFrameWantedAt[sink] = SystemClock.elapsedRealtime()
        if (sink == VideoStream.SUB) subEncoder.requestKeyFrame() else h264Streamer.encoder?.requestKeyFrame()
    }

    /** Looks for motion in the camera's frames; created with the service. */
    var motionMonitor: MotionMonitor? = null
        private set

    /** Told of each start (true) and end (false) of motion: recording, ONVIF events, the torch. */
    val motionListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    fun onMotionChanged(moving: Boolean) {
        motionListeners.forEach { it(moving) }
    }

    /** The main stream's H.264 encoder of the camera's frames; it runs while a consumer needs it. */
    val h264Streamer = VideoEncoder(this, 1, { bytes, key, timeUs -> onEncodedFrame(VideoStream.MAIN, bytes, key, timeUs) }) { log(it) }

    /** The sub-stream's encoder, at half the camera's size. */
    val subEncoder = VideoEncoder(this, 2, { bytes, key, timeUs -> onEncodedFrame(VideoStream.SUB, bytes, key, timeUs) }) { log(it) }

    /** The running session's pipeline: the main stream. */
    val pipeline: VideoEncoder
        get() = h264Streamer

    /**
     * Get each frame of the main stream while the service streams (Annex-B, key frames led by SPS
     * and PPS; h264Streamer.encoder?.outputFormat has them as csd-0/csd-1); a recorder adds itself
     * here, which keeps the encoder running.
     */
    val h264Listeners = CopyOnWriteArrayList<FrameCallback>()

    /** When an RTSP client last asked a stream for a key frame (DESCRIBE, PLAY). */
    private val keyFrameWantedAt = ConcurrentHashMap<VideoStream, Long>()

    init {
        consumers.add { source, frame ->
            feedEncoder(h264Streamer, VideoStream.MAIN, h264Listeners.isNotEmpty(), source, frame)
            feedEncoder(subEncoder, VideoStream.SUB, false, source, frame)
        }
    }

    /**
     * Hands a camera frame to [encoder] while streaming and someone wants its stream: [listened],
     * an RTSP client playing it, or one that asked for it in the last 10 s; else stops it.
     */
    private fun feedEncoder(encoder: VideoEncoder, sink: VideoStream, listened: Boolean, source: PreviewFrameQueue, frame: ByteArray) {
        val server = rtspServer
        val playing = server != null && server.sessions.any {
            val streamer = (it as RtspClient).streamer
            streamer != null && streamer.active && streamer.stream == sink
        }
        val asked = SystemClock.elapsedRealtime() - (keyFrameWantedAt[sink] ?: Long.MIN_VALUE / 2) < 10_000L
        if (isStreaming && (listened || playing || asked)) {
            encoder.onFrame(source, if (h264TestPattern) testPattern(source) else frame)
        } else if (encoder.isActive) {
            encoder.stop()
        }
    }

    private fun onEncodedFrame(sink: VideoStream, bytes: ByteArray, keyframe: Boolean, timeUs: Long) {
        // A key frame carries the SPS and PPS, which the server keeps for the SDP.
        rtspServer?.notifyListeners(bytes, keyframe, timeUs, sink)
        if (sink == VideoStream.MAIN) h264Listeners.forEach { it.invoke(bytes, keyframe, timeUs) }
    }

    /** The ONVIF server (SOAP on onvif_port, WS-Discovery on UDP 3702), running while rtsp_enabled is on. */
    var onvifServer: OnvifServer? = null

    /** Lets Wi-Fi take the WS-Discovery multicast while ONVIF runs. */
    var multicastLock: WifiManager.MulticastLock? = null

    /** rtsp_enabled or onvif_port changed: ONVIF restarts (or stays stopped with RTSP off). */
    private val onvifSettingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "rtsp_enabled" || key == "onvif_port") {
            stopOnvif()
            startOnvif()
        }
    }

    /** Told when a server fails to start. */
    var errorListener: ((String) -> Unit)? = { log(it) }

    /** Starts ONVIF on onvif_port (8000) holding the multicast lock; startOnvifServer checks rtsp_enabled. */
    fun startOnvif() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (onvifServer != null || !prefs.getBoolean("rtsp_enabled", false)) return
        val wifi = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        multicastLock = wifi.createMulticastLock("onvif").apply { setReferenceCounted(false); acquire() }
        val port = prefs.getString("onvif_port", null)?.toIntOrNull() ?: 8000
        lifecycleScope.launch(Dispatchers.IO, block = startOnvifServer(OnvifServer(this, port), this))
    }

    fun stopOnvif() {
        onvifServer?.stop()
        onvifServer = null
        multicastLock?.takeIf { it.isHeld }?.release()
        multicastLock = null
    }

    /** Whether the motion monitor reports motion now: night_torch_mode "motion" lights the torch while it lasts. */
    @Volatile
    var motionNow = false
        private set

    private val nightListener: () -> Unit = { mainHandler.post { applyNightMode() } }

    /** A night or auto-night setting changed: auto night takes the last reading again, the camera follows. */
    private val nightSettingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && (key.startsWith("night_") || key.startsWith("auto_night"))) {
            unnamed.AutoNightMode.lastLux?.let { unnamed.AutoNightMode.onLux(this, it) }
            applyNightMode()
        }
    }

    /** Auto night follows the light sensor; the torch follows motion. */
    fun startNightMode() {
        motionListeners.add { moving ->
            motionNow = moving
            mainHandler.post { applyNightMode() }
        }
        unnamed.AutoNightMode.listeners.add(nightListener)
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(nightSettingsListener)
        unnamed.AutoNightMode.startLightSensor(applicationContext)
    }

    fun stopNightMode() {
        unnamed.AutoNightMode.stopLightSensor(applicationContext)
        unnamed.AutoNightMode.listeners.remove(nightListener)
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(nightSettingsListener)
    }

    /**
     * What night mode does on the open camera while it is active (night_mode, with auto night per
     * its follow rules): the camera's "night" scene where it has one, and the torch per
     * night_torch_mode (always; motion: while motion lasts; off). Grayscale is read per frame
     * (StreamPrefs.isGrayscale).
     */
    fun applyNightMode() {
        updateNightStills()
        val control = cameraControl as? Camera1Controller ?: return
        val active = unnamed.CameraRecordingUtils.isNightModeActive(this)
        val torch = active && when (unnamed.CameraRecordingUtils.getNightTorchMode(this)) {
            "always" -> true
            "motion" -> motionNow
            else -> false
        }
        control.updateParameters {
            val parameters = it as Camera.Parameters
            if (parameters.supportedSceneModes?.contains(Camera.Parameters.SCENE_MODE_NIGHT) == true) {
                parameters.sceneMode = if (active) Camera.Parameters.SCENE_MODE_NIGHT else Camera.Parameters.SCENE_MODE_AUTO
            }
        }
        if (control.isTorchEnabled() != torch) control.setTorch(torch)
    }

    // Camera frames: MJPEG, motion, light meter, overlay
    /** The on-screen overlay of the MJPEG frames. */
    val mjpegOverlay = OverlayCache(this)

    init {
        consumers.add { source, frame -> FrameHandler(source, this, 3)(frame) }
    }

    /** The recording in progress (the last one, not recording, after it ended). */
    @Volatile
    var recordingSession: RecordingSession? = null
        private set

    /** The continuous recording monitor's job; a monitor that is no longer this one ends. */
    var recordingMonitorJob: Job? = null
        private set

    /** Set while the service streams. */
    var imageSink: ImageSink? = null
        private set

    /** The settings the tasks read (StreamingTask kind 1 reads them again). */
    var settings: StreamingSettings? = null
        private set

    /** Told of what the storage cleanup did. */
    var logCallback: ((String) -> Unit)? = { log(it) }

    private var recordingStopJob: Job? = null
    private var moving = false
    private var motionEndedAt = 0L

    /** recording_mode or the segment length changed: StreamingTask kind 1. */
    private val recordingSettingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "recording_mode" || key == "recording_segment_minutes") lifecycleScope.launch(block = StreamingTask(this, 1))
    }

    init {
        // Motion starting records (StreamingTask kind 6, recording_mode motion).
        motionListeners.add {
            moving = it
            if (it) lifecycleScope.launch(block = StreamingTask(this, 6)) else motionEndedAt = SystemClock.uptimeMillis()
        }
    }

    fun reloadSettings() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        settings = StreamingSettings(prefs, MotionSettings(StreamUtils.getRecordingMode(this) == "continuous"))
        updateRecording()
    }

    /** Shows the recording state on the main screen. */
    fun updateInfo() {
        val session = recordingSession
        log(if (session?.isRecording == true) "recording ${session.path}" else "not recording")
        refreshUi()
    }

    /**
     * Follows isStreaming and recording_mode: the continuous monitor runs while streaming in
     * continuous mode; streaming off ends the recording.
     */
    fun updateRecording() {
        if (settings == null) settings = StreamingSettings(PreferenceManager.getDefaultSharedPreferences(this), MotionSettings(StreamUtils.getRecordingMode(this) == "continuous"))
        if (!isStreaming) {
            imageSink = null
            recordingMonitorJob?.cancel()
            recordingMonitorJob = null
            recordingStopJob?.cancel()
            stopRecording()
            return
        }
        if (imageSink == null) imageSink = ImageSink(this)
        if (StreamUtils.getRecordingMode(this) == "continuous" && recordingMonitorJob?.isActive != true) {
            // Started lazily, so the monitor sees itself as recordingMonitorJob from its first check.
            val job = lifecycleScope.launch(start = CoroutineStart.LAZY) { ContinuousRecordingMonitor(this@StreamingService).run(this) }
            recordingMonitorJob = job
            job.start()
        }
    }

    /**
     * Starts a recording of the main stream; (true, null, null), or (false, code, message). Each
     * start runs the storage cleanup (recording_storage_limit_percent, 90).
     */
    fun startRecording(type: RecordingType): Triple<Boolean, String?, String?> {
        if (recordingSession?.isRecording == true) return Triple(false, "busy", "a recording is running")
        if (!isStreaming) return Triple(false, "not_streaming", "streaming is off")
        val session = RecordingSession(this, type)
        recordingSession = session
        try {
            session.start()
        } catch (e: Exception) {
            return Triple(false, "storage", e.message)
        }
        log("recording ${session.path}")
        val limit = PreferenceManager.getDefaultSharedPreferences(this).getString("recording_storage_limit_percent", "90")?.toIntOrNull() ?: 90
        lifecycleScope.launch(Dispatchers.IO) { StorageCleanupLambda(1, limit, this@StreamingService).invoke(this) }
        lifecycleScope.launch(block = StreamingTask(this, 15))
        return Triple(true, null, null)
    }

    fun stopRecording() {
        val session = recordingSession ?: return
        if (!session.isRecording) return
        session.stop()
        log("recording ended: ${session.path}")
        lifecycleScope.launch(block = StreamingTask(this, 15))
    }

    /** A recording that failed to start is dropped. */
    fun resetRecording() {
        recordingSession?.stop()
        recordingSession = null
    }

    /**
     * Ends the motion recording motion_record_stop_delay seconds (10) after the motion ended;
     * motion coming back in that time keeps it running.
     */
    fun scheduleRecordingStop() {
        recordingStopJob?.cancel()
        val session = recordingSession
        val delayMs = (PreferenceManager.getDefaultSharedPreferences(this).getString("motion_record_stop_delay", "10")
            ?.toLongOrNull() ?: 10L).coerceAtLeast(0L) * 1000L
        recordingStopJob = lifecycleScope.launch {
            while (true) {
                val left = if (moving) delayMs.coerceAtLeast(500L) else motionEndedAt + delayMs - SystemClock.uptimeMillis()
                if (left <= 0L) break
                delay(left)
            }
            if (recordingSession === session) stopRecording()
        }
    }

    /**
     * The camera taking the night stills while they run (Camera2NightCapture: Camera2 long
     * exposure; NightModeCapture: the CameraX night modes); null otherwise. The live camera
     * (Camera1) is closed meanwhile, as one device serves one of them at a time.
     */
    @Volatile
    var captureController: unnamed.CaptureController? = null
        private set

    /** Bumped whenever night stills start or end: a stills loop or capture of an older run ends. */
    @Volatile
    var activeProfileId = 0
        private set

    /** The stream's size (the live camera's) when the night stills began; the stills are scaled to it. */
    @Volatile
    var resolution: android.util.Size? = null
        private set

    /** The start callback handed to the current night still camera; a late one of an older camera is ignored. */
    private var nightStartCallback: unnamed.NightCaptureCallback? = null

    /** Set when the night stills gave up; they may start again once night mode or streaming went off. */
    private var nightStillsRefused = false

    /** The camera's name as the user set it (osd_camera_name); null when unset. */
    val cameraName: String?
        get() = PreferenceManager.getDefaultSharedPreferences(this).getString("osd_camera_name", null)?.takeIf { it.isNotBlank() }

    /** The camera camera_id names (the first one when unset or gone). */
    private fun nightCameraId(): Int {
        val count = Camera.getNumberOfCameras()
        return PreferenceManager.getDefaultSharedPreferences(this).getString("camera_id", null)
            ?.toIntOrNull()?.takeIf { it in 0 until count } ?: 0
    }

    /** The camera in words, e.g. "back camera 0". */
    fun cameraDisplayName(): String {
        val id = nightCameraId()
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(id, info)
        return (if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) "front camera " else "back camera ") + id
    }

    /** Whether the night stills run: a night still camera started, while streaming with night mode active. */
    fun isNightStillsActive(): Boolean =
        captureController != null && isStreaming && unnamed.CameraRecordingUtils.isNightModeActive(this)

    /** Runs [block] off the main thread, in the service's scope. */
    fun launchTask(block: suspend () -> Unit): Job = lifecycleScope.launch(Dispatchers.IO) { block() }

    /**
     * Night stills follow streaming and night mode: while both are on and the camera has a night
     * mode for stills (CameraRecordingUtils.getCameraNightMode), a night still camera replaces the
     * live one and its stills make the stream; when either goes off, the live camera comes back.
     * The torch follows night_torch_mode on the night still camera too.
     */
    fun updateNightStills() {
        val wanted = isStreaming && unnamed.CameraRecordingUtils.isNightModeActive(this)
        if (!wanted) nightStillsRefused = false
        if (wanted && captureController == null && !nightStillsRefused) startNightStills()
        if (!wanted && captureController != null) endNightStills(null)
        val controller = captureController ?: return
        val torch = when (unnamed.CameraRecordingUtils.getNightTorchMode(this)) {
            "always" -> true
            "motion" -> motionNow
            else -> false
        }
        if (controller.isTorchEnabled() != torch) controller.setTorch(torch)
    }

    /**
     * Manual sensor control: Camera2 long exposures with the camera's stored night_exposure_ (ms)
     * and night_iso_ (CameraRecordingUtils.getNightExposure/getNightIso); the other night modes
     * (extension, night scene, low-light boost): CameraX.
     */
    private fun startNightStills() {
        val manager = getSystemService(CAMERA_SERVICE) as android.hardware.camera2.CameraManager
        val cameraId = nightCameraId().toString()
        val mode = try {
            unnamed.CameraRecordingUtils.getCameraNightMode(manager, cameraId)
        } catch (e: Exception) {
            unnamed.NightMode.NONE
        }
        if (mode == unnamed.NightMode.NONE) return
        capture?.let { resolution = android.util.Size(it.width, it.height) }
        val size = resolution ?: android.util.Size(1280, 720)
        val front = cameraDisplayName().startsWith("front")
        val ranges = unnamed.CameraRecordingUtils.getSensorRangesForService(this, cameraId)
        val errors: (Any?) -> Unit = { showStatus(it.toString()) }
        releaseCamera()
        activeProfileId++
        val controller = if (mode == unnamed.NightMode.MANUAL && ranges != null) {
            unnamed.Camera2NightCapture(this, front, cameraId, size,
                unnamed.CameraRecordingUtils.getNightExposure(this, cameraId, ranges),
                unnamed.CameraRecordingUtils.getNightIso(this, cameraId, ranges), errors)
        } else {
            unnamed.NightModeCapture(this, this, front, cameraId, size,
                ranges?.let { unnamed.CameraRecordingUtils.getNightExposure(this, cameraId, it) },
                ranges?.let { unnamed.CameraRecordingUtils.getNightIso(this, cameraId, it) }, errors)
        }
        captureController = controller
        log("night stills ($mode) on ${cameraDisplayName()}")
        val callback = unnamed.NightCaptureCallback(1, this)
        nightStartCallback = callback
        controller.start(callback)
    }

    /** The night still camera of [callback] is ready (the stills loop runs) or failed to start. */
    fun onNightStillsStarted(callback: unnamed.NightCaptureCallback, started: Boolean) {
        val controller = captureController
        if (controller == null || callback !== nightStartCallback) return
        if (!started) {
            endNightStills("Night stills could not start on ${cameraName ?: cameraDisplayName()}; using live video")
            return
        }
        val profileId = activeProfileId
        lifecycleScope.launch(Dispatchers.IO) { unnamed.NightCaptureJob(controller, this@StreamingService, profileId).run(this) }
        // The torch, now that the camera can take it.
        updateNightStills()
    }

    /**
     * The night stills end and the live camera opens again; with a [message] (they failed) the
     * user is told, and they stay off until night mode or streaming went off.
     */
    fun endNightStills(message: String?) {
        val controller = captureController ?: return
        captureController = null
        nightStartCallback = null
        activeProfileId++
        controller.stop()
        if (message != null) {
            nightStillsRefused = true
            showStatus(message)
        } else {
            log("night stills ended")
        }
        startCamera(previewSurfaceProvider)
    }

    /** The CameraX binding while the camera runs through CameraX; null on the Camera1 path. */
    var cameraBinding: CameraBinding? = null
        private set

    /** What the open camera serves (backend, demand, fps, camera); a start it still matches keeps it. */
    var cameraSession: CameraSession? = null
        private set

    /** The GL pipe into the H.264 encoder's input surface while the CameraX session has one. */
    private var glPipe: CameraGlPipe? = null

    /** Cameras CameraX could not bind; they open with Camera1 from then on. */
    private val cameraXFailed = HashSet<String>()

    /** Stills being taken; DispatchTask kind 10 counts them down. */
    private val stillsInFlight = AtomicInteger()

    fun cameraFps() =
        PreferenceManager.getDefaultSharedPreferences(this).getString("stream_fps", "30")?.toIntOrNull() ?: 30

    /**
     * Opens camera_id's camera through CameraX (DispatchTask kind 12) when the camera2 API lists it
     * and either Camera1 can't open it (an external camera, a lens of a logical camera as
     * "logical:physical") or the demand needs no background frames (the NV21 frame consumers take
     * Camera1's preview frames); false leaves the start to Camera1. A binding that still matches
     * the demand, fps, camera and preview is kept. A camera CameraX can't bind opens with Camera1.
     */
    private fun startCameraX(): Boolean {
        val demand = currentDemand()
        val cameraId = PreferenceManager.getDefaultSharedPreferences(this).getString("camera_id", null) ?: "0"
        val source = try {
            CameraBinding.findSource(getSystemService(CAMERA_SERVICE) as CameraManager, cameraId)
        } catch (_: Exception) {
            null
        }
        val camera1 = (cameraId.toIntOrNull() ?: Int.MAX_VALUE) < Camera.getNumberOfCameras()
        if (source == null || source.cameraId in cameraXFailed || camera1 && demand.needsBackground()) return false
        val fps = cameraFps()
        val current = cameraBinding
        if (current != null && current.surfaceProvider === previewSurfaceProvider &&
            cameraSession?.matches(demand, fps, source.cameraId) == true) return true
        releaseCamera()
        val generation = cameraGeneration
        val binding = CameraBinding(this, source, Size(1280, 720), demand, fps, previewSurfaceProvider)
        cameraBinding = binding
        cameraControl = binding
        if (demand.needsEncoder()) startGlPipe(binding)
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            if (generation != cameraGeneration) return@addListener
            DispatchTask(future, binding, 12).run()
            if (binding.bound) {
                cameraSession = binding.sessionConfig
                log("camera ${source.cameraId} open (CameraX)")
                followCameraDemand()
            } else {
                log("CameraX could not open camera ${source.cameraId}; opening it with Camera1")
                cameraXFailed.add(source.cameraId)
                startCamera(previewSurfaceProvider)
            }
        }, ContextCompat.getMainExecutor(this))
        return true
    }

    /**
     * The H.264 encoder takes CameraX's frames through the GL pipe and its input surface; it goes
     * back to YUV frames (TaskSupplier's fallback) when GL fails or CameraX asks for no surface in 3 s.
     */
    private fun startGlPipe(binding: CameraBinding) {
        val size = binding.frameSize
        val surface = h264Streamer.startSurface(size.width, size.height) ?: return
        val encoder = h264Streamer.encoder ?: return
        val pipe = CameraGlPipe(surface, size.width, size.height, cameraFps(), binding.useFrontCamera)
        pipe.start()
        if (pipe.inputSurface == null) {
            pipe.stop()
            TaskSupplier(5, h264Streamer)()
            return
        }
        glPipe = pipe
        binding.secondarySurfaceProvider = CameraSurfaceProvider(pipe, encoder, this)
        mainHandler.postDelayed({ if (!encoder.surfaceProvided && glPipe === pipe) TaskSupplier(5, h264Streamer)() }, 3000L)
    }

    private fun releaseCameraX() {
        cameraSession = null
        glPipe?.stop()
        glPipe = null
        if (h264Streamer.inputSurface != null) h264Streamer.setInputSurface(null)
        val binding = cameraBinding ?: return
        cameraBinding = null
        lifecycleScope.launch { ClientStopLambda(this@StreamingService, binding).execute() }
    }

    /** Unbinds a CameraX binding's use cases. */
    fun releaseCapture(binding: CameraBinding) {
        binding.release()
    }

    /**
     * Streaming or the preview changed what the camera serves: a CameraX session that no longer
     * fits (or has another preview) opens again.
     */
    private fun followCameraDemand() {
        val session = cameraSession ?: return
        val binding = cameraBinding ?: return
        if (binding.surfaceProvider !== previewSurfaceProvider ||
            !session.matches(currentDemand(), cameraFps(), session.camera)) restartCamera()
    }

    /**
     * A JPEG still of the open camera (CameraX: CameraXStillRequest; Camera1: Camera1StillRequest),
     * waiting up to 5 s; null without a camera or while two stills are being taken.
     */
    fun takeStill(): ByteArray? {
        val result = arrayOfNulls<ByteArray>(1)
        if (stillsInFlight.incrementAndGet() > 2) {
            stillsInFlight.decrementAndGet()
            return null
        }
        DispatchTask({
            @Suppress("UNCHECKED_CAST")
            val buffers = result as Array<ByteArray>
            val latch = CountDownLatch(1)
            val binding = cameraBinding
            val control = cameraControl
            runBlocking {
                when {
                    binding != null -> CameraXStillRequest(binding, buffers, latch)()
                    control != null -> Camera1StillRequest(control, buffers, latch).run()
                    else -> latch.countDown()
                }
            }
            latch.await(5, TimeUnit.SECONDS)
        }, CounterHolder(stillsInFlight), 10).run()
        return result[0]
    }

    /** The service's event handler; kind 13 takes the camera's errors (a restart at most once per 5 s). */
    val eventHandler = unnamed.StreamEventHandler(this, 13)

    /** When the camera was last restarted after an error (elapsedRealtime). */
    var lastCameraRestartTime = 0L

    /** A viewer connected (an MJPEG client of /stream, an RTSP client): the client-connected step. */
    fun onViewerConnected() {
        lifecycleScope.launch { StreamingServiceLambda(4, this@StreamingService).execute() }
    }

    /** A client joins the running stream as it is. */
    fun joinRunningSession() {
        log("client joined the running stream")
    }

    /** While on, the H.264 streams carry grey bars instead of the camera's picture. */
    @Volatile
    var h264TestPattern = false
        private set

    private var pattern = ByteArray(0)

    fun setH264TestPatternMode(enabled: Boolean) {
        h264TestPattern = enabled
        log(if (enabled) "H.264 test pattern on" else "H.264 test pattern off")
    }

    /** Eight grey bars, dark to light, as an NV21 frame of [source]'s size. */
    private fun testPattern(source: PreviewFrameQueue): ByteArray {
        val size = source.width * source.height * 3 / 2
        if (pattern.size != size) {
            pattern = ByteArray(size) { 128.toByte() }
            for (i in 0 until source.width * source.height) pattern[i] = (16 + i % source.width * 8 / source.width * 30).toByte()
        }
        return pattern
    }

    /** Whether the service is ending: a delayed stream restart then stays off. */
    val isStopping: Boolean
        get() = !lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.CREATED)

    /** rtsp_enabled or rtsp_port changed while streaming: the stream restarts a second later, the RTSP server with it. */
    private val rtspSettingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (isStreaming && (key == "rtsp_enabled" || key == "rtsp_port")) {
            lifecycleScope.launch { unnamed.ServiceDelayLambda(this@StreamingService).execute() }
        }
    }

    /**
     * The service's commands (the start intent's action): START_STREAMING, which the boot start
     * sends, opens the camera without a preview and streams.
     */
    fun handleCommand(action: String?) {
        if (action != START_STREAMING) return
        val started = java.util.concurrent.CountDownLatch(2)
        lifecycleScope.launch {
            unnamed.ServiceStartLatch(this@StreamingService, started, 0)()
            unnamed.ServiceStartTask(this@StreamingService, started).start()
        }
        lifecycleScope.launch(Dispatchers.IO) {
            started.await()
            log("streaming started by the boot start")
        }
    }

    companion object {
        const val CLOSE_APP = "com.github.sysaza.androidipcamera.CLOSE_APP"
        const val START_STREAMING = "com.github.sysaza.androidipcamera.START_STREAMING"
    }
}
