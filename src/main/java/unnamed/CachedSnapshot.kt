package unnamed

/**
 * A cached JPEG snapshot; [atMs] is the time it was taken, in milliseconds.
 */
data class CachedSnapshot(
    val jpeg: ByteArray,
    val atMs: Long,
)
