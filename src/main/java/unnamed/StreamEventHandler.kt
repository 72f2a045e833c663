/*
 * Routes one event value to the StreamingService, with kind choosing how the value is cast and
 * handled. Most kinds log a string to Logcat and pass it to logCallback, kind 0 with an "ONVIF: "
 * prefix and the others unchanged. Other kinds give a boolean to stateCallback, drop all HTTP
 * clients, ask an encoder for a keyframe or hand a command to handleCommand. Any unlisted kind
 * reads the value as a camera error code and launches a throttled camera restart.
 */
package unnamed

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.github.sysaza.androidipcamera.StreamingService
import kotlinx.coroutines.launch

class StreamEventHandler(
    @JvmField val service: StreamingService,
    @JvmField val kind: Byte,
) : Function1<Any?, Any?> {
    /**
     * Each branch casts value to its own type, so a value of the wrong type for the kind throws
     * ClassCastException.
     */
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
            // Only false removes the HTTP server's clients; true does nothing.
            if (!(value as Boolean)) {
                service.httpServer?.run { encoder.clients.forEach { removeClient(it) } }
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
        5 -> service.stateCallback?.invoke(value as Boolean)
        6 -> (value as String).let { message ->
            Log.i("StreamingService", "RTSP: $message")
            service.logCallback?.invoke(message)
            Unit
        }
        7 -> {
            val streamType = value as VideoStream
            val videoEncoder = service.subEncoder
            // SUB uses subEncoder only when it exists; otherwise, and for any other stream, the
            // main streamer's encoder is asked.
            if (streamType == VideoStream.SUB && videoEncoder != null) {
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
            // Kind 10 and any other unlisted kind reach this branch, so the value must be an Int.
            val cameraError = value as Int

            val now = SystemClock.elapsedRealtime()
            // Restart at most once every five seconds.
            if (now - service.lastCameraRestartTime > 5000L) {
                // The time is stored before launching, so with a restart at 0 ms an error at 3000
                // ms is ignored and one at 5001 ms restarts again.
                service.lastCameraRestartTime = now
                Log.w("StreamingService", "Camera1 error $cameraError; restarting the camera")
                service.lifecycleScope.launch { StreamingServiceLambda(10, service).execute() }
            }
            Unit
        }
    }
}
