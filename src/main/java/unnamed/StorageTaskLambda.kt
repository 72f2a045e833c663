package unnamed

import com.github.sysaza.androidipcamera.StreamingService

/** The storage path (relative to the recordings root) of the recording in progress, which the cleanup keeps. */
class StorageTaskLambda(
    @JvmField val service: StreamingService,
    @JvmField val kind: Byte,
) : () -> String? {
    override fun invoke(): String? = service.recordingSession?.takeIf { it.isRecording }?.path
}
