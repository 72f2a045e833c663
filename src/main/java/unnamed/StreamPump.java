package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import kotlin.io.ByteStreamsKt;

public final class StreamPump implements Runnable {
    public final byte direction;
    public final Socket plainSocket;
    public final SSLSocket tlsSocket;
    public final BridgeCleanup onFinished;

    public StreamPump(LocalTlsBridge bridge, Socket plainSocket, SSLSocket tlsSocket, BridgeCleanup onFinished) {
        this.direction = 0;
        this.plainSocket = plainSocket;
        this.tlsSocket = tlsSocket;
        this.onFinished = onFinished;
    }

    public StreamPump(LocalTlsBridge bridge, SSLSocket tlsSocket, Socket plainSocket, BridgeCleanup onFinished) {
        this.direction = 1;
        this.tlsSocket = tlsSocket;
        this.plainSocket = plainSocket;
        this.onFinished = onFinished;
    }

    @Override
    public final void run() {
        try {
            switch (this.direction) {
                case 0: {
                    // plain socket -> TLS socket
                    InputStream inputStream = plainSocket.getInputStream();
                    OutputStream outputStream = tlsSocket.getOutputStream();
                    try {
                        ByteStreamsKt.copyTo(inputStream, outputStream, 16384);
                        outputStream.flush();
                    } catch (Exception ignored) {
                    } finally {
                        onFinished.invoke();
                    }
                    return;
                }
                default: {
                    // TLS socket -> plain socket
                    InputStream inputStream = tlsSocket.getInputStream();
                    OutputStream outputStream = plainSocket.getOutputStream();
                    try {
                        ByteStreamsKt.copyTo(inputStream, outputStream, 16384);
                        outputStream.flush();
                    } catch (Exception ignored) {
                    } finally {
                        onFinished.invoke();
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged from a method that cannot declare them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
