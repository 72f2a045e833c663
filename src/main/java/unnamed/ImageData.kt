package unnamed

/** A night still: the JPEG and how many degrees it must turn to stand upright. */
class ImageData(@JvmField val jpeg: ByteArray, @JvmField val rotation: Int)
