package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Log

import com.github.sysaza.androidipcamera.StreamingService

import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Captures JPEG night stills and feeds them to the motion monitor and the MJPEG and H.264 encoders while a night profile remains active. */
class NightCaptureJob(
    private val profile: CaptureController,
    private val service: StreamingService,
    private val profileId: Int,
) {
    /**
     * Counts consecutive null stills; it is cleared after every frame that gets past the failure
     * check, so only back-to-back failures reach the limit of two.
     */
    private var nightFailures = 0
    /**
     * Captured once at the start of run, so the one-frame-per-second rate check below applies only
     * when the profile is a NightModeCapture.
     */
    private var nightProfile = false
    private var frameCount = 0
    /**
     * Last encodedFrames value seen from the H.264 streamer, used to spot progress by comparing
     * against the next reading.
     */
    private var encoderFrames = 0L
    private var lastFrameTime = 0L
    /**
     * Start of the current ten-second window for the rate check, in elapsedRealtime milliseconds.
     */
    private var windowStart = 0L

    /**
     * Resets all counters and timers, then captures stills until the scope ends, streaming stops,
     * another profile becomes active or night stills are switched off; it returns early after
     * posting a ServiceNotice when capture or encoding falls behind.
     */
    suspend fun run(scope: CoroutineScope) {
        nightProfile = profile is NightModeCapture
        encoderFrames = service.h264Streamer?.stats?.encodedFrames ?: 0L
        lastFrameTime = SystemClock.elapsedRealtime()
        windowStart = lastFrameTime
        nightFailures = 0
        frameCount = 0

        while (scope.isActive && service.isStreaming && profileId == service.activeProfileId && service.isNightStillsActive()) {
            // The request is handed the latch and a one-slot array; the loop blocks up to 16 s on
            // the latch and then reads slot 0, so a timeout or an interrupted wait leaves a null
            // frame that counts as a failure.
            val latch = CountDownLatch(1)
            val ref = arrayOfNulls<ImageData>(1)
            service.launchTask(NightStillRequest(0, profileId, service, profile, latch, ref))
            try {
                latch.await(16, TimeUnit.SECONDS)
            } catch (_: Exception) {
            }
            val frame = ref[0]
            // The wait can last up to 16 s, so cancellation and profile changes are checked again
            // before the frame is used.
            if (!scope.isActive || profileId != service.activeProfileId) return
            if (frame == null) {
                if (!scope.isActive || profileId != service.activeProfileId) return
                nightFailures++
                Log.w("StreamingService", "Night capture failed ($nightFailures/2)")
                // The first failure waits 2 s and retries; the second in a row posts a notice and
                // ends the job.
                if (nightFailures < 2) {
                    delay(2000)
                    continue
                }
                service.launchTask(
                    ServiceNotice(
                        profileId, service,
                        "Night stills are not working on ${service.cameraName ?: service.cameraDisplayName()}; keeping the night profile on live video",
                        null
                    )
                )
                return
            }

            // Night stills may have been switched off while the capture was running.
            if (!service.isNightStillsActive()) {
                return
            }
            val bytes = frame.jpeg

            // Feed a downscaled luma frame to the motion monitor, at most every 200 ms.
            val motion = service.motionMonitor
            if (motion != null) {
                synchronized(motion) {
                    if (motion.isEnabled()) {
                        try {
                            val now = System.currentTimeMillis()
                            // Uses wall-clock time stored on the monitor, so the 200 ms limit is
                            // shared with anything else that updates lastFrameMillis under the
                            // same lock.
                            if (now - motion.lastFrameMillis >= 200) {
                                motion.lastFrameMillis = now
                                val bounds = BitmapFactory.Options()
                                // A bounds-only decode reads the JPEG's width and height without
                                // allocating pixels.
                                bounds.inJustDecodeBounds = true
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                                var sampleSize = 1
                                // Doubles the sample size until both sides fit 320x180, for
                                // example 4000x3000 stops at 32 (125x93), because 16 still leaves
                                // a height of 187.
                                while (bounds.outWidth / sampleSize > 320 || bounds.outHeight / sampleSize > 180) {
                                    sampleSize = sampleSize shl 1
                                }
                                val options = BitmapFactory.Options()
                                options.inSampleSize = sampleSize
                                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                                if (bitmap != null) {
                                    try {
                                        val width = bitmap.width
                                        val height = bitmap.height
                                        // Decoded frames smaller than 48x27 are skipped without
                                        // reaching the detector.
                                        if (width >= 48 && height >= 27) {
                                            val pixels = IntArray(width * height)
                                            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
                                            val luma = ByteArray(pixels.size)
                                            for (index in pixels.indices) {
                                                val pixel = pixels[index]
                                                // Integer weights 29, 150 and 77 for blue, green and
                                                // red add up to 256, so shifting right by 8 keeps
                                                // the result in 0..255; a white pixel gives
                                                // 255*256>>8 = 255.
                                                luma[index] = (((pixel and 0xff) * 29 +
                                                    ((pixel shr 8 and 0xff) * 150 + (pixel shr 16 and 0xff) * 77)) shr 8).toByte()
                                            }
                                            if (motion.isEnabled()) {
                                                motion.detector.processFrame(LumaPlane(luma, 0), width, height, width, 1, now)
                                            }
                                        }
                                    } finally {
                                        // Recycling in finally frees the bitmap even when
                                        // getPixels or the detector throws.
                                        bitmap.recycle()
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.w("MotionMonitor", "motion JPEG frame skipped: ${e.message}")
                        }
                    }
                }
            }

            val size = service.resolution
            // Without a known resolution, 0x0 is passed to both encoders.
            val streamWidth = size?.width ?: 0
            val streamHeight = size?.height ?: 0

            if (service.mjpegEncoder?.isStreaming() == true) {
                val mjpeg = service.mjpegEncoder
                // The property is read into a local and checked again so the same instance is used
                // for prepare and publish.
                if (mjpeg != null && mjpeg.isStreaming()) {
                    try {
                        val encoderService = mjpeg.service
                        val quality = CameraRecordingUtils.getJpegQuality(encoderService)
                        val grayscale = CameraRecordingUtils.isNightGrayscale(encoderService)
                        mjpeg.publishFrame(mjpeg.prepareFrame(bytes, quality, streamWidth, streamHeight, grayscale, frame.rotation))
                    } catch (e: OutOfMemoryError) {
                        mjpeg.handleOutOfMemory("processJpegFrame")
                    } catch (e: Exception) {
                        ErrorReporter.logError("processJpegFrame: ", e.message, "MjpegStreamingEncoder")
                    }
                }
            }

            val encoder = service.h264Streamer
            if (encoder != null && encoder.isRunning()) {
                encoder.encodeJpeg(bytes, streamWidth, streamHeight, frame.rotation)
                val now = SystemClock.elapsedRealtime()
                val stats = encoder.stats
                val current = stats?.encodedFrames ?: 0L
                // frameCount counts loop passes in which the encoder's counter advanced, not the
                // number of frames encoded.
                if (current > encoderFrames) {
                    frameCount++
                    encoderFrames = current
                    lastFrameTime = now
                }
                // The rate check applies only to NightModeCapture profiles.
                if (nightProfile) {
                    val elapsed = now - windowStart
                    if (elapsed >= 10000) {
                        // For example, 8 passes with progress over 10,000 ms give 0.8 fps, which
                        // is below 1.0, so the job posts a notice and stops.
                        val fps = frameCount * 1000.0 / elapsed.coerceAtLeast(1)
                        if (fps < 1.0) {
                            service.launchTask(
                                ServiceNotice(
                                    profileId, service,
                                    "CameraX night stills are only producing ${String.format(Locale.US, "%.1f", fps)} fps; using live video",
                                    null
                                )
                            )
                            return
                        }
                        // A window that meets the rate starts a fresh window from now.
                        windowStart = now
                        frameCount = 0
                    }
                }
                // Ten seconds without any rise in encodedFrames counts as a stall, whatever the
                // profile type.
                if (now - lastFrameTime >= 10000) {
                    service.launchTask(
                        ServiceNotice(
                            profileId, service, "Night stills are not producing H.264 frames; using live video",
                            null
                        )
                    )
                    return
                }
            } else {
                // While the encoder is not running, the stall and rate windows keep restarting;
                // setting encoderFrames to 0 makes any count above zero count as progress once it
                // runs.
                lastFrameTime = SystemClock.elapsedRealtime()
                windowStart = lastFrameTime
                frameCount = 0
                encoderFrames = 0
            }

            nightFailures = 0
            // The 100 ms pause sets the shortest gap between still requests.
            delay(100)
        }
    }
}
