// Stand-in for the work of the native library opentunnel_native (this product's own code, which
// can't be had): stubs/opentunnel/opentunnel_native.c forwards each JNI function of
// OpenTunnelNative to the static method of the same name here. It speaks the protocol of
// stubs/opentunnel/OpenTunnelApiStandIn.java (described there).
package com.github.sysaza.androidipcamera.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class OpenTunnelDevice {
    private static final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private static volatile Socket control;
    private static volatile String lastError;

    private OpenTunnelDevice() {}

    /** The registration of a profile: filesDir/opentunnel/<profile>.json. */
    private static File registration(String filesDir, String profile) {
        return new File(new File(filesDir, "opentunnel"), profile + ".json");
    }

    /** Registers the device when the profile has no registration, then opens the tunnel to target. */
    public static synchronized boolean nativeStart(String filesDir, String apiUrl, String target, String profile) {
        try {
            File file = registration(filesDir, profile);
            if (!file.exists()) {
                String answer = request(apiUrl, "POST", "/api/devices", null, "{\"name\":\"Android-IP-Camera\"}");
                JSONObject device = new JSONObject(answer.substring(answer.indexOf("\r\n\r\n") + 4));
                device.put("apiUrl", apiUrl);
                file.getParentFile().mkdirs();
                Files.writeString(file.toPath(), device.toString());
            }
            JSONObject device = new JSONObject(Files.readString(file.toPath()));
            nativeDisconnect();
            String path = "/api/devices/" + device.getString("deviceId") + "/tunnel";
            Socket socket = upgrade(apiUrl, path, device.getString("token"));
            control = socket;
            Thread reader = new Thread(() -> serve(socket, apiUrl, path, device, target), "opentunnel-control");
            reader.setDaemon(true);
            reader.start();
            lastError = null;
            return true;
        } catch (IOException | JSONException | RuntimeException e) {
            lastError = String.valueOf(e.getMessage());
            return false;
        }
    }

    public static String nativeStatus(String filesDir, String profile) {
        JSONObject status = new JSONObject();
        try {
            File file = registration(filesDir, profile);
            status.put("registered", file.exists());
            Socket socket = control;
            status.put("connected", socket != null && !socket.isClosed());
            if (file.exists()) {
                JSONObject device = new JSONObject(Files.readString(file.toPath()));
                status.put("deviceId", device.optString("deviceId"));
                status.put("publicUrl", device.optString("publicUrl"));
            }
            if (lastError != null) status.put("error", lastError);
        } catch (IOException | JSONException e) {
            status.remove("registered");
            try { status.put("error", String.valueOf(e.getMessage())); } catch (JSONException ignored) {}
        }
        return status.toString();
    }

    public static void nativeDisconnect() {
        Socket socket = control;
        control = null;
        if (socket != null) close(socket);
        for (Socket open : sockets) close(open);
        sockets.clear();
    }

    /** Ends the tunnel, deletes the device at the API (a failure there is only kept) and its files. */
    public static synchronized void nativeForget(String filesDir, String apiUrl, String profile) {
        nativeDisconnect();
        File file = registration(filesDir, profile);
        if (!file.exists()) return;
        try {
            JSONObject device = new JSONObject(Files.readString(file.toPath()));
            request(apiUrl, "DELETE", "/api/devices/" + device.getString("deviceId"), device.getString("token"), null);
        } catch (IOException | JSONException e) {
            lastError = String.valueOf(e.getMessage());
        }
        file.delete();
        file.getParentFile().delete();
    }

    /** Reads the control lines: each "OPEN <n>" gets a data connection spliced to target. */
    private static void serve(Socket socket, String apiUrl, String path, JSONObject device, String target) {
        try {
            InputStream in = socket.getInputStream();
            for (String line; (line = readLine(in)) != null; ) {
                if (!line.startsWith("OPEN ")) continue;
                String n = line.substring(5).trim();
                Thread worker = new Thread(() -> {
                    Socket data = null;
                    Socket local = null;
                    try {
                        data = upgrade(apiUrl, path + "/" + n, device.getString("token"));
                        int colon = target.lastIndexOf(':');
                        local = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
                        sockets.add(local);
                        pipe(data, local);
                        pipe(local, data);
                    } catch (IOException | JSONException | RuntimeException e) {
                        lastError = String.valueOf(e.getMessage());
                        if (data != null) close(data);
                        if (local != null) close(local);
                    }
                }, "opentunnel-data");
                worker.setDaemon(true);
                worker.start();
            }
        } catch (IOException ignored) {
        } finally {
            close(socket);
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException ignored) {
            } finally {
                close(from);
                close(to);
            }
        }, "opentunnel-pipe");
        thread.setDaemon(true);
        thread.start();
    }

    private static Socket connect(String apiUrl) throws IOException {
        URI uri = URI.create(apiUrl);
        boolean tls = "https".equals(uri.getScheme());
        int port = uri.getPort() > 0 ? uri.getPort() : tls ? 443 : 80;
        Socket socket = tls ? SSLSocketFactory.getDefault().createSocket(uri.getHost(), port) : new Socket(uri.getHost(), port);
        sockets.add(socket);
        return socket;
    }

    private static void send(Socket socket, String apiUrl, String method, String path, String token, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: " + URI.create(apiUrl).getAuthority() + "\r\n");
        if (token != null) head.append("Authorization: Bearer ").append(token).append("\r\n");
        if (body != null) head.append("Content-Type: application/json\r\n");
        head.append("Content-Length: ").append(bytes.length).append("\r\n");
        if (method.equals("GET")) head.append("Connection: Upgrade\r\nUpgrade: opentunnel\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /** One request; returns the whole answer (status line, headers, body), failing on a non-2xx status. */
    private static String request(String apiUrl, String method, String path, String token, String body) throws IOException {
        try (Socket socket = connect(apiUrl)) {
            send(socket, apiUrl, method, path, token, body);
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            sockets.remove(socket);
            if (!answer.startsWith("HTTP/1.1 2")) throw new IOException(method + " " + path + ": " + answer.split("\r\n")[0]);
            return answer;
        }
    }

    /** Sends an upgrade request and reads the answer's head; the socket then carries the tunnel. */
    private static Socket upgrade(String apiUrl, String path, String token) throws IOException {
        Socket socket = connect(apiUrl);
        send(socket, apiUrl, "GET", path, token, null);
        InputStream in = socket.getInputStream();
        String status = readLine(in);
        while (true) {
            String header = readLine(in);
            if (header == null || header.isEmpty()) break;
        }
        if (status == null || !status.startsWith("HTTP/1.1 101")) {
            close(socket);
            throw new IOException("tunnel refused: " + status);
        }
        return socket;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void close(Socket socket) {
        try { socket.close(); } catch (IOException ignored) {}
        sockets.remove(socket);
    }
}
