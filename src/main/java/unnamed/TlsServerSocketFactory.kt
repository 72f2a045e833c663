package unnamed

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLServerSocketFactory

/** The servers' listening TLS sockets, speaking only [protocol], the one the settings chose. */
class TlsServerSocketFactory(
    @JvmField val protocol: String,
    private val factory: SSLServerSocketFactory,
) {
    /** Binds to [address] (null: every interface) and [port]; a [backlog] below 1 takes the default. */
    @Throws(IOException::class)
    fun createServerSocket(port: Int, address: InetAddress?, backlog: Int): ServerSocket {
        val socket = factory.createServerSocket() as SSLServerSocket
        try {
            socket.enabledProtocols = arrayOf(protocol)
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(address, port), backlog)
        } catch (e: IOException) {
            socket.close()
            throw e
        }
        return socket
    }
}
