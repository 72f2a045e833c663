package unnamed;

import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import com.google.common.util.concurrent.ListenableFuture;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import kotlin.jvm.functions.Function0;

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
        // Only the LocalTlsBridge and CameraX kinds are joined here; the camera kinds of jobs not
        // joined yet wait in src/pending/java/unnamed/DispatchTask.java, the library-only kinds are
        // in src/excluded/java/unnamed/DispatchTask.java. Other types do nothing.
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
            case 10: {
                Function0 action = (Function0) this.target;
                CounterHolder guard = (CounterHolder) this.argument;
                AtomicInteger counter = (AtomicInteger) guard.counter;
                try {
                    // The counter is decremented once per run, in finally, whether the action
                    // returns or throws. Exceptions from the action are dropped, and other
                    // Throwables still propagate after the decrement.
                    action.invoke();
                } catch (Exception ignored) {
                } finally {
                    counter.decrementAndGet();
                }
                return;
            }
            case 12: {
                Future future = (ListenableFuture) this.target;
                CameraBinding binding = (CameraBinding) this.argument;
                try {
                    // get blocks this thread until the provider future completes. A failed or
                    // cancelled future goes to the catch with nothing bound.
                    ProcessCameraProvider provider = (ProcessCameraProvider) future.get();
                    binding.cameraProvider = provider;
                    double previewWidth = (double) binding.previewView.getWidth();
                    double previewHeight = (double) binding.previewView.getHeight();
                    // Picks 16:9 (1) when the view is at least 1.5 times as wide as tall, else 4:3
                    // (0). For example, 1920x1080 gives 1.78 and picks 1, while 1440x1080 gives
                    // 1.33 and picks 0. A zero height gives Infinity for a nonzero width, and NaN
                    // for a 0x0 view, which picks 0.
                    int aspectStrategy = (previewWidth / previewHeight >= 1.5 ? 1 : 0);
                    ResolutionSelector selector = new ResolutionSelector.Builder()
                            .setAspectRatioStrategy(new AspectRatioStrategy(aspectStrategy, 1))
                            .setResolutionStrategy(new ResolutionStrategy(binding.previewView, 1))
                            .setAllowedResolutionMode(1)
                            .build();
                    selector.getClass();
                    ImageAnalysis.Builder analysisBuilder = new ImageAnalysis.Builder()
                            .setResolutionSelector(selector)
                            .setTargetRotation(0)
                            .setBackpressureStrategy(0)
                            .setOutputImageFormat(1);
                    analysisBuilder.getClass();
                    Camera2Interop.Extender analysisExtender = new Camera2Interop.Extender(analysisBuilder);
                    String physicalId = binding.physicalCameraId;
                    // setPhysicalCameraId needs API 28. Below that, or with no ID, the logical
                    // camera is used. The same check repeats for capture and both previews so
                    // every use case targets one camera.
                    if (Build.VERSION.SDK_INT >= 28 && physicalId != null) {
                        analysisExtender.setPhysicalCameraId(physicalId);
                    }
                    binding.sessionConfig = binding.createSessionConfig();
                    analysisExtender.setSessionCaptureCallback(new CaptureCallbackHandler((byte) 1, binding));
                    // A null range leaves frame rate to CameraX. Otherwise the same range drives
                    // analysis AE and both previews, and still capture gets none.
                    Range fpsRange = binding.currentFpsRange();
                    if (fpsRange != null) {
                        analysisExtender.setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                        int targetFps = binding.targetFps;
                        Log.i("CameraXCapture", "AE fps range " + fpsRange + " (requested " + targetFps + ")");
                    }
                    ImageAnalysis analysis = analysisBuilder.build();
                    analysis.setAnalyzer(binding.analysisExecutor, new FrameAnalyzer((byte) 6, binding));
                    binding.imageAnalysis = analysis;
                    ImageCapture.Builder captureBuilder = new ImageCapture.Builder()
                            .setCaptureMode(1)
                            .setTargetRotation(0);
                    captureBuilder.getClass();
                    Camera2Interop.Extender captureExtender = new Camera2Interop.Extender(captureBuilder);
                    String captureId = binding.physicalCameraId;
                    if (Build.VERSION.SDK_INT >= 28 && captureId != null) {
                        captureExtender.setPhysicalCameraId(captureId);
                    }
                    binding.imageCapture = captureBuilder.build();
                    // A preview is built only when its surface provider is set. Each reuses the
                    // analysis selector so all streams share one aspect choice.
                    Preview.SurfaceProvider provider2 = binding.surfaceProvider;
                    if (provider2 != null) {
                        Preview.Builder previewBuilder = new Preview.Builder()
                                .setResolutionSelector(selector)
                                .setTargetRotation(0);
                        previewBuilder.getClass();
                        if (fpsRange != null) {
                            previewBuilder.setTargetFrameRate(fpsRange);
                        }
                        Camera2Interop.Extender previewExtender = new Camera2Interop.Extender(previewBuilder);
                        String physId = binding.physicalCameraId;
                        if (Build.VERSION.SDK_INT >= 28 && physId != null) {
                            previewExtender.setPhysicalCameraId(physId);
                        }
                        Preview preview = previewBuilder.build();
                        preview.setSurfaceProvider(provider2);
                        binding.preview = preview;
                    }
                    CameraSurfaceProvider secondarySurfaceProvider = binding.secondarySurfaceProvider;
                    if (secondarySurfaceProvider != null) {
                        Preview.Builder previewBuilder2 = new Preview.Builder()
                                .setResolutionSelector(selector)
                                .setTargetRotation(0);
                        previewBuilder2.getClass();
                        if (fpsRange != null) {
                            previewBuilder2.setTargetFrameRate(fpsRange);
                        }
                        Camera2Interop.Extender previewExtender = new Camera2Interop.Extender(previewBuilder2);
                        String physId = binding.physicalCameraId;
                        if (Build.VERSION.SDK_INT >= 28 && physId != null) {
                            previewExtender.setPhysicalCameraId(physId);
                        }
                        Preview preview = previewBuilder2.build();
                        preview.setSurfaceProvider(secondarySurfaceProvider);
                        binding.secondaryPreview = preview;
                    }
                    // An explicit lensId wins. Otherwise the default front or back camera is
                    // chosen from front.
                    String boundCameraId = binding.lensId;
                    CameraSelector customSelector = null;
                    if (boundCameraId != null) {
                        customSelector = new CameraSelector.Builder()
                                .addCameraFilter(new CameraIdFilter((byte) 1, boundCameraId))
                                .build();
                    }
                    if (customSelector == null) {
                        if (binding.useFrontCamera) {
                            customSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
                        } else {
                            customSelector = CameraSelector.DEFAULT_BACK_CAMERA;
                        }
                    }
                    binding.cameraSelector = customSelector;
                    // bound is set only after bindUseCases returns. If anything above throws, the
                    // error is logged, bound is not set here, and fields already assigned keep
                    // their new values.
                    binding.bindUseCases();
                    binding.bound = true;
                    int width = binding.previewView.getWidth();
                    int height = binding.previewView.getHeight();
                    boolean front = binding.useFrontCamera;
                    String cid = binding.cameraId;
                    Log.i("CameraXCapture", "bound desired " + width + "x" + height + " front=" + front
                            + " cameraId=" + (cid == null ? "default" : cid));
                } catch (Exception e) {
                    BuilderUtils.logError("start: ", e.getMessage(), "CameraXCapture");
                }
                return;
            }
        }
    }
}
