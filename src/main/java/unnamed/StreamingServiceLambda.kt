package unnamed

import android.util.Log

import androidx.lifecycle.lifecycleScope

import com.github.sysaza.androidipcamera.StreamingService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs one service action picked by kind; enabled is read only by codes 0, 2 and 6.
 */
class StreamingServiceLambda(
    private val kind: Byte,
    private val service: StreamingService,
    private val enabled: Boolean = false
) {
    suspend fun execute() {
        when (kind.toInt()) {
            0  -> service.setStreamingEnabled(enabled)
            1 -> service.restartCamera()
            2 -> service.setH264TestPatternMode(enabled)
            3 -> service.setStreamingEnabled(true)
            4 -> {
                service.frameCallback?.invoke(null)
                val h264 = service.h264Streamer
                // An active H264 streamer is joined as is, before any reuse check on the running
                // session.
                if (h264 != null && h264.isActive) {
                    service.joinRunningSession()
                } else if (service.isStreaming) {
                    // Reuse the running session when it already serves this viewer.
                    val viewer = service.currentDemand()
                    val session = service.cameraSession
                    // Reuse needs a viewer kind both share plus matching fps and camera
                    // settings; otherwise the session restarts.
                    if (session != null &&
                        (session.demand.h264Viewers && viewer.h264Viewers ||
                            session.demand.mjpegViewers && viewer.mjpegViewers) &&
                        session.matches(
                            viewer,
                            service.cameraFps(),
                            session.camera,
                        )
                    ) {
                        Log.i(
                            "StreamingService",
                            "client connected: running session already serves this viewer; no restart",
                        )
                        service.joinRunningSession()
                        // Requests a key frame for the viewer joining mid-stream.
                        service.pipeline?.encoder?.requestKeyFrame()
                    } else {
                        service.restartCamera()
                    }
                } else {
                    service.setStreamingEnabled(true)
                    service.lifecycleScope.launch(Dispatchers.IO, block = StreamingTask(service, 5))
                }
            }
            5 -> service.refreshState()
            6  -> service.capture?.setMuted(enabled)
            7 -> {
                if (service.isStreaming) {
                    if (service.capture is PreviewFrameQueue) {
                        val session = service.cameraSession
                        // Capture restarts only for a PreviewFrameQueue while no session needs
                        // background work.
                        if (session == null || !session.demand.needsBackground()) {
                            service.restartCamera()
                        }
                    }
                } else {
                    service.restartCamera()
                }
            }
            8 -> service.refreshState()
            9 -> service.restartCamera()
            // Waits one second first; cancelling the calling coroutine during the wait skips
            // restartCamera.
            10 -> { delay(1000); service.restartCamera() }
            11 -> service.setStreamingEnabled(true)
            else -> service.setStreamingEnabled(true)
        }
    }
}
