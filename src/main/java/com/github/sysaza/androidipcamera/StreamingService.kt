package com.github.sysaza.androidipcamera

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder

import androidx.camera.core.Preview
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService

import unnamed.CompatHelpers
import unnamed.NotificationHelper
import unnamed.StreamingBinder

/**
 * The foreground service that owns the camera and the servers; the main screen binds to it
 * through StreamingBinder.
 */
class StreamingService : LifecycleService() {
    private val binder = StreamingBinder(this)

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
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                NotificationHelper.STREAMING_CHANNEL_ID,
                getString(R.string.streaming_channel),
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val notification = NotificationCompat.Builder(this, NotificationHelper.STREAMING_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_app)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.streaming_running))
            .setOngoing(true)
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

    /** The streaming notification's channel was blocked, so the running service can't be seen. */
    fun onNotificationChannelBlocked() {
        log("The streaming notification channel is blocked")
    }
}
