/*
 * Sends ONVIF WS-Notification Notify messages to one consumer endpoint over HTTP, optionally after
 * an initial delay. Each message is wrapped in a SOAP envelope whose WS-Addressing header carries
 * the Notify action, a fresh UUID message ID and the XML-escaped endpoint. Each envelope is POSTed
 * as its own request. Non-2xx responses and exceptions are written to the server's log, and
 * sending continues with the next message.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

public final class OnvifNotifyTask implements Runnable {
    public final long delayMillis;
    public final OnvifServer server;
    public final String endpoint;
    public final List messages;

    public OnvifNotifyTask(long delay, OnvifServer server, String endpoint, List messages) {
        this.delayMillis = delay;
        this.server = server;
        this.endpoint = endpoint;
        this.messages = messages;
    }

    @Override // java.lang.Runnable
    public final void run() {
        long delay = delayMillis;
        // The delay applies once, before the first message, not between messages.
        if (delay > 0L) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // An interrupt during the delay ends the task before any message is sent.
                return;
            }
        }
        for (String message : (List<String>) messages) {
            UUID uuid = UUID.randomUUID();
            String target = endpoint;
            // The escaped form goes inside the wsa:To element, while the unescaped target is used
            // to open the connection.
            String escapedTarget = OnvifXml.escape(target);
            String header = "<wsa:Action>http://docs.oasis-open.org/wsn/bw-2/NotificationConsumer/Notify</wsa:Action><wsa:MessageID>urn:uuid:"
                    + uuid + "</wsa:MessageID><wsa:To>" + escapedTarget + "</wsa:To>";
            String envelope = SoapUtils.buildEnvelope("<wsnt:Notify>" + message + "</wsnt:Notify>", header);
            Function1 log = server.log;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                try {
                    // The 5 s connect and read limits bound how long one unreachable consumer can
                    // hold up the remaining messages.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setUseCaches(false);
                    // Redirects are not followed, so a 3xx reply counts as a rejection and is
                    // logged.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
                    try (OutputStream outputStream = connection.getOutputStream()) {
                        outputStream.write(envelope.getBytes(Charsets.UTF_8));
                    }
                    int responseCode = connection.getResponseCode();
                    InputStream inputStream;
                    // For 2xx replies the body comes from getInputStream; otherwise getErrorStream
                    // is used, and it may return null.
                    if (200 <= responseCode && responseCode < 300) {
                        inputStream = connection.getInputStream();
                    } else {
                        inputStream = connection.getErrorStream();
                    }
                    if (inputStream != null) {
                        // Drain the response body
                        try (InputStream stream = inputStream) {
                            ByteStreamsKt.readBytes(stream);
                        }
                    }
                    // A non-2xx status is only logged, so later messages are still sent.
                    if (200 > responseCode || responseCode >= 300) {
                        log.invoke("ONVIF Notify to " + target + " rejected with HTTP " + responseCode);
                    }
                } finally {
                    // Disconnecting in finally releases the connection whether the exchange
                    // succeeds or throws.
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Any failure, from a malformed URL to an I/O error, affects only this message,
                // and the loop goes on to the next one.
                log.invoke("ONVIF Notify to " + target + " failed: " + e.getMessage());
            }
        }
    }
}
