package unnamed

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Size

import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat

import com.github.sysaza.androidipcamera.StreamingService

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.jvm.internal.Ref

/**
 * The CameraX capture ("CameraXCapture" in its logs): DispatchTask kind 12 binds image analysis, a
 * still capture and the previews (the on-screen one, and the H.264 GL pipe's) of the camera
 * [source] names to the service's lifecycle; stills go through DeferredTask kinds 4 and 5, with the
 * latest analysis frame as the fallback. It is also the open camera's [CameraControls].
 */
class CameraBinding(
    @JvmField val context: StreamingService,
    source: CameraInfoSource,
    /** The wanted frame size. */
    @JvmField val frameSize: Size,
    @JvmField val demand: CameraDemand,
    @JvmField val targetFps: Int,
    /** The on-screen preview; null while it is detached. */
    @JvmField val surfaceProvider: Preview.SurfaceProvider?,
) : CameraControls {
    /** camera_id's camera, as the settings name it ("logical" or "logical:physical"). */
    @JvmField val cameraId: String? = source.cameraId
    @JvmField val lensId: String? = source.logicalId
    @JvmField val physicalCameraId: String? = source.physicalId
    @JvmField val useFrontCamera: Boolean = source.facing == "front"

    @JvmField var cameraProvider: ProcessCameraProvider? = null
    @JvmField var sessionConfig: CameraSession? = null
    @JvmField val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "CameraXAnalysis") }
    @JvmField var imageAnalysis: ImageAnalysis? = null
    @JvmField var imageCapture: ImageCapture? = null
    @JvmField var preview: Preview? = null
    /** The H.264 GL pipe's surface; null in the encoder's YUV mode. */
    @JvmField internal var secondarySurfaceProvider: CameraSurfaceProvider? = null
    @JvmField var secondaryPreview: Preview? = null
    @JvmField var cameraSelector: CameraSelector? = null
    @JvmField var camera: Camera? = null

    @Volatile
    @JvmField
    var bound = false

    @Volatile
    @JvmField
    var released = false

    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val callbackExecutor: Executor = ContextCompat.getMainExecutor(context)

    /** The zoom the next still is taken at; null leaves the camera's. */
    @JvmField var zoomRatio: Double? = null

    private val flashSupported: Boolean by lazy { TaskSupplier(1, this)() as Boolean }
    private val frameLock = Any()
    private var latestFrame: ByteArray? = null
    private var latestWidth = 0
    private var latestHeight = 0

    /** What this binding serves; the service keeps it while a new demand [CameraSession.matches] it. */
    fun createSessionConfig() =
        CameraSession(demand, false, secondarySurfaceProvider != null, targetFps, cameraId ?: "default")

    /**
     * The camera's auto-exposure range that ends at [targetFps], the widest one first; null when
     * it has none, which leaves the frame rate to CameraX.
     */
    fun currentFpsRange(): Range<Int>? {
        val manager = context.getSystemService(android.content.Context.CAMERA_SERVICE) as CameraManager
        val ranges = try {
            manager.getCameraCharacteristics(lensId ?: return null)
                .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
        } catch (_: Exception) {
            null
        } ?: return null
        return ranges.filter { it.upper == targetFps }.minByOrNull { it.lower }
    }

    /** Binds the use cases built so far to the service's lifecycle, in place of any earlier ones. */
    fun bindUseCases() {
        val provider = cameraProvider ?: throw IllegalStateException("no camera provider")
        val useCases = listOfNotNull(imageAnalysis, imageCapture, preview, secondaryPreview)
        provider.unbindAll()
        camera = provider.bindToLifecycle(context, cameraSelector!!, *useCases.toTypedArray())
    }

    /** Takes a still (DeferredTask kind 4); [callback] gets its JPEG bytes, or null, once. */
    fun submit(callback: FrameHandler) {
        val capture = imageCapture
        if (capture == null) {
            callback.invoke(null)
            return
        }
        handler.post(DeferredTask(this, callback, capture, 4))
    }

    /** Sets the zoom, again after 200 ms while the camera refuses it, at most [attempts] times. */
    fun retrySetZoom(zoom: Float, attempts: Int) {
        if (attempts <= 0 || released) return
        try {
            camera!!.cameraControl.setZoomRatio(zoom)
        } catch (_: Exception) {
            handler.postDelayed(DelayedCallTask(this, zoom, attempts, 0), 200L)
        }
    }

    /** The latest analysis frame as a JPEG; null before the first frame. */
    fun latestAnalysisFrame(): ByteArray? {
        val (frame, width, height) = synchronized(frameLock) {
            Triple(latestFrame?.clone() ?: return null, latestWidth, latestHeight)
        }
        return ImageConverter.nv21ToJpeg(frame, width, height, 90)
    }

    /** Keeps [image] (YUV_420_888) as NV21 for [latestAnalysisFrame]. */
    fun keepFrame(image: ImageProxy) {
        val width = image.width
        val height = image.height
        synchronized(frameLock) {
            val frame = latestFrame?.takeIf { it.size == width * height * 3 / 2 } ?: ByteArray(width * height * 3 / 2)
            val y = image.planes[0]
            val luma = y.buffer.duplicate()
            for (row in 0 until height) {
                if (y.pixelStride == 1) {
                    luma.position(row * y.rowStride)
                    luma.get(frame, row * width, width)
                } else {
                    for (col in 0 until width) frame[row * width + col] = luma.get(row * y.rowStride + col * y.pixelStride)
                }
            }
            val u = image.planes[1]
            val v = image.planes[2]
            var i = width * height
            for (row in 0 until height / 2) {
                for (col in 0 until width / 2) {
                    frame[i++] = v.buffer.get(row * v.rowStride + col * v.pixelStride)
                    frame[i++] = u.buffer.get(row * u.rowStride + col * u.pixelStride)
                }
            }
            latestFrame = frame
            latestWidth = width
            latestHeight = height
        }
    }

    /** Unbinds this binding's use cases; stills asked for later answer null. */
    fun release() {
        released = true
        bound = false
        val useCases = listOfNotNull(imageAnalysis, imageCapture, preview, secondaryPreview).toTypedArray()
        handler.post { cameraProvider?.unbind(*useCases) }
        analysisExecutor.shutdown()
    }

    override fun isTorchSupported(): Boolean = flashSupported

    override fun setZoom(zoom: Float) {
        zoomRatio = zoom.toDouble()
        retrySetZoom(zoom, 10)
    }

    override fun setExposureCompensation(compensation: Int) {
        camera?.cameraControl?.setExposureCompensationIndex(compensation)
    }

    override fun isTorchEnabled(): Boolean = camera?.cameraInfo?.torchState?.value == TorchState.ON

    override fun setTorch(enabled: Boolean) {
        if (flashSupported) camera?.cameraControl?.enableTorch(enabled)
    }

    /** A distance in diopters focuses there; a negative one focuses continuously again. */
    override fun setFocusDistance(distance: Float) {
        val control = Camera2CameraControl.from(camera?.cameraControl ?: return)
        val options = CaptureRequestOptions.Builder()
        if (distance >= 0f) {
            options.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
            options.setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, distance)
        } else {
            options.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
        }
        control.captureRequestOptions = options.build()
    }

    override fun autoFocus(handler: CaptureResultHandler) {
        submit(FrameHandler(handler.result, handler.latch, 4))
    }

    override fun stop() {
        release()
    }

    companion object {
        /**
         * The device's cameras as the settings name them: each logical camera, then (API 28+) its
         * physical ones as "logical:physical".
         */
        @JvmStatic
        fun cameraSources(manager: CameraManager): List<CameraInfoSource> {
            val sources = ArrayList<CameraInfoSource>()
            for (id in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(id)
                val facing = when (characteristics.get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_FRONT -> "front"
                    CameraCharacteristics.LENS_FACING_EXTERNAL -> "external"
                    else -> "back"
                }
                sources.add(CameraInfoSource(id, id, null, facing, characteristics, characteristics, sources.size))
                if (Build.VERSION.SDK_INT >= 28) {
                    for (physicalId in characteristics.physicalCameraIds) {
                        val physical = manager.getCameraCharacteristics(physicalId)
                        sources.add(CameraInfoSource("$id:$physicalId", id, physicalId, facing, physical, characteristics, sources.size))
                    }
                }
            }
            return sources
        }

        /** camera_id's camera (an id or "logical:physical"); null when the device has none such. */
        @JvmStatic
        fun findSource(manager: CameraManager, cameraId: String): CameraInfoSource? {
            val token = CameraToken(cameraId.substringBefore(':'), cameraId.substringAfter(':', "").ifEmpty { null })
            return cameraSources(manager).firstOrNull { CameraToken(it.logicalId, it.physicalId) == token }
        }

        /** Hands the still's bytes to [callback] once, whether the capture or its timeout ends first. */
        @JvmStatic
        fun finishCapture(completed: Ref.BooleanRef, binding: CameraBinding, callback: FrameHandler, bytes: ByteArray?) {
            synchronized(completed) {
                if (completed.element) return
                completed.element = true
            }
            callback.invoke(bytes)
        }
    }
}
