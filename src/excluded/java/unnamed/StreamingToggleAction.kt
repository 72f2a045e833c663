/*
 * Switches streaming on or off through the service: a start request restarts the camera unless one
 * is already starting, and a stop may start the HTTP server again.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService

class StreamingToggleAction(
    private val streamingService: StreamingService,
    private val start: Boolean
) {
    suspend fun run() {
        if (start && !streamingService.starting) {
            streamingService.restartPending = true
            streamingService.restartCamera(true)
        }
        streamingService.cameraControl?.setEnabled(start)
        // The state is applied right away when stopping or when the camera is not ready; otherwise
        // this action does not apply it.
        val shouldNotifyNow = streamingService.cameraControl?.isReady() != true || !start
        if (shouldNotifyNow) {
            streamingService.applyStreamingState(start)
        }
        if (!start && streamingService.restartPending) {
            streamingService.restartPending = false
            if (!streamingService.isStreaming() && streamingService.httpServer == null) {
                streamingService.startServer()
            }
        }
    }
}
