package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class FrameSendTask implements Runnable {
    public final long sequence;
    public final MjpegEncoder owner;
    public final List clients;
    public final byte[] frame;
    public final ServerController registry;

    public FrameSendTask(long sequence, MjpegEncoder mjpegEncoder, List list, byte[] frame, ServerController serverController) {
        this.sequence = sequence;
        this.owner = mjpegEncoder;
        this.clients = list;
        this.frame = frame;
        this.registry = serverController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        long sequence = this.sequence;
        MjpegEncoder owner = this.owner;
        byte[] frame = this.frame;
        // Skip the frame if a newer one has been queued in the meantime
        if (sequence == owner.frameSequence.get()) {
            ArrayList<MjpegClient> failed = new ArrayList<>();
            for (MjpegClient client : (List<MjpegClient>) clients) {
                if (sequence == owner.frameSequence.get()) {
                    try {
                        client.writer.print("--frame\r\n");
                        client.writer.print("Content-Type: image/jpeg\r\n");
                        client.writer.print("Content-Length: " + frame.length + "\r\n\r\n");
                        client.writer.flush();
                        client.output.write(frame);
                        client.output.flush();
                        client.lastFrameTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        try {
                            client.socket.close();
                        } catch (Exception ignored) {
                            // the client is dropped either way
                        }
                        failed.add(client);
                    }
                }
            }
            for (MjpegClient client : failed) {
                registry.removeClient(client);
            }
        }
    }
}
