package unnamed

import org.json.JSONObject

/** The tunnel state reported by the native library, or why it is unavailable. */
data class OpenTunnelStatus(val registered: Boolean = false, val loadError: String? = null) {
    companion object {
        @JvmStatic
        fun parseStatus(json: String): OpenTunnelStatus =
            OpenTunnelStatus(registered = JSONObject(json).optBoolean("registered", false))
    }
}
