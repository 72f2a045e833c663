// Kind 10 of unnamed.StreamEventHandler (src/main/java/unnamed/StreamEventHandler.kt): the CameraX
// ImageAnalysis fan-out of another frame-consumer shape (consumers with isActive()/onFrame(ImageProxy),
// frameAnalyzer, frameInfo, an H.264 streamer taking an ImageProxy), none of which the service has.
// Nothing constructs kind 10: the camera's frames reach frameConsumers() from the Camera1 path, and
// CameraX's analysis runs FrameAnalyzer.
package unnamed

import android.util.Log
import androidx.camera.core.ImageProxy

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
