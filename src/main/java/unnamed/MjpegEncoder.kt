package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.util.Log
import com.github.sysaza.androidipcamera.StreamingService
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * The MJPEG side of the HTTP server: takes JPEG frames from the camera (FrameHandler k3 and the
 * night stills), hands each to [server] as the latest snapshot and sends it to every connected
 * stream client on one sender thread (FrameSendTask).
 */
class MjpegEncoder(@JvmField val service: StreamingService, private val server: ServerController) {
    /** Bumped for each published frame; a queued send of an older frame is skipped. */
    @JvmField
    val frameSequence = AtomicLong()

    /** The clients of the live stream. */
    @JvmField
    val clients = CopyOnWriteArrayList<ClientConnection>()

    /** When the last camera frame was taken for the stream (FrameHandler's stream_fps pacing). */
    @Volatile
    var lastFrameMs = 0L

    private val onFrame = TypedCallback(server, 0)

    @Volatile
    private var sender: ExecutorService? = null

    @Synchronized
    fun start() {
        if (sender == null) sender = Executors.newSingleThreadExecutor { Thread(it, "MjpegSender") }
    }

    @Synchronized
    fun stop() {
        sender?.shutdownNow()
        sender = null
    }

    /** True while the server runs, so frames are encoded for the stream and the snapshot. */
    fun isStreaming(): Boolean = sender != null

    /**
     * Makes a stream frame from a JPEG: scaled to [width] x [height] (0 keeps the size), rotated
     * by [rotation] degrees and turned grey as asked, at JPEG [quality]. A JPEG that needs none of
     * this is sent as it is.
     */
    fun prepareFrame(jpeg: ByteArray, quality: Int, width: Int, height: Int, grayscale: Boolean, rotation: Int): ByteArray {
        if (!grayscale && rotation % 360 == 0 && (width <= 0 || height <= 0)) return jpeg
        val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return jpeg
        val matrix = Matrix()
        if (width > 0 && height > 0) {
            matrix.postScale(width.toFloat() / decoded.width, height.toFloat() / decoded.height)
        }
        matrix.postRotate(rotation.toFloat())
        var bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        if (grayscale) {
            val grey = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) }) }
            Canvas(grey).drawBitmap(bitmap, 0f, 0f, paint)
            bitmap = grey
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), out)
        return out.toByteArray()
    }

    /** Keeps [frame] as the snapshot and queues it for the stream clients. */
    fun publishFrame(frame: ByteArray) {
        val executor = sender ?: return
        onFrame.invoke(frame)
        val sequence = frameSequence.incrementAndGet()
        if (clients.isEmpty()) return
        try {
            executor.execute(FrameSendTask(sequence, this, clients, frame, server))
        } catch (e: Exception) {
            // The sender was stopped meanwhile.
        }
    }

    /** A frame could not be encoded for lack of memory: the cached snapshot is let go. */
    fun handleOutOfMemory(where: String) {
        Log.w("MjpegStreamingEncoder", "$where: out of memory, frame dropped")
        server.snapshot = null
    }
}
