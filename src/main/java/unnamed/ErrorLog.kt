package unnamed

import java.io.IOException

// Outlined throws of the relay code and the byte helpers.
object ErrorLog {
    @JvmStatic
    fun report(message: String? = null): Nothing = throw IOException(message)

    @JvmStatic
    fun fail(message: String): Nothing = throw IOException(message)

    @JvmStatic
    fun logMessage(message: String): Nothing = throw IllegalArgumentException(message)
}
