package unnamed

/** Why a recording runs: the continuous segments or motion. */
enum class RecordingType { CONTINUOUS, MOTION }
