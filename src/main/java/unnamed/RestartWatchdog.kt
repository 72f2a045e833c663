package unnamed

import kotlinx.coroutines.delay

internal class RestartWatchdog(
    private val server: ServerController,
    private val expectedVersion: Long
) {
    suspend fun run() {
        // Waiting first lets a stop issued during the delay change the version before the check.
        delay(server.restartDelayMs)
        // A newer server run means this one was stopped on purpose
        synchronized(server) {
            if (expectedVersion != server.serverVersion) return
        }
        server.logger("Server ended unexpectedly, restarting")
        server.restart()
    }
}
