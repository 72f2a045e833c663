package unnamed

data class CameraSession(

    val demand: CameraDemand,

    val camera1: Boolean,

    val surfaceEncoder: Boolean,

    val fps: Int,

    val camera: String
) {
    /**
     * A session is reused only for the same camera, fps and stream need.
     */
    fun matches(demand2: CameraDemand, fps2: Int, camera2: String): Boolean =
        camera == camera2 && fps2 == fps && demand.needsStream() == demand2.needsStream() && when {
            !camera1 -> (!surfaceEncoder || demand.needsEncoder() == demand2.needsEncoder()) &&
                demand.isPreviewOnly() == demand2.isPreviewOnly()
            // A camera1 session without background can't serve a demand that needs background.
            demand.needsBackground() -> true
            else -> !demand2.needsBackground()
        }
}
