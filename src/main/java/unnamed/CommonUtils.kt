/*
 * Logs prefix plus message at error level; a null message appears as "null".
 */
package unnamed

import android.util.Log

// Outlined log call.
object CommonUtils {
    @JvmStatic
    fun logMessage(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }
}
