package unnamed

import android.content.Context

/** The app's store for credentials and secrets, kept apart from the default preferences. */
class PreferenceRemover(context: Context) {
    private val prefs = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)

    fun read(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun write(key: String, value: String): Boolean = prefs.edit().putString(key, value).commit()
}
