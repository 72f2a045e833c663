package unnamed

import android.content.Context
import android.os.Build

import java.io.IOException

/** The relay pairing as the secure store keeps it (secure_relay_*). */
object AssociationStore {
    private const val SERVER = "secure_relay_server"
    private const val DEVICE_ID = "secure_relay_device_id"
    private const val DEVICE_NAME = "secure_relay_device_name"
    private const val TOKEN = "secure_relay_token"

    /** scheme://host[:port] of the relay; a URL that is not http(s) with a host is refused. */
    fun normalizeUrl(url: String): String =
        CameraRecordingUtils.normalizeUrl(url) ?: throw IOException("Invalid relay server URL: $url")

    /** The name this camera offers the relay: the device's maker and model. */
    fun deviceName(): String =
        if (Build.MODEL.startsWith(Build.MANUFACTURER, ignoreCase = true)) Build.MODEL
        else "${Build.MANUFACTURER} ${Build.MODEL}"

    fun save(context: Context, device: RelayDevice) {
        with(SecureStore(context)) {
            write(SERVER, device.serverUrl)
            write(DEVICE_ID, device.deviceId)
            write(DEVICE_NAME, device.deviceName)
            write(TOKEN, device.token)
        }
    }

    /** The stored pairing, or null when the camera is not paired. */
    fun getRelayDevice(context: Context): RelayDevice? {
        val store = SecureStore(context)
        val server = store.read(SERVER, null)
        val deviceId = store.read(DEVICE_ID, null)
        val token = store.read(TOKEN, null)
        if (server.isNullOrBlank() || deviceId.isNullOrBlank() || token.isNullOrBlank()) return null
        return RelayDevice(server, deviceId, store.read(DEVICE_NAME, null).orEmpty(), token)
    }

    fun resetRelay(context: Context) {
        with(SecureStore(context)) {
            remove(SERVER)
            remove(DEVICE_ID)
            remove(DEVICE_NAME)
            remove(TOKEN)
        }
    }
}
