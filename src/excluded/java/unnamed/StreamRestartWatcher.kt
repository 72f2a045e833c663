/*
 * After a 300 ms pause, restarts the stream only if streaming is still on, no stream client
 * reports done, and no start is underway.
 */
package unnamed

import com.github.sysaza.androidipcamera.StreamingService

import kotlinx.coroutines.delay

suspend fun StreamingService.watchStreamRestart() {
    delay(300)
    if (!isStreaming) return
    if (streamClients().any { it.isDone }) return
    if (startJob != null || isStarting()) return
    startStream(true)
}
