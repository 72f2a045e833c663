/*
 * Applies the given camera controls to the service once per execute() call and swallows any
 * exception it throws.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService

class StreamingServiceTask(
    private val service: StreamingService,
    private val stream: CameraControls
) {
    fun execute() {
        try {
            service.applyCameraControl(stream)
        } catch (e: Exception) {
            // Failures are ignored.
        }
    }
}
