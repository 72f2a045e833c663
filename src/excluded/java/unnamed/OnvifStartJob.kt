/*
 * Starts the ONVIF server from a coroutine, then keeps it only if recording is on or the RTSP
 * preference is enabled; otherwise it stops it again. A kept server is stored on the service and
 * has motion turned on when the image sink auto-connects. Any exception is reported through the
 * service's error callback, and the multicast lock is released.
 */
package unnamed

import android.util.Log
import androidx.preference.PreferenceManager
import com.github.sysaza.androidipcamera.StreamingService

internal class OnvifStartJob(
    private val onvifServer: OnvifServer,
    private val service: StreamingService
) {
    suspend fun run() {
        try {
            onvifServer.start()
            // Any recording mode other than "off" enables the server regardless of the RTSP
            // preference.
            val enabled = if (StreamingSettings.getRecordingMode(service) != "off") {
                true
            } else {
                PreferenceManager.getDefaultSharedPreferences(service)
                    .getBoolean("rtsp_enabled", false)
            }
            // The server is stopped before it is stored, so the service never holds a disabled
            // server.
            if (!enabled) {
                onvifServer.stop()
                return
            }
            service.onvifServer = onvifServer
            val imageSink = service.imageSink
            val options = imageSink?.options
            // A missing sink or options counts as no auto-connect.
            val autoConnect = options?.autoConnect == true
            if (autoConnect) {
                onvifServer.setMotion(true)
            }
        } catch (e: Exception) {
            Log.e("StreamingService", "ONVIF start failed", e)
            service.errorCallback?.invoke("ONVIF failed to start: ${e.message}")
            try {
                // Release only a held lock, ignore release errors, and clear the field either way.
                service.multicastLock?.takeIf { it.isHeld }?.release()
            } catch (_: Exception) {
            }
            service.multicastLock = null
        }
    }
}
