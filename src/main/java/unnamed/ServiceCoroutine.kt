package unnamed

import com.github.sysaza.androidipcamera.StreamingService

import kotlin.coroutines.Continuation

import kotlinx.coroutines.CoroutineScope

/** A block the service runs on its main thread, by kind: 0 starts the relay client. */
class ServiceCoroutine(
    private val service: StreamingService,
    continuation: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 0) service.startRelayClient()
    }
}
