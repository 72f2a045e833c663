/*
 * Shuts down the running server by closing the shared server socket, cancelling and waiting for
 * the server job, resetting controller state, then pausing half a second.
 */
package unnamed

import java.io.IOException
import java.net.ServerSocket
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class ServerRestartAction(
    private val serverSocket: Ref.ObjectRef<ServerSocket?>,
    private val controller: ServerController,
    private val jobRef: Ref.ObjectRef<kotlinx.coroutines.Job?>
) {
    suspend fun run() {
        try { serverSocket.element?.close() } catch (e: IOException) {
            controller.logger("Error closing old server socket: ${e.message}")
        }
        jobRef.element?.cancel()
        // Cancellation is rethrown so this coroutine still stops, while other failures from join
        // are ignored.
        try { jobRef.element?.join() } catch (e: CancellationException) { throw e } catch (e: Exception) {}
        controller.resetState()
        // short pause before returning
        delay(500)
    }
}
