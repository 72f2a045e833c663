/*
 * Runs one of two toggle flows against a StreamingService, picked by mode. Mode 0 applies a toggle
 * and starts streaming for it if needed. Any other mode stops or starts streaming depending on
 * enabled.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService

class StreamingToggleLambda(
    private val service: StreamingService,
    private val enabled: Boolean,
    private val mode: Byte
) {
    suspend operator fun invoke() {
        if (mode == 0.toByte()) {
            toggleEnabled()
        } else {
            toggleWhenDisabled()
        }
    }

    private suspend fun toggleEnabled() {
        service.prepareToggle()
        // Start streaming only for the toggle and remember it, so disabling can stop it again
        if (enabled && !service.isStreaming) {
            service.startedByToggle = true
            service.startStreaming(null)
        }
        service.applyToggle(enabled)
        if (enabled) service.onToggleEnabled()
        // Streaming is stopped only when disabling and an earlier toggle started it. The flag is
        // cleared before stopping.
        if (enabled || !service.startedByToggle) return
        service.startedByToggle = false
        service.stopStreaming()
    }

    private suspend fun toggleWhenDisabled() {
        if (!enabled) {
            val restarted = service.stopStreaming()
            // A true result runs onStreamingStopped and skips starting. Otherwise, or whenever
            // enabled, streaming starts.
            if (restarted) {
                service.onStreamingStopped()
                return
            }
        }
        service.startStreaming()
    }
}
