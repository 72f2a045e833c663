package unnamed

import android.os.SystemClock
import android.util.Log
import androidx.camera.core.ImageProxy
import com.github.sysaza.androidipcamera.StreamingService

/**
 * One handler class serves several callbacks. The kind value picks the branch, and value must have
 * the type that branch casts to, or the cast throws ClassCastException.
 */
class StreamEventHandler(
    @JvmField val service: StreamingService,
    @JvmField val kind: Byte,
) : Function1<Any?, Any?> {
    override operator fun invoke(value: Any?): Any? = when (kind.toInt()) {
        0 -> (value as String).let { text ->
            Log.i("StreamingService", "ONVIF: $text")
            service.logCallback?.invoke("ONVIF: $text")
            Unit
        }
        1 -> (value as String).let { message ->
            Log.i("StreamingService", "Server: $message")
            service.logCallback?.invoke(message)
            Unit
        }
        2 -> {
            // Only false acts: every connected stream client is closed. True does nothing.
            if (!(value as Boolean)) {
                service.streamServer?.clients?.forEach { it.close() }
            }
            Unit
        }
        3 -> (value as String).let { message ->
            Log.i("StreamingService", "H264: $message")
            service.logCallback?.invoke(message)
            Unit
        }
        4 -> (value as String).let { message ->
            Log.i("StreamingService", "MJPEG: $message")
            service.logCallback?.invoke(message)
            Unit
        }
        5 -> StreamingService.onStateChanged(service, value as Boolean)
        6 -> (value as String).let { message ->
            Log.i("StreamingService", "RTSP: $message")
            service.logCallback?.invoke(message)
            Unit
        }
        7 -> {
            val streamType = value as StreamType
            val videoEncoder = service.subEncoder
            // The sub encoder is used only when SUB is asked for and it exists. Every other case
            // falls back to the main H.264 encoder, if there is one.
            if (streamType == StreamType.SUB && videoEncoder != null) {
                videoEncoder.requestKeyFrame()
            } else service.h264Streamer?.encoder?.requestKeyFrame()
            Unit
        }
        8 -> service.handleCommand(value as String)
        9 -> (value as String).let { message ->
            Log.i("StreamingService", "Audio: $message")
            service.logCallback?.invoke(message)
            Unit
        }
        10 -> {
            val image = value as ImageProxy
            try {
                service.frameAnalyzer?.analyze(image)
                service.frameInfo?.run {
                    frameWidth = image.width
                    frameHeight = image.height
                }
                val streamAllCameras =
                    service.rtspServer?.isRunning == true || service.isRecording
                val streamerFactory = service.frameConsumers().filter { it.isActive() }
                val primaryMotionDetector = service.h264Streamer
                // While RTSP runs or recording is on, h264Streamer gets the frame even if it is
                // not active. It is filtered out of the rest so it never gets the same frame
                // twice.
                if (streamAllCameras && primaryMotionDetector != null) {
                    // The H.264 streamer gets every frame; the other active consumers follow.
                    primaryMotionDetector.onFrame(image)
                    streamerFactory.filter { it != service.h264Streamer }.forEach { it.onFrame(image) }
                } else if (streamerFactory.isNotEmpty()) {
                    streamerFactory.forEach { it.onFrame(image) }
                }
            } catch (e: OutOfMemoryError) {
                Log.e("StreamingService", "ImageAnalysis OOM — dropping frame: ${e.message}")
                // Raises the tier to at least 15 and never lowers it.
                CameraRecordingUtils.memoryTier = CameraRecordingUtils.memoryTier.coerceAtLeast(15)
                try {
                    System.gc()
                } catch (_: Exception) {
                }
            } finally {
                // Runs on success, on OOM and on any other throw, so every frame is closed and
                // CameraX can deliver the next one.
                image.close()
            }
            Unit
        }
        11 -> (value as String).let { message ->
            Log.i("StreamingService", message)
            service.logCallback?.invoke(message)
            Unit
        }
        12 -> (value as String).let { message ->
            Log.i("StreamingService", message)
            service.logCallback?.invoke(message)
            Unit
        }
        else -> {
            // Any other kind is a camera error carrying an Int code.
            val cameraError = value as Int

            val now = SystemClock.elapsedRealtime()
            // Restart at most once every five seconds.
            if (now - service.lastCameraRestartTime > 5000L) {
                // Errors inside the five-second window are dropped, not queued for a later
                // restart.
                service.lastCameraRestartTime = now
                Log.w("StreamingService", "Camera1 error $cameraError; restarting the camera")
                service.launchTask(StreamingServiceLambda(service, null, 10.toByte()))
            }
            Unit
        }
    }
}
