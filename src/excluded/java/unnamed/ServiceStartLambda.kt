/*
 * Decides how to bring a StreamingService's camera and stream back into a working state, as a
 * suspend callable. Any pending stop action runs first. A closed camera config then just closes
 * the camera. Otherwise a non-streaming service has capture stopped and the camera re-initialised,
 * and a streaming service is reset only when flagged. Without a preview, the stream restart is
 * deferred onto the main thread.
 */
package unnamed

import androidx.lifecycle.lifecycleScope

import com.github.sysaza.androidipcamera.StreamingService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ServiceStartLambda(private val service: StreamingService) :
    suspend () -> Unit {
    override suspend fun invoke() {
        service.stopAction?.invoke()
        // The == true check makes a null cameraConfig fall through to the restart logic instead of
        // closing the camera.
        if (service.cameraConfig?.isClosed == true) {
            service.closeCamera()
            return
        }
        if (!service.isStreaming) {
            service.stopCapture()
            service.initCamera()
            if (service.preview == null) {
                // Cancelling the previous job before launching means rapid calls collapse into one
                // restart, run 300 ms after the latest call.
                service.restartJob?.cancel()
                service.restartJob = service.lifecycleScope.launch(Dispatchers.Main) {
                    delay(300)
                    // Only clear the reference if it still points at this job
                    if (service.restartJob == coroutineContext[Job]) {
                        service.restartJob = null
                    }
                    service.stopStream()
                    service.startStream()
                }
            } else StreamingService.retry(service, 3)
        } else if (service.restartNeeded) service.resetStream()
    }
}
