package unnamed

import androidx.camera.core.ImageCapture

import kotlin.jvm.internal.Ref

/**
 * A still that DeferredTask kind 4 asked for: run (kind 1) takes the picture into memory, and
 * CaptureCallback hands its JPEG bytes on unless the 4 s timeout ([completed]) already did.
 */
class PendingCapture(
    private val completed: Ref.BooleanRef,
    private val imageCapture: ImageCapture,
    private val binding: CameraBinding,
    private val callback: FrameHandler,
    private val kind: Int,
) : Runnable {
    override fun run() {
        try {
            imageCapture.takePicture(binding.callbackExecutor, CaptureCallback(completed, binding, callback))
        } catch (e: Exception) {
            CameraBinding.finishCapture(completed, binding, callback, binding.latestAnalysisFrame())
        }
    }
}
