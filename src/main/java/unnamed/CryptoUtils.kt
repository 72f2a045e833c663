/*
 * Holds companion helpers whose mutable state is two fields: perfLevel, read here by
 * getStreamQuality, and the avcCaps cache behind getAvcEncoderCaps. getListenInterface normalizes
 * the stored listen setting through resolveInetAddress, and getListenAddress and
 * getListenHostAddress resolve that result for use. The rest are stateless helpers: byte-array
 * XOR, copying and hashing, the little-endian reads and writes used by poly1305Mac, base64url
 * decoding, distinguished-name unescaping, stream reading, single-range HTTP Range parsing, and
 * small parsing and formatting helpers.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import androidx.preference.PreferenceManager
import com.github.sysaza.androidipcamera.R
import com.github.sysaza.androidipcamera.StreamingService
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

abstract class CryptoUtils {

    companion object {

        /**
         * Volatile, so a value written on one thread is seen by the others. A value of 10 or more
         * makes getStreamQuality return its smallest result.
         */
        @Volatile
        var perfLevel = 20

        @Volatile
        private var avcCaps: VideoLimits? = null

        /**
         * Tries the trimmed text first as a host name or literal address, which can mean a DNS
         * lookup. If that throws, the text is treated as an interface name. From the interface's
         * non-loopback addresses it prefers IPv4 that is not link-local, then any address that is
         * not link-local, then whatever is left. Blank text, an unknown interface or an interface
         * with only loopback addresses gives null.
         */
        fun resolveInetAddress(value: String): InetAddress? {
            val name = value.trim()
            if (name.isEmpty()) return null

            try {
                return InetAddress.getByName(name)
            } catch (e: Exception) {
                try {
                    val nic = NetworkInterface.getByName(name)
                    val addresses = nic?.inetAddresses?.toList()?.filter { !it.isLoopbackAddress }.orEmpty()
                    return addresses.firstOrNull { it is Inet4Address && !it.isLinkLocalAddress }
                        ?: addresses.firstOrNull { !it.isLinkLocalAddress }
                        ?: addresses.firstOrNull()
                } catch (ignored: Exception) {
                    // an interface that cannot be queried resolves to nothing
                }
                return null
            }
        }

        fun getListenInterface(context: Context): String {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // A missing or blank preference counts as the wildcard.
            val configured = prefs.getString("listen_interface", "0.0.0.0")?.trim().orEmpty().ifEmpty { "0.0.0.0" }
            val normalized = when {
                configured == "0.0.0.0" -> configured
                runCatching { NetworkInterface.getByName(configured) }.getOrNull() != null &&
                    resolveInetAddress(configured) != null -> configured
                else -> {
                    val address = resolveInetAddress(configured)
                    if (address == null || address.isAnyLocalAddress) {
                        "0.0.0.0"
                    } else {
                        runCatching { NetworkInterface.getByInetAddress(address) }.getOrNull()?.name ?: "0.0.0.0"
                    }
                }
            }

            if (normalized != configured) {
                prefs.edit().putString("listen_interface", normalized).apply()
            }
            return normalized
        }

        /**
         * Resolves the normalized setting. The wildcard text resolves to the any-local address,
         * and a failed lookup also falls back to that address.
         */
        @JvmStatic
        fun getListenAddress(context: ContextWrapper): InetAddress {
            return resolveInetAddress(getListenInterface(context)) ?: InetAddress.getByName("0.0.0.0")
        }

        /**
         * Gives the dotted IPv4 text only for a specific IPv4 address. Wildcard and IPv6 results
         * give null.
         */
        fun getListenHostAddress(context: ContextWrapper): String? {
            val address = getListenAddress(context)
            return (address as? Inet4Address)?.takeUnless { it.isAnyLocalAddress }?.hostAddress
        }

        /**
         * perfLevel 10 or more gives 60 without querying the system. Below that, 80 requires
         * perfLevel under 5, a device that is not low-RAM and a memory class above 128 MB;
         * otherwise the result is 70. For example, perfLevel 3 with memory class 256 gives 80, and
         * perfLevel 7 gives 70.
         */
        fun getStreamQuality(service: StreamingService): Int {
            if (perfLevel >= 10) return 60
            val activityManager = service.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            return if (!activityManager.isLowRamDevice && activityManager.memoryClass > 128 && perfLevel < 5) 80 else 70
        }

        /**
         * The first result is cached in avcCaps. With no AVC encoder listed, or a
         * failed query, the 1920x1080 fallback is used and cached as well.
         */
        fun getAvcEncoderCaps(): VideoLimits {
            avcCaps?.let { return it }

            val fallback = VideoLimits(1920, 1080, 100_000, 20_000_000)
            // Among all AVC encoders, the one with the largest width times height wins. The
            // product is computed as a Long so large sizes cannot overflow, and on a tie the first
            // one listed is kept. A null bitrate bound is replaced by 0 or Int.MAX_VALUE.
            val caps = try {
                MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                    .asSequence()
                    .filter { it.isEncoder && MediaFormat.MIMETYPE_VIDEO_AVC in it.supportedTypes }
                    .mapNotNull { it.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).videoCapabilities }
                    .map {
                        VideoLimits(
                            it.supportedWidths.upper,
                            it.supportedHeights.upper,
                            it.bitrateRange.lower ?: 0,
                            it.bitrateRange.upper ?: Int.MAX_VALUE,
                        )
                    }
                    .maxByOrNull { it.maxWidth.toLong() * it.maxHeight }
            } catch (e: Exception) {
                Log.w("H264HardwareEncoder", "caps query failed: ${e.message}")
                null
            } ?: fallback

            avcCaps = caps
            Log.i("H264HardwareEncoder", "AVC encoder caps ${caps.maxWidth}x${caps.maxHeight} bitrate ${caps.minBitrate}..${caps.maxBitrate}")
            return caps
        }

        /**
         * android:theme comes first and the app theme attribute second. resolveThemeWrapper reads
         * them by these indices and prefers index 0.
         */
        val themeAttrs = intArrayOf(android.R.attr.theme, R.attr.theme)
        /**
         * Arrays of different length are logged and give null. Arrays of equal length have every
         * byte XORed into a new array.
         */
        fun xorBytes(x: ByteArray, y: ByteArray): ByteArray? {
            if (x.size != y.size) {
                ErrorLog.logMessage("The lengths of x and y should match.")
                return null
            }
            return xorBytesRange(x, y, 0, 0, x.size)
        }

        /**
         * The bounds are checked as x.size - len < xOff rather than as xOff + len > x.size, so a
         * large offset cannot overflow the sum. For example, x of 10 bytes with len 4 and xOff 7
         * fails because 6 < 7.
         */
        fun xorBytesRange(x: ByteArray, y: ByteArray, xOff: Int, yOff: Int, len: Int): ByteArray? {
            if (len < 0 || x.size - len < xOff || y.size - len < yOff) {
                ErrorLog.logMessage("That combination of buffers, offsets and length to xor result in out-of-bond accesses.")
                return null
            }
            return ByteArray(len) { index ->
                (x[index + xOff].toInt() xor y[index + yOff].toInt()).toByte()
            }
        }

        /**
         * Reads from x and y and writes to z with relative get and put, so all three positions
         * advance by l. When the bounds check fails, nothing is read or written.
         */
        fun xorBuffers(z: ByteBuffer, x: ByteBuffer, y: ByteBuffer, l: Int) {
            if (l < 0 || x.remaining() < l || y.remaining() < l || z.remaining() < l) {
                ErrorLog.logMessage("That combination of buffers, offsets and length to xor result in out-of-bond accesses.")
                return
            }
            repeat(l) {
                z.put((x.get().toInt() xor y.get().toInt()).toByte())
            }
        }

        /**
         * Accepts both the URL-safe '-' and '_' and the standard '+' and '/'. It ignores
         * whitespace and trailing '=' and returns null for any other character. Each character
         * adds six bits, a byte is written whenever eight bits are collected, and fewer than eight
         * leftover bits are dropped. For "TQ", the values 19 and 16 give 12 bits, so one byte, 77,
         * is written and four bits are dropped.
         */
        fun decodeBase64Url(input: String): ByteArray? {
            val cleaned = input.filterNot { it.isWhitespace() }.trimEnd('=')
            val out = ByteArrayOutputStream(cleaned.length * 3 / 4)
            var bits = 0
            var bitCount = 0

            for (c in cleaned) {
                val value = when (c) {
                    '-' -> 62
                    '_' -> 63
                    else -> "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(c)
                }
                if (value < 0) return null
                // bits is never masked, so older bits are shifted out of the Int. This does not
                // change the output, because only the lowest 13 bits are ever read.
                bits = (bits shl 6) or value
                bitCount += 6
                if (bitCount >= 8) {
                    bitCount -= 8
                    out.write((bits shr bitCount) and 0xFF)
                }
            }
            return out.toByteArray()
        }

        /**
         * Copies from..to-1 into an array of length to - from. If to runs past the end of bytes,
         * only the available bytes are copied and the rest stays zero. With 5 bytes, from 3 and to
         * 8, the copy is two bytes followed by three zeros. A to smaller than from throws
         * IllegalArgumentException.
         */
        fun copyOfRange(bytes: ByteArray, from: Int, to: Int): ByteArray {
            val length = to - from
            if (length < 0) {
                throw IllegalArgumentException(StringBuffer().append(from).append(" > ").append(to).toString())
            }
            val copy = ByteArray(length)
            System.arraycopy(bytes, from, copy, 0, minOf(bytes.size - from, length))
            return copy
        }

        /**
         * Null gives null; otherwise a new array with the same contents is returned.
         */
        fun cloneBytes(source: ByteArray?): ByteArray? = source?.copyOf()

        fun cloneShorts(source: ShortArray?): ShortArray? = source?.copyOf()

        // compares every element instead of stopping at the first difference
        fun intArraysEqual(actual: IntArray, expected: IntArray): Boolean {
            // A length difference returns at once; only the element comparison runs over the whole
            // array.
            if (actual.size != expected.size) return false
            var equal = true
            for (index in actual.indices.reversed()) {
                equal = equal and (actual[index] == expected[index])
            }
            return equal
        }

        /**
         * Starts from size + 1 and folds the elements from last to first as hash * 257 xor
         * element, so null gives 0 and an empty array gives 1. For [1, 2]: 3, then 3*257 xor 2 =
         * 769, then 769*257 xor 1 = 197632.
         */
        fun hashIntArray(values: IntArray?): Int {
            if (values == null) return 0
            var hash = values.size + 1
            for (index in values.indices.reversed()) {
                hash = (hash * 257) xor values[index]
            }
            return hash
        }

        /**
         * Uses the same scheme as hashIntArray with each byte sign-extended, so the byte 0xFF
         * counts as -1.
         */
        fun hashByteArray(values: ByteArray?): Int {
            if (values == null) return 0
            var hash = values.size + 1
            for (index in values.indices.reversed()) {
                hash = (hash * 257) xor values[index].toInt()
            }
            return hash
        }

        fun hashShortArray(values: ShortArray?): Int {
            if (values == null) return 0
            var hash = values.size + 1
            for (index in values.indices.reversed()) {
                hash = (hash * 257) xor (values[index].toInt() and 0xFF)
            }
            return hash
        }

        /**
         * Folds the rows first to last as hash * 257 + row hash, starting from 0. A null row
         * contributes 0, and an empty outer array gives 0.
         */
        fun hashShortArrayGrid(values: Array<ShortArray?>): Int {
            var hash = 0
            for (index in values.indices) {
                hash = hash * 257 + hashShortArray(values[index])
            }
            return hash
        }

        // Poly1305 with 26-bit limbs
        fun poly1305Mac(key: ByteArray, text: ByteArray): ByteArray? {
            // The key must be 32 bytes. The first 16 bytes form r, and the last 16 are added to
            // the result at the end.
            if (key.size != 32) {
                ErrorLog.logMessage("The key length in bytes must be 32.")
                return null
            }

            // r is split into five 26-bit limbs read from overlapping little-endian words at
            // offsets 0, 3, 6, 9 and 12. The masks also clamp r as Poly1305 requires.
            val r0 = readUnsignedInt(key, 0) and 67_108_863L
            val r1 = (readUnsignedInt(key, 3) shr 2) and 67_108_611L
            val r2 = (readUnsignedInt(key, 6) shr 4) and 67_092_735L
            val r3 = (readUnsignedInt(key, 9) shr 6) and 66_076_671L
            val r4 = (readUnsignedInt(key, 12) shr 8) and 1_048_575L

            // Because 2^130 is 5 modulo the prime 2^130 - 5, limb products that spill past 2^130
            // are folded back multiplied by 5, and these precomputed values do that.
            val s1 = r1 * 5
            val s2 = r2 * 5
            val s3 = r3 * 5
            val s4 = r4 * 5

            val block = ByteArray(17)
            var h0 = 0L
            var h1 = 0L
            var h2 = 0L
            var h3 = 0L
            var h4 = 0L

            var offset = 0
            // Each block of up to 16 bytes gets a 1 byte after its data, and a shorter final block
            // is zero-padded to 17 bytes. An empty text skips the loop, so the tag is exactly the
            // last 16 key bytes.
            while (offset < text.size) {
                val size = 16.coerceAtMost(text.size - offset)
                System.arraycopy(text, offset, block, 0, size)
                block[size] = 1
                if (size != 16) {
                    block.fill(0, size + 1, 17)
                }

                h0 += readUnsignedInt(block, 0) and 67_108_863L
                h1 += (readUnsignedInt(block, 3) shr 2) and 67_108_863L
                h2 += (readUnsignedInt(block, 6) shr 4) and 67_108_863L
                h3 += (readUnsignedInt(block, 9) shr 6) and 67_108_863L
                // block[16] shifted by 24 places the appended 1 of a full block at bit 128 of the
                // accumulator. For a short block it is 0, and the 1 already sits inside the data
                // bytes.
                h4 += ((readUnsignedInt(block, 12) shr 8) and 67_108_863L) or (block[16].toInt() shl 24).toLong()

                // t0 to t4 form the product h * r, reduced modulo 2^130 - 5, with the carry of
                // each limb passed on to the next.
                val t0 = h0 * r0 + h1 * s4 + h2 * s3 + h3 * s2 + h4 * s1
                val t1 = h0 * r1 + h1 * r0 + h2 * s4 + h3 * s3 + h4 * s2 + (t0 shr 26)
                val t2 = h0 * r2 + h1 * r1 + h2 * r0 + h3 * s4 + h4 * s3 + (t1 shr 26)
                val t3 = h0 * r3 + h1 * r2 + h2 * r1 + h3 * r0 + h4 * s4 + (t2 shr 26)
                val t4 = h0 * r4 + h1 * r3 + h2 * r2 + h3 * r1 + h4 * r0 + (t3 shr 26)

                h0 = t0 and 67_108_863L
                h1 = t1 and 67_108_863L
                h2 = t2 and 67_108_863L
                h3 = t3 and 67_108_863L
                h4 = t4 and 67_108_863L
                // The carry out of the top limb re-enters limb 0 multiplied by 5.
                h0 += (t4 shr 26) * 5
                h1 += h0 shr 26
                h0 = h0 and 67_108_863L
                offset += 16
            }

            // After the last block, the carries are passed along all limbs and once more through
            // limb 0, so that each limb fits in 26 bits before the final comparison.
            h2 += h1 shr 26
            h1 = h1 and 67_108_863L
            h3 += h2 shr 26
            h2 = h2 and 67_108_863L
            h4 += h3 shr 26
            h3 = h3 and 67_108_863L
            h0 += (h4 shr 26) * 5
            h4 = h4 and 67_108_863L
            h1 += h0 shr 26
            h0 = h0 and 67_108_863L

            // g is h + 5 - 2^130, and its sign bit picks the result without a branch. If g4 is
            // negative, h was already below the prime and is kept; otherwise g, which is h minus
            // the prime, is used.
            var g0 = h0 + 5
            val g1 = h1 + (g0 shr 26)
            g0 = g0 and 67_108_863L
            val g2 = h2 + (g1 shr 26)
            val g3 = h3 + (g2 shr 26)
            val g4 = h4 + (g3 shr 26) - 67_108_864L
            val mask = (g4 shr 63).inv()

            h0 = (h0 and (g4 shr 63)) or (g0 and mask)
            h1 = (h1 and (g4 shr 63)) or (g1 and 67_108_863L and mask)
            h2 = (h2 and (g4 shr 63)) or (g2 and 67_108_863L and mask)
            h3 = (h3 and (g4 shr 63)) or (g3 and 67_108_863L and mask)
            h4 = (h4 and (g4 shr 63)) or (g4 and mask)

            // The limbs are regrouped into four 32-bit words, and the second key half is added
            // with the carry moved from word to word. The carry past 128 bits is dropped, and the
            // words are written little-endian.
            val f0 = readUnsignedInt(key, 16) + ((h0 or (h1 shl 26)) and 4_294_967_295L)
            val f1 = readUnsignedInt(key, 20) + (((h1 shr 6) or (h2 shl 20)) and 4_294_967_295L) + (f0 shr 32)
            val f2 = readUnsignedInt(key, 24) + (((h2 shr 12) or (h3 shl 14)) and 4_294_967_295L) + (f1 shr 32)
            val f3 = readUnsignedInt(key, 28) + (((h3 shr 18) or (h4 shl 8)) and 4_294_967_295L) + (f2 shr 32)

            val mac = ByteArray(16)
            putLongLittleEndian(mac, 0, f0 and 4_294_967_295L)
            putLongLittleEndian(mac, 4, f1 and 4_294_967_295L)
            putLongLittleEndian(mac, 8, f2 and 4_294_967_295L)
            putLongLittleEndian(mac, 12, f3 and 4_294_967_295L)
            return mac
        }

        /**
         * Writes value as four big-endian bytes at index..index+3; for example, 0x01020304 gives
         * 1, 2, 3, 4. The argument order puts the array last.
         */
        @JvmStatic
        fun putIntBigEndian(index: Int, value: Int, bytes: ByteArray) {
            bytes[index] = (value shr 24).toByte()
            bytes[index + 1] = (value shr 16).toByte()
            bytes[index + 2] = (value shr 8).toByte()
            bytes[index + 3] = value.toByte()
        }

        /**
         * Takes a Long but writes only its low four bytes, least significant first. For example,
         * 0x11223344 gives 0x44, 0x33, 0x22, 0x11.
         */
        fun putLongLittleEndian(bytes: ByteArray, offset: Int, value: Long) {
            var current = value
            repeat(4) { index ->
                bytes[offset + index] = (current and 0xff).toInt().toByte()
                current = current shr 8
            }
        }

        /**
         * Any character outside 0-9 and a-f is treated as an uppercase letter, so callers must
         * pass a hex digit; unescapeValue checks this before calling.
         */
        fun hexValue(value: Char): Int = when (value) {
            in '0'..'9' -> value - '0'
            in 'a'..'f' -> value - 'a' + 10
            else -> value - 'A' + 10
        }

        /**
         * Text without a backslash or quote is only trimmed of characters up to and including
         * space. Otherwise quotes are dropped and toggle quoted mode, in which backslashes are
         * literal. A backslash escapes the next character, or with two hex digits a character
         * code, so \2Cx becomes ,x. Leading unescaped spaces are dropped, and trailing spaces are
         * removed unless escaped.
         */
        fun unescapeValue(value: String): String {
            if (value.isEmpty() || (value.indexOf('\\') < 0 && value.indexOf('"') < 0)) {
                return value.trim { it <= ' ' }
            }

            val chars = value.toCharArray()
            val result = StringBuffer(value.length)
            var index = 0
            // A leading backslash-# is copied as it is, so the value is not later read as the hex
            // form.
            if (chars[0] == '\\' && chars[1] == '#') {
                result.append("\\#")
                index = 2
            }

            var escaped = false
            var insideQuote = false
            var hexHigh = '\u0000'
            var trailingSpace = 0
            var sawNonSpace = false

            while (index != chars.size) {
                val current = chars[index++]
                if (current != ' ') {
                    sawNonSpace = true
                }

                if (current == '"') {
                    if (escaped) {
                        result.append(current)
                        escaped = false
                    } else {
                        insideQuote = !insideQuote
                    }
                    continue
                }

                if (current == '\\' && !escaped && !insideQuote) {
                    // trailingSpace records where the escaped character will land, so the final
                    // trim stops at an escaped space. For example, a followed by backslash-space
                    // keeps its space.
                    trailingSpace = result.length
                    escaped = true
                    continue
                }

                // leading spaces are dropped
                if (current == ' ' && !escaped && !sawNonSpace) {
                    continue
                }

                // The first escaped hex digit is held in hexHigh while escaped stays set, and the
                // second digit completes the character.
                if (escaped && (current in '0'..'9' || current in 'a'..'f' || current in 'A'..'F')) {
                    if (hexHigh != '\u0000') {
                        val number = (hexValue(hexHigh) shl 4) + hexValue(current)
                        result.append(number.toChar())
                        escaped = false
                        hexHigh = '\u0000'
                    } else {
                        hexHigh = current
                    }
                } else {
                    result.append(current)
                    escaped = false
                }
            }

            if (result.length > 0) {
                while (result[result.length - 1] == ' ' && trailingSpace != result.length - 1) {
                    result.setLength(result.length - 1)
                }
            }

            return result.toString()
        }

        /**
         * UTF-8 continuation bytes are 0x80 to 0xBF, which as signed bytes are -128 to -65. Any
         * other byte, whether ASCII or a lead byte, gives true.
         */
        fun isUtf8LeadByte(value: Byte): Boolean = value > -65

        /**
         * Reads in 4096-byte chunks until read returns -1. The stream is not closed here.
         */
        fun readAllBytes(inputStream: InputStream): ByteArray {
            val buffer = ByteArrayOutputStream()
            val data = ByteArray(4096)
            while (true) {
                val count = inputStream.read(data, 0, data.size)
                if (count < 0) break
                buffer.write(data, 0, count)
            }
            return buffer.toByteArray()
        }

        /**
         * Loops because a single read may return fewer bytes than requested. It returns the number
         * actually read, which is below length only when the stream ended first.
         */
        fun readFully(inputStream: InputStream, bytes: ByteArray, length: Int): Int {
            var total = 0
            while (total < length) {
                val count = inputStream.read(bytes, total, length - total)
                if (count < 0) break
                total += count
            }
            return total
        }

        /**
         * Reads four bytes at offset as an unsigned little-endian value; for example, 01 00 00 80
         * gives 2147483649.
         */
        fun readUnsignedInt(bytes: ByteArray, offset: Int): Long {
            return (
                (bytes[offset].toLong() and 255L) or
                    ((bytes[offset + 1].toLong() and 255L) shl 8) or
                    ((bytes[offset + 2].toLong() and 255L) shl 16) or
                    ((bytes[offset + 3].toLong() and 255L) shl 24)
                ) and 4_294_967_295L
        }

        /**
         * Handles one byte range of an HTTP Range header for a resource of size bytes. A missing,
         * malformed or multi-range header gives RangeInvalid. A start at or past the end, or a
         * suffix form when the suffix or size is zero or less, gives RangeUnsatisfiable. With size
         * 1000: bytes=-500 is 500..999, bytes=-2000 is 0..999, bytes=100- is 100..999, and
         * bytes=100-5000 is clamped to 100..999.
         */
        fun parseRangeHeader(rangeHeader: String?, size: Long): CryptoUtils {
            val header = rangeHeader?.trim().orEmpty()
            if (header.isEmpty()) return RangeInvalid
            if (!header.startsWith("bytes=")) return RangeInvalid

            val ranges = header.substring("bytes=".length).trim()
            if (ranges.isEmpty()) return RangeInvalid
            if (ranges.contains(',')) return RangeInvalid

            val dash = ranges.indexOf('-')
            if (dash < 0) return RangeInvalid

            val startPart = ranges.substring(0, dash).trim()
            val endPart = ranges.substring(dash + 1).trim()

            if (startPart.isEmpty()) {
                val suffix = endPart.toLongOrNull() ?: return RangeInvalid
                if (suffix <= 0L || size <= 0L) return RangeUnsatisfiable
                val start = maxOf(0L, size - suffix)
                return PartialRange(LongRange(start, size - 1))
            }

            val start = startPart.toLongOrNull() ?: return RangeInvalid
            if (start < 0L) return RangeInvalid
            if (start >= size) return RangeUnsatisfiable

            val end = if (endPart.isEmpty()) {
                size - 1
            } else {
                endPart.toLongOrNull() ?: return RangeInvalid
            }
            // An end before the start is treated as malformed, not as unsatisfiable.
            if (end < start) return RangeInvalid

            return PartialRange(LongRange(start, minOf(end, size - 1)))
        }

        /**
         * Hashes the UTF-8 bytes and renders the digest as hex through
         * CameraRecordingUtils.bytesToHex.
         */
        fun md5Hex(value: String): String {
            val digest = MessageDigest.getInstance("MD5").digest(value.toByteArray(StandardCharsets.UTF_8))
            return CameraRecordingUtils.bytesToHex(digest)
        }

        /**
         * Parses "a-b", or a single "a", which stands for a to a + 1. Both numbers must lie in
         * bounds, so with bounds 0..23 the text "23" fails because 24 is out of range. A leading
         * minus sign cannot be parsed, because the text before the first '-' is taken as the first
         * number.
         */
        fun parseIntRangePair(value: String, bounds: IntRange): Pair<Int, Int>? {
            val first = value.substringBefore('-').trim().toIntOrNull() ?: return null
            val second = if (value.contains('-')) {
                value.substringAfter('-').trim().toIntOrNull() ?: return null
            } else {
                first + 1
            }
            if (first !in bounds || second !in bounds) return null
            return first to second
        }

        /**
         * 64, 128 and 192 are the class bits of an ASN.1 tag (application, context-specific and
         * private). Any other value, including 0, is labelled universal.
         */
        fun formatTagLabel(tagClass: Int, tagNumber: Int): String {
            val prefix = when (tagClass) {
                64 -> "[APPLICATION "
                128 -> "[CONTEXT "
                192 -> "[PRIVATE "
                else -> "[UNIVERSAL "
            }
            return concatIntBetween(prefix, tagNumber, "]")
        }

    }
}
