/*
 * Collects helpers for the streaming code in four groups. The first normalises recording,
 * notification and on-screen-display preferences. The second writes minimal HTTP/1.1 responses and
 * checks Basic credentials against the stored username and password. The third blends an ARGB
 * overlay into YUV frames held in byte arrays or Image planes, and the fourth queries Wi-Fi
 * signal, H.264 encoder limits and tunnel status. The recording-mode helpers build on each other:
 * getRecordingMode uses normalizeRecordingMode, and shouldNotifyOnMotion uses both plus
 * isNotifyMode. The three overlay routines share one set of colour conversion and blending
 * functions and differ only in how they locate chroma bytes; the only shared state is the cached
 * encoder capability result.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log

import androidx.preference.PreferenceManager

import com.github.sysaza.androidipcamera.opentunnel.OpenTunnelNative

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.io.PrintWriter
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Locale

import javax.net.ssl.KeyManagerFactory

@Suppress("DEPRECATION")
abstract class StreamUtils {

    companion object {
        @Volatile
        private var cachedCaps: VideoLimits? = null

        /** Parses "start-end" (or a single "start") when both ends lie inside [range]. */
        @JvmStatic
        fun parseIntRange(
            value: String,
            range: IntRange,
        ): Pair<Int, Int>? {
            // Example with range 0..10: "3-7" gives (3, 7) and "5" gives (5, 6), because a lone
            // start gets end = start + 1; so "10" gives null since 11 lies outside. A leading
            // minus leaves the text before '-' empty, so negative numbers and non-numeric text
            // also give null.
            val start = value.substringBefore('-').trim().toIntOrNull() ?: return null
            val end = if ('-' in value) {
                value.substringAfter('-').trim().toIntOrNull() ?: return null
            } else {
                start + 1
            }
            if (start in range && end in range) {
                return start to end
            }
            return null
        }

        /**
         * Hashes the UTF-8 bytes of the string with MD5 and renders the 16-byte digest as hex
         * through CameraRecordingUtils.bytesToHex.
         */
        @JvmStatic
        fun md5Hex(value: String): String {
            val digest = MessageDigest.getInstance("MD5").digest(value.toByteArray(StandardCharsets.UTF_8))
            return CameraRecordingUtils.bytesToHex(digest)
        }

        @JvmStatic
        fun parseBooleanSetting(raw: String?): Boolean? {
            // Trims and lowercases with Locale.ROOT before matching, so " TRUE " gives true; null
            // or any other word gives null, leaving the caller to pick its own default.
            return when (raw?.trim()?.lowercase(Locale.ROOT)) {
                "1", "true", "on" -> true
                "0", "false", "off" -> false
                else -> null
            }
        }

        /**
         * Always returns one of the four values that normalizeRecordingMode produces.
         */
        @JvmStatic
        fun getRecordingMode(context: Context): String {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // A stored recording_mode that normalises wins; a missing or unrecognised one, such as
            // "weekly", falls through to the older motion_detection_enabled boolean, which maps to
            // "motion" or "off".
            normalizeRecordingMode(prefs.getString("recording_mode", null))?.let { return it }
            return if (prefs.getBoolean("motion_detection_enabled", false)) {
                "motion"
            } else {
                "off"
            }
        }

        @JvmStatic
        fun normalizeRecordingMode(raw: String?): String? {
            // Folds many spellings into the four canonical modes "continuous", "off", "always_on"
            // and "motion"; note that "1", "on" and "true" mean always_on, not continuous. Null or
            // an unlisted value gives null so getRecordingMode can use its fallback.
            return when (raw?.trim()?.lowercase(Locale.US)) {
                "continuous", "continuous_recording", "always_record", "record" -> "continuous"
                "0", "off", "false", "off_camera", "demand", "on_demand", "ondemand" -> "off"
                "1", "on", "true", "always", "always-on", "always_on", "camera-always-on",
                "camera_always_on", "stream_only", "nvr",
                "notify", "notify-only", "notify_only", "notification" -> "always_on"
                "motion", "motion_clip", "motion_clips", "record_on_motion" -> "motion"
                else -> null
            }
        }

        /**
         * Off never notifies and motion always does; the remaining modes, always_on and
         * continuous, consult the preferences below.
         */
        @JvmStatic
        fun shouldNotifyOnMotion(context: Context): Boolean {
            val mode = getRecordingMode(context)
            if (mode == "off") return false
            if (mode == "motion") return true
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // An explicit notify_on_motion preference overrides the legacy inference that follows.
            if (prefs.contains("notify_on_motion")) {
                return prefs.getBoolean("notify_on_motion", false)
            }
            // Without it, the raw stored string decides for always_on: "notify" or "1" notify,
            // while "nvr" or "stream_only" do not; continuous always notifies.
            val rawLegacyMode = prefs.getString("recording_mode", null)
            return isNotifyMode(rawLegacyMode) || mode == "motion" || mode == "continuous"
        }

        /**
         * Matches the trimmed, lowercased value against the notify spellings plus "1", "on" and
         * "true"; null is never in the set, so it gives false.
         */
        @JvmStatic
        fun isNotifyMode(raw: String?): Boolean {
            return raw?.trim()?.lowercase(Locale.US) in setOf(
                "notify",
                "notify-only",
                "notify_only",
                "notification",
                "1",
                "on",
                "true",
            )
        }

        /**
         * Writes the four bytes most significant first: value 0x01020304 at offset 2 sets
         * target[2..5] to 01, 02, 03, 04. The caller must leave four bytes of room from offset;
         * negative values are written in two's complement.
         */
        @JvmStatic
        fun writeIntBigEndian(
            offset: Int,
            value: Int,
            target: ByteArray,
        ) {
            target[offset] = (value shr 24).toByte()
            target[offset + 1] = (value shr 16).toByte()
            target[offset + 2] = (value shr 8).toByte()
            target[offset + 3] = value.toByte()
        }

        @JvmStatic
        @JvmOverloads
        @Throws(IOException::class)
        fun writeHttpText(
            output: PrintWriter,
            rawOutput: OutputStream,
            status: String,
            contentType: String?,
            body: String,
            extraHeaders: String = "",
        ) {
            val bytes = body.toByteArray(StandardCharsets.UTF_8)
            writeHttpResponseBytes(output, rawOutput, status, contentType, bytes, extraHeaders)
        }

        /**
         * Writes a complete response ending with Connection: close, so each connection carries one
         * response; status is the text after "HTTP/1.1 ", such as "404 Not Found".
         */
        @JvmStatic
        @Throws(IOException::class)
        fun writeHttpResponseBytes(
            output: PrintWriter,
            rawOutput: OutputStream,
            status: String,
            contentType: String?,
            body: ByteArray,
            extraHeaders: String,
        ) {
            output.print("HTTP/1.1 $status\r\n")
            if (contentType != null) {
                output.print("Content-Type: $contentType\r\n")
            }
            output.print("Content-Length: ${body.size}\r\n")
            // Printed verbatim, so each extra header must end with CR LF or it runs into the
            // Connection line.
            if (extraHeaders.isNotEmpty()) {
                output.print(extraHeaders)
            }
            output.print("Connection: close\r\n\r\n")
            // Header text goes through the PrintWriter's buffer while the body goes straight to
            // the raw stream; flushing here keeps the headers ahead of the body bytes on the wire.
            output.flush()
            rawOutput.write(body)
            rawOutput.flush()
        }

        /**
         * Sends the given bytes as a 404 with no Content-Type header.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun writeNotFound(
            output: PrintWriter,
            rawOutput: OutputStream,
            body: ByteArray,
        ) {
            writeHttpResponseBytes(output, rawOutput, "404 Not Found", null, body, "")
        }

        /** The user and password of a Basic Authorization header value; null if it is none. */
        @JvmStatic
        fun parseBasicAuth(header: String?): BasicCredentials? {
            // The scheme check ignores case; substring(6) skips the six characters of "Basic " and
            // trim drops extra spaces before Base64 decoding.
            if (header == null || !header.startsWith("Basic ", ignoreCase = true)) return null
            val decoded = try {
                String(java.util.Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                // Malformed Base64 makes the decoder throw IllegalArgumentException, which becomes
                // null instead of propagating.
                return null
            }
            if (':' !in decoded) return null
            // Splits at the first colon only, so a password may itself contain colons: decoded
            // "user:pa:ss" gives user "user" and password "pa:ss".
            return BasicCredentials(decoded.substringBefore(':'), decoded.substringAfter(':'))
        }

        /**
         * Checks a user and password against the secure username and password while enable_auth
         * is on (the HTTP server and the relay): missing or wrong ones give 401; with no username
         * and password set, 403.
         */
        @JvmStatic
        fun checkBasicAuth(context: Context, username: String?, password: String?): ApiResult {
            // enable_auth defaults to true, so credentials are required unless the setting was
            // turned off; when off, any caller passes, including one with null credentials.
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_auth", true)) {
                return ApiResult(true, 200, "auth-disabled", "")
            }
            val store = SecureStore(context)
            // Missing stored values read as empty strings, which the next check treats as not
            // configured.
            val required = RequiredCredentials(store.read("secure_username", "").orEmpty(), store.read("secure_password", "").orEmpty())
            if (required.username.isEmpty() || required.password.isEmpty()) {
                return ApiResult("auth-not-configured", "Set a username and password in Settings", 403, false)
            }
            if (username == null || password == null) {
                return ApiResult("auth-required", "Authentication required", 401, false)
            }
            // Both comparisons run before their results are combined, so a wrong username still
            // reaches the password comparison.
            val userOk = MessageDigest.isEqual(username.toByteArray(StandardCharsets.UTF_8), required.username.toByteArray(StandardCharsets.UTF_8))
            val passwordOk = MessageDigest.isEqual(password.toByteArray(StandardCharsets.UTF_8), required.password.toByteArray(StandardCharsets.UTF_8))
            return if (userOk && passwordOk) {
                ApiResult(true, 200, "ok", "")
            } else {
                ApiResult("auth-failed", "Wrong username or password", 401, false)
            }
        }

        /** Checks that a PKCS#12 file can be loaded and used with the given password. */
        @JvmStatic
        fun isValidKeyStore(
            file: File,
            password: String?,
        ): Boolean {
            try {
                FileInputStream(file).use { stream ->
                    val ks = KeyStore.getInstance("PKCS12")
                    ks.load(stream, password?.toCharArray())
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).init(ks, password?.toCharArray())
                }
                return true
            } catch (e: Exception) {
                return false
            }
        }

        /**
         * Integer luma with weights scaled by 256: 77 + 150 + 29 = 256, so white (255,255,255)
         * gives (65280 + 128) >> 8 = 255 and black gives 128 >> 8 = 0; the +128 rounds the
         * division by 256.
         */
        @JvmStatic
        fun rgbToY(
            r: Int,
            g: Int,
            b: Int,
        ): Int = (77 * r + 150 * g + 29 * b + 128) shr 8

        /**
         * Blue-difference chroma centred on 128: the weights -43 - 85 + 128 sum to zero, so any
         * grey, such as (200,200,200), gives (128 >> 8) + 128 = 128. shr is arithmetic, so
         * negative sums round toward minus infinity.
         */
        @JvmStatic
        fun rgbToCb(
            r: Int,
            g: Int,
            b: Int,
        ): Int = ((-43 * r - 85 * g + 128 * b + 128) shr 8) + 128

        /**
         * Built the same way as rgbToCb; its weights 128 - 107 - 21 also sum to zero, so greys map
         * to 128.
         */
        @JvmStatic
        fun rgbToCr(
            r: Int,
            g: Int,
            b: Int,
        ): Int = ((128 * r - 107 * g - 21 * b + 128) shr 8) + 128

        /**
         * Mixes the existing frame sample src with the overlay sample dst, weighting dst by alpha
         * out of 255 and adding 127 to round. Example: src 0, dst 200, alpha 128 gives (25600 +
         * 127) / 255 = 100; alpha 0 returns src unchanged and alpha 255 returns dst exactly.
         */
        @JvmStatic
        fun blendChannel(
            src: Int,
            dst: Int,
            alpha: Int,
        ): Int {
            if (alpha >= 255) return dst
            return ((dst * alpha) + (src * (255 - alpha)) + 127) / 255
        }

        /**
         * Blends the overlay into a YUV 4:2:0 frame held in one array: a Y plane of width * height
         * bytes followed either by interleaved U/V pairs (uFirst true) or by a U plane then a V
         * plane (uFirst false). Frames narrower or shorter than 2 pixels are left unchanged. The
         * overlay's pixels are read row-major with the bitmap's width as stride, placed at the
         * overlay's left/top in frame coordinates.
         */
        @JvmStatic
        fun drawOverlayYuv(
            frame: ByteArray,
            width: Int,
            height: Int,
            uFirst: Boolean,
            overlay: OverlayFrame,
        ) {
            if (width < 2 || height < 2) return
            val ySize = width * height
            val chromaWidth = width / 2
            val chromaHeight = height / 2
            val uOffset = ySize
            // vOffset is read only in the planar branch below; the interleaved branch places V one
            // byte after U instead.
            val vOffset = if (uFirst) ySize else ySize + chromaWidth * chromaHeight
            val left = overlay.left
            val top = overlay.top
            val bitmap = overlay.bitmap
            // Clips the overlay to the frame: with left = -3 and a 10-pixel-wide bitmap, x runs 0
            // until 7 and maps to bitmap columns 3..9; an overlay lying wholly outside returns
            // before the loop.
            val startX = overlay.left.coerceAtLeast(0)
            val startY = overlay.top.coerceAtLeast(0)
            val endX = (overlay.left + bitmap.width).coerceAtMost(width)
            val endY = (overlay.top + bitmap.height).coerceAtMost(height)
            if (startX >= endX || startY >= endY) return
            val pixels = overlay.pixels
            val bitmapWidth = bitmap.width
            for (y in startY until endY) {
                val bitmapY = y - top
                val bitmapRowOffset = bitmapY * bitmapWidth
                for (x in startX until endX) {
                    val bitmapX = x - left
                    val argb = pixels[bitmapRowOffset + bitmapX]
                    val alpha = (argb ushr 24) and 0xFF
                    // Fully transparent pixels leave both luma and chroma untouched.
                    if (alpha == 0) continue
                    val r = (argb shr 16) and 0xFF
                    val g = (argb shr 8) and 0xFF
                    val b = argb and 0xFF
                    val yi = y * width + x
                    frame[yi] = blendChannel(frame[yi].toInt() and 0xFF, rgbToY(r, g, b), alpha).toByte()
                    // Chroma is written once per 2x2 block, from its top-left pixel; if that pixel
                    // is transparent or clipped away, the block's chroma stays as it was even when
                    // its other pixels are opaque.
                    if (x % 2 == 0 && y % 2 == 0) {
                        val chromaIndex: Int
                        val chromaIndexV: Int
                        if (uFirst) {
                            // Interleaved chroma rows are width bytes, two per sample: for width
                            // 8, height 4 and pixel (4, 2), U sits at 32 + 8 + 4 = 44 and V at 45.
                            chromaIndex = uOffset + (y / 2) * width + (x / 2) * 2
                            chromaIndexV = chromaIndex + 1
                        } else {
                            // Planar rows are chromaWidth bytes: the same example gives U at 32 +
                            // 4 + 2 = 38 and V at vOffset 40 + 4 + 2 = 46.
                            chromaIndex = uOffset + (y / 2) * chromaWidth + (x / 2)
                            chromaIndexV = vOffset + (y / 2) * chromaWidth + (x / 2)
                        }
                        frame[chromaIndex] = blendChannel(frame[chromaIndex].toInt() and 0xFF, rgbToCb(r, g, b), alpha).toByte()
                        frame[chromaIndexV] = blendChannel(frame[chromaIndexV].toInt() and 0xFF, rgbToCr(r, g, b), alpha).toByte()
                    }
                }
            }
        }

        /**
         * Same blending as drawOverlayYuv for an NV21 frame, whose interleaved chroma after the Y
         * plane stores V before U.
         */
        @JvmStatic
        fun drawOverlayNv21(
            frame: ByteArray,
            width: Int,
            height: Int,
            overlay: OverlayFrame,
        ) {
            if (width < 2 || height < 2) return
            val ySize = width * height
            val left = overlay.left
            val top = overlay.top
            val bitmap = overlay.bitmap
            val startX = overlay.left.coerceAtLeast(0)
            val startY = overlay.top.coerceAtLeast(0)
            val endX = (overlay.left + bitmap.width).coerceAtMost(width)
            val endY = (overlay.top + bitmap.height).coerceAtMost(height)
            if (startX >= endX || startY >= endY) return
            val pixels = overlay.pixels
            val bitmapWidth = bitmap.width
            for (y in startY until endY) {
                val bitmapRowOffset = (y - top) * bitmapWidth
                for (x in startX until endX) {
                    val argb = pixels[bitmapRowOffset + (x - left)]
                    val alpha = (argb ushr 24) and 0xFF
                    if (alpha == 0) continue
                    val r = (argb shr 16) and 0xFF
                    val g = (argb shr 8) and 0xFF
                    val b = argb and 0xFF
                    val yi = y * width + x
                    frame[yi] = blendChannel(frame[yi].toInt() and 0xFF, rgbToY(r, g, b), alpha).toByte()
                    if (x % 2 == 0 && y % 2 == 0) {
                        // The VU rows are width bytes long; Cr goes to the even byte and Cb to the
                        // odd one, the reverse of the uFirst layout above.
                        val uvIndex = ySize + ((y / 2) * width) + ((x / 2) * 2)
                        frame[uvIndex] = blendChannel(frame[uvIndex].toInt() and 0xFF, rgbToCr(r, g, b), alpha).toByte()
                        frame[uvIndex + 1] = blendChannel(frame[uvIndex + 1].toInt() and 0xFF, rgbToCb(r, g, b), alpha).toByte()
                    }
                }
            }
        }

        /**
         * Blends the overlay straight into the first three planes of an Image, taken as Y, U and
         * V, using each plane's row and pixel strides so one loop serves planar (pixel stride 1)
         * and interleaved (pixel stride 2) chroma. width and height come from the caller, not the
         * image, and bound the clip rectangle; a read-only plane buffer makes put throw.
         */
        @JvmStatic
        fun drawOverlayImage(
            image: Image,
            overlay: OverlayFrame,
            width: Int,
            height: Int,
        ) {
            if (width < 2 || height < 2) return
            val yPlane = image.planes[0]
            val uPlane = image.planes[1]
            val vPlane = image.planes[2]
            val yBuffer = yPlane.buffer
            val uBuffer = uPlane.buffer
            val vBuffer = vPlane.buffer
            val yRowStride = yPlane.rowStride
            val yPixelStride = yPlane.pixelStride
            val uRowStride = uPlane.rowStride
            val uPixelStride = uPlane.pixelStride
            val vRowStride = vPlane.rowStride
            val vPixelStride = vPlane.pixelStride
            val left = overlay.left
            val top = overlay.top
            val bitmap = overlay.bitmap
            val startX = overlay.left.coerceAtLeast(0)
            val startY = overlay.top.coerceAtLeast(0)
            val endX = (overlay.left + bitmap.width).coerceAtMost(width)
            val endY = (overlay.top + bitmap.height).coerceAtMost(height)
            if (startX >= endX || startY >= endY) return
            val pixels = overlay.pixels
            val bitmapWidth = bitmap.width
            for (y in startY until endY) {
                val bitmapRowOffset = (y - top) * bitmapWidth
                for (x in startX until endX) {
                    val argb = pixels[bitmapRowOffset + (x - left)]
                    val alpha = (argb ushr 24) and 0xFF
                    if (alpha == 0) continue
                    val r = (argb shr 16) and 0xFF
                    val g = (argb shr 8) and 0xFF
                    val b = argb and 0xFF

                    // Example: row stride 640 and pixel stride 1 put pixel (3, 2) at byte 1283;
                    // row stride may exceed width because of padding.
                    val yIndex = y * yRowStride + x * yPixelStride
                    // Absolute get and put leave each buffer's position unchanged for later
                    // readers of the image.
                    yBuffer.put(yIndex, blendChannel(yBuffer.get(yIndex).toInt() and 0xFF, rgbToY(r, g, b), alpha).toByte())

                    if (x % 2 == 0 && y % 2 == 0) {
                        // Chroma planes are half resolution, so (y/2, x/2) picks the sample,
                        // scaled by that plane's own strides.
                        val uIndex = (y / 2) * uRowStride + (x / 2) * uPixelStride
                        val vIndex = (y / 2) * vRowStride + (x / 2) * vPixelStride
                        uBuffer.put(uIndex, blendChannel(uBuffer.get(uIndex).toInt() and 0xFF, rgbToCb(r, g, b), alpha).toByte())
                        vBuffer.put(vIndex, blendChannel(vBuffer.get(vIndex).toInt() and 0xFF, rgbToCr(r, g, b), alpha).toByte())
                    }
                }
            }
        }

        /**
         * The master osd_enabled switch defaults to off while every item defaults to on. The
         * camera name is trimmed and cut to 40 characters, and a missing value becomes an empty
         * string.
         */
        @JvmStatic
        fun readOsdSettings(prefs: SharedPreferences): OverlaySettings =
            OverlaySettings(
                enabled = prefs.getBoolean("osd_enabled", false),
                time = prefs.getBoolean("osd_time", true),
                date = prefs.getBoolean("osd_date", true),
                battery = prefs.getBoolean("osd_battery", true),
                wifi = prefs.getBoolean("osd_wifi", true),
                temperature = prefs.getBoolean("osd_temperature", true),
                cameraNameEnabled = prefs.getBoolean("osd_camera_name_enabled", true),
                cameraName =
                    prefs
                        .getString("osd_camera_name", "")
                        .orEmpty()
                        .trim()
                        .take(40),
            )

        /**
         * Rotates the bitmap when its orientation (landscape or portrait) differs from the target size,
         * by the given rotation if it is 90 or 270 degrees and by 90 degrees otherwise.
         */
        @JvmStatic
        fun rotateToMatchOrientation(
            bitmap: Bitmap,
            rotationDegrees: Int,
            targetWidth: Int,
            targetHeight: Int,
        ): Bitmap {
            val width = bitmap.width
            val height = bitmap.height
            var rotation = 0
            // A square counts as landscape, since both tests use >=; a zero-sized bitmap or target
            // never rotates.
            if (width > 0 && height > 0 && targetWidth > 0 && targetHeight > 0 &&
                (width >= height) != (targetWidth >= targetHeight)
            ) {
                // Normalises any angle into 0..359: -90 becomes 270 and 450 becomes 90; 0 and 180
                // then become 90, since only a quarter turn swaps width and height.
                rotation = (rotationDegrees % 360 + 360) % 360
                if (rotation != 90 && rotation != 270) {
                    rotation = 90
                }
            }
            if (rotation != 0) {
                try {
                    val matrix = Matrix()
                    matrix.postRotate(rotation.toFloat())
                    val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    // The input is recycled when a new bitmap was produced, so callers must use
                    // only the returned bitmap afterwards.
                    if (rotated !== bitmap) {
                        bitmap.recycle()
                    }
                    return rotated
                } catch (e: Exception) {
                    return bitmap
                }
            }
            return bitmap
        }

        /**
         * Builds a stack frame whose class is "_COROUTINE." plus className and whose method is
         * "_", borrowing file name and line number from the first frame of throwable. An exception
         * with an empty stack trace makes the index access throw.
         */
        @JvmStatic
        fun createStackTraceElement(
            className: String,
            throwable: Exception,
        ): StackTraceElement {
            val element = throwable.stackTrace[0]
            return StackTraceElement("_COROUTINE." + className, "_", element.fileName, element.lineNumber)
        }

        /**
         * Gives the loader's recorded error when there is one; otherwise the fixed message only
         * while the library is not loaded, and null once it is loaded without error.
         */
        @JvmStatic
        fun getOpenTunnelLoadError(): String? =
            OpenTunnelNative.loadError
                ?: "OpenTunnel is unavailable for this device's CPU architecture".takeUnless { OpenTunnelNative.isLoaded }

        /**
         * Without the native library, returns a status carrying only the load error; otherwise
         * asks the native side for the status of "default" under the app's files directory and
         * parses it. Any Throwable from the call or the parse, linkage errors included, is logged
         * and becomes a status with its message as the load error.
         */
        @JvmStatic
        fun getOpenTunnelStatus(context: Context): OpenTunnelStatus {
            if (!OpenTunnelNative.isLoaded) {
                return OpenTunnelStatus(loadError = getOpenTunnelLoadError())
            }
            return try {
                OpenTunnelStatus.parseStatus(OpenTunnelNative.nativeStatus(context.filesDir.absolutePath, "default"))
            } catch (e: Throwable) {
                Log.w("OpenTunnel", "status failed", e)
                OpenTunnelStatus(loadError = e.message ?: "OpenTunnel status unavailable")
            }
        }

        /** Returns the Wi-Fi RSSI mapped to 0..100, or -1 when unavailable */
        @JvmStatic
        fun getWifiSignalLevel(context: Context): Int {
            return try {
                // From Android 13, either NEARBY_WIFI_DEVICES or fine location is accepted;
                // earlier versions require fine location.
                val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    androidx.core.content.ContextCompat.checkSelfPermission(
                        context, Manifest.permission.NEARBY_WIFI_DEVICES
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                    androidx.core.content.ContextCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_FINE_LOCATION
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                } else {
                    androidx.core.content.ContextCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_FINE_LOCATION
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                }
                if (!hasPermission) return -1
                val wifiInfo = getWifiInfo(context)
                // Missing Wi-Fi info is given -127, so it and a reading of exactly -127 both
                // report -1.
                val rssi = wifiInfo?.rssi ?: -127
                if (rssi == -127) return -1
                // Map RSSI (-100..-50 dBm) to 0..100
                when {
                    // Linear between the bounds: -70 dBm gives 30 * 2 = 60 and -75 dBm gives 50.
                    rssi <= -100 -> 0
                    rssi >= -50 -> 100
                    else -> (rssi + 100) * 2
                }
            } catch (e: Exception) {
                -1
            }
        }

        /**
         * From Android 10 the info comes from the active network's capabilities, so it is null
         * whenever the active network is not Wi-Fi; earlier versions ask WifiManager for its
         * current connection. Either path yields null if the system service is missing.
         */
        @JvmStatic
        fun getWifiInfo(context: Context): WifiInfo? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                val capabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
                capabilities?.transportInfo as? WifiInfo
            } else {
                val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                @Suppress("DEPRECATION")
                wm?.connectionInfo
            }
        }

        /** Doubles a 16-byte block in GF(2^128): shifts it left by one bit and reduces with 0x87. */
        @JvmStatic
        fun doubleBlock(block: ByteArray): ByteArray? {
            // Only 16-byte inputs are processed; any other size is reported through ErrorReporter
            // and returns null.
            if (block.size == 16) {
                val out = ByteArray(16)
                for (i in 0 until 16) {
                    // Bytes are big-endian: each output byte is its input shifted left, with the
                    // top bit of the next byte carried into bit 0. toInt sign-extends, so shr 7
                    // gives -1 or 0 and masking with 1 keeps just the carried bit.
                    out[i] = ((block[i].toInt() shl 1) and 0xFE).toByte()
                    if (i < 15) {
                        out[i] = (out[i].toInt() or ((block[i + 1].toInt() shr 7) and 1)).toByte()
                    }
                }
                // Same sign-extension step: shr 7 of the first byte is -1 when its top bit was
                // shifted out, so the mask yields 0x87 to XOR into the last byte; otherwise it is
                // 0 and nothing changes.
                out[15] = (out[15].toInt() xor ((block[0].toInt() shr 7) and 0x87)).toByte()
                return out
            }
            ErrorReporter.report("value must be a block.")
            return null
        }

        /**
         * Assumes a rectangular array: sizes come from src[0] and src[0][0], so shorter inner
         * arrays throw and longer ones are truncated. toByte keeps the low 8 bits, so 200 becomes
         * -56 and 300 becomes 44.
         */
        @JvmStatic
        fun shortArray3dToBytes(src: Array<Array<ShortArray>>): Array<Array<ByteArray>> {
            val array3dByte = Array(src.size) { Array(src[0].size) { ByteArray(src[0][0].size) } }
            for (i in src.indices) for (j in 0 until src[0].size) for (k in 0 until src[0][0].size) array3dByte[i][j][k] =
                src[i][j][k].toByte()
            return array3dByte
        }

        /**
         * Inverse of shortArray3dToBytes for values 0..255: masking with 0xFF reads each byte as
         * unsigned, so -56 comes back as 200. It shares the same rectangular-shape assumption.
         */
        @JvmStatic
        fun bytes3dToShorts(src: Array<Array<ByteArray>>): Array<Array<ShortArray>> {
            val array3dShort = Array(src.size) { Array(src[0].size) { ShortArray(src[0][0].size) } }
            for (i in src.indices) for (j in 0 until src[0].size) for (k in 0 until src[0][0].size) array3dShort[i][j][k] =
                (src[i][j][k].toInt() and 0x00FF).toShort()
            return array3dShort
        }

        /**
         * Scans regular codecs for AVC encoders, reads each one's video capabilities and keeps the
         * one whose maximum width times maximum height, multiplied as Long, is largest; those
         * maxima and its bitrate range become the result.
         */
        @JvmStatic
        fun getH264EncoderCaps(): VideoLimits {
            cachedCaps?.let { return it }
            var result: VideoLimits? = null
            try {
                result = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                    .asSequence()
                    .filter { it.isEncoder && it.supportedTypes.any { t -> t.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) } }
                    .mapNotNull { it.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).videoCapabilities }
                    .map {
                        VideoLimits(
                            it.supportedWidths.upper,
                            it.supportedHeights.upper,
                            it.bitrateRange.lower,
                            it.bitrateRange.upper,
                        )
                    }
                    .maxByOrNull { it.maxWidth.toLong() * it.maxHeight.toLong() }
            } catch (e: Exception) {
                Log.w("H264HardwareEncoder", "caps query failed: ${e.message}")
            }
            // With no AVC encoder or a failed query, falls back to 1920x1080 and 100 kbit/s to 20
            // Mbit/s; the fallback is cached too, so a failure is not retried.
            val caps = result ?: VideoLimits(1920, 1080, 100_000, 20_000_000)
            cachedCaps = caps
            Log.i("H264HardwareEncoder", "AVC encoder caps ${caps.maxWidth}x${caps.maxHeight} bitrate ${caps.minBitrate}..${caps.maxBitrate}")
            return caps
        }

        /**
         * Keeps the low 8 bits of each short; bytesToShorts reads them back as 0..255.
         */
        @JvmStatic
        fun shortsToBytes(src: ShortArray): ByteArray {
            val dest = ByteArray(src.size)
            for (i in src.indices) dest[i] = src[i].toByte()
            return dest
        }

        @JvmStatic
        fun bytesToShorts(src: ByteArray): ShortArray {
            val dest = ShortArray(src.size)
            for (i in src.indices) dest[i] = (src[i].toInt() and 0x00FF).toShort()
            return dest
        }

        /**
         * Two-dimensional form of the same conversion, with the row length taken from src[0], so
         * every row must share that length.
         */
        @JvmStatic
        fun shortArray2dToBytes(src: Array<ShortArray>): Array<ByteArray> {
            val a2dByte = Array(src.size) { ByteArray(src[0].size) }
            for (i in src.indices) for (j in 0 until src[0].size) a2dByte[i][j] = src[i][j].toByte()
            return a2dByte
        }

        @JvmStatic
        fun bytes2dToShorts(src: Array<ByteArray>): Array<ShortArray> {
            val a2dShort = Array(src.size) { ShortArray(src[0].size) }
            for (i in src.indices) for (j in 0 until src[0].size) a2dShort[i][j] =
                (src[i][j].toInt() and 0x00FF).toShort()
            return a2dShort
        }

        /**
         * Returns false at once on a length mismatch; otherwise checks every element from the end
         * with a non-short-circuit and, so a difference does not stop the scan.
         */
        @JvmStatic
        fun arraysEqual(a: ShortArray, b: ShortArray): Boolean {
            if (a.size != b.size) return false
            var equal = true
            for (i in a.size - 1 downTo 0) equal = equal and (a[i] == b[i])
            return equal
        }

        /**
         * Compares row counts, then calls arraysEqual on every row even after a mismatch; any
         * row-length difference makes the result false.
         */
        @JvmStatic
        fun arrays2dEqual(a: Array<ShortArray>, b: Array<ShortArray>): Boolean {
            if (a.size != b.size) return false
            var equal = true
            for (i in a.size - 1 downTo 0) equal = equal and arraysEqual(a[i], b[i])
            return equal
        }

    }
}
