package unnamed

import java.util.concurrent.CountDownLatch

/** Takes the one still a capture answers (null when it failed) and wakes whoever waits for it. */
class SessionCallbackTask(
    private val result: Array<ImageData?>,
    private val latch: CountDownLatch,
    private val variant: Byte,
) : (ImageData?) -> Unit {
    override fun invoke(image: ImageData?) {
        result[0] = image
        latch.countDown()
    }
}
