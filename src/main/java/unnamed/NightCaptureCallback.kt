package unnamed

import com.github.sysaza.androidipcamera.StreamingService

/**
 * Hears whether a night still camera started. Kind 0: the Camera2 controller's own record (it
 * takes stills only while its session runs); kind 1: the service, which then runs the stills loop.
 */
class NightCaptureCallback(private val kind: Byte, private val target: Any) : (Boolean) -> Unit {
    override fun invoke(started: Boolean) {
        when (kind.toInt()) {
            0 -> (target as Camera2NightCapture).let { it.running = started && !it.stopRequested }
            else -> (target as StreamingService).onNightStillsStarted(this, started)
        }
    }
}
