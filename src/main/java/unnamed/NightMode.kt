package unnamed

/** How a camera can take night shots, best first. */
enum class NightMode { MANUAL, EXTENSION, SCENE, LOW_LIGHT_BOOST, NONE }

/** Manual sensor limits: ISO, and exposure in milliseconds. */
data class SensorRanges(val isoMin: Int, val isoMax: Int, val exposureMin: Long, val exposureMax: Long)
