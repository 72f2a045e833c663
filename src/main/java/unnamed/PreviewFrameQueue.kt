package unnamed

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The legacy camera's frame source: copies each NV21 preview frame into a pooled buffer, so the
 * camera gets its own buffer back at once, and hands the copy to [consumer] on a worker thread;
 * the copy then returns to the pool.
 */
class PreviewFrameQueue(
    @JvmField val camera: Camera1Controller,
    private val consumer: (PreviewFrameQueue, ByteArray) -> Unit,
) : PreviewFrameCallback {
    @JvmField val width = camera.previewWidth
    @JvmField val height = camera.previewHeight
    @JvmField val lock = Any()
    @JvmField val bufferPool = ArrayDeque<ByteArray>()

    @Volatile
    @JvmField
    var closed = false

    /** While muted, the frames reach no consumer. */
    @Volatile
    private var muted = false

    fun setMuted(muted: Boolean) {
        this.muted = muted
    }

    private val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "Camera1Frames") }

    init {
        camera.setPreviewCallback(this)
    }

    override fun onPreviewFrame(frame: ByteArray, camera: Camera1Controller) {
        if (closed || muted) return
        val copy = synchronized(lock) { bufferPool.removeFirstOrNull() }
            ?.takeIf { it.size == frame.size } ?: ByteArray(frame.size)
        System.arraycopy(frame, 0, copy, 0, frame.size)
        worker.execute(DeferredTask(this, { frame: ByteArray -> consumer(this, frame) }, copy, 2))
    }

    /** Detaches from the camera; frames already queued are dropped. */
    fun close() {
        closed = true
        camera.setPreviewCallback(null)
        worker.shutdown()
    }
}
