package unnamed

/** One camera as the status JSON (DeviceInfo) describes it. */
data class CameraStatus(
    val id: String,
    val facing: String,
    val label: String,
    val hasFlash: Boolean,
    val nightAvailable: Boolean,
    val nightManual: Boolean,
    val nightExposureMinMs: Long?,
    val nightExposureMaxMs: Long?,
    val nightIsoMin: Int?,
    val nightIsoMax: Int?,
    val sensorOrientation: Int,
    val focusManual: Boolean,
    val focusLock: Boolean,
    val focusMinDistance: Float?,
    val zoomMin: Float?,
    val zoomMax: Float?,
    val sizes: List<InfoSize>,
)
