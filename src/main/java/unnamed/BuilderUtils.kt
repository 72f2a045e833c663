/*
 * Holds small static helpers: one folds a boolean into a running hash, and two log a prefix plus a
 * message under a tag.
 */
package unnamed

import android.util.Log

// Outlined hash steps and log calls.
object BuilderUtils {
    /**
     * The boolean adds 1231 for true or 1237 for false before the multiply.
     */
    @JvmStatic
    fun combineHash(hash: Int, multiplier: Int, value: Boolean): Int = (hash + value.hashCode()) * multiplier

    @JvmStatic
    fun logError(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }

    @JvmStatic
    fun logWarning(prefix: String, message: String?, tag: String) {
        Log.w(tag, prefix + message)
    }
}
