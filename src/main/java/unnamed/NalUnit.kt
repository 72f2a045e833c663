package unnamed

/** One NAL unit of an Annex-B buffer: its body from start to end, its type and its start code. */
class NalUnit(
    @JvmField val start: Int,
    @JvmField val end: Int,
    @JvmField val type: Int,
    @JvmField val headerOffset: Int,
    @JvmField val prefixLength: Int,
)
