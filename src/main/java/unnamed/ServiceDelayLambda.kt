package unnamed

import com.github.sysaza.androidipcamera.StreamingService

import kotlinx.coroutines.delay

// Stops streaming and, after one second, starts it again unless the service is stopping
class ServiceDelayLambda (private val service: StreamingService) {
    suspend fun execute() {
        service.setStreamingEnabled(false)
        service.isStreaming = false
        delay(1000L)
        // Skips the restart when the service began stopping during the wait.
        if (!service.isStopping) {
            service.setStreamingEnabled(true)
        }
    }
}
