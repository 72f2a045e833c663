/*
 * Runs camera work that is posted to handlers and executors for later. The value of kind selects
 * which branch casts the three values and acts on them. Kind 2 hands a preview buffer to a handler
 * and returns it to the pool. Kind 4 starts a still capture and posts a kind-5 instance of this
 * class as a 4000 ms timeout that shares one BooleanRef with the capture. Kind 11 reports a
 * night-mode timeout, and kind 12 chooses a camera and binds night mode.
 */
package unnamed

import android.util.Log

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.atomic.AtomicBoolean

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
     * ClassCastException only here, not when the task is built. Other kinds do nothing.
     */
    override fun run() {
        when (kind.toInt()) {
            2 -> {
                val frameQueue = first as PreviewFrameQueue
                val frameHandler = second as (ByteArray) -> Unit
                val buffer = third as ByteArray
                // The finally returns the buffer both when the queue is already closed and when
                // the handler throws, so each buffer goes back to the pool.
                try {
                    if (!frameQueue.closed) {
                        frameHandler.invoke(buffer)
                    }
                } finally {
                    // The pool is only touched under frameQueue.lock.
                    synchronized(frameQueue.lock) {
                        // Return the buffer to the pool
                        frameQueue.bufferPool.addLast(buffer)
                    }
                }
            }
            4 -> {
                val binding = first as CameraBinding
                val callback = second as FrameHandler
                val imageCapture = third as ImageCapture
                // A released binding answers at once with null and posts no timeout.
                if (binding.released) {
                    callback.invoke(null)
                } else {
                    val completed =
                        Ref.BooleanRef()
                    // Posted before the zoom or the capture starts, so a hung zoom future still
                    // leads to the timeout branch after 4 seconds.
                    binding.handler.postDelayed(DeferredTask(completed, binding, callback, 5), 4000L)
                    // Shares the same completed flag the timeout checks.
                    val pending = PendingCapture(completed, imageCapture, binding, callback, 1)
                    var zoomFuture: ListenableFuture<Void>? = null
                    val targetZoom = binding.zoomRatio
                    // A null zoomRatio means no zoom change, so the capture runs at once.
                    if (targetZoom != null) {
                        val zoomFactor = targetZoom.toFloat()
                        try {
                            // A null camera or cameraControl also leaves zoomFuture null, with the
                            // same result.
                            zoomFuture = binding.camera?.cameraControl?.setZoomRatio(zoomFactor)
                        } catch (e: Exception) {
                            // When setZoomRatio throws, zoomFuture stays null, so the capture runs
                            // right away at the current zoom.
                            binding.retrySetZoom(zoomFactor, 10)
                        }
                    }
                    if (zoomFuture != null) {
                        // addListener fires when the future completes, whether it succeeds or
                        // fails, so the capture runs in both cases.
                        zoomFuture.addListener(pending, binding.callbackExecutor)
                    } else {
                        pending.run()
                    }
                }
            }
            5 -> {
                val completed = first as Ref.BooleanRef
                val cameraBinding = second as CameraBinding
                val handler = third as FrameHandler
                // The fallback runs only while the flag is still false.
                if (!completed.element) {
                    Log.w("CameraXCapture", "capture timeout — falling back to analysis frame")
                    CameraBinding.finishCapture(
                        completed, cameraBinding, handler, cameraBinding.latestAnalysisFrame()
                    )
                }
            }
            11 -> {
                // Passes null as the result when calling completeOnce.
                Log.w("NightModeCapture", "capture timed out")
                @Suppress("UNCHECKED_CAST")
                NightModeCapture.completeOnce(
                    first as AtomicBoolean,
                    second as NightModeCapture,
                    third as (Any?) -> Unit,
                    null
                )
            }
            12 -> {
                val nightModeCapture = first as NightModeCapture
                val nightCaptureCallback = second as NightCaptureCallback
                val providerFuture = third as ListenableFuture<*>
                // A capture stopped before the provider arrives reports false and binds nothing.
                if (nightModeCapture.stopped) {
                    nightCaptureCallback.invoke(false)
                    return
                }
                try {
                    // get() blocks until the provider future completes; if it fails, the catch
                    // below reports false.
                    val provider = providerFuture.get() as ProcessCameraProvider
                    nightModeCapture.cameraProvider = provider
                    val physicalId = CameraRecordingUtils.resolveCameraId(
                        nightModeCapture.cameraManager, nightModeCapture.cameraId
                    )
                    // Order of choice: the resolved camera id, then the front camera if
                    // frontFacing, otherwise the back camera.
                    val selector: CameraSelector =
                        if (physicalId != null) {
                            CameraSelector.Builder()
                                .addCameraFilter(CameraIdFilter(2, physicalId))
                                .build()
                        } else if (nightModeCapture.frontFacing) {
                            CameraSelector.DEFAULT_FRONT_CAMERA
                        } else {
                            CameraSelector.DEFAULT_BACK_CAMERA
                        }

                    val mode = CameraRecordingUtils.getCameraNightMode(
                        nightModeCapture.cameraManager, nightModeCapture.cameraId
                    )
                    // EXTENSION mode first needs an ExtensionsManager, which is fetched
                    // asynchronously; ExtensionBindTask continues on mainExecutor once it is
                    // ready. Every other mode binds directly.
                    if (mode == NightMode.EXTENSION) {
                        val extensionsManagerFuture =
                            ExtensionsManager.getInstanceAsync(nightModeCapture.context, provider)
                        extensionsManagerFuture.addListener(
                            ExtensionBindTask(
                                nightModeCapture, nightCaptureCallback,
                                extensionsManagerFuture, selector, provider, 0
                            ), nightModeCapture.mainExecutor
                        )
                    } else {
                        nightModeCapture.bindMode(provider, selector, mode, nightCaptureCallback)
                    }
                } catch (e: Exception) {
                    // Any exception in lookup, selection or binding is logged with the "start: "
                    // prefix and reported as false.
                    LogUtils.logPrefixed("start: ", e.message, "NightModeCapture")
                    nightCaptureCallback.invoke(false)
                }
            }
        }
    }
}
