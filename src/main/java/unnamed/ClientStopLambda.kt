/*
 * Releases the service's capture for one client binding and discards any exception the release
 * throws.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService

class ClientStopLambda(private val service: StreamingService, private val client: CameraBinding) {
    suspend fun execute() {
        try {
            service.releaseCapture(client)
        } catch (_: Exception) { }
    }
}
