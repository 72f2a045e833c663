package unnamed

import android.util.Log
import androidx.preference.PreferenceManager
import com.github.sysaza.androidipcamera.StreamingService
import kotlinx.coroutines.CoroutineScope

/**
 * Reports a successful association to the callback.
 */
fun associationSucceeded(callback: RelayCallback, device: RelayDevice): suspend CoroutineScope.() -> Unit = {
    callback.invoke(true, "Associated with " + device.deviceName)
}

/**
 * Reports a failed association to the callback, using the exception message when present.
 */
fun associationFailed(callback: RelayCallback, error: Exception): suspend CoroutineScope.() -> Unit = {
    callback.invoke(false, error.message ?: "Association failed")
}

/**
 * Starts the ONVIF server and attaches it to the service. When RTSP is disabled the
 * server is stopped again; on failure the listener is told and the multicast lock is released.
 */
fun startOnvifServer(server: OnvifServer, service: StreamingService): suspend CoroutineScope.() -> Unit = onvifStart@{
    // The server is started before the preference is read. With rtsp_enabled off it runs briefly,
    // is stopped, and is never stored on the service.
    try {
        server.start()
        if (!PreferenceManager.getDefaultSharedPreferences(service).getBoolean("rtsp_enabled", false)) {
            server.stop()
            return@onvifStart
        }
        // The server is attached only after the RTSP check passes, so the service never holds a
        // stopped server from this path.
        service.onvifServer = server
        val streamServer = service.rtspServer
        if (streamServer != null) {
            val session = streamServer.serverSocket
            // A stream session that is already active is mirrored into the new server straight
            // away.
            if (session != null && !session.isClosed) {
                server.setStreamActive(true)
            }
        }
    } catch (e: Exception) {
        Log.e("StreamingService", "ONVIF start failed", e)
        service.errorListener?.invoke("ONVIF failed to start: " + e.message)
        // Release is guarded by isHeld and any exception is ignored, so the reference below is
        // always cleared.
        try {
            val lock = service.multicastLock
            if (lock != null && lock.isHeld) {
                lock.release()
            }
        } catch (ignored: Exception) {
        }
        service.multicastLock = null
    }
}
