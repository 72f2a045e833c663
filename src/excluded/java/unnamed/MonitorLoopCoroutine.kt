/*
 * Waits, as a suspending block run in a coroutine scope, for the service's stream source to report
 * ready and then launches a StreamSourceStartTask for it through the service; the wait also ends
 * when the source is gone or the delay throws.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class MonitorLoopCoroutine(val service: StreamingService) : suspend (CoroutineScope) -> Unit {
    // Polls the stream source up to 40 times, 200 ms apart, until it reports ready
    override suspend fun invoke(scope: CoroutineScope) {
        var attempt = 0
        while (attempt < 40) {
            // The source is read again on every attempt, so a source cleared from the service ends
            // the wait without starting anything.
            val source = service.streamSource ?: break
            try {
                if (source.isReady()) {
                    service.launchInScope(StreamSourceStartTask(service, source, null))
                    break
                }
            } catch (e: Exception) {
            }
            attempt++
            try {
                delay(200L)
            } catch (e: Exception) {
                // Cancelling the coroutine makes delay throw, and breaking here ends the loop
                // instead of retrying.
                break
            }
        }
    }
}
