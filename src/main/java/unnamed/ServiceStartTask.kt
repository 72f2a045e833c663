package unnamed

import com.github.sysaza.androidipcamera.StreamingService

import java.util.concurrent.CountDownLatch

// Runs the service's start routine, then releases the latch.
internal class ServiceStartTask(service: StreamingService, latch: CountDownLatch) {
    private val service = service
    private val latch = latch

    suspend fun start() {
        service.setStreamingEnabled(true)
        // Released only after setStreamingEnabled returns normally, so latch waiters see streaming
        // already started.
        latch.countDown()
    }
}
