package unnamed

import android.util.Log
import java.security.GeneralSecurityException

// Outlined throws and logs of the helper holders and the MJPEG encoder.
object ErrorReporter {
    @JvmStatic
    fun error(message: String): Nothing = throw IllegalArgumentException(message)

    @JvmStatic
    fun fail(message: String): Nothing = throw GeneralSecurityException(message)

    @JvmStatic
    fun report(message: String): Nothing = throw IllegalArgumentException(message)

    @JvmStatic
    fun logError(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }
}
