package unnamed

import java.io.ByteArrayOutputStream

/**
 * Turns the H.264 encoder's output (Annex-B) into whole frames: it keeps the latest SPS and PPS
 * and puts them before each key frame that lacks them, so a client or a recorder can start at any
 * key frame.
 */
class FramePacketizer {
    @Volatile
    private var parameterSets: ByteArray? = null

    /**
     * The frame of [data], a key frame when the encoder flagged it or it holds an IDR slice; null
     * when [data] holds only parameter sets, which go out with the next key frame.
     */
    fun build(data: ByteArray, keyframe: Boolean): HttpRequest2? {
        val units = NalUnitParser.parseElementsOrEmpty(data)
        if (units.isEmpty()) return HttpRequest2(data, keyframe)
        if (units.any { it.type == 7 } && units.any { it.type == 8 }) {
            val sets = ByteArrayOutputStream()
            for (unit in units.filter { it.type == 7 || it.type == 8 }) {
                sets.write(NalUnitParser.PREFIX)
                sets.write(data, unit.start, unit.end - unit.start)
            }
            parameterSets = sets.toByteArray()
        }
        // Types 1 to 5 are slices: without one there is no picture.
        if (units.none { it.type in 1..5 }) return null
        val key = keyframe || units.any { it.type == 5 }
        val sets = parameterSets
        return HttpRequest2(if (key && units.none { it.type == 7 } && sets != null) sets + data else data, key)
    }
}
