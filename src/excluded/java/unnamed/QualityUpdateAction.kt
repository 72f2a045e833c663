/*
 * Forwards the stored mode to the service's camera control, skipping it when absent.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService

class QualityUpdateAction(
    private val streamingService: StreamingService,
    private val mode: Int
) {
    fun run() {
        streamingService.cameraControl?.setMode(mode)
    }
}
