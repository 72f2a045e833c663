/*
 * Pushes one JPEG frame to a list of connected clients as an MJPEG multipart part. Each client
 * gets a "--frame" boundary, Content-Type and Content-Length headers, then the raw bytes and a
 * CRLF. The task compares its sequence with the owner's frameSequence before starting and again
 * before each client. Clients whose write fails have their sockets closed and are removed from the
 * registry after the loop.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class FrameSendTask implements Runnable {
    // Ends each JPEG part before the next boundary, as multipart needs.
    private static final byte[] CRLF = {13, 10};
    public final long sequence;
    public final MjpegEncoder owner;
    public final List clients;
    public final byte[] frame;
    public final ServerController registry;

    public FrameSendTask(long sequence, MjpegEncoder owner, List clients, byte[] frame, ServerController registry) {
        this.sequence = sequence;
        this.owner = owner;
        this.clients = clients;
        this.frame = frame;
        this.registry = registry;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Skip the frame if a newer one has been queued in the meantime
        if (sequence == owner.frameSequence.get()) {
            ArrayList<ClientConnection> failed = new ArrayList<>();
            for (ClientConnection client : (List<ClientConnection>) clients) {
                // Checked again per client, so once a newer frame is queued the remaining clients
                // are skipped; they are not treated as failed.
                if (sequence == owner.frameSequence.get()) {
                    try {
                        // The writer is flushed before the raw bytes go out on the output stream,
                        // which keeps the text headers ahead of the image data. A 1000-byte frame
                        // gets "Content-Length: 1000" and then a blank line.
                        client.getWriter().print("--frame\r\n");
                        client.getWriter().print("Content-Type: image/jpeg\r\n");
                        client.getWriter().print("Content-Length: " + frame.length + "\r\n\r\n");
                        client.getWriter().flush();
                        client.getOutputStream().write(frame);
                        client.getOutputStream().write(CRLF);
                        client.getOutputStream().flush();
                        // Records the time of the last complete write to this client.
                        client.setLastSuccessfulWriteMs(System.currentTimeMillis());
                    } catch (Exception e) {
                        try {
                            client.getSocket().close();
                        } catch (Exception ignored) {
                            // the client is dropped either way
                        }
                        // Removal is deferred until after the loop, so clients is not changed
                        // while it is being iterated.
                        failed.add(client);
                    }
                }
            }
            for (ClientConnection client : failed) {
                registry.removeClient(client);
            }
        }
    }
}
