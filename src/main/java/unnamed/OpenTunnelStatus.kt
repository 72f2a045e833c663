/*
 * Turns the native library's status JSON into an OpenTunnelStatus: missing flags read as false,
 * and missing or empty strings read as null, because optString yields "" for them. The parser
 * never sets loadError, so it stays null.
 */
package unnamed

import org.json.JSONObject

/** The tunnel state reported by the native library, or why it is unavailable. */
data class OpenTunnelStatus(
    val registered: Boolean = false,
    val loadError: String? = null,
    val connected: Boolean = false,
    val deviceId: String? = null,
    val publicUrl: String? = null,
    val error: String? = null,
) {
    companion object {
        @JvmStatic
        fun parseStatus(json: String): OpenTunnelStatus {
            // Malformed JSON throws JSONException here, and no fallback status is returned.
            val status = JSONObject(json)
            return OpenTunnelStatus(
                registered = status.optBoolean("registered", false),
                connected = status.optBoolean("connected", false),
                deviceId = status.optString("deviceId").ifEmpty { null },
                publicUrl = status.optString("publicUrl").ifEmpty { null },
                error = status.optString("error").ifEmpty { null },
            )
        }
    }
}
