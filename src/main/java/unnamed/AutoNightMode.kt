package unnamed

import android.content.Context
import androidx.preference.PreferenceManager

/** The auto-night state the night settings follow: null until a light reading has been taken. */
object AutoNightMode {
    @Volatile
    @JvmField
    var nightState: Boolean? = null

    /** Bumped on each change of [nightState], so overrides made for an older state lapse. */
    @Volatile
    @JvmField
    var stateVersion: Int = 0

    @JvmStatic
    fun isAutoNightEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_night_enabled", false)

    @JvmStatic
    fun isNightModeFollow(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("night_mode_follow", false)
}
