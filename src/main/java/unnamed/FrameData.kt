package unnamed

/** A camera frame handed to the motion detector: its bytes and how many planes they hold. */
class FrameData(@JvmField val bytes: ByteArray, @JvmField val planes: Int)
