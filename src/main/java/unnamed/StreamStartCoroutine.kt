package unnamed

import com.github.sysaza.androidipcamera.StreamingService

import kotlinx.coroutines.delay

public class StreamStartCoroutine(private val service: StreamingService) {
    public suspend fun run() {
        // Suspends 300 ms, then starts the camera with its current preview.
        delay(300)
        service.startCamera(service.previewSurfaceProvider)
    }
}
