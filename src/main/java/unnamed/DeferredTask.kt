package unnamed

import android.util.Log

import androidx.camera.core.CameraSelector
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.atomic.AtomicBoolean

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
     * ClassCastException only here, not when the task is built.
     */
    override fun run() {
        when (kind.toInt()) {
            11 -> {
                // Timeout path: finishes the capture with a null result.
                Log.w("NightModeCapture", "capture timed out")
                @Suppress("UNCHECKED_CAST")
                NightModeCapture.completeOnce(
                    first as AtomicBoolean,
                    second as NightModeCapture,
                    third as (Any?) -> Unit,
                    null
                )
            }
        }
    }
}
