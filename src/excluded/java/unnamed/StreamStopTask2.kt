package unnamed

import com.github.sysaza.androidipcamera.StreamingService
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Handles the end of a stream: hands off to an active session if there is one, otherwise
 *  releases the wake lock and either shuts the service down or starts a restart watcher. */
internal class StreamStopTask2(private val service: StreamingService) {
    suspend fun run() {
        service.stopListener?.invoke()
        val session = service.session
        // An active session takes over the stream end, and nothing is torn down or restarted here.
        if (session == null || !session.isActive) {
            val inUse = service.isInUse()
            if (!inUse) {
                val wakeLock = service.wakeLock
                // Released only when held, since releasing a wake lock that is not held can throw.
                if (wakeLock?.isHeld == true) wakeLock.release()
                service.cleanup()
                if (service.attachedClient != null) {
                    StreamingService.finishStream(service, 3)
                } else {
                    // Any earlier watcher is cancelled first so that only one restart watcher runs
                    // at a time.
                    service.restartJob?.cancel()
                    service.restartJob = service.lifecycleScope.launch(Dispatchers.Main) {
                        StreamRestartWatcher(service).run()
                    }
                }
            } else if (service.isStopping) {
                StreamingService.finishStream(service, 3)
            }
        } else {
            service.onSessionActive()
        }
    }
}
