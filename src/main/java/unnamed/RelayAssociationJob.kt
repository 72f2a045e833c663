/*
 * Associates the device with a relay server away from the main thread. Then it either restarts the
 * service's existing relay client or runs ServiceCoroutine on Main. Either way, the outcome goes
 * to the callback on Main.
 */
package unnamed

import android.util.Log
import com.github.sysaza.androidipcamera.StreamingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RelayAssociationJob(
    private val service: StreamingService,
    private val host: String,
    private val path: String,
    private val callback: RelayCallback,
) {
    suspend fun run() {
        try {
            // If associateWithRelay throws, the client step is skipped and only the failure path
            // runs.
            val relay = withContext(Dispatchers.IO) { associateWithRelay(host, path, service) }
            val client = service.relayClient
            if (client != null) {
                // Restart the existing relay client so it picks up the new association.
                synchronized(client) {
                    client.stop()
                    client.start()
                }
            } else {
                // Without a client, ServiceCoroutine is the block run on Main.
                withContext(Dispatchers.Main, ServiceCoroutine(service, null, 0))
            }
            Log.i("StreamingService", "Associated relay: ${relay.deviceId} @ ${relay.serverUrl}")
            // Success is reported only after the client step has finished.
            withContext(Dispatchers.Main, associationSucceeded(callback, relay))
        } catch (exception: Exception) {
            Log.e("StreamingService", "relay associate failed: ${exception.message}")
            // Failures reach the same callback on Main, through associationFailed.
            withContext(Dispatchers.Main, associationFailed(callback, exception))
        }
    }
}
