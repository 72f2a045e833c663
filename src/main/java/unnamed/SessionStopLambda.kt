package unnamed

import com.github.sysaza.androidipcamera.StreamingService
import java.util.concurrent.CountDownLatch

class SessionStopLambda(
    private val variant: Byte,
    private val generation: Int,
    private val service: StreamingService,
    private val session: CaptureController,
    private val latch: CountDownLatch,
    private val tracks: Array<ImageData?>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // A stale generation or a replaced controller still counts down the latch, so waiters are
        // not left blocked.
        if (generation != service.activeProfileId || service.captureController !== session) {
            latch.countDown()
            return
        }
        session.capture(SessionCallbackTask(tracks, latch, variant))
    }
}
