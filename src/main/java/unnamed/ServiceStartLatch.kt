/*
 * Suspending task that calls startCamera(null) on the service and only then counts down the latch,
 * releasing any waiter.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService

import java.util.concurrent.CountDownLatch

class ServiceStartLatch(
    private val service: StreamingService,
    private val latch: CountDownLatch,
    val mode: Byte,
) : suspend () -> Unit {

    override suspend fun invoke() {
        service.startCamera(null)
        latch.countDown()
    }
}
