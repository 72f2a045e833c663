/*
 * Runnable for an RtspServer that either runs the listening loop (taskType 0) or watches sessions
 * for stalled writes (any other value). Both roles are tied to a generation token. They keep
 * working only while server.isCurrentGeneration(token) returns true, and they clear server.running
 * under server.lock only when the token still equals server.generation, so a task from an older
 * start cannot stop a newer one. The listener reads the port from preferences, gets an optional
 * TLS factory, checks the listen address, binds with retries, and publishes the socket under the
 * lock. It then accepts clients into server.sessions, giving each one its own daemon thread.
 */
package unnamed;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;

import kotlin.text.StringsKt;

public final class RtspServerTask implements Runnable {
    // 0 runs the listener, any other value watches for stalled clients
    public final byte taskType;
    public final RtspServer server;
    /**
     * The generation value captured when this task was created, compared with server.generation to
     * tell whether the task still belongs to the current start.
     */
    public final int token;

    public RtspServerTask(RtspServer rtspServer, int token, byte taskType) {
        this.taskType = taskType;
        this.server = rtspServer;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0: {
                // Preferences are read each time the listener starts, so a changed port applies
                // from the next start.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(server.host.context);
                ServerSocket serverSocket = null;
                // A missing, non-numeric or out-of-range value (outside 1 to 65535) falls back to
                // 8554; "70000" parses but is rejected, giving 8554.
                String portSetting = preferences.getString("rtsp_port", null);
                int port;
                if (portSetting != null) {
                    Integer parsedPort = StringsKt.toIntOrNull(portSetting);
                    if (parsedPort != null) {
                        int value = parsedPort.intValue();
                        if (1 > value || value >= 65536) {
                            parsedPort = null;
                        }
                        if (parsedPort != null) {
                            port = parsedPort;
                        } else {
                            port = 8554;
                        }
                    } else {
                        port = 8554;
                    }
                } else {
                    port = 8554;
                }
                // Every setup failure breaks out of this labeled block with serverSocket still
                // null, so the code after it simply returns.
                setup:
                {
                    TlsServerSocketFactory tlsFactory;
                    try {
                        // A null result selects plain sockets, while an exception stops startup
                        // instead of falling back to plain sockets.
                        tlsFactory = (TlsServerSocketFactory) server.host.tlsFactorySupplier.invoke();
                    } catch (Exception e) {
                        server.host.logger.invoke("RTSP TLS is unavailable: " + e.getMessage());
                        // Only the task of the current generation may clear running, so an older
                        // task that fails late leaves a newer start untouched.
                        synchronized (server.lock) {
                            if (token == server.generation) {
                                server.running = false;
                            }
                        }
                        break setup;
                    }
                    // The bind address comes from CryptoUtils.getListenAddress.
                    InetAddress address = CryptoUtils.getListenAddress(server.host.context);
                    // A wildcard address skips the interface check. A specific address must map to
                    // a local interface, and a lookup that throws counts as not found.
                    if (!address.isAnyLocalAddress()) {
                        NetworkInterface networkInterface;
                        try {
                            networkInterface = NetworkInterface.getByInetAddress(address);
                        } catch (Throwable e) {
                            networkInterface = null;
                        }
                        if (networkInterface == null) {
                            server.host.logger.invoke("RTSP server could not listen on " + address.getHostAddress()
                                    + ": the address is not assigned to this device");
                            synchronized (server.lock) {
                                if (token == server.generation) {
                                    server.running = false;
                                }
                            }
                            break setup;
                        }
                    }
                    // Up to six bind attempts in total, numbered 0 through 5.
                    int attempt = 0;
                    while (attempt < 6) {
                        IOException error;
                        ServerSocket candidate = null;
                        failed:
                        {
                            try {
                                if (tlsFactory != null) {
                                    candidate = tlsFactory.createServerSocket(port, address, 0);
                                } else {
                                    candidate = new ServerSocket();
                                    // Address reuse is set before bind, where it has effect, so a
                                    // port still in TIME_WAIT from an earlier socket can be bound
                                    // again; the backlog is 50.
                                    candidate.setReuseAddress(true);
                                    candidate.bind(new InetSocketAddress(address, port), 50);
                                }
                            } catch (IOException e) {
                                error = e;
                                break failed;
                            }
                            // A plain socket is used at once, while a TLS socket first logs its
                            // protocol.
                            if (tlsFactory == null) {
                                serverSocket = candidate;
                                break;
                            }
                            try {
                                // keeps the IOException handler below reachable
                                if (false) {
                                    throw (IOException) null;
                                }
                                server.host.logger.invoke("RTSP server using TLS " + tlsFactory.protocol);
                                serverSocket = candidate;
                                break;
                            } catch (IOException e) {
                                error = e;
                            }
                        }
                        // A socket created before the failure is closed so it does not hold the
                        // port during the wait and the next attempt.
                        if (candidate != null) {
                            try {
                                candidate.close();
                            } catch (IOException e) {
                            }
                        }
                        // Gives up after the last attempt, or earlier once this generation is no
                        // longer current, and logs the last bind error with the port.
                        if (attempt == 5 || !server.isCurrentGeneration(token)) {
                            server.host.logger.invoke(Concat.start("RTSP server could not listen on port ", port, ": ")
                                    .append(error.getMessage()).toString());
                            synchronized (server.lock) {
                                if (token == server.generation) {
                                    server.running = false;
                                }
                            }
                            break;
                        }
                        try {
                            // back off before retrying the bind
                            Thread.sleep(200L << attempt);
                            // attempt grows only after a full sleep, so the delays are 200, 400,
                            // 800, 1600 and 3200 ms after attempts 0 to 4; attempt 5 exits before
                            // sleeping.
                            attempt++;
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                if (serverSocket != null) {
                    synchronized (server.lock) {
                        // Checked again under the lock because a stop or restart may have happened
                        // during binding; a socket no longer wanted is closed rather than
                        // published.
                        if (!server.running || token != server.generation) {
                            try {
                                serverSocket.close();
                            } catch (IOException e) {
                            }
                            return;
                        }
                        // Stored on the server so other code can reach it. Closing it from another
                        // thread makes accept throw with isClosed true, which ends the loop below.
                        server.serverSocket = serverSocket;
                    }
                    server.host.logger.invoke("RTSP server started on port " + serverSocket.getLocalPort());
                    try {
                        while (server.isCurrentGeneration(token)) {
                            Socket client;
                            try {
                                client = serverSocket.accept();
                            } catch (IOException e) {
                                // A closed socket ends the accept loop, and any other accept error
                                // is skipped so accepting continues.
                                if (serverSocket.isClosed()) {
                                    break;
                                }
                                continue;
                            }
                            // When 20 or more sessions are held, a new client is closed right away
                            // and never registered.
                            if (server.sessions.size() >= 20) {
                                try {
                                    client.close();
                                } catch (IOException e) {
                                }
                            } else {
                                RtspClient connection;
                                try {
                                    // If building the RtspClient throws, the raw socket is closed
                                    // and the client is not added to sessions.
                                    connection = new RtspClient(server, client);
                                } catch (IOException e) {
                                    try {
                                        client.close();
                                    } catch (IOException closeError) {
                                    }
                                    continue;
                                }
                                // The session is registered and the host is told of the viewer
                                // before its thread starts.
                                server.sessions.add(connection);
                                server.host.context.onViewerConnected();
                                // Each client runs on its own daemon thread through TaskRunnable,
                                // so these threads do not keep the JVM alive.
                                Thread thread = new Thread(new TaskRunnable((byte) 29, connection), "RtspConnection");
                                thread.setDaemon(true);
                                thread.start();
                            }
                        }
                    } finally {
                        // The finally block closes the socket and logs the stop however the loop
                        // ends, including when an unchecked exception escapes.
                        try {
                            serverSocket.close();
                        } catch (IOException e) {
                        }
                        server.host.logger.invoke("RTSP server stopped");
                    }
                }
                return;
            }
            default: {
                // Checks every 2 seconds while the generation is current, and an interrupt during
                // the sleep ends the watcher.
                while (server.isCurrentGeneration(token)) {
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // One timestamp is taken per pass and compared against every session.
                    long nanoTime = System.nanoTime();
                    Iterator iterator = server.sessions.iterator();
                    while (iterator.hasNext()) {
                        RtspClient connection = (RtspClient) iterator.next();
                        // Long.MIN_VALUE is skipped as having no timestamp. Otherwise the values
                        // are compared by subtraction, which stays correct across nanoTime
                        // wraparound: a write started 16 s ago gives 16e9 > 15e9, so the
                        // connection is closed.
                        long writeStart = connection.lastWriteNanos;
                        // drop clients whose write has been blocked for more than 15 seconds
                        if (writeStart != Long.MIN_VALUE && nanoTime - writeStart > 15000000000L) {
                            server.host.logger.invoke(StringConcat.concat("RTSP client ", connection.remoteAddress,
                                    " disconnected because its connection stalled"));
                            connection.close();
                        }
                    }
                }
                return;
            }
        }
    }
}
