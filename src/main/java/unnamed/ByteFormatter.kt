/*
 * Maps a byte index to its unsigned value when mode is 0, or else to two lowercase hex digits;
 * byte -1 gives 255 or "ff".
 */
package unnamed

import java.util.Locale

internal class ByteFormatter(
    private val data: ByteArray,
    private val mode: Byte
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = when (mode) {
        0.toByte() -> data[index].toInt() and 255
        else -> String.format(Locale.US, "%02x", data[index])
    }
}
