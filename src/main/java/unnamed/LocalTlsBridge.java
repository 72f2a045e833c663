package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import kotlin.Lazy;

/**
 * The LocalTlsBridge: a plain socket on the loopback whose clients are each relayed over TLS
 * (only protocol) to host:port. DispatchTask kind 27 accepts them, kind 28 connects and starts
 * the two StreamPumps, BridgeCleanup closes a pair.
 */
public final class LocalTlsBridge implements Closeable {
    public final String host;
    public final int port;
    public final String protocol;
    public final Lazy<SSLContext> sslContext;
    /** The local clients and their TLS sockets while they are open. */
    public final ConcurrentHashMap.KeySetView<Socket, Boolean> openSockets = ConcurrentHashMap.newKeySet();
    public volatile boolean closed;
    private final ServerSocket server;

    public LocalTlsBridge(String host, int port, String protocol, Lazy<SSLContext> sslContext) throws IOException {
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.sslContext = sslContext;
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(new DispatchTask(this, server, (byte) 27), "opentunnel-bridge").start();
    }

    /** The loopback port the bridge serves. */
    public int getLocalPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() {
        closed = true;
        try { server.close(); } catch (IOException ignored) {}
        for (Socket socket : openSockets) {
            try { socket.close(); } catch (IOException ignored) {}
        }
        openSockets.clear();
    }
}
