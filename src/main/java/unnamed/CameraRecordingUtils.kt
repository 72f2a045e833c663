/*
 * Gathers stateless helpers for the streaming app: end-icon tinting and click wiring for text
 * inputs, small geometry and GF(2) polynomial arithmetic, encoder settings built from preferences,
 * night-mode, torch and grayscale decisions, Camera2 capability probing, recording storage, and
 * byte packing, xor and hashing. Everything sits in the companion object with @JvmStatic, so Java
 * callers reach it as static methods. The four volatile fields are the only shared mutable state,
 * and the two override fields count only while their version equals AutoNightMode.stateVersion.
 * Storage helpers pick the first available backend: the user-chosen document tree, MediaStore from
 * API 29, or a plain Movies subfolder before that.
 */
package unnamed

import android.app.ActivityManager
import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraExtensionCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.util.Range
import android.view.View
import android.widget.ImageView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.documentfile.provider.DocumentFile
import androidx.preference.PreferenceManager
import com.github.sysaza.androidipcamera.R
import com.github.sysaza.androidipcamera.StreamingService
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.experimental.xor
import kotlin.math.hypot
import kotlin.math.roundToLong

/**
 * Has no instance members; every helper is reached through the companion object.
 */
abstract class CameraRecordingUtils {

    companion object {
        @Volatile
        @JvmField
        var memoryTier: Int = 20

        /** When set, night mode and night grayscale report off. */
        @Volatile
        @JvmField
        var nightModeSuppressed: Boolean = false

        /**
         * Honoured by nightOverrideOrNull only while its version equals
         * AutoNightMode.stateVersion. Once that version moves on, a stale value is ignored but
         * stays stored until clearGrayscaleOverride resets it.
         */
        @Volatile
        @JvmField
        var grayscaleOverride: NightGrayscaleOverride? = null

        /**
         * Written by setTorchOverride, which stamps the current AutoNightMode.stateVersion. Read
         * back by torchOverrideOrNull under the same version match.
         */
        @Volatile
        @JvmField
        var nightTorchOverride: NightTorchOverride? = null

        /**
         * Resolves the tint for a text-field icon and applies it to a wrapped, mutated copy of the
         * drawable. The copy keeps the tint off other views that share the same drawable state. A
         * stateful tint list is collapsed to the single colour matching the current combined
         * state, so this must be called again whenever the field or icon changes state. A
         * non-stateful list is applied as is; a null list clears any earlier tint.
         */
        @JvmStatic
        fun applyIconTint(
            layout: TextInputLayout,
            iconView: CheckableImageButton,
            tintList: ColorStateList?,
            tintMode: PorterDuff.Mode?
        ) {
            var icon = iconView.drawable
            if (icon != null) {
                icon = DrawableCompat.wrap(icon).mutate()

                if (tintList != null && tintList.isStateful) {
                    val layoutState = layout.drawableState
                    val iconState = iconView.drawableState
                    // copyOf pads the layout states with zeros, and the arraycopy fills the tail
                    // with the icon states. For example, layout [focused, enabled] and icon
                    // [checked] merge into [focused, enabled, checked], so either view's state can
                    // select the colour.
                    val mergedState = layoutState.copyOf(layoutState.size + iconState.size)
                    System.arraycopy(iconState, 0, mergedState, layoutState.size, iconState.size)
                    val color = tintList.getColorForState(mergedState, tintList.defaultColor)
                    DrawableCompat.setTintList(
                        icon,
                        ColorStateList.valueOf(color)
                    )
                } else {
                    DrawableCompat.setTintList(icon, tintList)
                }

                if (tintMode != null) {
                    DrawableCompat.setTintMode(icon, tintMode)
                }
            }
            // Reference comparison. The image is replaced only when wrapping produced a new
            // object, which avoids a needless re-set when the same drawable comes back.
            if (iconView.drawable !== icon) {
                iconView.setImageDrawable(icon)
            }
        }

        /**
         * Updates the icon tint for a passed in icon CheckableImageButton.
         */
        @JvmStatic
        fun tintButtonIcon(
            layout: TextInputLayout,
            iconView: CheckableImageButton,
            tintList: ColorStateList?
        ) {
            val icon = iconView.drawable
            // Acts only for a stateful tint list on an existing drawable; otherwise the icon is
            // left untouched. Unlike applyIconTint it ignores tint mode and always swaps in the
            // mutated copy. The icon! on the following lines comes from the same getter checked
            // here.
            if (iconView.drawable != null && tintList != null && tintList.isStateful) {
                val layoutState = layout.drawableState
                val iconState = iconView.drawableState
                val mergedState = layoutState.copyOf(layoutState.size + iconState.size)
                System.arraycopy(iconState, 0, mergedState, layoutState.size, iconState.size)
                val color = tintList.getColorForState(mergedState, tintList.defaultColor)
                val mutateIcon = DrawableCompat.wrap(icon!!).mutate()
                DrawableCompat.setTintList(mutateIcon, ColorStateList.valueOf(color))
                iconView.setImageDrawable(mutateIcon)
            }
        }

        /** Sets up the focusable, clickable and long-clickable state of the icon. */
        @JvmStatic
        fun setupClickableState(
            iconView: CheckableImageButton, onLongClickListener: View.OnLongClickListener?
        ) {
            val hasClickListeners = ViewCompat.hasOnClickListeners(iconView)
            val setLongClickListeners = onLongClickListener != null
            // An icon becomes focusable when it has either kind of listener, but clickable and
            // pressable only with a click listener. An icon with just a long-click listener is
            // therefore focusable and long-clickable yet shows no press feedback. Accessibility
            // importance follows focusability.
            val shouldBeFocusable = hasClickListeners || setLongClickListeners
            iconView.isFocusable = shouldBeFocusable
            iconView.isClickable = hasClickListeners
            iconView.setPressable(hasClickListeners)
            iconView.isLongClickable = setLongClickListeners
            ViewCompat.setImportantForAccessibility(
                iconView,
                if (shouldBeFocusable) ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES else ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO
            )
        }

        /**
         * Euclidean distance via hypot, which avoids overflow or underflow in the intermediate
         * squares.
         */
        @JvmStatic
        fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
            return hypot(x2 - x1, y2 - y1)
        }

        /**
         * Distance from (cx, cy) to the farthest corner of a width-by-height box with its origin
         * at the top left.
         */
        @JvmStatic
        fun maxDistanceToCorner(cx: Float, cy: Float, width: Float, height: Float): Float {
            val topLeft = distance(cx, cy, 0f, 0f)
            val topRight = distance(cx, cy, width, 0f)
            val bottomRight = distance(cx, cy, width, height)
            val bottomLeft = distance(cx, cy, 0f, height)

            // Strict comparisons let ties fall through to later corners. At the centre of a 100 by
            // 100 box all four distances are about 70.71, and the bottomLeft branch returns that
            // same value.
            return when {
                topLeft > topRight && topLeft > bottomRight && topLeft > bottomLeft -> topLeft
                topRight > bottomRight && topRight > bottomLeft -> topRight
                bottomRight > bottomLeft -> bottomRight
                else -> bottomLeft
            }
        }

        /**
         * Splits x, nominally in 0 to 1, into two ramps written to result[0] and result[1]; result
         * needs at least two slots. The first ramp falls from 1 to 0 over the lower half, and the
         * second rises from 0 to 1 over the upper half. For example, x 0.25 gives [0.5, 0], x 0.75
         * gives [0, 0.5], and x 0.5 gives [0, 0].
         */
        @JvmStatic
        fun fillHalfRange(x: Float, result: FloatArray) {
            if (x <= 0.5f) {
                result[0] = 1.0f - x * 2.0f
                result[1] = 0f
            } else {
                result[0] = 0f
                result[1] = x * 2.0f - 1.0f
            }
        }

        /**
         * Only categories 5 and 6 map to names. Any other value is reported through
         * ErrorReporter.error and yields null, so callers must handle null.
         */
        @JvmStatic
        fun getSecurityCategoryName(securityCategory: Int): String? {
            when (securityCategory) {
                5 -> return "qTESLA-p-I"
                6 -> return ""
                else -> {
                    ErrorReporter.error("unknown security category: $securityCategory")
                    return null
                }
            }
        }

        /**
         * Labels an ASN.1 tag by its class bits: 0x40 application, 0x80 context-specific, 0xC0
         * private, and anything else, including 0, universal. For example, describeTag(128, 3)
         * gives "[CONTEXT 3]".
         */
        @JvmStatic
        fun describeTag(tagClass: Int, tagNo: Int): String {
            val prefix = when (tagClass) {
                64 -> "[APPLICATION "
                128 -> "[CONTEXT "
                192 -> "[PRIVATE "
                else -> "[UNIVERSAL "
            }
            return "$prefix$tagNo]"
        }

        /** Index of the highest set bit, or -1 for zero. */
        @JvmStatic
        fun bitLength(n: Int): Int {
            // Counts the shifts needed to empty the value, minus one. ushr shifts in zeros, so a
            // negative input still terminates and yields 31.
            var result = -1
            var nn = n
            // Trace for 0b1010: four iterations take result from -1 to 3, the index of the top
            // bit.
            while (nn != 0) {
                result++
                nn = nn ushr 1
            }
            return result
        }

        /**
         * Treats each Int as a polynomial over GF(2), where bit i is the coefficient of x^i, and
         * returns a mod b. A zero divisor prints to stderr and returns 0. A zero dividend has
         * bitLength -1, so the loop is skipped and 0 comes back.
         */
        @JvmStatic
        fun polyRemainder(a: Int, b: Int): Int {
            var a = a
            if (b == 0) {
                System.err.println("Error: to be divided by 0")
                return 0
            }
            // Each pass lines b up under a's top bit and xors it away, lowering a's degree by at
            // least one. For example, a = 0b1101 and b = 0b101 give 0b1101 xor 0b1010 = 0b0111,
            // then 0b0111 xor 0b0101 = 0b0010, so the remainder is 2.
            while (bitLength(a) >= bitLength(b)) {
                a = a xor (b shl (bitLength(a) - bitLength(b)))
            }
            return a
        }

        /**
         * Carry-less multiplication of a and b in the field defined by the modulus prim, using
         * shift-and-add. Both operands are reduced first, and a zero b returns 0 at once; a zero a
         * skips the loop and also returns 0.
         */
        @JvmStatic
        fun gfMultiply(a: Int, b: Int, prim: Int): Int {
            var a = a
            var b = b
            a = polyRemainder(a, prim)
            b = polyRemainder(b, prim)
            if (b == 0) return 0
            // The value of prim's leading term, for example 8 for 0b1011. Once the shifted b
            // reaches it, xoring prim clears that bit and keeps b reduced.
            val primDegree = 1 shl bitLength(prim)
            var result = 0
            while (a != 0) {
                if ((a and 1) == 1) {
                    result = result xor b
                }
                a = a ushr 1
                b = b shl 1
                // Trace with prim 0b1011, a = 3, b = 6. The low bit of a is set, so result = 6; b
                // shifts to 12 and reduces to 7. The next bit gives result 6 xor 7 = 1 and a
                // becomes 0. The product is 1, matching (x+1)(x^2+x) mod x^3+x+1.
                if (b >= primDegree) {
                    b = b xor prim
                }
            }
            return result
        }

        /**
         * Chooses a frame-rate range for a requested fps. Returns null when fps is zero or
         * negative, or when no range survives filtering.
         */
        @JvmStatic
        fun pickFpsRange(fps: Int, ranges: List<Range<Int>>): Range<Int>? {
            if (fps <= 0) return null
            // Drops ranges with a non-positive lower bound or an upper bound below the lower one,
            // then removes duplicates before any ranking.
            val wellFormed = ranges.filter { it.lower > 0 && it.upper >= it.lower }.distinct()
            val containing = wellFormed.filter { fps in it.lower..it.upper }
            // The first choice is the narrowest range that contains fps, with the higher lower
            // bound winning ties. For fps 30 and ranges [15,30], [30,30] and [7,30], the width-0
            // range [30,30] wins.
            val best = containing.minWithOrNull(compareBy({ it.upper - it.lower }, { -it.lower }))
            if (best != null) return best
            // When no range contains fps, the fastest range lying wholly below it is taken:
            // highest upper bound, then highest lower bound.
            val below = wellFormed.filter { it.upper < fps }
            val nearestBelow = below.maxWithOrNull(compareBy({ it.upper }, { it.lower }))
            if (nearestBelow != null) return nearestBelow
            // Reached only when every range lies above fps. Minimising lower minus upper picks the
            // widest range, and ties go to the higher upper bound. For fps 10 with [15,30] and
            // [24,24], the result is [15,30].
            return wellFormed.minWithOrNull(compareBy({ it.lower - it.upper }, { -it.upper }))
        }

        /**
         * Builds an EncoderConfig from stream preferences and the H.264 encoder limits reported by
         * StreamUtils. Absent or invalid preferences fall back to derived defaults rather than
         * failing.
         */
        @JvmStatic
        fun encoderConfig(prefs: SharedPreferences, width: Int, height: Int, fps: Int): EncoderConfig {
            val requestedKbps = parseBitrateKbps(prefs.getString("stream_bitrate", null))
            val limits = StreamUtils.getH264EncoderCaps()
            val maxBitrate = limits.maxBitrate
            val minBitrate = limits.minBitrate
            var keyframeInterval = 1
            // A valid kbps preference is converted to bits per second. Without one, the estimate
            // is width × height × fps × 0.2; for 1280×720 at 30 fps that is 5,529,600. Either
            // value is clamped to the encoder's range in Long before toInt, and fps below 1 counts
            // as 1.
            val bitrate = (if (requestedKbps != null) {
                (requestedKbps * 1000L).coerceIn(minBitrate.toLong(), maxBitrate.toLong())
            } else {
                (width.toDouble() * height * fps.coerceAtLeast(1) * 0.2).roundToLong()
                    .coerceIn(minBitrate.toLong(), maxBitrate.toLong())
            }).toInt()
            val modeText = prefs.getString("stream_bitrate_mode", null)
            // normalizeBitrateMode maps everything except "vbr" to "cbr", so a missing or blank
            // preference selects constant bitrate.
            val bitrateMode = if (normalizeBitrateMode(modeText ?: "") == "cbr") MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR else MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
            val keyframeText = prefs.getString("stream_keyframe_interval", null)
            // The keyframe interval starts at 1. Parseable text is clamped to 1 to 120, so "0"
            // becomes 1 and "500" becomes 120; text that does not parse leaves the 1 in place.
            if (keyframeText != null) {
                val parsed = keyframeText.trim().toIntOrNull()
                if (parsed != null) {
                    keyframeInterval = parsed.coerceIn(1, 120)
                }
            }
            return EncoderConfig(bitrate, bitrateMode, keyframeInterval)
        }

        /**
         * Case- and whitespace-insensitive. Only "vbr" survives; null, blank and any other text
         * return "cbr".
         */
        @JvmStatic
        fun normalizeBitrateMode(value: String?): String {
            val normalized = value?.trim()?.lowercase(Locale.ROOT)
            if (normalized == "vbr") {
                return "vbr"
            }
            return "cbr"
        }

        /**
         * Returns a kbps value only for integers from 500 to 8000; values outside that range are
         * rejected, not clamped. For example, " 2500 " gives 2500, while "9000", "auto", blank or
         * null give null, which tells encoderConfig to estimate instead.
         */
        @JvmStatic
        fun parseBitrateKbps(value: String?): Int? {
            if (value != null) {
                val normalized = value.trim().lowercase(Locale.ROOT)
                if (normalized.isNotEmpty() && normalized != "auto") {
                    val kbps = normalized.toIntOrNull()
                    if (kbps != null && kbps in 500..8000) {
                        return kbps
                    }
                }
            }
            return null
        }

        /**
         * Stores the normalized mode, so readers only ever see "always", "motion" or "off".
         * apply() commits asynchronously.
         */
        @JvmStatic
        fun setNightTorchMode(context: StreamingService, mode: String) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putString("night_torch_mode", normalizeTorchMode(mode))
            editor.apply()
        }

        /** Reads the torch mode, migrating the legacy auto-flash switch when none is stored. */
        @JvmStatic
        fun getNightTorchMode(context: Context): String {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // The value is read through prefs.all so that a non-String entry under this key cannot
            // throw the ClassCastException getString would raise. Such an entry counts as absent
            // and is overwritten below.
            val stored = prefs.all["night_torch_mode"]
            if (stored is String) {
                return normalizeTorchMode(stored)
            }
            // The result of the migration is written back, so later reads take the string path and
            // the old boolean no longer matters.
            val mode = if (prefs.getBoolean("night_auto_flash", false)) "motion" else "off"
            val editor = prefs.edit()
            editor.putString("night_torch_mode", mode)
            editor.apply()
            return mode
        }

        /**
         * Folds the accepted spellings into three canonical modes; anything unrecognised,
         * including blank, becomes "off". For example, " On " and "1" both give "motion".
         */
        @JvmStatic
        fun normalizeTorchMode(value: String): String {
            return when (value.trim().lowercase(Locale.ROOT)) {
                "always", "continuous", "always-on", "always_on" -> "always"
                "motion", "motion_on", "1", "on", "true", "on_motion" -> "motion"
                else -> "off"
            }
        }

        /** Whether grayscale follows the auto-night state. */
        @JvmStatic
        fun isNightGrayscaleFollow(context: StreamingService): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "night_grayscale_follow", false
            )
        }

        /**
         * Whether the grayscale filter is on, following auto-night when enabled and otherwise using
         * the manual toggle.
         */
        @JvmStatic
        fun isNightGrayscale(context: StreamingService): Boolean {
            // All four inputs are read on every call, even when suppression or the manual path
            // makes some of them irrelevant.
            val follow = isNightGrayscaleFollow(context)
            val autoNight = AutoNightMode.isAutoNightEnabled(context)
            val dark = AutoNightMode.nightState
            val override = nightOverrideOrNull(follow, autoNight, dark)
            val manual = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "night_grayscale",
                false
            )
            // Suppression wins first. Then, while following auto-night with auto-night enabled and
            // a known dark state, a current override decides, otherwise the dark state itself. In
            // every other case the manual night_grayscale switch decides. For example, with follow
            // and auto on, dark true and a stale override, the answer is true.
            return if (nightModeSuppressed) false else if (follow && autoNight && dark != null) override
                ?: dark else manual
        }

        /**
         * Returns the grayscale override only under the same three conditions isNightGrayscale
         * checks and only while its version is current. Otherwise it returns null so the caller
         * falls back to the dark state.
         */
        @JvmStatic
        fun nightOverrideOrNull(follow: Boolean, autoNight: Boolean, dark: Boolean?): Boolean? {
            if (follow && autoNight && dark != null) {
                val override = grayscaleOverride
                if (override != null && override.version == AutoNightMode.stateVersion) {
                    return override.value
                }
            }
            return null
        }

        /**
         * Drops any grayscale override; later calls then use the dark state or the manual switch.
         */
        @JvmStatic
        fun clearGrayscaleOverride() {
            grayscaleOverride = null
        }

        /**
         * Mirrors nightOverrideOrNull for the torch, gated by the night-mode follow setting
         * instead of the grayscale one.
         */
        @JvmStatic
        fun torchOverrideOrNull(context: StreamingService): Boolean? {
            val followAutoNight = AutoNightMode.isNightModeFollow(context)
            val autoNight = AutoNightMode.isAutoNightEnabled(context)
            val dark = AutoNightMode.nightState
            if (followAutoNight && autoNight && dark != null) {
                val override = nightTorchOverride
                if (override != null && override.version == AutoNightMode.stateVersion) {
                    return override.value
                }
            }
            return null
        }

        /** Whether night mode is in effect, taking the override and auto-night into account. */
        @JvmStatic
        fun isNightModeActive(context: StreamingService): Boolean {
            val nightMode = isNightMode(context)
            val override = torchOverrideOrNull(context)
            val followAutoNight = AutoNightMode.isNightModeFollow(context)
            val autoNight = AutoNightMode.isAutoNightEnabled(context)
            val dark = AutoNightMode.nightState
            val suppressed = nightModeSuppressed
            if (!suppressed) {
                // A current override applies only while following auto-night with a known dark
                // state, and it can switch night mode on even when the manual preference is off.
                if (override != null && followAutoNight && autoNight && dark != null) {
                    return override
                }
                if (nightMode) {
                    // With the manual switch on, night mode stays active unless auto-night is
                    // followed and reports bright. A null dark state keeps it on. For example,
                    // dark false with follow and auto on gives false; dark null gives true.
                    return !(dark == false && autoNight && followAutoNight)
                }
            }
            return false
        }

        /**
         * Reads the tunnel API base URL preference, trims it, and substitutes the built-in default
         * when it is missing or blank. The result passes through normalizeUrl, and if
         * normalization rejects it the default is used as well.
         */
        @JvmStatic
        fun getOpenTunnelUrl(context: Context): String {
            val raw =
                PreferenceManager.getDefaultSharedPreferences(context).getString(
                    "opentunnel_api_url",
                    "https://opentunnel.xyz"
                )?.trim()
                    .orEmpty().ifEmpty { "https://opentunnel.xyz" }
            return normalizeUrl(raw) ?: "https://opentunnel.xyz"
        }

        /**
         * Returns a user-facing message explaining why the tunnel cannot be used, or null when it
         * may proceed. Authentication must be enabled (it defaults to true), and both stored
         * credentials must be non-blank after trimming.
         */
        @JvmStatic
        fun validateOpenTunnelAuth(context: Context): String? {
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_auth", true)) {
                return "Enable Authentication before using OpenTunnel: its URL is public"
            }
            val store = SecureStore(context)
            val username = store.read("secure_username", "")?.trim().orEmpty()
            val password = store.read("secure_password", "")?.trim().orEmpty()
            return if (username.isEmpty() || password.isEmpty()) "Set a username and password in Settings before using OpenTunnel" else null
        }

        @JvmStatic
        fun normalizeUrl(raw: String): String? {
            return try {
                val uri = URI(raw.trim())
                val scheme = uri.scheme?.lowercase(Locale.ROOT)
                // Only http and https with a non-blank host pass, and the path must be empty or
                // exactly "/". A path such as /api makes the result null, and any query or user
                // info is left out of the output.
                if (scheme !in listOf("http", "https") || uri.host.isNullOrBlank() || !uri.path.isNullOrBlank() && uri.path != "/") return null
                // URI.port is -1 when no port is given, so the suffix is omitted. An explicit 8443
                // becomes ":8443". The scheme and host are lowercased, so an uppercase host still
                // compares equal.
                val port = if (uri.port > 0) ":${uri.port}" else ""
                "${scheme}://${uri.host.lowercase(Locale.ROOT)}$port"
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Stored as decimal text under every candidate key, which getNightExposure reads back
         * through getStoredLong.
         */
        @JvmStatic
        fun setNightExposure(context: StreamingService, cameraId: String?, value: Long) {
            putNightSetting(context, "night_exposure_", cameraId, value.toString())
        }

        /**
         * Same storage scheme as setNightExposure; getNightIso parses the value back.
         */
        @JvmStatic
        fun setNightIso(context: StreamingService, cameraId: String?, value: Int) {
            putNightSetting(context, "night_iso_", cameraId, value.toString())
        }

        /**
         * Writes the same value under each key from candidateKeys in one editor. For camera "0:2"
         * both prefix+"0:2" and prefix+"2" are set. A null or blank camera ID yields no keys, so
         * nothing is written.
         */
        @JvmStatic
        fun putNightSetting(
            context: StreamingService,
            prefix: String,
            cameraId: String?,
            value: String
        ) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            for (key in candidateKeys(prefix, cameraId)) {
                editor.putString(key, value)
            }
            editor.apply()
        }

        /** Overrides night mode for the current auto-night state; null clears it. */
        @JvmStatic
        fun setTorchOverride(value: Boolean?) {
            // The version stamp makes the override lapse automatically once
            // AutoNightMode.stateVersion changes; null removes it at once.
            nightTorchOverride =
                if (value == null) null else NightTorchOverride(value, AutoNightMode.stateVersion)
        }

        /**
         * The raw manual preference only; isNightModeActive layers suppression, overrides and
         * auto-night on top of it.
         */
        @JvmStatic
        fun isNightMode(context: StreamingService): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("night_mode", false)
        }

        /**
         * The pre-API 29 fallback location, a fixed subfolder of the public Movies directory. Used
         * when no document tree has been chosen.
         */
        @JvmStatic
        fun getLocalRecordingsDir(): File {
            val moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            return File(moviesDir, "AndroidIPCamera")
        }

        /**
         * The external-volume video collection; individual rows are addressed by appending their
         * _ID with ContentUris.
         */
        @JvmStatic
        fun checkRecordingsUri(): Uri {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }

        /**
         * Turns a user-supplied path into slash-separated safe segments. Null or empty means the
         * root and returns an empty string. An absolute path, any backslash, "." or "..", or an
         * unsafe name returns null, and empty segments collapse. For example, "a//b/" gives "a/b",
         * while "a/../b" and "/a" give null.
         */
        @JvmStatic
        fun normalizeRelativePath(path: String?): String? {
            if (path.isNullOrEmpty()) return ""
            if (path.startsWith("/") || path.startsWith("\\") || path.contains('\\')) return null
            val segments = path.split('/').filter { it.isNotEmpty() }
            if (segments.any { it == "." || it == ".." || !isSafeFileName(it) }) return null
            return segments.joinToString("/")
        }

        /**
         * Rejects blank names, the two dot names, either slash, C0 control characters and DEL.
         * Anything else passes, including spaces inside a non-blank name and non-ASCII letters.
         */
        @JvmStatic
        fun isSafeFileName(name: String): Boolean {
            if (name.isBlank() || name == "." || name == "..") return false
            for (c in name) {
                if (c == '/' || c == '\\' || c.code < 0x20 || c.code == 0x7F) return false
            }
            return true
        }

        /**
         * Returns the user-chosen document tree for recordings, or null when the preference is
         * unset or blank, does not parse, cannot be opened, or no longer exists. Null is the
         * signal that makes the other storage helpers fall back to MediaStore or the local
         * directory.
         */
        @JvmStatic
        fun recordingFolder(context: Context): DocumentFile? {
            val uriString = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(
                    "recording_storage_uri",
                    null
                )
            val treeUri = if (uriString != null && uriString.isNotBlank()) {
                try {
                    Uri.parse(uriString)
                } catch (_: Exception) {
                    null
                }
            } else null
            if (treeUri == null) return null
            val folder = try {
                DocumentFile.fromTreeUri(context, treeUri)
            } catch (_: Exception) {
                null
            }
            return if (folder != null && folder.exists()) folder else null
        }

        /**
         * Walks from the recording root one segment at a time, matching directory names exactly
         * and listing children at each level. The path is not normalized here: an empty path
         * returns the root, and an empty segment such as in "a//b" matches nothing, so the result
         * is null.
         */
        @JvmStatic
        fun findFolder(context: Context, path: String): DocumentFile? {
            var folder: DocumentFile = recordingFolder(context) ?: return null
            if (path.isEmpty()) return folder
            for (part in path.split('/')) {
                folder = try {
                    folder.listFiles().firstOrNull { it.isDirectory && it.name == part }
                } catch (_: Exception) {
                    null
                } ?: return null
            }
            return folder
        }

        /**
         * Splits at the last slash, so "clip.mp4" looks in the root and "day1/clip.mp4" looks in
         * "day1". Files and directories match alike, which lets deleteRecording remove whole
         * folders in the tree backend.
         */
        @JvmStatic
        fun findFile(context: Context, path: String): DocumentFile? {
            val parentPath = path.substringBeforeLast('/', "")
            val name = path.substringAfterLast('/')
            val folder: DocumentFile = findFolder(context, parentPath) ?: return null
            return try {
                folder.listFiles().firstOrNull { it.name == name }
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Depth-first scan that appends one StoredFile per recording, with its path relative to
         * the root, its length and its modification time; metadata that cannot be read becomes 0.
         * An unsafe name skips that entry along with its whole subtree. A listing failure ends
         * only that level, without an error.
         */
        @JvmStatic
        fun collectRecordings(
            out: ArrayList<StoredFile>, folder: DocumentFile, prefix: String
        ) {
            for (child in try {
                folder.listFiles()
            } catch (_: Exception) {
                return
            }) {
                val name = child.name ?: continue
                if (!isSafeFileName(name)) continue
                val path = if (prefix.isEmpty()) name else "$prefix/$name"
                if (child.isDirectory) {
                    collectRecordings(out, child, path)
                } else if (child.isFile && isRecordingFile(name)) {
                    out.add(StoredFile(path, try {
                        child.length()
                    } catch (_: Exception) {
                        0L
                    }, try {
                        child.lastModified()
                    } catch (_: Exception) {
                        0L
                    }))
                }
            }
        }

        /**
         * The java.io.File counterpart of collectRecordings with the same path format. listFiles
         * returns null for a non-directory or an I/O error, and that branch simply stops.
         */
        @JvmStatic
        fun collectLocalRecordings(
            out: ArrayList<StoredFile>, folder: File, prefix: String
        ) {
            val children = try {
                folder.listFiles()
            } catch (_: Exception) {
                null
            } ?: return
            for (child in children) {
                if (!isSafeFileName(child.name)) continue
                val path = if (prefix.isEmpty()) child.name else "$prefix/${child.name}"
                if (child.isDirectory) {
                    collectLocalRecordings(out, child, path)
                } else if (child.isFile && isRecordingFile(child.name)) {
                    out.add(StoredFile(path, child.length(), child.lastModified()))
                }
            }
        }

        /**
         * Normalizes the path first, then descends from the recording root, creating missing
         * segments. Any failure returns null, and directories created before the failure are left
         * in place.
         */
        @JvmStatic
        fun getOrCreateFolder(context: StreamingService, relativePath: String): DocumentFile? {
            val normalized = normalizeRelativePath(relativePath) ?: return null
            var folder: DocumentFile = recordingFolder(context) ?: return null
            if (normalized.isEmpty()) return folder
            for (part in normalized.split('/')) {
                val existing = try {
                    folder.findFile(part)
                } catch (_: Exception) {
                    null
                }
                // Only an existing directory is reused. When a plain file has that name, a new
                // directory is requested instead.
                folder = if (existing != null && existing.isDirectory) {
                    existing
                } else {
                    try {
                        folder.createDirectory(part)
                    } catch (_: Exception) {
                        null
                    } ?: return null
                }
            }
            return folder
        }

        @JvmStatic
        fun deleteRecording(context: Context, path: String): DeleteResult {
            val relative = normalizeRelativePath(path) ?: return DeleteResult.NOT_FOUND
            // An empty path would mean the root itself, so it is refused as NOT_FOUND rather than
            // deleted.
            if (relative.isEmpty()) return DeleteResult.NOT_FOUND
            // The backend is chosen in a fixed order: the document tree when one exists, then
            // MediaStore on API 29 and later, then the local Movies subfolder.
            return if (recordingFolder(context) != null) {
                try {
                    val entry = findFile(context, relative) ?: return DeleteResult.NOT_FOUND
                    if (deleteRecursively(entry)) DeleteResult.DELETED else DeleteResult.FAILED
                } catch (_: Exception) {
                    DeleteResult.FAILED
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A single matching file row is tried first; only when none exists is the path
                // treated as a folder.
                val entry = findMediaEntry(context, relative)
                if (entry != null) {
                    val uri = ContentUris.withAppendedId(
                        checkRecordingsUri(), entry.id
                    )
                    try {
                        if (context.contentResolver.delete(
                                uri, null, null
                            ) > 0
                        ) DeleteResult.DELETED else DeleteResult.FAILED
                    } catch (e: Exception) {
                        Log.w("RecordingsHelper", "delete($relative) failed: ${e.message}")
                        DeleteResult.FAILED
                    }
                } else {
                    // Not a single file, so maybe a folder.
                    val folder = "Movies/AndroidIPCamera".trimEnd('/') + "/$relative"
                    // For a folder, the LIKE prefix query can also return sibling folders that
                    // merely share the prefix, such as "a2" for "a". The loop below keeps only
                    // rows whose path equals the folder or lies beneath it.
                    val ids = mutableListOf<Long>()
                    try {
                        context.contentResolver.query(
                            checkRecordingsUri(),
                            arrayOf(
                                MediaStore.Video.Media._ID, MediaStore.Video.Media.RELATIVE_PATH
                            ),
                            "${MediaStore.Video.Media.RELATIVE_PATH} LIKE ? AND ${MediaStore.Video.Media.IS_PENDING}=0",
                            arrayOf("$folder%"),
                            null
                        )?.use { c ->
                            val idCol = c.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                            val pathCol =
                                c.getColumnIndexOrThrow(MediaStore.Video.Media.RELATIVE_PATH)
                            while (c.moveToNext()) {
                                // Trailing slashes are trimmed from RELATIVE_PATH so the exact
                                // comparison with the folder works.
                                val p = c.getString(pathCol)?.trimEnd('/') ?: continue
                                if (p == folder || p.startsWith("$folder/")) ids.add(c.getLong(idCol))
                            }
                        }
                    } catch (e: Exception) {
                        Log.w("RecordingsHelper", "delete folder($relative) query failed: ${e.message}")
                        return DeleteResult.FAILED
                    }
                    // No surviving rows means nothing to delete, reported as NOT_FOUND.
                    if (ids.isEmpty()) return DeleteResult.NOT_FOUND
                    // Every row is attempted even after a failure, so one undeletable item still
                    // lets the rest go, but the overall result is then FAILED.
                    var anyFailed = false
                    for (id in ids) {
                        val uri = ContentUris.withAppendedId(
                            checkRecordingsUri(), id
                        )
                        try {
                            if (context.contentResolver.delete(
                                    uri, null, null
                                ) <= 0
                            ) anyFailed = true
                        } catch (e: Exception) {
                            Log.w(
                                "RecordingsHelper", "delete folder($relative) item $id failed: ${e.message}"
                            )
                            anyFailed = true
                        }
                    }
                    if (anyFailed) DeleteResult.FAILED else DeleteResult.DELETED
                }
            } else {
                // Pre-API 29 path: a File under the local recordings directory, deleted directly
                // or recursively. A path that is neither a file nor a directory gives NOT_FOUND.
                try {
                    val file = File(getLocalRecordingsDir(), relative)
                    when {
                        file.isFile -> {
                            if (file.delete()) DeleteResult.DELETED else DeleteResult.FAILED
                        }

                        file.isDirectory -> {
                            if (file.deleteRecursively()) DeleteResult.DELETED
                            else DeleteResult.FAILED
                        }

                        else -> {
                            DeleteResult.NOT_FOUND
                        }
                    }
                } catch (_: Exception) {
                    DeleteResult.FAILED
                }
            }
        }

        /**
         * Deletes children before their parent and stops at the first failure, so a partial delete
         * can leave some entries already removed. A listing failure also returns false.
         */
        @JvmStatic
        fun deleteRecursively(file: DocumentFile): Boolean {
            if (file.isDirectory) {
                for (child in try {
                    file.listFiles()
                } catch (_: Exception) {
                    return false
                }) {
                    if (!deleteRecursively(child)) return false
                }
            }
            return try {
                file.delete()
            } catch (_: Exception) {
                false
            }
        }

        /** Whether free space is below the share of the drive that the threshold leaves free. */
        @JvmStatic
        fun isBelowStorageThreshold(totalBytes: Long, availableBytes: Long, thresholdPercent: Int): Boolean {
            // The threshold is clamped to 1 to 99, and the required free space is total × (100 −
            // threshold) / 100. For example, with 100 GB total and a threshold of 90, 10 GB must
            // be free, so 8 GB available means 2 GB short and true. A non-positive total always
            // gives false.
            val bytesToFree = if (totalBytes <= 0L) {
                0L
            } else {
                (totalBytes * (100 - thresholdPercent.coerceIn(1, 99)) / 100L - availableBytes).coerceAtLeast(0L)
            }
            return bytesToFree > 0L
        }

        /**
         * Deletes the oldest recordings until usage falls below the threshold, using the chosen folder
         * or the Movies/AndroidIPCamera fallback.
         */
        @JvmStatic
        fun deleteOldestRecordings(
            context: Context, thresholdPercent: Int, protectedRelativePath: () -> String?
        ): Int {
            // Returns 0 when usage cannot be measured or free space already meets the threshold;
            // in that case nothing is listed or deleted.
            val usage = storageUsage(context) ?: return 0
            val freeWhenStarted = usage.availableBytes
            val totalWhenStarted = usage.totalBytes
            if (!isBelowStorageThreshold(
                    totalWhenStarted, freeWhenStarted, thresholdPercent
                )
            ) {
                return 0
            }
            // Candidates come from the same backend deleteRecording will use, so each listed path
            // is valid input to it.
            val candidates: List<StoredFile> = if (recordingFolder(context) != null) {
                recordingFolder(context)?.let { root ->
                    val list = ArrayList<StoredFile>()
                    collectRecordings(list, root, "")
                    list
                } ?: emptyList()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore rows are limited to non-pending items under the fixed Movies
                // subfolder, filtered again exactly after the LIKE match.
                val folder = "Movies/AndroidIPCamera".trimEnd('/')
                val list = ArrayList<StoredFile>()
                try {
                    context.contentResolver.query(
                        checkRecordingsUri(),
                        arrayOf(
                            MediaStore.Video.Media.DISPLAY_NAME,
                            MediaStore.Video.Media.SIZE,
                            MediaStore.Video.Media.DATE_MODIFIED,
                            MediaStore.Video.Media.RELATIVE_PATH
                        ),
                        "${MediaStore.Video.Media.RELATIVE_PATH} LIKE ? AND ${MediaStore.Video.Media.IS_PENDING}=0",
                        arrayOf("$folder%"),
                        null
                    )?.use { c ->
                        val nameCol =
                            c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                        val sizeCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                        val dateCol =
                            c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)
                        val pathCol =
                            c.getColumnIndexOrThrow(MediaStore.Video.Media.RELATIVE_PATH)
                        while (c.moveToNext()) {
                            val path = c.getString(pathCol)?.trimEnd('/') ?: continue
                            if (path != folder && !path.startsWith("$folder/")) continue
                            val name = c.getString(nameCol) ?: continue
                            if (!isSafeFileName(name) || !isRecordingFile(name)) continue
                            // The folder prefix is stripped so paths match the other backends. A
                            // row in ".../day1" named "clip.mp4" becomes "day1/clip.mp4", which is
                            // the form findMediaEntry accepts.
                            val subPath = path.removePrefix(folder).trim('/')
                            val fullPath = if (subPath.isNotEmpty()) "$subPath/$name" else name
                            // MediaStore DATE_MODIFIED is in seconds, so it is scaled to
                            // milliseconds to sort consistently with the file timestamps.
                            list.add(
                                StoredFile(
                                    fullPath,
                                    c.getLong(sizeCol),
                                    c.getLong(dateCol) * 1000L
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    Log.w("RecordingsHelper", "oldestFiles failed: ${e.message}")
                }
                list
            } else {
                val list = ArrayList<StoredFile>()
                collectLocalRecordings(list, getLocalRecordingsDir(), "")
                list
            }
            var deleted = 0
            // Oldest first, with path as the tie-breaker so that equal timestamps are handled in a
            // stable order.
            for (candidate in candidates.sortedWith(
                compareBy<StoredFile> { it.modifiedMs }.thenBy { it.path })
            ) {
                // The protected path is fetched again for each candidate, so a recording that
                // starts during the loop is still skipped.
                if (candidate.path == protectedRelativePath()) continue
                // Free space is measured again before every deletion. The loop stops once the
                // threshold is met or usage cannot be read, so only as many files as needed are
                // removed.
                val update = storageUsage(context)
                if (update == null || !isBelowStorageThreshold(
                        update.totalBytes, update.availableBytes, thresholdPercent
                    )
                ) {
                    break
                }
                if (deleteRecording(
                        context, candidate.path
                    ) == DeleteResult.DELETED
                ) {
                    deleted++
                }
            }
            if (deleted > 0) {
                // Percentage of the drive in use at the start, for the log. For example, 64 GB
                // total with 4 GB free logs 93.8.
                val consumedPercent = if (totalWhenStarted > 0L) {
                    (totalWhenStarted - freeWhenStarted).coerceAtLeast(0L) * 100.0 / totalWhenStarted
                } else 0.0
                Log.i(
                    "RecordingsHelper",
                    "Deleted $deleted oldest recording(s); drive was " + "%.1f%%".format(consumedPercent) + " full"
                )
            }
            return deleted
        }

        /** The storage that holds the chosen save folder, or the default external storage. */
        @JvmStatic
        fun storageUsage(context: Context): StorageUsage? {
            // Measures the volume backing the chosen tree, or primary external storage when none
            // is set. Returns null when the volume cannot be resolved or reports zero size.
            val uriString = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(
                    "recording_storage_uri",
                    null
                )
            val treeUri = if (uriString != null && uriString.isNotBlank()) try {
                Uri.parse(uriString)
            } catch (_: Exception) {
                null
            } else null
            val path: File? = if (treeUri == null) {
                Environment.getExternalStorageDirectory()
            } else run {
                val documentId = try {
                    DocumentsContract.getTreeDocumentId(treeUri)
                } catch (e: Exception) {
                    Log.w("RecordingsHelper", "Cannot resolve custom folder document id: ${e.message}")
                    return@run null
                }
                // Tree document IDs have the form volume:path. The primary volume has no UUID, so
                // it is matched through the literal "primary" below; other volumes match by UUID,
                // ignoring case.
                val volumeName = documentId.substringBefore(':')
                val storageManager =
                    context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
                        ?: return@run null
                val volume = try {
                    storageManager.storageVolumes.firstOrNull {
                        (it.uuid ?: "primary").equals(volumeName, ignoreCase = true)
                    }
                } catch (e: Exception) {
                    Log.w("RecordingsHelper", "Cannot enumerate storage volumes: ${e.message}")
                    null
                } ?: return@run null
                // From API 30, StorageVolume.directory gives the mount point. Earlier releases use
                // reflection on getPathFile, and any failure there yields null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    volume.directory
                } else {
                    // Before API 30 there is no public getter for the volume path.
                    try {
                        StorageVolume::class.java.getMethod("getPathFile").invoke(volume) as? File
                    } catch (e: Exception) {
                        Log.w("RecordingsHelper", "Cannot resolve storage volume path: ${e.message}")
                        null
                    }
                }
            }
            if (path == null) return null
            return try {
                // Total is blockCount × blockSize. Free counts only the blocks available to apps,
                // which can be fewer than the raw free blocks.
                val stat = StatFs(path.absolutePath)
                val total = stat.blockCountLong * stat.blockSizeLong
                val free = stat.availableBlocksLong * stat.blockSizeLong
                if (total > 0L) StorageUsage(total, free) else null
            } catch (e: Exception) {
                Log.w("RecordingsHelper", "storageUsage failed: ${e.message}")
                null
            }
        }

        /**
         * Finds the non-pending MediaStore row for a path relative to the fixed Movies subfolder
         * and returns its ID and size, or null when nothing matches or the query fails.
         */
        @JvmStatic
        fun findMediaEntry(
            context: Context, relativePath: String
        ): MediaEntry? {
            val folder = "Movies/AndroidIPCamera".trimEnd('/')
            val dir = relativePath.substringBeforeLast('/', "")
            val name = relativePath.substringAfterLast('/')
            // For "day1/clip.mp4" the directory becomes the subfolder plus "/day1" and the name
            // "clip.mp4"; a bare name searches the subfolder itself.
            val dirRelative = if (dir.isEmpty()) folder else "$folder/$dir"
            return try {
                context.contentResolver.query(
                    checkRecordingsUri(), arrayOf(
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.RELATIVE_PATH
                ),
                    "${MediaStore.Video.Media.RELATIVE_PATH} LIKE ? AND ${MediaStore.Video.Media.IS_PENDING}=0",
                    arrayOf("$dirRelative%"),
                    null
                )?.use { c ->
                    val idCol = c.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                    val sizeCol =
                        c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                    val displayCol = c.getColumnIndexOrThrow(
                        MediaStore.Video.Media.DISPLAY_NAME
                    )
                    val pathCol =
                        c.getColumnIndexOrThrow(MediaStore.Video.Media.RELATIVE_PATH)
                    while (c.moveToNext()) {
                        // LIKE also matches sibling folders that merely share the prefix,
                        // so the directory must be checked exactly.
                        val rowDir = c.getString(pathCol)?.trimEnd('/') ?: continue
                        if (rowDir != dirRelative) continue
                        // Display names must match exactly, and the first matching row in cursor
                        // order is returned.
                        if (c.getString(displayCol) == name) {
                            return@use MediaEntry(
                                c.getLong(idCol), c.getLong(sizeCol)
                            )
                        }
                    }
                    null
                }
            } catch (e: Exception) {
                Log.w("RecordingsHelper", "find($relativePath) failed: ${e.message}")
                null
            }
        }

        /**
         * Writes the low rank bytes of value in big-endian order and silently drops any higher
         * bytes. For example, rank 3 with 0x01020304 gives 02 03 04, and rank 0 gives an empty
         * array.
         */
        @JvmStatic
        fun longToBytes(rank: Int, value: Long): ByteArray {
            var value = value
            val result = ByteArray(rank)
            for (i in rank - 1 downTo 0) {
                result[i] = (value and 0xFF).toByte()
                value = value ushr 8
            }
            return result
        }

        /**
         * Any failure, whether the service lookup or a camera access error, counts as unsupported.
         */
        @JvmStatic
        fun isNightModeSupported(context: StreamingService, cameraId: String?): Boolean {
            try {
                val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                if (getCameraNightMode(manager, cameraId) != NightMode.NONE) {
                    return true
                }
            } catch (_: Exception) {
            }
            return false
        }

        /**
         * Ranks the night techniques a camera offers and returns the first one found. Both the
         * requested characteristics and those of the resolved logical camera are checked, because
         * the requested ID may name a physical camera that reports different capabilities.
         */
        @JvmStatic
        fun getCameraNightMode(manager: CameraManager, cameraId: String?): NightMode {
            val resolvedId = resolveCameraId(manager, cameraId)
            val originalCharacteristics = findCameraCharacteristics(manager, cameraId, resolvedId)
            val resolvedCharacteristics = if (resolvedId != null) {
                try {
                    manager.getCameraCharacteristics(resolvedId)
                } catch (_: Exception) {
                    null
                }
            } else null
            // Manual sensor control outranks the vendor extension, which outranks night scene
            // modes, which outrank the low-light boost AE mode.
            if (getSensorRanges(originalCharacteristics) != null || getSensorRanges(
                    resolvedCharacteristics
                ) != null
            ) {
                return NightMode.MANUAL
            }
            if (hasExtensionSupport(manager, resolvedId)) {
                return NightMode.EXTENSION
            }
            if (hasSceneModes(originalCharacteristics) || hasSceneModes(resolvedCharacteristics)) {
                return NightMode.SCENE
            }
            if (hasAeModes(originalCharacteristics) || hasAeModes(resolvedCharacteristics)) {
                return NightMode.LOW_LIGHT_BOOST
            }
            return NightMode.NONE
        }

        /**
         * Turns a stored camera identifier into an ID present in cameraIdList, or null for blank
         * or unknown input.
         */
        @JvmStatic
        fun resolveCameraId(manager: CameraManager, cameraId: String?): String? {
            if (cameraId.isNullOrBlank()) return null
            val separatorIndex = cameraId.indexOf(':')
            if (separatorIndex < 0) {
                // Without a colon, "back" and "front" (any case) select the first camera with that
                // lens facing. If no camera faces that way, or the list fails, the result is null
                // without trying further.
                val requestedFacing =
                    when (cameraId.lowercase(Locale.ROOT)) {
                        "back" -> CameraCharacteristics.LENS_FACING_BACK
                        "front" -> CameraCharacteristics.LENS_FACING_FRONT
                        else -> null
                    }
                if (requestedFacing != null) {
                    try {
                        for (id in manager.cameraIdList) {
                            val facing = manager.getCameraCharacteristics(id)
                                .get(CameraCharacteristics.LENS_FACING)
                            if (facing == requestedFacing) return id
                        }
                        return null
                    } catch (_: Exception) {
                        return null
                    }
                }
            }
            // The logical part before any colon, as in "0:2" giving "0", is returned when it is
            // listed directly.
            val id = cameraId.substringBefore(':')
            if (id in manager.cameraIdList) return id
            // From API 28, an ID that is not listed may name a physical camera; the logical camera
            // that lists it among its physical IDs is returned instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    for (logicalId in manager.cameraIdList) {
                        if (id in manager.getCameraCharacteristics(logicalId).physicalCameraIds) {
                            return logicalId
                        }
                    }
                } catch (_: Exception) {
                }
            }
            return null
        }

        /**
         * True when night or night-portrait scene mode is offered. Null characteristics or any
         * exception give false.
         */
        @JvmStatic
        fun hasSceneModes(c: CameraCharacteristics?): Boolean = try {
            c?.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES)?.any {
                it == CameraCharacteristics.CONTROL_SCENE_MODE_NIGHT || it == CameraCharacteristics.CONTROL_SCENE_MODE_NIGHT_PORTRAIT
            } == true
        } catch (_: Exception) {
            false
        }

        /**
         * Extensions exist only from API 31. A listed ID is checked alone; a null or unlisted ID
         * makes any camera on the device count.
         */
        @JvmStatic
        fun hasExtensionSupport(manager: CameraManager, cameraId: String?): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Checking membership first avoids asking for extension characteristics of an ID
                // the manager does not list.
                val ids = if (cameraId != null && cameraId in manager.cameraIdList) listOf(
                    cameraId
                ) else manager.cameraIdList.toList()
                ids.any { id ->
                    try {
                        manager.getCameraExtensionCharacteristics(id).supportedExtensions.contains(
                            CameraExtensionCharacteristics.EXTENSION_NIGHT
                        )
                    } catch (_: Exception) {
                        false
                    }
                }
            } else false

        /**
         * True only when the AE modes include the low-light boost brightness-priority mode; null
         * or an exception gives false.
         */
        @JvmStatic
        fun hasAeModes(c: CameraCharacteristics?): Boolean = try {
            c?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)
                ?.contains(CameraCharacteristics.CONTROL_AE_MODE_ON_LOW_LIGHT_BOOST_BRIGHTNESS_PRIORITY) == true
        } catch (_: Exception) {
            false
        }

        /**
         * Fetches the camera service and delegates; any exception, including access errors,
         * becomes null.
         */
        @JvmStatic
        fun getSensorRangesForService(context: StreamingService, cameraId: String?): SensorRanges? {
            return try {
                val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                getSensorRangesForCamera(manager, cameraId)
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Prefers ranges from the requested characteristics, which may be the physical camera's,
         * over the resolved logical camera's.
         */
        @JvmStatic
        fun getSensorRangesForCamera(manager: CameraManager, cameraId: String?): SensorRanges? {
            val resolvedId = resolveCameraId(manager, cameraId)
            val originalCharacteristics = findCameraCharacteristics(manager, cameraId, resolvedId)
            val resolvedCharacteristics = if (resolvedId != null) {
                try {
                    manager.getCameraCharacteristics(resolvedId)
                } catch (_: Exception) {
                    null
                }
            } else null
            return getSensorRanges(originalCharacteristics) ?: getSensorRanges(
                resolvedCharacteristics
            )
        }

        /**
         * Candidates are tried in a fixed order: the physical part after the colon, the logical
         * part before it, then the resolved ID. The first one listed by the manager wins. For
         * "0:2" with resolved "0", "2" is tried, then "0" once, after distinct() removes the
         * repeat.
         */
        @JvmStatic
        fun findCameraCharacteristics(
            manager: CameraManager,
            requestedId: String?,
            resolvedId: String?
        ): CameraCharacteristics? {
            val candidates = mutableListOf<String>()
            if (requestedId != null) {
                val physicalId = requestedId.substringAfter(':', "")
                if (physicalId.isNotBlank()) candidates.add(physicalId)
                val logicalId = requestedId.substringBefore(':')
                if (logicalId.isNotBlank()) candidates.add(logicalId)
            }
            if (resolvedId != null) candidates.add(resolvedId)
            for (id in candidates.distinct()) {
                try {
                    if (id in manager.cameraIdList) return manager.getCameraCharacteristics(id)
                } catch (_: Exception) {
                }
            }
            return null
        }

        /**
         * Returns usable ISO and exposure bounds only for cameras with the manual sensor
         * capability and both ranges present.
         */
        @JvmStatic
        fun getSensorRanges(c: CameraCharacteristics?): SensorRanges? = try {
            if (c == null) null
            else {
                val capabilities = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                if (capabilities == null || CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR !in capabilities) {
                    null
                } else {
                    val exposure = c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
                    val iso = c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
                    if (exposure == null || iso == null) null
                    else {
                        // Exposure is converted from nanoseconds to whole milliseconds, with the
                        // floor raised to 1 ms and the ceiling capped at 2000 ms. For example, 100
                        // µs to 32 s becomes 1 to 2000. An inverted result or a non-positive ISO
                        // floor yields null.
                        val lowMs = (exposure.lower / 1_000_000L).coerceAtLeast(1L)
                        val highMs = (exposure.upper / 1_000_000L).coerceAtMost(2000L)
                        if (highMs < lowMs || iso.upper < iso.lower || iso.lower <= 0) null
                        else SensorRanges(iso.lower, iso.upper, lowMs, highMs)
                    }
                }
            }
        } catch (_: Exception) {
            null
        }

        @JvmStatic
        fun getNightExposure(context: StreamingService, cameraId: String?, ranges: SensorRanges): Long {
            val stored = getStoredLong(context, "night_exposure_", cameraId)
            // With nothing stored, the default is the integer midpoint of the range. For 1 to 2000
            // that is 1999 × 50 / 100 + 1 = 1000. coerceAtLeast keeps the span non-negative when
            // the bounds are inverted, and the result is always clamped into range.
            val value = (stored
                ?: ((ranges.exposureMax.coerceAtLeast(ranges.exposureMin) - ranges.exposureMin) * 50L / 100L + ranges.exposureMin))
            return value.coerceIn(ranges.exposureMin, ranges.exposureMax)
        }

        @JvmStatic
        fun getNightIso(context: StreamingService, cameraId: String?, ranges: SensorRanges): Int {
            val stored = getStoredLong(context, "night_iso_", cameraId)?.toInt()
            // With nothing stored, the default is 3200 clamped to the sensor; for ISO 100 to 1600
            // that is 1600. A stored value is clamped the same way.
            val value = stored ?: 3200.coerceIn(ranges.isoMin, ranges.isoMax)
            return value.coerceIn(ranges.isoMin, ranges.isoMax)
        }

        /** Values are stored as strings; the first parseable candidate key wins. */
        @JvmStatic
        fun getStoredLong(context: StreamingService, prefix: String, cameraId: String?): Long? {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Keys for the given camera come first, then keys for the "camera_id" preference,
            // without duplicates. A value saved under the active camera therefore still applies
            // when cameraId is null. Non-numeric text is skipped rather than ending the search.
            for (key in (candidateKeys(prefix, cameraId) + candidateKeys(
                prefix, prefs.getString("camera_id", null)
            )).distinct()) {
                if (!prefs.contains(key)) continue
                val text = prefs.getString(key, null) ?: continue
                text.toLongOrNull()?.let { return it }
            }
            return null
        }

        /**
         * For "0:2" the keys are prefix+"0:2" and prefix+"2"; for "0" only prefix+"0", since
         * substringAfter returns its empty default. Null or blank gives no keys.
         */
        @JvmStatic
        fun candidateKeys(prefix: String, cameraId: String?): List<String> {
            if (cameraId.isNullOrBlank()) return emptyList()
            val physicalId = cameraId.substringAfter(':', "")
            return buildList {
                add(prefix + cameraId)
                if (physicalId.isNotBlank() && physicalId != cameraId) add(prefix + physicalId)
            }
        }

        /**
         * A higher memoryTier means lower quality. With the default tier of 20 this always returns
         * 60. Below tier 10, a low-RAM device, a memory class of 128 MB or less, or tier 5 or more
         * gives 70; otherwise 80.
         */
        @JvmStatic
        fun getJpegQuality(context: StreamingService): Int = if (memoryTier >= 10) {
            60
        } else {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            if (activityManager.isLowRamDevice || activityManager.memoryClass <= 128 || memoryTier >= 5) {
                70
            } else {
                80
            }
        }

        /**
         * Null in, null out; otherwise an independent copy of the same length.
         */
        @JvmStatic
        fun cloneBytes(array: ByteArray?): ByteArray? {
            if (array == null) {
                return null
            }
            return array.copyOf()
        }

        /**
         * Same contract as cloneBytes, for shorts.
         */
        @JvmStatic
        fun cloneShorts(array: ShortArray?): ShortArray? {
            if (array == null) {
                return null
            }
            return array.copyOf()
        }

        /**
         * Codes 0 to 6 map to the scale types in the order shown; any other value falls back to
         * CENTER.
         */
        @JvmStatic
        fun toScaleType(scaleType: Int): ImageView.ScaleType? {
            when (scaleType) {
                0 -> return ImageView.ScaleType.FIT_XY
                1 -> return ImageView.ScaleType.FIT_START
                2 -> return ImageView.ScaleType.FIT_CENTER
                3 -> return ImageView.ScaleType.FIT_END
                4 -> return ImageView.ScaleType.CENTER
                5 -> return ImageView.ScaleType.CENTER_CROP
                6 -> return ImageView.ScaleType.CENTER_INSIDE
                else -> return ImageView.ScaleType.CENTER
            }
        }

        /**
         * Writes the four bytes of value starting at dst, least significant first: 0x11223344
         * becomes 44 33 22 11. The buffer needs at least dst + 4 bytes.
         */
        @JvmStatic
        fun putIntLittleEndian(value: Int, dst: Int, buffer: ByteArray) {
            buffer[dst + 0] = value.toByte()
            buffer[dst + 1] = (value ushr 8).toByte()
            buffer[dst + 2] = (value ushr 16).toByte()
            buffer[dst + 3] = (value ushr 24).toByte()
        }

        /**
         * Most significant byte first: 0x11223344 becomes 11 22 33 44 at dst.
         */
        @JvmStatic
        fun putIntBigEndian(number: Int, dst: Int, buffer: ByteArray) {
            buffer[dst + 0] = (number ushr 24).toByte()
            buffer[dst + 1] = (number ushr 16).toByte()
            buffer[dst + 2] = (number ushr 8).toByte()
            buffer[dst + 3] = number.toByte()
        }

        /**
         * Writes eight bytes, the high 32 bits first, so the whole Long is big-endian.
         */
        @JvmStatic
        fun putLongBigEndian(buffer: ByteArray, offset: Int, value: Long) {
            putIntBigEndian((value ushr 32).toInt(), offset, buffer)
            putIntBigEndian((value and 0xffffffffL).toInt(), offset + 4, buffer)
        }

        /**
         * Same byte order and bounds as putIntLittleEndian.
         */
        @JvmStatic
        fun storeIntLittleEndian(value: Int, dst: Int, data: ByteArray) {
            data[dst + 0] = value.toByte()
            data[dst + 1] = (value ushr 8).toByte()
            data[dst + 2] = (value ushr 16).toByte()
            data[dst + 3] = (value ushr 24).toByte()
        }

        /**
         * The first byte is not masked, but shifting left by 24 discards its sign extension, so
         * the result is still the exact big-endian value.
         */
        @JvmStatic
        fun readIntBigEndian(b: ByteArray, start: Int): Int {
            return b[start + 0].toInt() shl 24 or (
                    (b[start + 1].toInt() and 0xff) shl 16) or (
                    (b[start + 2].toInt() and 0xff) shl 8) or (
                    (b[start + 3].toInt() and 0xff) shl 0)
        }

        /**
         * Masks each byte to 0 to 255 before combining. The top byte lands in the sign bit, so
         * bytes FF 00 00 80 read as 0x800000FF, a negative Int.
         */
        @JvmStatic
        fun readIntLittleEndianSigned(data: ByteArray, offset: Int): Int {
            val b0 = (data[offset + 0].toInt() and 0xFF)
            val b1 = (data[offset + 1].toInt() and 0xFF)
            val b2 = (data[offset + 2].toInt() and 0xFF)
            val b3 = (data[offset + 3].toInt() and 0xFF)
            return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
        }

        /**
         * Identical assembly to readIntLittleEndianSigned.
         */
        @JvmStatic
        fun readIntLittleEndian(data: ByteArray, offset: Int): Int {
            val b0 = (data[offset + 0].toInt() and 0xFF)
            val b1 = (data[offset + 1].toInt() and 0xFF)
            val b2 = (data[offset + 2].toInt() and 0xFF)
            val b3 = (data[offset + 3].toInt() and 0xFF)
            return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
        }

        /**
         * Each half is masked to 32 unsigned bits before combining, so a set sign bit in the lower
         * word cannot fill the upper word. Lower FF FF FF FF with an upper word of 0 gives
         * 4294967295, not -1.
         */
        @JvmStatic
        fun readLongLittleEndian(data: ByteArray, offset: Int): Long {
            val lower = readIntLittleEndianSigned(data, offset).toLong() and 0xFFFFFFFFL
            val upper = readIntLittleEndianSigned(data, offset + 4).toLong() and 0xFFFFFFFFL
            return lower or (upper shl 32)
        }

        /**
         * Compute the XOR of two arrays of the same length; reports an error and returns null
         * when the lengths differ.
         */
        @JvmStatic
        fun xorBytes(lhs: ByteArray, rhs: ByteArray): ByteArray? {
            if (lhs.size != rhs.size) {
                ErrorReporter.error("The lengths of x and y should match.")
                return null
            }
            return xorRange(lhs, rhs, 0, 0, lhs.size)
        }

        /**
         * Returns a fresh array of size bytes. A negative size or a range past either array's end
         * is reported through ErrorReporter.error and returns null.
         */
        @JvmStatic
        fun xorRange(lhs: ByteArray, rhs: ByteArray, lhsOffset: Int, rhsOffset: Int, size: Int): ByteArray? {
            // The bounds are written as subtractions so that offset + size cannot overflow. For
            // example, lhs of 8 bytes with size 4 and offset 5 fails because 8 − 4 < 5.
            if (size < 0 || lhs.size - size < lhsOffset || rhs.size - size < rhsOffset) {
                ErrorReporter.error(
                    "That combination of buffers, offsets and length to xor result in out-of-bond accesses."
                )
                return null
            }

            val result = ByteArray(size)
            for (i in 0 until size) {
                result[i] = (lhs[lhsOffset + i] xor rhs[rhsOffset + i])
            }
            return result
        }

        /**
         * Relative get and put advance the position of all three buffers by size. On a bounds
         * failure nothing is read or written, and only the error is reported.
         */
        @JvmStatic
        fun xorBuffers(dst: ByteBuffer, x: ByteBuffer, y: ByteBuffer, size: Int) {
            if (size < 0 || x.remaining() < size || y.remaining() < size || dst.remaining() < size) {
                ErrorReporter.error(
                    "That combination of buffers, offsets and length to xor result in out-of-bond accesses."
                )
                return
            }

            // dst may be the same object as x or y only if its positions line up, since each
            // buffer advances independently.
            for (i in 0 until size) {
                dst.put((x.get() xor y.get()))
            }
        }

        /**
         * Seeds with length + 1 and walks from the last element to the first, multiplying by 257
         * and xoring in the signed byte value. Null gives 0, empty gives 1, and [1] gives 2 × 257
         * xor 1 = 515.
         */
        @JvmStatic
        fun hashBytes(array: ByteArray?): Int {
            if (array == null) {
                return 0
            }
            var hash = 1 + array.size
            var i = array.size
            while (--i >= 0) hash = (hash * 257) xor array[i].toInt()
            return hash
        }

        @JvmStatic
        fun hashShorts(array: ShortArray?): Int {
            if (array == null) {
                return 0
            }
            var hash = 1 + array.size
            var i = array.size
            while (--i >= 0) {
                // Only the low eight bits of each short are mixed in, so shorts that differ only
                // in their high byte hash the same.
                hash = (hash * 257) xor (array[i].toInt() and 0xff)
            }
            return hash
        }

        /**
         * Same scheme as hashBytes, using the full Int value of each element.
         */
        @JvmStatic
        fun hashInts(array: IntArray?): Int {
            if (array == null) {
                return 0
            }
            var hash = 1 + array.size
            var i = array.size
            while (--i >= 0) hash = (hash * 257) xor array[i]
            return hash
        }

        /**
         * Combines the row hashes as hash × 257 + row; an empty matrix gives 0.
         */
        @JvmStatic
        fun hashShortMatrix(array: Array<ShortArray>): Int {
            var hash = 0
            for (i in array.indices) {
                hash = hash * 257 + hashShorts(array[i])
            }
            return hash
        }

        /**
         * Joins the arrays in order: [1, 2] and [3] give [1, 2, 3], and no arguments give an empty
         * array.
         */
        @JvmStatic
        fun concatBytes(vararg arrays: ByteArray): ByteArray? {
            var size = 0
            for (x in arrays) {
                // The total is checked against Int.MAX_VALUE before each addition. A total that
                // would overflow is reported through ErrorReporter.fail, and the method returns
                // null.
                if (size > Int.MAX_VALUE - x.size) {
                    ErrorReporter.fail("exceeded size limit")
                    return null
                }
                size += x.size
            }

            val result = ByteArray(size)
            var offset = 0
            for (x in arrays) {
                System.arraycopy(x, 0, result, offset, x.size)
                offset += x.size
            }

            return result
        }

        /**
         * A range copy that allows to to run past the end: the extra tail stays zero. For an
         * original of 4 bytes, from 2 and to 6 give [o2, o3, 0, 0]. from greater than to throws
         * IllegalArgumentException, and from beyond the array makes arraycopy throw.
         */
        @JvmStatic
        fun copyOfRange(original: ByteArray, from: Int, to: Int): ByteArray? {
            val newLength = to - from
            if (newLength < 0) throw IllegalArgumentException("$from > $to")
            val copy = ByteArray(newLength)
            System.arraycopy(
                original, from, copy, 0,
                Math.min(original.size - from, newLength)
            )
            return copy
        }

        /**
         * Two lowercase hex digits per byte, high nibble first, with the builder sized 2n up
         * front. For example, 0x0F then 0xA0 gives "0fa0".
         */
        @JvmStatic
        fun bytesToHex(bytes: ByteArray): String {
            val hex = "0123456789abcdef"
            val token = StringBuilder(bytes.size shl 1)
            for (b in bytes) {
                token.append(hex[(b.toInt() and 0xff) shr 4])
                token.append(hex[b.toInt() and 0xf])
            }
            return token.toString()
        }

    }
}
