// Stand-in for the OpenTunnel API (an outside server), for tests and the runner; JDK only.
// Run: java stubs/opentunnel/OpenTunnelApiStandIn.java <apiPort> <publicPort> (0 picks a free
// port; it prints "api <port> public <port>" once both listen).
//
// Protocol (shared with the library stand-in, stubs/test-java/.../stubs/OpenTunnelDevice.java):
// HTTP/1.1 on apiPort, one request per connection.
//   POST /api/devices                    -> 201 {"deviceId","token","publicUrl"}: registers a device.
//   DELETE /api/devices/<id>             -> 204 (Bearer token), 401 or 404: forgets it, ends its tunnel.
//   GET /api/devices/<id>/tunnel         -> 101 (Bearer token): the device's control connection. For
//                                           each connection to publicPort the stand-in writes a line
//                                           "OPEN <n>\n" on it.
//   GET /api/devices/<id>/tunnel/<n>     -> 101 (Bearer token): after the answer the connection
//                                           carries public connection n's bytes both ways.
// publicPort forwards each connection through the device whose control connection came last;
// with none, the client gets 502.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class OpenTunnelApiStandIn {
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    static final Map<Integer, Socket> waiting = new ConcurrentHashMap<>();
    static final AtomicInteger ids = new AtomicInteger();
    static volatile String activeDevice;
    static volatile Socket control;
    static int publicPort;

    public static void main(String[] args) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket api = new ServerSocket(Integer.parseInt(args[0]), 50, loopback);
        ServerSocket pub = new ServerSocket(Integer.parseInt(args[1]), 50, loopback);
        publicPort = pub.getLocalPort();
        System.out.println("api " + api.getLocalPort() + " public " + publicPort);
        System.out.flush();
        new Thread(() -> acceptLoop(pub, true)).start();
        acceptLoop(api, false);
    }

    static void acceptLoop(ServerSocket server, boolean isPublic) {
        while (true) {
            try {
                Socket socket = server.accept();
                new Thread(() -> {
                    try {
                        if (isPublic) openPublic(socket); else handle(socket);
                    } catch (IOException e) {
                        close(socket);
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    static void openPublic(Socket client) throws IOException {
        Socket c = control;
        if (c == null || c.isClosed()) {
            answer(client, 502, "{\"error\":\"no tunnel\"}");
            return;
        }
        int n = ids.incrementAndGet();
        waiting.put(n, client);
        synchronized (c) {
            c.getOutputStream().write(("OPEN " + n + "\n").getBytes(StandardCharsets.UTF_8));
            c.getOutputStream().flush();
        }
    }

    static void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String[] line = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String h; !(h = readLine(in)).isEmpty(); ) {
            int colon = h.indexOf(':');
            if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String method = line[0];
        String[] path = line[1].split("/");  // "", "api", "devices", id, "tunnel", n
        if (method.equals("POST") && line[1].equals("/api/devices")) {
            String id = "device-" + ids.incrementAndGet();
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            StringBuilder token = new StringBuilder();
            for (byte b : random) token.append(String.format("%02x", b));
            tokens.put(id, token.toString());
            System.out.println("registered " + id + " " + new String(body, StandardCharsets.UTF_8));
            answer(socket, 201, "{\"deviceId\":\"" + id + "\",\"token\":\"" + token
                    + "\",\"publicUrl\":\"http://127.0.0.1:" + publicPort + "\"}");
            return;
        }
        if (path.length < 4 || !path[2].equals("devices") || !tokens.containsKey(path[3])) {
            answer(socket, 404, "{\"error\":\"unknown device\"}");
            return;
        }
        String id = path[3];
        if (!("Bearer " + tokens.get(id)).equals(headers.get("authorization"))) {
            answer(socket, 401, "{\"error\":\"bad token\"}");
            return;
        }
        if (method.equals("DELETE") && path.length == 4) {
            tokens.remove(id);
            if (id.equals(activeDevice) && control != null) close(control);
            System.out.println("forgot " + id);
            answer(socket, 204, null);
        } else if (method.equals("GET") && path.length == 5 && path[4].equals("tunnel")) {
            switchProtocols(socket);
            Socket previous = control;
            activeDevice = id;
            control = socket;
            if (previous != null) close(previous);
            System.out.println("tunnel open for " + id);
        } else if (method.equals("GET") && path.length == 6 && path[4].equals("tunnel")) {
            Socket client = waiting.remove(Integer.parseInt(path[5]));
            if (client == null) {
                answer(socket, 404, "{\"error\":\"unknown connection\"}");
                return;
            }
            switchProtocols(socket);
            pipe(client, socket);
            pipe(socket, client);
        } else {
            answer(socket, 404, "{\"error\":\"not found\"}");
        }
    }

    static void switchProtocols(Socket socket) throws IOException {
        socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: opentunnel\r\n"
                + "Connection: Upgrade\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
    }

    /** Copies from one socket to the other; when either side ends, both close. */
    static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException ignored) {
            } finally {
                close(from);
                close(to);
            }
        }).start();
    }

    static void answer(Socket socket, int status, String json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + " X\r\nContent-Type: application/json\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
        socket.close();
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new IOException("connection closed");
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    static void close(Socket socket) {
        try { socket.close(); } catch (IOException ignored) {}
    }
}
