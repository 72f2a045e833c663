/*
 * Runs a single action against a StreamingService, picked by the byte taskId fixed at
 * construction. The class implements a suspend function type taking a CoroutineScope, so an
 * instance can be handed over wherever such a coroutine body is expected. Most ids only refresh
 * the UI. The others switch streaming, reload settings, start or forget the OpenTunnel connection,
 * show a toast or begin motion recording.
 */
package unnamed

import android.util.Log
import android.widget.Toast
import com.github.sysaza.androidipcamera.StreamingService
import com.github.sysaza.androidipcamera.opentunnel.OpenTunnelNative
import kotlinx.coroutines.CoroutineScope

// Coroutine bodies launched for the streaming service; taskId selects which one runs.
class StreamingTask(
    @JvmField val service: StreamingService,
    @JvmField val taskId: Byte,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Any id outside 0–17 enables streaming.
        when (taskId.toInt()) {
            0 -> service.setStreamingEnabled(false)

            1 -> service.reloadSettings()

            2 -> {
                // The bridge is closed and cleared while holding tunnelLock, so code synchronizing
                // on the same lock sees either the old bridge or null.
                synchronized(service.tunnelLock) {
                    service.tunnelBridge?.close()
                    service.tunnelBridge = null
                }
                // The native forget call runs only when the library loaded. Any Throwable it
                // throws is logged, and the status message below is still shown.
                if (OpenTunnelNative.isLoaded) {
                    try {
                        OpenTunnelNative.nativeForget(
                            service.filesDir.absolutePath,
                            OpenTunnelConfig.apiUrl(service),
                            "default"
                        )
                    } catch (e: Throwable) {
                        Log.w("OpenTunnel", "forget failed", e)
                    }
                }
                service.showStatus("Disconnecting OpenTunnel and deleting its files\u2026")
            }

            3 -> Toast.makeText(service, "Failed to generate certificate", Toast.LENGTH_LONG).show()

            4 -> service.refreshUi()

            5 -> service.refreshUi()

            6 -> {
                val settings = service.settings
                // Recording starts only when settings exist, the mode is "motion" and no session
                // is recording, so a repeated trigger does not start a second recording.
                if (settings != null && StreamUtils.getRecordingMode(service) == "motion") {
                    val session = service.recordingSession
                    if (session == null || !session.isRecording) {
                        val (started, error, detail) = service.startRecording(RecordingType.MOTION)
                        if (!started) {
                            Log.w("StreamingService", "Motion recording failed to start: $error $detail")
                        } else {
                            val current = service.settings
                            // Settings and mode are checked again after the start; if they no
                            // longer select motion, the new recording is stopped at once.
                            if (current != null && StreamUtils.getRecordingMode(service) == "motion") {
                                // Without continuous motion recording, the recording is stopped later on.
                                if (service.settings?.motion?.continuous != true) {
                                    service.scheduleRecordingStop()
                                }
                            } else {
                                service.stopRecording()
                            }
                        }
                    }
                }
            }

            7 -> service.refreshUi()

            8 -> service.refreshUi()

            9 -> service.refreshUi()

            10 -> service.refreshUi()

            11 -> service.refreshUi()

            12 -> service.refreshUi()

            13 -> service.refreshUi()

            14 -> service.refreshUi()

            15 -> service.updateInfo()

            16 -> service.startOpenTunnel(true)

            17 -> service.startOpenTunnel(false)

            else -> service.setStreamingEnabled(true)
        }
    }
}
