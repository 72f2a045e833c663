/*
 * Keeps continuous recording going in timed segments while the recording mode stays "continuous".
 * If some session is already recording, run polls every second. Otherwise it starts one; on
 * failure it resets and retries after 5 s. On success it waits out the configured segment length,
 * measured from the session's start, then stops the session so the next pass begins a new segment.
 * After each wait it rechecks that the scope is active, that service.recordingMonitorJob is still
 * this coroutine's Job, and that the mode is unchanged, so a cancelled or replaced monitor stops
 * looping.
 */
package unnamed

import android.util.Log
import androidx.preference.PreferenceManager
import com.github.sysaza.androidipcamera.StreamingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class ContinuousRecordingMonitor(private val service: StreamingService) {
    companion object {
        private const val RECORDING_RETRY_DELAY = 5000L
        private const val RECORDING_CHECK_INTERVAL = 1000L
        private const val TAG = "StreamingService"
    }

    suspend fun run(scope: CoroutineScope) {
        // This coroutine's Job, compared with service.recordingMonitorJob so a monitor that has been
        // replaced stops itself.
        val job = scope.coroutineContext[Job]
        // Last session this monitor started itself; only that one is stopped on exit, never a
        // session started elsewhere.
        var lastStartedSession: RecordingSession? = null
        while (true) {
            // Leaving here does not touch the current recording
            if (!scope.isActive || service.recordingMonitorJob !== job) return
            val ctx = service.imageSink?.context ?: return
            if (StreamUtils.getRecordingMode(ctx) != "continuous") return
            val session = service.recordingSession
            if (session != null && session.isRecording) {
                delay(RECORDING_CHECK_INTERVAL)
                continue
            }
            val (ok, code, msg) = service.startRecording(RecordingType.CONTINUOUS)
            if (!ok) {
                Log.w(TAG, "Continuous recording failed to start: $code $msg")
                service.resetRecording()
                delay(RECORDING_RETRY_DELAY)
                continue
            }
            lastStartedSession = service.recordingSession
            if (!scope.isActive || service.recordingMonitorJob !== job) break
            val ctx2 = service.imageSink?.context ?: break
            if (StreamUtils.getRecordingMode(ctx2) != "continuous") break

            val segmentStartMs = (lastStartedSession?.startedAt ?: System.currentTimeMillis())
            var minutes = 5
            val sink = service.imageSink
            if (sink != null) {
                val stored = PreferenceManager.getDefaultSharedPreferences(sink.context)
                    .getString("recording_segment_minutes", "5")
                stored?.toIntOrNull()?.let { minutes = it }
                // Missing or unparsable values keep 5, and any result is clamped to 1..120
                // minutes.
                minutes = minutes.coerceIn(1, 120)
            }
            // Example: 5 minutes with the session started 20 s ago gives 300000 - 20000 = 280000
            // ms left; zero or less skips the delay.
            val waitMs = minutes * 60000L - (System.currentTimeMillis() - segmentStartMs)
            if (waitMs > 0) delay(waitMs)
            if (!scope.isActive || service.recordingMonitorJob !== job) break
            val ctx3 = service.imageSink?.context ?: break
            if (StreamUtils.getRecordingMode(ctx3) != "continuous") break

            service.stopRecording()
        }
        // Reached only through break, after this monitor started a session; a session that has
        // since been replaced is left running.
        if (service.recordingSession === lastStartedSession) {
            service.stopRecording()
        }
    }
}
