package unnamed

import android.util.Log

import androidx.camera.core.ImageCapture

import com.google.common.util.concurrent.ListenableFuture

import kotlin.jvm.internal.Ref

/**
 * Runnable that performs one of several deferred actions, chosen by [kind],
 * on the three captured values.
 */
class DeferredTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Byte,
) : Runnable {

    /**
     * Each kind expects fixed types in first, second and third. A mismatch throws
     * ClassCastException only here, not when the task is built. The library-only kinds are in
     * src/excluded/java/unnamed/DeferredTask.kt; other kinds do nothing.
     */
    override fun run() {
        when (kind.toInt()) {
            2 -> {
                val audioBufferQueue = first as AudioBufferQueue
                val frameHandler = second as (ByteArray) -> Unit
                val recycleByteArray = third as ByteArray
                // The buffer goes back to the pool even if the queue is closed or the handler
                // throws, so no buffer leaves the pool.
                try {
                    if (!audioBufferQueue.closed) {
                        frameHandler.invoke(recycleByteArray)
                    }
                } finally {
                    // The pool is only touched under audioBufferQueue.lock.
                    synchronized(audioBufferQueue.lock) {
                        // Return the buffer to the pool
                        audioBufferQueue.bufferPool.addLast(recycleByteArray)
                    }
                }
            }
            4 -> {
                val binding = first as CameraBinding
                val callback = second as FrameHandler
                val imageCapture = third as ImageCapture
                // A released binding answers null at once and posts no timeout.
                if (binding.released) {
                    callback.invoke(null)
                } else {
                    val paused =
                        Ref.BooleanRef()
                    // Kind 5 runs after 4000 ms with the same flag; if the flag is still false by
                    // then, it finishes with the latest analysis frame instead.
                    binding.handler.postDelayed(DeferredTask(paused, binding, callback, 5), 4000L)
                    val pending = PendingCapture(paused, imageCapture, binding, callback, 1)
                    var settable: ListenableFuture<Void>? = null
                    val targetZoom = binding.zoomRatio
                    if (targetZoom != null) {
                        val zoomFactor = targetZoom.toFloat()
                        try {
                            // The capture waits for this zoom future when it is non-null.
                            settable = binding.camera?.cameraControl?.setZoomRatio(zoomFactor)
                        } catch (e: Exception) {
                            // When setZoomRatio throws, settable stays null, so the capture runs
                            // right away at the current zoom.
                            binding.retrySetZoom(zoomFactor, 10)
                        }
                    }
                    // With a zoom future, the capture starts on callbackExecutor once the future
                    // completes; with no zoom ratio, or after a failed call, it runs on this
                    // thread.
                    if (settable != null) {
                        settable.addListener(pending, binding.callbackExecutor)
                    } else {
                        pending.run()
                    }
                }
            }
            5 -> {
                val didFallback = first as Ref.BooleanRef
                val cameraBinding = second as CameraBinding
                val handler = third as FrameHandler
                // A true flag means the capture already finished, so the timeout does nothing.
                if (!didFallback.element) {
                    Log.w("CameraXCapture", "capture timeout — falling back to analysis frame")
                    CameraBinding.finishCapture(
                        didFallback, cameraBinding, handler, cameraBinding.latestAnalysisFrame()
                    )
                }
            }
        }
    }
}
