package unnamed

import android.content.Context

/** The OpenTunnel settings the native calls take. */
object OpenTunnelConfig {
    /** The OpenTunnel API's base URL (opentunnel_api_url, normalised). */
    @JvmStatic
    fun apiUrl(context: Context): String = CameraRecordingUtils.getOpenTunnelUrl(context)
}
