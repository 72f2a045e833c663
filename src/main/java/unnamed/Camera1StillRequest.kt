/*
 * Starts a still capture by calling autofocus with a CaptureResultHandler that gets the buffers
 * and latch.
 */
package unnamed

import java.util.concurrent.CountDownLatch

internal class Camera1StillRequest(
    private val target: CameraControls,
    private val buffers: Array<ByteArray>,
    private val latch: CountDownLatch,
) {
    suspend fun run() {
        target.autoFocus(CaptureResultHandler(buffers, latch, 1))
    }
}
