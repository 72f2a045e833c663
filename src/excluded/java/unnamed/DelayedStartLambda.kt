/*
 * Suspend block that waits 300 ms, then passes launchWatchdog a ServiceJobAction carrying the
 * scope's Job, or null when the context has none.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class DelayedStartLambda(
    @JvmField
    val service: StreamingService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(300L)
        val job = scope.coroutineContext[Job]
        service.launchWatchdog(ServiceJobAction(service, job, 1))
    }
}
