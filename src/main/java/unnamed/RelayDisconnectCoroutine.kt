/*
 * Disconnects the service from its relay and asks the server to remove the device. Whatever fails
 * along the way, the finally block clears the secure relay keys and resets the relay status
 * preferences.
 */
package unnamed

import android.content.SharedPreferences
import android.util.Log

import com.github.sysaza.androidipcamera.StreamingService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public class RelayDisconnectCoroutine(private val service: StreamingService, private val preferences: SharedPreferences) {
    public suspend fun run(): Unit {
        try {
            // Read before unpairing or resetting; a null result skips the server-side removal.
            val relay = AssociationStore.getRelayDevice(service)
            val relayConnection = service.relayClient
            // A live client does the unpairing itself. Without one, the stored association and
            // status preferences are reset here instead.
            if (relayConnection != null) {
                relayConnection.unpair()
            } else {
                AssociationStore.resetRelay(service)
                preferences.edit()
                    .putBoolean("relay_connected", false)
                    .putString("relay_status", "Not associated")
                    .putLong("relay_status_updated_at", System.currentTimeMillis())
                    .apply()
            }
            relay?.let {
                // Runs on the IO dispatcher; the returned flag only chooses between an info and a
                // warning log.
                val removed = withContext(Dispatchers.IO) { RelayDeviceRemover(it).remove() }
                if (removed) Log.i("StreamingService", "Removed relay device ${it.deviceId}")
                else Log.w("StreamingService", "Could not remove relay device ${it.deviceId}")
            }
        } catch (e: Exception) {
            // Exceptions are logged and not rethrown.
            Log.w("StreamingService", "Relay disconnect failed: ${e.message}")
        } finally {
            // Runs on success and on failure.
            clearRelayAssociation()
        }
    }

    private fun clearRelayAssociation() {
        // A failure in the secure store is logged and swallowed, so the preference reset below
        // still runs.
        runCatching {
            with(SecureStore(service)) {
                remove("secure_relay_server")
                remove("secure_relay_device_id")
                remove("secure_relay_device_name")
                remove("secure_relay_token")
            }
        }.onFailure { Log.w("StreamingService", "Could not clear relay association: ${it.message}") }
        // Also clears the deleting flag and removes its start time.
        preferences.edit()
            .putBoolean("relay_connected", false)
            .putString("relay_status", "Not associated")
            .putLong("relay_status_updated_at", System.currentTimeMillis())
            .putBoolean("relay_deleting", false)
            .remove("relay_deleting_since")
            .apply()
    }
}
