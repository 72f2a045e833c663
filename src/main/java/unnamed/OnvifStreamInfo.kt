package unnamed

/** Stream attributes reported over ONVIF. */
data class OnvifStreamInfo(
    val rtspUrl: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitrateKbps: Int,
    val keyframeIntervalSec: Int,
    val cbr: Boolean,
)
