/*
 * Forwards resume to the service's suspending resumeService and returns its result.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService

class ServiceResumeContinuation(private val service: StreamingService) {
    suspend fun resume() = service.resumeService()
}
