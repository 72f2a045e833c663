package unnamed

import com.github.sysaza.androidipcamera.StreamingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The night stills of profile [profileId] gave up: the user is told [message] and the stream
 * goes back to live video, unless another profile took over meanwhile.
 */
class ServiceNotice(
    private val profileId: Int,
    private val service: StreamingService,
    private val message: String,
    @Suppress("UNUSED_PARAMETER") unused: Any?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        withContext(Dispatchers.Main) {
            if (profileId == service.activeProfileId) service.endNightStills(message)
        }
    }
}
