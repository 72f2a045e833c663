/*
 * Shuts a server down in order. It closes the socket, cancels and awaits the job, reports the
 * stop, then blocks briefly.
 */
package unnamed

import java.io.IOException
import java.net.ServerSocket
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

class StopServerLambda(
    private val serverSocketRef: Ref.ObjectRef<ServerSocket?>,
    private val controller: ServerController,
    private val jobRef: Ref.ObjectRef<Job?>,
) {
    suspend operator fun invoke() {
        try {
            // Closing first makes any accept call blocked in the job throw, so the job can finish.
            serverSocketRef.element?.close()
        } catch (ioException: IOException) {
            controller.logger("Error closing server socket: ${ioException.message}")
        }
        jobRef.element?.cancel()

        try {
            jobRef.element?.join()
        } catch (e: CancellationException) {
            // Rethrowing lets this coroutine's own cancellation propagate instead of being logged
            // as an error.
            throw e
        } catch (e: Exception) {
            controller.logger("Error waiting for server job: ${e.message}")
        }

        // Reached even if closing or joining failed, though not once this coroutine is cancelled.
        controller.onServerStopped()

        try {
            // This blocks the calling thread for 300 ms rather than suspending. An interrupt cuts
            // it short and restores the flag.
            Thread.sleep(300L)
        } catch (ie: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }
}
