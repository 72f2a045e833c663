package unnamed;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * Run by both StreamPumps of one bridged pair when their copy ends: closes the local client and
 * its TLS socket (which ends the other pump) and drops them from the bridge's open sockets.
 */
public final class BridgeCleanup {
    public final byte kind;
    private final LocalTlsBridge bridge;
    private final Socket client;
    private final SSLSocket tlsSocket;

    public BridgeCleanup(LocalTlsBridge bridge, Socket client, SSLSocket tlsSocket, byte kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.client = client;
        this.tlsSocket = tlsSocket;
    }

    public void invoke() {
        try { client.close(); } catch (IOException ignored) {}
        try { tlsSocket.close(); } catch (IOException ignored) {}
        bridge.openSockets.remove(client);
        bridge.openSockets.remove(tlsSocket);
    }
}
