/*
 * Answers CameraX surface requests with the GL pipe's input surface, which feeds the hardware
 * H.264 encoder. When that surface is valid, the pipe's texture buffers and its width and height
 * are set to the requested resolution, and the encoder is marked as having a surface before it is
 * handed over. Otherwise the request is declined.
 */
package unnamed

import android.util.Log

import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.core.content.ContextCompat

import com.github.sysaza.androidipcamera.StreamingService

internal class CameraSurfaceProvider(
    private val session: CameraGlPipe,
    private val pipeline: H264HardwareEncoder,
    private val service: StreamingService
) : Preview.SurfaceProvider {
    override fun onSurfaceRequested(request: SurfaceRequest) {
        // Hand CameraX the encoder's input surface (fed through the GL pipe) while it is valid.
        val encoderSurface = session.inputSurface
        if (encoderSurface.isValid) {
            val size = request.resolution
            // The SurfaceTexture's default buffer size sets the size of the frames the camera
            // writes, so it matches the resolution CameraX asked for.
            session.getSurfaceTexture().setDefaultBufferSize(size.width, size.height)
            session.width = size.width
            session.height = size.height
            Log.i(
                "StreamingService",
                "Providing CameraX H.264 surface via GL pipe (${request.resolution}, mirror=${session.mirror})"
            )
            // This flag is set before provideSurface, so the encoder already sees it when CameraX
            // starts using the surface.
            pipeline.surfaceProvided = true
            request.provideSurface(
                encoderSurface,
                ContextCompat.getMainExecutor(service),
                SurfaceCallback(7)
            )
        } else {
            // CameraX gets no surface for this request.
            request.willNotProvideSurface()
        }
    }
}
