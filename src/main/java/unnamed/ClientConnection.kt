package unnamed

import java.io.OutputStream
import java.io.PrintWriter
import java.net.Socket

/**
 * Represents a connected client with their output stream and socket
 */
data class ClientConnection(
    val socket: Socket,
    val outputStream: OutputStream,
    val writer: PrintWriter,
    val connectedAt: Long,
    val isAuthenticated: Boolean,
    /** Whether this client is still waiting for a key frame; true on connect. */
    @Volatile var waitingKey: Boolean = true,

    /** System.currentTimeMillis() of the last successful write. */
    @Volatile var lastSuccessfulWriteMs: Long = System.currentTimeMillis()
) {
    /**
     * Lists every constructor field, including the mutable waitingKey and lastSuccessfulWriteMs,
     * so repeated calls can print different values for one client.
     */
    override fun toString(): String =
        "Client(socket=$socket, outputStream=$outputStream, writer=$writer, connectedAt=$connectedAt" +
            ", isAuthenticated=$isAuthenticated, waitingKey=$waitingKey, lastSuccessfulWriteMs=$lastSuccessfulWriteMs)"
}
