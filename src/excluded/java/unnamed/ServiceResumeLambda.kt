/*
 * Suspend block that stops the service's stream, then restarts it.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService

class ServiceResumeLambda(
    @JvmField
    val service: StreamingService,
) : suspend () -> Unit {
    override suspend fun invoke() {
        service.stopStreaming()
        service.restartStream()
    }
}
