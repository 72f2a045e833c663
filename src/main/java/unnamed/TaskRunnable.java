package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

import androidx.activity.ComponentActivity;
import androidx.activity.ComponentDialog;
import androidx.activity.FullyDrawnReporter;
import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.impl.CameraStateRegistry;
import androidx.camera.core.impl.DeferrableSurfaces;
import androidx.camera.core.processing.DefaultSurfaceProcessor;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessorNode;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.Recorder;
import androidx.camera.video.internal.encoder.Encoder;
import androidx.constraintlayout.helper.widget.Carousel;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Runs one of several unrelated tasks, chosen by kind; target must have the type that the matching
 * case casts it to, or the cast throws ClassCastException.
 */
public final class TaskRunnable implements Runnable {
    public final byte kind;
    public final Object target;

    @Override
    public final void run() {
        // Kinds 0 to 28 have their own cases; every other value, including negative bytes, falls
        // to the RTSP client case. The kinds of jobs not joined yet wait in
        // src/pending/java/unnamed/TaskRunnable.java.
        switch (this.kind) {
            case 2:
                ((CameraCaptureTask) this.target).invoke();
                return;
            case 5:
                ((CameraDevice) this.target).close();
                return;
            case 6:
                ((ImageCapture.ScreenFlash) this.target).clear();
                return;
            case 8:
                ((CameraStateRegistry.OnOpenAvailableListener) this.target).onOpenAvailable();
                return;
            case 9:
                ((CameraStateRegistry.OnConfigureAvailableListener) this.target).onConfigureAvailable();
                return;
            case 12:
                ((ComponentActivity) this.target).invalidateMenu();
                return;
            case 15:
                ((SurfaceOutput) this.target).close();
                return;
            case 28: {
                // Sends queued frames over the relay connection as binary frames
                RelayClient client = (RelayClient) this.target;
                while (client.running) {
                    byte[] frame;
                    try {
                        // The 500 ms poll timeout rechecks running at least twice a second; an
                        // interrupt ends the thread.
                        frame = (byte[]) client.frameQueue.poll(500L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (frame != null) {
                        try {
                            RelayWebSocket relaySocket = client.webSocket;
                            if (relaySocket != null) {
                                relaySocket.sendFrame(frame, 2);
                            }
                        } catch (Exception e) {
                            RelayWebSocket relaySocket = client.webSocket;
                            if (relaySocket != null) {
                                relaySocket.close();
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    public TaskRunnable(byte kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type only lets callers write "throw"; this method never
        // returns.
        throw (T) thrown;
    }
}
