package unnamed

import java.util.concurrent.ConcurrentHashMap

/** The RTSP server's limiter: lets an event of one key through at most once per interval. */
class HttpRequest2 {
    private val lastMillis = ConcurrentHashMap<String, Long>()

    fun allow(key: String, intervalMillis: Long): Boolean {
        val now = System.currentTimeMillis()
        val last = lastMillis[key]
        if (last != null && now - last < intervalMillis) return false
        lastMillis[key] = now
        return true
    }
}
