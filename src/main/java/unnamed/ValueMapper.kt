/*
 * Maps one input value to a result, selected by the kind byte fixed at construction. The mappings
 * cover reading codec ranges and capabilities into VideoLimits, logging service messages, and
 * building ONVIF XML fragments, attribute strings and event summaries. It also formats bytes as
 * hex, RTSP tracks as url/seq strings and a focal length in millimetres. Each branch casts the
 * input to the type it expects, so a wrong input type throws ClassCastException.
 */
package unnamed

import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import android.util.Range


class ValueMapper(val kind: Byte) : (Any?) -> Any? {
    /**
     * The server argument is not stored; this constructor only selects kind 16.
     */
    constructor(server: OnvifServer) : this(16)

    override fun invoke(input: Any?): Any? {
        when (kind.toInt()) {
            0 -> return (input as Range<Int>).upper
            // The width of the range, for example Range(16, 1920) gives 1904.
            1 -> (input as Range<Int>).run { return upper - lower }
            2 -> {
                val codec = input as MediaCodecInfo
                // True only for encoders that list "video/avc", compared without regard to case.
                return codec.isEncoder && codec.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) }
            }
            3 -> return (input as MediaCodecInfo).getCapabilitiesForType(
                MediaFormat.MIMETYPE_VIDEO_AVC
            ).videoCapabilities
            4 -> {
                val cap = input as MediaCodecInfo.VideoCapabilities
                // Arguments are max width, max height, min bitrate and max bitrate, in that order.
                return VideoLimits(
                    cap.supportedWidths.upper,
                    cap.supportedHeights.upper,
                    cap.bitrateRange.lower,
                    cap.bitrateRange.upper
                )
            }
            11 -> {
                val message = input as String
                Log.i("MainActivity", "Service: $message")
                return Unit
            }
            12 -> {
                val (k, v) = input as Pair<String, String>
                return "xmlns:$k=\"$v\""
            }
            13 -> {
                val (k, v) = input as Pair<String, String>
                return "<tt:SimpleItem Name=\"$k\" Value=\"$v\"/>"
            }
            14 -> {
                val event = input as String
                // For `Name="IsMotion" Value="true"` inside a CellMotionDetector event this gives
                // "Cell=true"; when nothing matches, the null is concatenated and gives
                // "Alarm=null".
                val valMatch = Regex("""Name="(?:IsMotion|State)" Value="(\w+)"""").find(
                    event
                )?.groupValues?.get(1)
                val prefix = if (event.contains("CellMotionDetector")) "Cell=" else "Alarm="
                return prefix + valMatch
            }
            15 -> {
                val (k, v) = input as Pair<String, String>
                return "<tt:SimpleItemDescription Name=\"$k\" Type=\"$v\"/>"
            }
            16 -> {
                val scope = input as String
                return "<tds:Scopes><tt:ScopeDef>Fixed</tt:ScopeDef><tt:ScopeItem>" + OnvifXml.escape(scope) +
                    "</tt:ScopeItem></tds:Scopes>"
            }
            // The formatter treats a negative Byte as unsigned, so -1 gives "ff" and 10 gives
            // "0a".
            17 -> return "%02x".format(input as Byte)
            18 -> return "%02x".format(input as Byte)
            19 -> {
                val item = input as RtspTrack
                return "url=" + item.url + ";seq=" + item.sequence.value
            }
            20 -> {
                val mm = input as Float
                // Formatting uses the default locale, so 3.6f gives "3.6mm" but "3,6mm" where a
                // comma is the decimal separator.
                return "%.1f".format(mm) + "mm"
            }
            else -> {
                // A non-String input throws here; a String input yields Unit.
                val it = input as String
                return Unit
            }
        }
    }
}
