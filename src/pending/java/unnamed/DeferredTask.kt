package unnamed

import android.util.Log

import androidx.camera.camera2.internal.Camera2CameraControlImpl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProcessor
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.Timebase
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.InternalImageProcessor
import androidx.camera.core.processing.SurfaceEdge
import androidx.camera.core.processing.SurfaceProcessorNode
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.video.internal.audio.AudioSource
import androidx.camera.video.internal.audio.AudioStream
import androidx.camera.video.internal.audio.BufferedAudioStream
import androidx.camera.video.internal.encoder.EncoderImpl
import androidx.concurrent.futures.CallbackToFutureAdapter

import unnamed.ListenableFuture

import java.util.concurrent.Executor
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
            12 -> {
                val nightModeCapture = first as NightModeCapture
                val nightCaptureCallback = second as NightCaptureCallback
                val providerFuture = third as ListenableFuture<*>
                // Stopped before the provider arrived: report failure and bind nothing.
                if (nightModeCapture.stopped) {
                    nightCaptureCallback.invoke(false)
                    return
                }
                try {
                    // get() throws if the provider future failed; the catch below reports that as
                    // false.
                    val provider = providerFuture.get() as ProcessCameraProvider
                    nightModeCapture.cameraProvider = provider
                    val physicalId = CameraRecordingUtils.resolveCameraId(
                        nightModeCapture.cameraManager, nightModeCapture.cameraId
                    )
                    // Order of choice: the resolved camera id, then the front camera if
                    // flashSupported, otherwise the back camera.
                    val selector: CameraSelector =
                        if (physicalId != null) {
                            CameraSelector.Builder()
                                .addCameraFilter(CameraIdFilter(2, physicalId))
                                .build()
                        } else if (nightModeCapture.flashSupported) {
                            CameraSelector.DEFAULT_FRONT_CAMERA
                        } else {
                            CameraSelector.DEFAULT_BACK_CAMERA
                        }

                    val mode = CameraRecordingUtils.getCameraNightMode(
                        nightModeCapture.cameraManager, nightModeCapture.cameraId
                    )
                    // Extension mode first needs ExtensionsManager, which arrives asynchronously;
                    // binding then continues in ExtensionBindTask on mainExecutor.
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
                    LogUtils.logPrefixed("start: ", e.message, "NightModeCapture")
                    nightCaptureCallback.invoke(false)
                }
            }
        }
    }
}
