/*
 * Waits up to about 8 seconds, checking 40 times 200 ms apart, for the camera controller to report
 * ready, then launches a job that neutralizes it, stops the stream unless recording, and resets
 * the inactivity timer.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService
import kotlinx.coroutines.delay

/**
 * Polls the camera controller up to 40 times, 200 ms apart, and hands off once it is ready.
 */
internal class CameraPollLoop(private val service: StreamingService) {
    suspend fun run() {
            for (i in 0..39) {
                val c = service.cameraController
                // A missing controller ends the wait without launching anything.
                if (c == null) break
                try {
                    if (c.isReady()) {
                        service.launchJob({
                            service.neutralizeCameraController()
                            if (service.recorder == null || !service.recorder!!.recording) {
                                service.stopStream()
                            }
                            service.resetInactivityTimer()
                        })
                        break
                    }
                } catch (_: Exception) { }
                try { delay(200) } catch (_: Exception) { break }
            }
    }
}
