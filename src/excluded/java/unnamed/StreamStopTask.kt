/*
 * Stops the service's stream and then releases its camera, in that order.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService

internal class StreamStopTask(
    private val service: StreamingService
) {
    suspend fun run() {
        service.stopStreaming()
        service.releaseCamera()
    }
}
