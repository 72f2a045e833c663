package unnamed

import java.util.concurrent.ConcurrentHashMap

/**
 * The RTSP server's limiter: lets an event of one key through at most once per interval. Built
 * with a frame (FramePacketizer), it is an encoded frame instead: its bytes and whether it is a key
 * frame.
 */
class HttpRequest2 {
    @JvmField var bytes = ByteArray(0)
    @JvmField var keyframe = false

    constructor()

    constructor(bytes: ByteArray, keyframe: Boolean) {
        this.bytes = bytes
        this.keyframe = keyframe
    }

    private val lastMillis = ConcurrentHashMap<String, Long>()

    fun allow(key: String, intervalMillis: Long): Boolean {
        val now = System.currentTimeMillis()
        val last = lastMillis[key]
        if (last != null && now - last < intervalMillis) return false
        lastMillis[key] = now
        return true
    }
}
