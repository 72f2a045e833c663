package unnamed

import com.github.sysaza.androidipcamera.StreamingService

/**
 * Stops the stream when nothing is recording, no client is active and no watcher is set.
 */
internal class RestartStreamTask(private val service: StreamingService) {
    suspend fun run() {
            if (service.recorder != null && service.recorder!!.recording) {
                return
            }
            val hasActiveClient = service.getClients().any { it.isActive() }

            if (hasActiveClient) {
                return
            }
            // The checks run in order, and any recording, active client or set watcher leaves the
            // stream untouched.
            if (service.watcher == null) {
                service.stopStream()
                service.neutralizeCameraController()
            }
    }
}
