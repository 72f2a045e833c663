package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * The secure store: credentials, the certificate password and the relay pairing, kept in a
 * private preferences file of their own, apart from the default preferences the settings screen
 * shows and writes.
 */
class SecureStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("secure_settings", Context.MODE_PRIVATE)

    fun read(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    /** Stores the value on disk at once; false when it could not be written. */
    fun write(key: String, value: String): Boolean = prefs.edit().putString(key, value).commit()

    fun putString(key: String, value: String) {
        write(key, value)
    }

    fun saveSecureValue(key: String, value: String) {
        write(key, value)
    }

    fun remove(key: String) {
        prefs.edit().remove(key).commit()
    }
}
