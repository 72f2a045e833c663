package unnamed

/** Gets each encoded frame: its bytes, whether it is a key frame, and its time in microseconds. */
fun interface FrameCallback {
    fun invoke(bytes: ByteArray, keyframe: Boolean, timeUs: Long)
}
