package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.view.Surface

import androidx.preference.PreferenceManager

/**
 * One H.264 stream of the camera: encodes the camera's NV21 frames, scaled down by [scale], with
 * a [H264HardwareEncoder] encoder that starts with the first frame at that size and hands its frames to
 * [output].
 */
class VideoEncoder(
    private val context: Context,
    private val scale: Int,
    private val output: FrameCallback,
    private val log: (String) -> Unit,
) {
    /** The running encoder; null while stopped. */
    @Volatile
    var encoder: H264HardwareEncoder? = null
        private set

    val isActive: Boolean
        get() = encoder != null

    private val overlay = OverlayCache(context)
    private var failedSize: Pair<Int, Int>? = null
    private var scaled = ByteArray(0)

    /** The encoder's input surface while the CameraX GL pipe feeds it; null in YUV mode. */
    @Volatile
    var inputSurface: Surface? = null
        private set

    /** Starts the encoder fed through its input surface (the GL pipe draws into it); null if it failed. */
    @Synchronized
    fun startSurface(width: Int, height: Int): Surface? {
        stop()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val fps = prefs.getString("stream_fps", "30")?.toIntOrNull() ?: 30
        val current = H264HardwareEncoder(output, log, overlay)
        return try {
            current.start(width, height, fps, CameraRecordingUtils.encoderConfig(prefs, width, height, fps), true)
                .also { encoder = current; inputSurface = it }
        } catch (e: Exception) {
            log("H.264 surface encoder failed to start: ${e.message}")
            null
        }
    }

    /** null: back to YUV mode, the surface encoder stops and the next camera frame starts one. */
    @Synchronized
    fun setInputSurface(surface: Surface?) {
        if (surface == null && inputSurface != null) stop()
        inputSurface = surface
    }

    /** Encodes one frame of [source], (re)starting the encoder when the frame size changed. */
    @Synchronized
    fun onFrame(source: PreviewFrameQueue, frame: ByteArray) {
        // The GL pipe feeds the surface encoder.
        if (inputSurface != null) return
        // Even sizes keep the 2x2 chroma blocks whole.
        val width = source.width / scale and 1.inv()
        val height = source.height / scale and 1.inv()
        var current = encoder
        if (current != null && (current.width != width || current.height != height)) {
            stop()
            current = null
        }
        if (current == null) {
            if (failedSize == width to height) return
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val fps = prefs.getString("stream_fps", "30")?.toIntOrNull() ?: 30
            current = H264HardwareEncoder(output, log, overlay)
            try {
                current.start(width, height, fps, CameraRecordingUtils.encoderConfig(prefs, width, height, fps))
            } catch (e: Exception) {
                failedSize = width to height
                log("H.264 encoder failed to start: ${e.message}")
                return
            }
            encoder = current
        }
        current.encode(if (scale == 1) frame else scaleDown(frame, source.width, source.height, width, height),
            System.nanoTime() / 1000L)
    }

    /** Takes every [scale]-th sample of an NV21 frame, chroma pairs alike. */
    private fun scaleDown(frame: ByteArray, srcWidth: Int, srcHeight: Int, width: Int, height: Int): ByteArray {
        val size = width * height * 3 / 2
        if (scaled.size != size) scaled = ByteArray(size)
        for (y in 0 until height) {
            val row = y * scale * srcWidth
            for (x in 0 until width) scaled[y * width + x] = frame[row + x * scale]
        }
        val srcChroma = srcWidth * srcHeight
        val chroma = width * height
        for (y in 0 until height / 2) {
            val row = srcChroma + y * scale * srcWidth
            for (x in 0 until width / 2) {
                val from = row + x * scale * 2
                scaled[chroma + y * width + x * 2] = frame[from]
                scaled[chroma + y * width + x * 2 + 1] = frame[from + 1]
            }
        }
        return scaled
    }

    fun requestKeyFrame() {
        encoder?.requestKeyFrame()
    }

    @Synchronized
    fun stop() {
        encoder?.stop()
        encoder = null
        inputSurface = null
        failedSize = null
    }

    /** The running encoder (encodedFrames counts what it gave); null while stopped. */
    val stats: H264HardwareEncoder?
        get() = encoder

    /** Whether the encoder runs, so that the night stills go into its stream. */
    fun isRunning(): Boolean = encoder != null

    /**
     * Encodes a night still as one frame: the JPEG turned upright by [rotation] and scaled to the
     * running encoder's size, the stream's ([width] x [height] at full size).
     */
    @Synchronized
    fun encodeJpeg(jpeg: ByteArray, width: Int, height: Int, rotation: Int) {
        val current = encoder ?: return
        val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return
        val w = current.width
        val h = current.height
        val upright = if (rotation % 360 == 0) decoded else
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
        val pixels = IntArray(w * h)
        Bitmap.createScaledBitmap(upright, w, h, true).getPixels(pixels, 0, w, 0, 0, w, h)
        // NV21: the luma plane, then V,U pairs of each 2x2 block (its top-left pixel).
        val nv21 = ByteArray(w * h * 3 / 2)
        for (i in pixels.indices) {
            val p = pixels[i]
            nv21[i] = StreamUtils.rgbToY(p shr 16 and 0xff, p shr 8 and 0xff, p and 0xff).coerceIn(0, 255).toByte()
        }
        for (y in 0 until h / 2) {
            for (x in 0 until w / 2) {
                val p = pixels[y * 2 * w + x * 2]
                val at = w * h + y * w + x * 2
                nv21[at] = StreamUtils.rgbToCr(p shr 16 and 0xff, p shr 8 and 0xff, p and 0xff).coerceIn(0, 255).toByte()
                nv21[at + 1] = StreamUtils.rgbToCb(p shr 16 and 0xff, p shr 8 and 0xff, p and 0xff).coerceIn(0, 255).toByte()
            }
        }
        current.encode(nv21, System.nanoTime() / 1000L)
    }
}
