/*
 * Serves TCP clients for an OnvifServer in two stages: kind 23 runs an accept loop on a
 * ServerSocket and hands each accepted Socket to the server's worker pool as a new kind 24 task,
 * which then reads and answers HTTP requests on that socket. Both loops run only while
 * server.running is true, and kind 24 records each live socket in server.openSockets for its
 * lifetime.
 */
package unnamed

import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.RejectedExecutionException

/** Runs one of several deferred tasks, selected by [kind], with [target] and [argument] as its inputs. */
class DispatchRunnable(private val target: Any, private val argument: Any, private val kind: Byte) : Runnable {
    /**
     * Each kind casts target and argument to fixed types, so a mismatched pair throws
     * ClassCastException. Kinds 23 and 24 are handled here; any other kind does nothing.
     */
    override fun run() {
        when (kind.toInt()) {
            23 -> {
                val server = target as OnvifServer
                val serverSocket = argument as ServerSocket
                // Accept loop: each client connection is handed to the worker pool.
                while (server.running) {
                    val socket: Socket = try {
                        serverSocket.accept()
                    } catch (e: Exception) {
                        // An accept failure ends the loop only once the server has stopped; while
                        // still running it is skipped and accept is retried.
                        if (!server.running) break
                        continue
                    }
                    try {
                        // With no worker pool, or a pool that rejects the task, the accepted
                        // socket is closed at once so it is not left open.
                        server.workerPool?.execute(DispatchRunnable(server, socket, 24))
                            ?: socket.close()
                    } catch (e: RejectedExecutionException) {
                        try {
                            socket.close()
                        } catch (e: Exception) {
                        }
                    }
                }
            }

            24 -> {
                val server = target as OnvifServer
                val socket = argument as Socket
                // Keeps only the latest client's address; "?" when the socket reports no
                // inetAddress.
                server.clientAddress.set(socket.inetAddress?.hostAddress ?: "?")
                server.openSockets.add(socket)
                try {
                    // A read that waits 30 seconds for a request times out, and that ends the
                    // connection the same way as readRequest returning null.
                    socket.soTimeout = 30000
                    socket.tcpNoDelay = true
                    val input = socket.inputStream.buffered()
                    val outStream = socket.outputStream
                    while (server.running) {
                        val request = try {
                            OnvifServer.readRequest(input)
                        } catch (e: java.net.SocketTimeoutException) {
                            null
                        } ?: break

                        val resp = try {
                            server.handleRequest(
                                request.method,
                                request.path,
                                request.headers,
                                request.body
                            )
                        } catch (e: Exception) {
                            server.log("ONVIF handler error: ${e.message}")
                            // A failing handler still gets an answer: a 500 carrying a SOAP fault,
                            // and the connection stays usable.
                            HttpResponse(500, OnvifSoap.fault("ter:Action", "Internal error", false).toByteArray(Charsets.UTF_8))
                        }
                        // A missing connection header compares as not "close", so an HTTP/1.1
                        // request without it keeps the connection open, while any HTTP/1.0 request
                        // closes it.
                        val close = request.headers["connection"].equals("close", ignoreCase = true) ||
                                request.version == "HTTP/1.0"
                        OnvifServer.writeResponse(outStream, resp, !close)
                        if (close) break
                    }
                } catch (e: Exception) {
                } finally {
                    // Runs after any exit, including an exception swallowed above, so the socket
                    // is always unregistered and closed.
                    server.openSockets.remove(socket)
                    try {
                        socket.close()
                    } catch (_: Exception) {
                    }
                }
            }

        }
    }
}
