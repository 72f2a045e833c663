package unnamed

import com.github.sysaza.androidipcamera.StreamingService

import java.util.concurrent.CountDownLatch

// Runs the service's start routine, then releases the latch.
internal class ServiceStartTask(service: StreamingService, controlInit: CountDownLatch) {
    private val service = service
    private val latch = controlInit

    suspend fun start() {
        service.setStreamingEnabled(true)
        // Released only after startStreaming returns normally, so latch waiters see streaming
        // already started.
        latch.countDown()
    }
}
