/*
 * Logs prefix and message joined, at error level under tag.
 */
package unnamed

import android.util.Log

// Outlined log call.
object LogHelper {
    @JvmStatic
    fun logWithPrefix(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }
}
