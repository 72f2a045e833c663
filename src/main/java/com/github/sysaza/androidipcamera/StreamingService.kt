package com.github.sysaza.androidipcamera

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.widget.Toast

import androidx.camera.core.Preview
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import unnamed.AppControlReceiver
import unnamed.ChannelImportanceWatcher
import unnamed.CompatHelpers
import unnamed.MjpegEncoder
import unnamed.NotificationHelper
import unnamed.ServerController
import unnamed.StreamingBinder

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
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** Told when what the main screen shows of the stream changes. */
    var frameCallback: ((Any?) -> Unit)? = null

    /** Told whether the service streams. */
    var stateCallback: ((Any?) -> Unit)? = null

    /** Gets each line the service logs for the main screen. */
    var valueMapper: ((Any?) -> Any?)? = null

    var isStreaming = false

    /** Where the camera draws its on-screen preview; null while the preview is detached. */
    var previewSurfaceProvider: Preview.SurfaceProvider? = null
        private set

    override fun onCreate() {
        super.onCreate()
        NotificationHelper.createStreamingChannel(this)
        ContextCompat.registerReceiver(
            this, channelReceiver,
            IntentFilter(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED
        )
        ContextCompat.registerReceiver(
            this, closeReceiver, IntentFilter(CLOSE_APP), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        lifecycleScope.launch { ChannelImportanceWatcher(this@StreamingService).watch(this) }
        startServer()
    }

    override fun onDestroy() {
        stopServer()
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
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return binder
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    fun log(message: String) {
        valueMapper?.invoke(message)
    }

    /** Runs once the main screen has set its callbacks. */
    fun initialize() {
        log("bound to the main screen")
    }

    fun refreshState() {
        stateCallback?.invoke(isStreaming)
    }

    fun setPreviewSurfaceProvider(provider: Preview.SurfaceProvider?) {
        previewSurfaceProvider = provider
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

    // HTTP server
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
        httpServer?.restart() ?: startServer()
    }

    fun stopServer() {
        httpServer?.close()
        httpServer = null
    }

    companion object {
        const val CLOSE_APP = "com.github.sysaza.androidipcamera.CLOSE_APP"
    }
}
