package unnamed

/**
 * Takes encoded audio (an access unit and its time in microseconds); kind 1 hands it to the RTSP
 * server's clients that play an audio track. Kind 0 is told how a relay pairing ended: its target
 * is a (Boolean, String) -> Unit that gets whether it worked and a message to show.
 */
class RelayCallback(private val kind: Byte, private val target: Any) : (ByteArray, Long) -> Unit {
    override fun invoke(data: ByteArray, timeUs: Long) {
        when (kind.toInt()) {
            1 -> {
                val server = target as RtspServer
                if (!server.running) return
                val state = server.streamStates[VideoStream.MAIN] as StreamState
                val frame = MediaFrame(1, data, false, state.timeline.toMediaTime(timeUs))
                for (client in server.sessions) {
                    val streamer = (client as RtspClient).streamer ?: continue
                    if (streamer.active && streamer.audioTrack != null) streamer.enqueue(frame)
                }
            }
        }
    }

    operator fun invoke(ok: Boolean, message: String) {
        @Suppress("UNCHECKED_CAST")
        if (kind.toInt() == 0) (target as (Boolean, String) -> Unit)(ok, message)
    }
}
