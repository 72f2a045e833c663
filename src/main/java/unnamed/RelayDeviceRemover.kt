package unnamed

import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.delay

/**
 * Best-effort DELETE /api/devices/{name} on the relay, tried up to three times with a
 * growing pause between attempts.
 *
 * A relay that has already forgotten the device (401/403/404 with "device not registered"
 * or "unknown device") is treated as done, not as a failure.
 */
internal class RelayDeviceRemover(private val device: RelayDevice) {
    suspend fun remove(): Boolean {
        // The device name is URL-encoded so that characters such as '/' or spaces cannot change
        // the path. URLEncoder turns a space into '+'.
        val encoded = URLEncoder.encode(device.deviceName, "UTF-8")
        val url = URL("${device.serverUrl}/api/devices/$encoded")
        for (attempt in 1..3) {
            // Each attempt opens a new connection, because an HttpURLConnection cannot be reused
            // after disconnect.
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "DELETE"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.setRequestProperty("Authorization", "Bearer ${device.token}")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "Android-IP-Camera")
            try {
                val code = conn.responseCode
                if (code in 200..299) return true
                val body = conn.readBody()
                // These codes count as success only when the error text says the device is already
                // unknown. Otherwise they are logged and retried like any other failure.
                if (code == 401 || code == 403 || code == 404) {
                    val err = RelayErrors.errorText(body)
                    if (err.contains("device not registered") || err.contains("unknown device")) {
                        Log.i("RelayAssociation", "Relay already forgot this camera (HTTP $code)")
                        return true
                    }
                }
                Log.w(
                    "RelayAssociation",
                    "Relay device removal failed (HTTP $code), attempt $attempt"
                )
            } catch (e: IOException) {
                Log.w(
                    "RelayAssociation",
                    "Relay device removal failed: ${e.message}, attempt $attempt"
                )
            } finally {
                // This runs on every path, including the early returns above.
                conn.disconnect()
            }
            // Waits 500 ms after attempt 1 and 1000 ms after attempt 2, with no wait after the
            // last attempt.
            if (attempt < 3) delay(attempt * 500L)
        }
        return false
    }
}
