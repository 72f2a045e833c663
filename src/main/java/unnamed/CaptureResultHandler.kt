package unnamed

import java.util.concurrent.CountDownLatch

/**
 * Takes the result of a still capture: kind 1 stores the JPEG bytes (null on failure) in
 * result[0], then releases the latch the caller waits on.
 */
class CaptureResultHandler(
    @JvmField val result: Array<ByteArray>,
    @JvmField val latch: CountDownLatch,
    @JvmField val kind: Int,
) : (ByteArray?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(bytes: ByteArray?) {
        (result as Array<ByteArray?>)[0] = bytes
        latch.countDown()
    }
}
