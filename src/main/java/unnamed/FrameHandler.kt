/*
 * Runs one of two callbacks, chosen by kind. Kind 0x03 takes an NV21 preview frame and passes it
 * in turn to a brightness sampler, the MJPEG encoder and the motion detector. Each of these stages
 * is throttled by its own stored timestamp, and the encoder and motion stages are skipped when
 * their object is null. Any other kind writes the value into slot 0 of an array and releases a
 * latch, so that a thread blocked on that latch can read a single byte-array result. The fields
 * first and second hold the objects each kind needs and are cast on every call.
 */
package unnamed

import android.util.Log
import androidx.preference.PreferenceManager
import com.github.sysaza.androidipcamera.StreamingService
import java.util.Arrays
import java.util.concurrent.CountDownLatch
import kotlin.math.max
import kotlin.math.min

class FrameHandler(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val kind: Byte,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        return when (kind.toInt()) {
            0x03 -> {
                val frameQueue = first as PreviewFrameQueue
                val service = second as StreamingService
                val frame = value as ByteArray

                // 1) night light brightness sample, at most once per second
                val width = frameQueue.width
                val height = frameQueue.height
                val now = System.currentTimeMillis()
                run sample@{
                    // The NV21 luma plane is the first width * height bytes, so this check keeps
                    // every sampled index in range; a 640 x 480 frame needs at least 307200 bytes.
                    if (width > 0 && height > 0 && frame.size >= width * height) {
                        // The test and the update run under one shared lock, so across threads
                        // only the first frame in each one-second window is sampled and the rest
                        // return here.
                        synchronized(NightLightMeter.lock) {
                            if (now - NightLightMeter.lastAnalysisMillis < 1000L) {
                                return@sample
                            }
                            NightLightMeter.lastAnalysisMillis = now
                        }
                        // Average luma over a coarse grid of samples
                        val stepX = max(1, width / 64)
                        val stepY = max(1, height / 36)
                        var sum = 0L
                        var count = 0
                        var y = 0
                        while (y < height) {
                            val row = y * width
                            var x = 0
                            while (x < width) {
                                // Bytes are signed, so masking with 0xff maps them to 0..255;
                                // without the mask, pixels above 127 would be counted as negative.
                                sum += (frame[row + x].toInt() and 0xff).toLong()
                                count++
                                x += stepX
                            }
                            y += stepY
                        }
                        if (count > 0) {
                            // The average passed here is a luma value from 0 to 255.
                            NightLightMeter.updateLuminance(sum.toFloat() / count, now, null, 8)
                        }
                    }
                }

                // 2) MJPEG frame encoding
                val encoder = service.mjpegEncoder
                if (encoder != null) {
                    val frameWidth = frameQueue.width
                    val frameHeight = frameQueue.height
                    val context = encoder.service
                    if (encoder.isStreaming()) {
                        try {
                            val fpsSetting = PreferenceManager.getDefaultSharedPreferences(context)
                                .getString("stream_fps", "30")
                            // A missing or non-numeric setting falls back to 30, and values are
                            // clamped to 1..60. For example, "120" gives 60 fps and a 16 ms
                            // interval, and "abc" gives 33 ms.
                            val fps = (fpsSetting?.toIntOrNull() ?: 30).coerceIn(1, 60).toLong()
                            var frameIntervalMs = 33L
                            try {
                                frameIntervalMs = 1000L / fps
                            } catch (e: Exception) {
                            }
                            val frameTime = System.currentTimeMillis()
                            // Frames that arrive before the interval has passed are not encoded;
                            // at 10 fps, a frame 50 ms after the last encoded one is dropped. The
                            // time is stored before encoding, so a failed encode still uses up its
                            // slot.
                            if (frameTime - encoder.lastFrameMs >= frameIntervalMs) {
                                encoder.lastFrameMs = frameTime
                                if (StreamPrefs.isGrayscale(context)) {
                                    // Neutral chroma turns the NV21 frame grey
                                    val lumaSize = frameWidth * frameHeight
                                    // In NV21, interleaved V and U bytes, half the size of the
                                    // luma plane, follow the luma plane; for 640 x 480 the fill
                                    // covers 307200 up to 460800, capped at frame.size. -128 is
                                    // byte 0x80, which is 128 unsigned. The fill writes into frame
                                    // itself, so the motion stage below receives the changed
                                    // frame.
                                    val chromaEnd = min(lumaSize / 2 + lumaSize, frame.size)
                                    if (chromaEnd > lumaSize) {
                                        Arrays.fill(frame, lumaSize, chromaEnd, (-128).toByte())
                                    }
                                }
                                val quality = StreamPrefs.jpegQuality(context)
                                // The overlay goes into a copy: the other consumers get the frame as taken.
                                val overlay = service.mjpegOverlay.get(frameWidth, frameHeight)
                                // Without an overlay the frame is encoded as it is, with no copy.
                                val image = if (overlay == null) frame else frame.copyOf().also {
                                    StreamUtils.drawOverlayNv21(it, frameWidth, frameHeight, overlay)
                                }
                                val jpeg = ImageConverter.nv21ToJpeg(image, frameWidth, frameHeight, quality)
                                encoder.publishFrame(encoder.prepareFrame(jpeg, quality, 0, 0, false, 0))
                            }
                        } catch (e: OutOfMemoryError) {
                            encoder.handleOutOfMemory("processNv21Frame")
                        } catch (e: Exception) {
                            CommonUtils.logMessage("processNv21Frame: ", e.message, "MjpegStreamingEncoder")
                        }
                    }
                }

                // 3) motion detection
                val monitor = service.motionMonitor
                if (monitor != null) {
                    val frameWidth = frameQueue.width
                    val frameHeight = frameQueue.height
                    // The enabled check and the timestamp are read and written while the monitor's
                    // lock is held.
                    synchronized(monitor) {
                        if (monitor.isEnabled()) {
                            try {
                                val frameTime = System.currentTimeMillis()
                                // This limits detection to at most one frame every 200 ms, which
                                // is five per second.
                                if (frameTime - monitor.lastFrameMillis >= 200L) {
                                    monitor.lastFrameMillis = frameTime
                                    monitor.detector.processFrame(
                                        LumaPlane(frame, 1), frameWidth, frameHeight, frameWidth, 1, frameTime
                                    )
                                }
                            } catch (e: Exception) {
                                // The timestamp was already updated, so after a failure the next
                                // frame still waits 200 ms.
                                Log.w("MotionMonitor", "motion frame skipped: " + e.message)
                            }
                        }
                    }
                }
                Unit
            }
            else -> {
                val result = first as Array<ByteArray?>
                val latch = second as CountDownLatch
                // A null value is stored as null. The write comes before countDown, and
                // CountDownLatch makes it visible to any thread that returns from await.
                result[0] = value as ByteArray?
                latch.countDown()
                Unit
            }
        }
    }
}
