/*
 * Logs the prefix followed by the message at error level under the given tag; a null message is
 * written as the text null.
 */
package unnamed

import android.util.Log

// Outlined log call.
object TextHelper {
    @JvmStatic
    fun logError(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }
}
