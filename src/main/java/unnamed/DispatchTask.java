package unnamed;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Runs one action chosen by type, casting target and argument to what that action expects. A task
 * built with the wrong objects fails with ClassCastException only when run. Any type not listed,
 * including negative bytes, falls to the last case.
 */
public final class DispatchTask implements Runnable {
    public final byte type;
    public final Object target;
    public final Object argument;

    public DispatchTask(Object target, Object argument, byte type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        byte type = this.type;
        // Declared outside the switch so the type 28 failure path can tell whether the TLS socket
        // was ever created.
        SSLSocket sslSocket = null;
        // Only the LocalTlsBridge kinds are joined here; the camera kinds of jobs not joined yet
        // wait in src/pending/java/unnamed/DispatchTask.java, the library-only kinds are in
        // src/excluded/java/unnamed/DispatchTask.java. Other types do nothing.
        switch (type) {
            case 27: {
                // Accept local clients until the bridge is closed, one worker thread per client.
                ActiveConnection bridge = (ActiveConnection) this.target;
                ServerSocket server = (ServerSocket) this.argument;
                while (!bridge.closed) {
                    Socket client;
                    try {
                        // Closing the server socket elsewhere makes accept throw. The warning is
                        // logged only if the bridge was not closed, and the loop ends either way.
                        client = server.accept();
                    } catch (IOException ex) {
                        if (!bridge.closed) {
                            BuilderUtils.logWarning("accept failed: ", ex.getMessage(), "LocalTlsBridge");
                        }
                        return;
                    }
                    // Each client gets its own thread running type 28, named with the client's
                    // port.
                    Thread worker = new Thread(new DispatchTask(bridge, client, (byte) 28), Utils.appendIntTo(client.getPort(), "opentunnel-bridge-"));
                    worker.start();
                }
                return;
            }
            case 28: {
                // Relay one local client over a TLS connection in both directions.
                ActiveConnection bridge = (ActiveConnection) this.target;
                Socket client = (Socket) this.argument;
                client.getClass();
                ConcurrentHashMap.KeySetView openSockets = bridge.openSockets;
                // The client is tracked before connecting, so it is listed while the connect and
                // handshake block.
                openSockets.add(client);
                try {
                    Object sslContextValue = bridge.sslContext.getValue();
                    sslContextValue.getClass();
                    SSLContext ctx = (SSLContext) sslContextValue;
                    SSLSocketFactory factory = ctx.getSocketFactory();
                    // If this throws, sslSocket stays null and only the client is closed below.
                    Socket rawSocket = factory.createSocket(bridge.host, bridge.port);
                    rawSocket.getClass();
                    sslSocket = (SSLSocket) rawSocket;
                    openSockets.add(sslSocket);
                    // Only the one protocol in bridge.protocol is enabled. A server that cannot
                    // speak it fails the handshake.
                    sslSocket.setEnabledProtocols(new String[]{bridge.protocol});
                    // The 15 s read timeout covers only the handshake. Setting it to 0 afterwards
                    // lets relay reads block indefinitely on an idle link.
                    sslSocket.setSoTimeout(15000);
                    sslSocket.startHandshake();
                    sslSocket.setSoTimeout(0);
                    // Both pumps share one cleanup over the same socket pair. Up copies client to
                    // TLS, and down copies TLS to client.
                    BridgeCleanup cleanup = new BridgeCleanup(bridge, client, sslSocket, (byte) 0);
                    StreamPump up = new StreamPump(bridge, client, sslSocket, cleanup);
                    new Thread(up, "opentunnel-bridge-up").start();
                    StreamPump down = new StreamPump(bridge, sslSocket, client, cleanup);
                    new Thread(down, "opentunnel-bridge-down").start();
                    // On success both sockets stay in openSockets and the pump threads own them.
                    return;
                } catch (Exception ex) {
                    BuilderUtils.logWarning("local TLS connection failed: ", ex.getMessage(), "LocalTlsBridge");
                    if (sslSocket != null) {
                        // Close errors are ignored so both closes are always attempted and both
                        // sockets leave openSockets.
                        try { sslSocket.close(); } catch (Exception ignored) {}
                    }
                    try { client.close(); } catch (Exception ignored) {}
                    openSockets.remove(client);
                    if (sslSocket != null) {
                        openSockets.remove(sslSocket);
                    }
                    return;
                }
            }
        }
    }
}
