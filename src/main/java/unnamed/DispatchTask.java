/*
 * Bundles several background jobs into one Runnable, so each can be handed to a thread or handler
 * as a target, an argument and a type code. Type 27 runs the local TLS bridge's accept loop and
 * starts a type 28 task for each client. That task opens the TLS connection and hands the socket
 * pair to two StreamPump threads that share one BridgeCleanup. Types 6 and 7 open the
 * night-capture camera and issue one manual-exposure still capture. Type 10 runs an action and
 * then decrements a counter. Type 12 waits for the CameraX provider, then builds and binds every
 * use case on a CameraBinding.
 */
package unnamed;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.util.Log;

import android.os.Build;
import android.util.Range;
import android.view.Surface;
import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.core.AspectRatio;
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

import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function0;

/**
 * Runs one action chosen by type, casting target and argument to what that action expects. A task
 * built with the wrong objects fails with ClassCastException only when run. Any type not listed,
 * including negative bytes, does nothing.
 */
public final class DispatchTask implements Runnable {
    public final byte type;
    /**
     * Cast per branch: LocalTlsBridge for 27 and 28, Camera2NightCapture for 6 and 7, Function0
     * for 10, and ListenableFuture for 12.
     */
    public final Object target;
    /**
     * A ServerSocket for 27, the accepted client Socket for 28, a NightCaptureCallback for 6, a
     * Function1 frame callback for 7, a CounterHolder for 10, and a CameraBinding for 12.
     */
    public final Object argument;

    public DispatchTask(Object target, Object argument, byte type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Declared outside the switch so the type 28 failure path can tell whether the TLS socket
        // was already created and must be closed.
        SSLSocket sslSocket = null;
        switch (this.type) {
            case 27: {
                // Accept local clients until the bridge is closed, one worker thread per client.
                LocalTlsBridge bridge = (LocalTlsBridge) this.target;
                ServerSocket server = (ServerSocket) this.argument;
                // closed is re-read on every pass, so setting it stops the loop once the current
                // accept returns or fails.
                while (!bridge.closed) {
                    Socket client;
                    try {
                        client = server.accept();
                    } catch (IOException ex) {
                        // A failure after closed was set only ends the loop, without logging. A
                        // failure while the bridge is still open is logged and also ends the loop,
                        // so no further clients are accepted.
                        if (!bridge.closed) {
                            BuilderUtils.logWarning("accept failed: ", ex.getMessage(), "LocalTlsBridge");
                        }
                        return;
                    }
                    // Each client gets its own thread running a type 28 task, named with the
                    // client's port, so a slow TLS handshake does not hold up accept.
                    Thread worker = new Thread(new DispatchTask(bridge, client, (byte) 28), Utils.appendIntTo(client.getPort(), "opentunnel-bridge-"));
                    worker.start();
                }
                return;
            }
            case 28: {
                // Relay one local client over a TLS connection in both directions.
                LocalTlsBridge bridge = (LocalTlsBridge) this.target;
                Socket client = (Socket) this.argument;
                // getClass() here only throws NullPointerException on a null client, before
                // anything is registered.
                client.getClass();
                ConcurrentHashMap.KeySetView openSockets = bridge.openSockets;
                // The client is registered in the bridge's shared openSockets set before
                // connecting, and the catch below removes it again on any failure.
                openSockets.add(client);
                try {
                    Object sslContextValue = bridge.sslContext.getValue();
                    sslContextValue.getClass();
                    SSLContext ctx = (SSLContext) sslContextValue;
                    SSLSocketFactory factory = ctx.getSocketFactory();
                    // Opens a fresh TLS connection to bridge.host and bridge.port for this client.
                    // sslSocket is assigned only after the cast, so the catch still sees null if
                    // creation failed.
                    Socket rawSocket = factory.createSocket(bridge.host, bridge.port);
                    rawSocket.getClass();
                    sslSocket = (SSLSocket) rawSocket;
                    openSockets.add(sslSocket);
                    // Only the single protocol named by bridge.protocol is enabled, so the
                    // handshake fails if the server cannot use it.
                    sslSocket.setEnabledProtocols(new String[]{bridge.protocol});
                    // The 15 s read timeout bounds only the handshake. Resetting it to 0 removes
                    // the timeout, so idle relayed connections are not cut off.
                    sslSocket.setSoTimeout(15000);
                    sslSocket.startHandshake();
                    sslSocket.setSoTimeout(0);
                    // Both pumps share one cleanup object and get the same two sockets in opposite
                    // order. This thread then returns without closing anything, leaving the
                    // sockets open for the pumps.
                    BridgeCleanup cleanup = new BridgeCleanup(bridge, client, sslSocket, (byte) 0);
                    StreamPump up = new StreamPump(bridge, client, sslSocket, cleanup);
                    new Thread(up, "opentunnel-bridge-up").start();
                    StreamPump down = new StreamPump(bridge, sslSocket, client, cleanup);
                    new Thread(down, "opentunnel-bridge-down").start();
                    return;
                } catch (Exception ex) {
                    // Any exception from the context lookup, connect, protocol setup or handshake
                    // lands here. Both sockets are closed quietly and removed from openSockets.
                    BuilderUtils.logWarning("local TLS connection failed: ", ex.getMessage(), "LocalTlsBridge");
                    if (sslSocket != null) {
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
            case 6: {
                Camera2NightCapture cam = (Camera2NightCapture) this.target;
                NightCaptureCallback callback = (NightCaptureCallback) this.argument;
                // When a stop was already requested, the camera is not opened and the callback
                // gets false. An exception from openCamera also reports false.
                if (cam.stopRequested) {
                    cam.postResult(false, callback);
                } else {
                    try {
                        cam.openCamera(callback, 0);
                    } catch (Exception ex) {
                        BuilderUtils.logError("open: ", ex.getMessage(), "Camera2NightCapture");
                        cam.postResult(false, callback);
                    }
                }
                return;
            }
            case 7: {
                Camera2NightCapture cam = (Camera2NightCapture) this.target;
                Function1 frameCallback = (Function1) this.argument;
                CameraCaptureSession session = cam.captureSession;
                CameraDevice device = cam.cameraDevice;
                ImageReader reader = cam.jpegImageReader;
                // A capture starts only when the night camera is running, not stopping, fully set
                // up and without a pending callback, so at most one still capture is in flight.
                // Otherwise the callback is invoked at once with null.
                if (!cam.stopRequested && cam.running && session != null && device != null && reader != null && cam.pendingCallback == null) {
                    // Storing the callback blocks further captures until pendingCallback is
                    // cleared. A kind 1 CaptureRunnable is posted 20 s later and kept in
                    // captureTimeoutRunnable.
                    cam.pendingCallback = frameCallback;
                    CaptureRunnable timeout = new CaptureRunnable(cam, (byte) 1);
                    cam.captureTimeoutRunnable = timeout;
                    cam.backgroundHandler.postDelayed(timeout, 20000L);
                    try {
                        // Exposure in nanoseconds from exposureMs, floored at 1 ms: 250 gives
                        // 250,000,000 ns.
                        long frameNs = RangesKt.coerceAtLeast(cam.exposureMs, 1L) * 1000000L;
                        android.hardware.camera2.CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                        builder.addTarget(reader.getSurface());
                        // Auto-exposure is off, so the exposure time and sensitivity below are
                        // used exactly as given.
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
                        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, frameNs);
                        // Sensitivity comes from iso, floored at 1.
                        builder.set(CaptureRequest.SENSOR_SENSITIVITY, RangesKt.coerceAtLeast(cam.iso, 1));
                        // The frame duration is never shorter than the exposure and never below
                        // 33,333,333 ns. A 250 ms exposure gives 250,000,000 ns, and 10 ms gives
                        // 33,333,333 ns.
                        builder.set(CaptureRequest.SENSOR_FRAME_DURATION, Math.max(frameNs, 33333333L));
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
                        // With torchEnabled the flash stays lit in torch mode during the capture;
                        // otherwise it is off.
                        builder.set(CaptureRequest.FLASH_MODE, cam.torchEnabled ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
                        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CameraMetadata.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
                        CaptureRequest request = builder.build();
                        request.getClass();
                        // The reader surface is the only target. The result comes back through
                        // stillCallback on the background handler.
                        session.capture(request, cam.stillCallback, cam.backgroundHandler);
                    } catch (Exception ex) {
                        Log.e("Camera2NightCapture", "capture request: " + ex.getMessage());
                        // A failed request is reported through deliverResult with a null frame.
                        cam.deliverResult(null);
                    }
                } else {
                    frameCallback.invoke(null);
                }
                return;
            }
            case 10: {
                Function0 action = (Function0) this.target;
                CounterHolder guard = (CounterHolder) this.argument;
                AtomicInteger counter = guard.counter;
                // Exceptions from the action are swallowed. The finally block decrements the
                // shared counter on every exit, including an Error, so each run lowers it by
                // exactly one.
                try {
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
                    // Blocks this thread until the provider future completes. A failure here or
                    // anywhere below is caught and logged as a start error, and bound is left
                    // unchanged.
                    ProcessCameraProvider provider = (ProcessCameraProvider) future.get();
                    binding.cameraProvider = provider;
                    double previewWidth = binding.frameSize.getWidth();
                    double previewHeight = binding.frameSize.getHeight();
                    // The aspect ratio comes from frameSize. 1920x1080 gives 1.78, so 16:9, while
                    // 640x480 gives 1.33, so 4:3. The division is done in double so the ratio is
                    // not truncated to an integer.
                    int aspectStrategy = (previewWidth / previewHeight >= 1.5 ? AspectRatio.RATIO_16_9 : AspectRatio.RATIO_4_3);
                    ResolutionSelector selector = new ResolutionSelector.Builder()
                            .setAspectRatioStrategy(new AspectRatioStrategy(aspectStrategy, AspectRatioStrategy.FALLBACK_RULE_AUTO))
                            .setResolutionStrategy(new ResolutionStrategy(binding.frameSize, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                            .setAllowedResolutionMode(ResolutionSelector.PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE)
                            .build();
                    selector.getClass();
                    ImageAnalysis.Builder analysisBuilder = new ImageAnalysis.Builder()
                            .setResolutionSelector(selector)
                            .setTargetRotation(Surface.ROTATION_0)
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888);
                    analysisBuilder.getClass();
                    Camera2Interop.Extender analysisExtender = new Camera2Interop.Extender(analysisBuilder);
                    String physicalId = binding.physicalCameraId;
                    // The physical camera id is applied only on API 28 and later and only when it
                    // is set. The same check is repeated for capture and for both previews.
                    if (Build.VERSION.SDK_INT >= 28 && physicalId != null) {
                        analysisExtender.setPhysicalCameraId(physicalId);
                    }
                    binding.sessionConfig = binding.createSessionConfig();
                    analysisExtender.setSessionCaptureCallback(new CaptureCallbackHandler((byte) 1, binding));
                    Range fpsRange = binding.currentFpsRange();
                    // Without an fps range, neither the AE target range nor the previews' target
                    // frame rate is set.
                    if (fpsRange != null) {
                        analysisExtender.setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                        Log.i("CameraXCapture", "AE fps range " + fpsRange + " (requested " + binding.targetFps + ")");
                    }
                    ImageAnalysis analysis = analysisBuilder.build();
                    // Frames go to a kind 6 FrameAnalyzer running on binding.analysisExecutor.
                    analysis.setAnalyzer(binding.analysisExecutor, new FrameAnalyzer(6, binding));
                    binding.imageAnalysis = analysis;
                    // Still capture favours latency and, unlike analysis and preview, gets no
                    // resolution selector or fps range.
                    ImageCapture.Builder captureBuilder = new ImageCapture.Builder()
                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                            .setTargetRotation(Surface.ROTATION_0);
                    captureBuilder.getClass();
                    Camera2Interop.Extender captureExtender = new Camera2Interop.Extender(captureBuilder);
                    String captureId = binding.physicalCameraId;
                    if (Build.VERSION.SDK_INT >= 28 && captureId != null) {
                        captureExtender.setPhysicalCameraId(captureId);
                    }
                    binding.imageCapture = captureBuilder.build();
                    Preview.SurfaceProvider surfaceProvider = binding.surfaceProvider;
                    // Each preview is built only when its surface provider is set. Both reuse the
                    // analysis selector, so they request the same resolution.
                    if (surfaceProvider != null) {
                        Preview.Builder previewBuilder = new Preview.Builder()
                                .setResolutionSelector(selector)
                                .setTargetRotation(Surface.ROTATION_0);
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
                        preview.setSurfaceProvider(surfaceProvider);
                        binding.preview = preview;
                    }
                    CameraSurfaceProvider secondarySurfaceProvider = binding.secondarySurfaceProvider;
                    if (secondarySurfaceProvider != null) {
                        Preview.Builder previewBuilder2 = new Preview.Builder()
                                .setResolutionSelector(selector)
                                .setTargetRotation(Surface.ROTATION_0);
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
                    String boundCameraId = binding.lensId;
                    CameraSelector customSelector = null;
                    // A lensId selects the camera through a CameraIdFilter. Without one, the
                    // default front or back camera is chosen according to useFrontCamera.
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
                    binding.bindUseCases();
                    // bound becomes true only after bindUseCases returns without throwing.
                    binding.bound = true;
                    int width = binding.frameSize.getWidth();
                    int height = binding.frameSize.getHeight();
                    boolean front = binding.useFrontCamera;
                    String cid = binding.cameraId;
                    // The log reports the requested frameSize, not the resolution CameraX actually
                    // picked.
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
