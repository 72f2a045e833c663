package unnamed

import androidx.camera.core.CameraSelector
import androidx.camera.extensions.ExtensionMode
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider

import com.google.common.util.concurrent.ListenableFuture

/**
 * Kind 0: CameraX's extensions arrived for a night still session: the camera's NIGHT extension is
 * bound where it has one, else the best other night mode (NightModeCapture.bindAutoMode).
 */
class ExtensionBindTask(
    private val capture: NightModeCapture,
    private val callback: NightCaptureCallback,
    private val managerFuture: ListenableFuture<ExtensionsManager>,
    private val selector: CameraSelector,
    private val provider: ProcessCameraProvider,
    private val kind: Byte,
) : Runnable {
    override fun run() {
        val manager = try {
            managerFuture.get()
        } catch (e: Exception) {
            LogUtils.logPrefixed("extensions: ", e.message, "NightModeCapture")
            null
        }
        if (manager != null && manager.isExtensionAvailable(selector, ExtensionMode.NIGHT)) {
            capture.bindMode(provider, manager.getExtensionEnabledCameraSelector(selector, ExtensionMode.NIGHT),
                NightMode.EXTENSION, callback)
        } else {
            capture.bindAutoMode(provider, selector, callback)
        }
    }
}
