/*
 * The main screen starts and binds the streaming service, shows the address clients use, and
 * passes button presses on to the service. onCreate registers two receivers, asks for camera and
 * microphone access, and wires the buttons. It then starts the service in the foreground and binds
 * to it. Until the connection sets streamingService, every method that needs it either returns or
 * skips that step. onDestroy sets closing, unregisters both receivers, and unbinds only when
 * serviceBound says a binding exists.
 */
package com.github.sysaza.androidipcamera.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import com.github.sysaza.androidipcamera.R
import com.github.sysaza.androidipcamera.StreamingService
import com.github.sysaza.androidipcamera.databinding.ActivityMainBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.net.Inet4Address
import java.net.NetworkInterface

import unnamed.AppControlReceiver
import unnamed.CameraRestartReceiver
import unnamed.ClickAction
import unnamed.MainServiceConnection
import unnamed.MediaHelpers
import unnamed.StreamUtils
import unnamed.StreamingTask

class MainActivity : AppCompatActivity() {
    lateinit var viewBinding: ActivityMainBinding
    var streamingService: StreamingService? = null
    var serviceBound = false
    var previewPaused = false
    /**
     * Read from the lifecycle on each access, so it is true from onStart until onStop and is never
     * stored.
     */
    val visible: Boolean
        get() = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    var closing = false

    private val serviceConnection = MainServiceConnection(this)
    private val appControlReceiver = AppControlReceiver(this, 0)
    private val cameraRestartReceiver = CameraRestartReceiver(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        // RECEIVER_NOT_EXPORTED limits both receivers to broadcasts from this app. They stay
        // registered until onDestroy.
        ContextCompat.registerReceiver(
            this,
            appControlReceiver,
            IntentFilter(StreamingService.CLOSE_APP),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            this, cameraRestartReceiver, IntentFilter("com.github.sysaza.androidipcamera.RESTART_CAMERA"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        if (!allPermissionsGranted()) {
            // Request code 10 is not checked later. onRequestPermissionsResult checks every
            // permission again instead.
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, 10)
        }
        viewBinding.root.findViewById<View>(R.id.exitButton).setOnClickListener {
            // The service and this screen both close on CLOSE_APP.
            sendBroadcast(Intent(StreamingService.CLOSE_APP).setPackage(packageName))
        }
        viewBinding.root.findViewById<View>(R.id.hidePreviewButton).setOnClickListener { togglePreview() }
        attachControls()
        val intent = Intent(this, StreamingService::class.java)
        // The service is started as well as bound, so the unbind in onDestroy does not end it by
        // itself.
        MediaHelpers.startForegroundService(this, intent)
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        // This first call runs before the service connects. The scheme therefore reads http and
        // the no-client message shows until refreshUi runs again.
        refreshUi()
    }

    override fun onDestroy() {
        closing = true
        unregisterReceiver(appControlReceiver)
        unregisterReceiver(cameraRestartReceiver)
        // unbindService throws on a connection that is not bound, so this flag guards it.
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
        super.onDestroy()
    }

    /** Detaches the on-screen preview, or attaches it again while the service does not stream. */
    private fun togglePreview() {
        previewPaused = !previewPaused
        val service = streamingService
        // Resuming while the service streams leaves the surface detached. toggleStreaming
        // reattaches it when streaming stops.
        if (previewPaused) {
            service?.setPreviewSurfaceProvider(null)
        } else if (service?.isStreaming == false) {
            service.setPreviewSurfaceProvider(viewBinding.viewFinder.surfaceProvider)
        }
        viewBinding.viewFinder.visibility = if (previewPaused) View.INVISIBLE else View.VISIBLE
    }

    fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    /** Enables the controls that change the camera, which a running stream keeps. */
    fun updateControls(enabled: Boolean) {
        viewBinding.root.findViewById<View>(R.id.settingsButton).isEnabled = enabled
    }

    fun refreshUi() {
        val port = PreferenceManager.getDefaultSharedPreferences(this).getString("server_port", "4444")
        val scheme = if (streamingService?.httpServer?.isTls == true) "https" else "http"
        viewBinding.root.findViewById<TextView>(R.id.ipAddressText).text = "$scheme://${deviceAddress()}:$port"
        viewBinding.root.findViewById<View>(R.id.noClientMessage).visibility =
            if (streamingService?.isStreaming == true) View.GONE else View.VISIBLE
        refreshOpenTunnelStatus()
    }

    /** Switches to the device's next camera (camera_id) and opens it. */
    fun switchCamera() {
        val count = Camera.getNumberOfCameras()
        // With fewer than two cameras nothing changes.
        if (count < 2) return
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing or unparsable id counts as 0. With count 3 and camera_id "2", the new id is (2
        // + 1) % 3 = 0.
        val current = prefs.getString("camera_id", null)?.toIntOrNull() ?: 0
        prefs.edit().putString("camera_id", ((current + 1) % count).toString()).apply()
        // The new id is saved even without a service; only the restart is skipped.
        streamingService?.restartCamera()
    }

    /** The first IPv4 address of an interface that is up and not the loopback. */
    private fun deviceAddress(): String =
        runCatching {
            // Interface order decides which address is used. Any exception, or no IPv4 address at
            // all, gives 127.0.0.1.
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address }?.hostAddress
        }.getOrNull() ?: "127.0.0.1"

    /** Each ClickAction kind on its view. */
    private fun attachControls() {
        // Maps each view id to a kind number. Each ClickAction gets this activity and that number
        // as a byte.
        val controls = mapOf(
            R.id.sponsorButton to 0, R.id.settingsButton to 1, R.id.streamButton to 2,
            R.id.homepageButton to 3, R.id.switchCameraButton to 4, R.id.openTunnelButton to 5
        )
        for ((id, kind) in controls) {
            viewBinding.root.findViewById<View>(id).setOnClickListener(ClickAction(this, kind.toByte()))
        }
    }

    /**
     * Streaming on or off through the bound service; the on-screen preview comes back when
     * streaming stops unless it is paused.
     */
    fun toggleStreaming() {
        val service = streamingService ?: return
        val enable = !service.isStreaming
        // When streaming stops, the preview surface is handed back before the task starts, unless
        // the preview is paused.
        if (!enable && !previewPaused) service.setPreviewSurfaceProvider(viewBinding.viewFinder.surfaceProvider)
        // Runs in the service's lifecycleScope on the main thread, so the task belongs to the
        // service and not to this screen.
        service.lifecycleScope.launch(
            Dispatchers.Main,
            block = StreamingTask(service, (if (enable) -1 else 0).toByte())
        )
    }

    /** Shows the tunnel's state under the address; hidden while the device is not registered. */
    fun refreshOpenTunnelStatus() {
        val view = viewBinding.root.findViewById<TextView>(R.id.openTunnelStatusText)
        // Without a bound service, the status is read using this activity as the context.
        val status = StreamUtils.getOpenTunnelStatus(streamingService ?: this)
        view.text = when {
            !status.registered -> ""
            // A null public URL or error shows as empty text in the formatted string.
            status.connected -> getString(R.string.open_tunnel_connected, status.publicUrl.orEmpty())
            else -> getString(R.string.open_tunnel_registered, status.error.orEmpty())
        }
        view.visibility = if (status.registered) View.VISIBLE else View.GONE
    }

    /** The camera opens once its permissions are granted: the service's first try had none. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without a service the result is dropped. Nothing here tries again after binding.
        val service = streamingService ?: return
        if (allPermissionsGranted()) service.lifecycleScope.launch { unnamed.StreamStartCoroutine(service).run() }
    }

    companion object {
        private val REQUIRED_PERMISSIONS =
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }
}
