/*
 * As a suspend function, it runs one capture on controller whose SessionCallbackTask fills result
 * and releases latch.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService
import java.util.concurrent.CountDownLatch

class NightStillRequest(
    private val variant: Byte,
    private val profileId: Int,
    private val service: StreamingService,
    private val controller: CaptureController,
    private val latch: CountDownLatch,
    private val result: Array<ImageData?>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // If the profile or controller changed, count down at once so a thread awaiting latch is
        // not left blocked.
        if (profileId != service.activeProfileId || service.captureController !== controller) {
            latch.countDown()
            return
        }
        controller.capture(SessionCallbackTask(result, latch, variant))
    }
}
