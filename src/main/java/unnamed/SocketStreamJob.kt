/*
 * Suspending job that passes the socket, the tag and the counter's current value to serveClient;
 * the Long is copied, so serveClient cannot change the LongRef.
 */
package unnamed

import java.net.Socket

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

class SocketStreamJob(
    private val server: ServerController,
    private val socket: Socket,
    private val tag: String,
    private val totalBytes: Ref.LongRef,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        server.serveClient(socket, tag, totalBytes.element)
    }
}
