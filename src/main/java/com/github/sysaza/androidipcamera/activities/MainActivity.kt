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
import androidx.preference.PreferenceManager

import com.github.sysaza.androidipcamera.R
import com.github.sysaza.androidipcamera.StreamingService
import com.github.sysaza.androidipcamera.databinding.ActivityMainBinding

import java.net.Inet4Address
import java.net.NetworkInterface

import unnamed.AppControlReceiver
import unnamed.CameraRestartReceiver
import unnamed.MainServiceConnection
import unnamed.MediaHelpers

class MainActivity : AppCompatActivity() {
    lateinit var viewBinding: ActivityMainBinding
    var streamingService: StreamingService? = null
    var serviceBound = false
    var previewPaused = false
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
        ContextCompat.registerReceiver(
            this,
            appControlReceiver,
            IntentFilter("com.github.sysaza.androidipcamera.CLOSE_APP"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            this, cameraRestartReceiver, IntentFilter("com.github.sysaza.androidipcamera.RESTART_CAMERA"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        if (!allPermissionsGranted()) {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, 10)
        }
        viewBinding.root.findViewById<View>(R.id.exitButton).setOnClickListener {
            // The service and this screen both close on CLOSE_APP.
            sendBroadcast(Intent(StreamingService.CLOSE_APP).setPackage(packageName))
        }
        viewBinding.root.findViewById<View>(R.id.hidePreviewButton).setOnClickListener { togglePreview() }
        val intent = Intent(this, StreamingService::class.java)
        MediaHelpers.startForegroundService(this, intent)
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        refreshUi()
    }

    override fun onDestroy() {
        closing = true
        unregisterReceiver(appControlReceiver)
        unregisterReceiver(cameraRestartReceiver)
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
        viewBinding.root.findViewById<TextView>(R.id.ipAddressText).text = "http://${deviceAddress()}:$port"
        viewBinding.root.findViewById<View>(R.id.noClientMessage).visibility =
            if (streamingService?.isStreaming == true) View.GONE else View.VISIBLE
    }

    /** Switches to the device's next camera (camera_id) and opens it. */
    fun switchCamera() {
        val count = Camera.getNumberOfCameras()
        if (count < 2) return
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val current = prefs.getString("camera_id", null)?.toIntOrNull() ?: 0
        prefs.edit().putString("camera_id", ((current + 1) % count).toString()).apply()
        streamingService?.restartCamera()
    }

    /** The first IPv4 address of an interface that is up and not the loopback. */
    private fun deviceAddress(): String =
        runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address }?.hostAddress
        }.getOrNull() ?: "127.0.0.1"

    companion object {
        private val REQUIRED_PERMISSIONS =
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }
}
