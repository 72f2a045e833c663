/*
 * Holds the settings a camera session was opened with; matches() tells whether another demand, fps
 * and camera id could reuse the same session.
 */
package unnamed

data class CameraSession(

    val demand: CameraDemand,

    val camera1: Boolean,

    val surfaceEncoder: Boolean,

    val fps: Int,

    val camera: String
) {
    fun matches(otherDemand: CameraDemand, otherFps: Int, otherCamera: String): Boolean =
        camera == otherCamera && otherFps == fps && demand.needsStream() == otherDemand.needsStream() && when {
            !camera1 -> (!surfaceEncoder || demand.needsEncoder() == otherDemand.needsEncoder()) &&
                demand.isPreviewOnly() == otherDemand.isPreviewOnly()
            // With camera1, a session that needs background serves any demand.
            demand.needsBackground() -> true
            else -> !otherDemand.needsBackground()
        }
}
