/*
 * When startStreaming is true, starts the camera with the service's current preview surface
 * provider. Otherwise it disables streaming, then releases the camera.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService

internal class StreamStartTask(
    private val service: StreamingService,
    private val startStreaming: Boolean
) {
    suspend fun run() {
        if (startStreaming) {
            service.startCamera(service.previewSurfaceProvider)
        } else {
            service.setStreamingEnabled(false)
            service.releaseCamera()
        }
    }
}
