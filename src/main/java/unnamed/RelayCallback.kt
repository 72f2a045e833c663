package unnamed

/** Told how a relay pairing ended: whether it worked, and a message to show. */
fun interface RelayCallback {
    operator fun invoke(ok: Boolean, message: String)
}
