/*
 * Receives a CameraX still capture, copies the first plane's bytes and passes them to
 * CameraBinding.finishCapture with the shared completion flag. If the read fails it passes null,
 * and if the capture fails it passes the latest analysis frame instead.
 */
package unnamed

import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import kotlin.jvm.internal.Ref

class CaptureCallback(
    private val completed: Ref.BooleanRef,
    private val capture: CameraBinding,
    private val callback: FrameHandler
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(proxy: ImageProxy) {
        val bytes = try {
            val buffer = proxy.planes[0].buffer
            ByteArray(buffer.remaining()).also { buffer.get(it) }
        } catch (e: Exception) {
            Log.e("CameraXCapture", "read: ${e.message}")
            null
        } finally {
            // Closing in finally releases the proxy even when copying its buffer throws.
            proxy.close()
        }
        CameraBinding.finishCapture(completed, capture, callback, bytes)
    }

    override fun onError(exception: ImageCaptureException) {
        Log.e("CameraXCapture", "capture: ${exception.message}")
        // The analysis frame stands in for the failed still, so the callback still gets an image
        // when one is available.
        val fallback = capture.latestAnalysisFrame()
        CameraBinding.finishCapture(completed, capture, callback, fallback)
    }
}
