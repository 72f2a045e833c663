package unnamed

import android.content.SharedPreferences

/** The settings the service's tasks read, taken again by reloadSettings(). */
class StreamingSettings(@JvmField val prefs: SharedPreferences, @JvmField val motion: MotionSettings)

/** [continuous]: a recording started on motion runs on (recording_mode continuous) instead of stopping after the motion. */
class MotionSettings(@JvmField val continuous: Boolean)
