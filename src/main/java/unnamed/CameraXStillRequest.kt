/*
 * Invoking it suspends while target accepts a FrameHandler over buffers and latch, with 4.
 */
package unnamed

import java.util.concurrent.CountDownLatch

class CameraXStillRequest(
    private val target: CameraBinding,
    private val buffers: Array<ByteArray>,
    private val latch: CountDownLatch
) {
    suspend operator fun invoke() {
        target.submit(FrameHandler(buffers, latch, 4))
    }
}
