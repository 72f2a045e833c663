package unnamed

/** Why a recording runs: the continuous segments or motion. */
enum class RecordingType { CONTINUOUS, MOTION }

/** The name StreamingTask's motion recording uses for [RecordingType]. */
typealias RecordingTrigger = RecordingType
