package unnamed

/** Failed RTSP logins of one address, and until when it is blocked. */
class FailedAttempts {
    @JvmField
    var failures: Int = 0

    @JvmField
    var lastFailureMillis: Long = 0L

    @JvmField
    var blockedUntilMillis: Long = 0L
}
