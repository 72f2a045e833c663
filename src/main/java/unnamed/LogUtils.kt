/*
 * Two identical error-level loggers that join prefix and message, and a warning that appends the
 * throwable's message to the caller's StringBuilder.
 */
package unnamed

import android.util.Log

// Outlined log calls.
object LogUtils {
    @JvmStatic
    fun logPrefixed(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }

    @JvmStatic
    fun logWithPrefix(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }

    @JvmStatic
    fun warn(e: Throwable, message: StringBuilder, tag: String) {
        Log.w(tag, message.append(e.message).toString())
    }
}
