package androidx.camera.camera2.internal;

import android.hardware.camera2.CameraDevice;

import androidx.camera.camera2.internal.compat.params.SessionConfigurationCompat;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.utils.futures.AsyncFunction;

import java.util.List;
import java.util.concurrent.ExecutionException;

import unnamed.ListenableFuture;

/**
 * AsyncFunction whose two constructors fix the type byte and give fields config and extra different types.
 */
public final class m0 implements AsyncFunction {
    public final byte type;
    public final Object owner;
    public final Object config;
    public final CameraDevice device;
    public final Object extra;

    /**
     * Type 0: config holds a SessionConfig and extra an Opener.
     */
    public m0(ProcessingCaptureSession processingCaptureSession, SessionConfig sessionConfig, CameraDevice cameraDevice, SynchronizedCaptureSession.Opener opener) {
        this.type = 0;
        this.owner = processingCaptureSession;
        this.config = sessionConfig;
        this.device = cameraDevice;
        this.extra = opener;
    }

    @Override // androidx.camera.core.impl.utils.futures.AsyncFunction
    public final ListenableFuture apply(Object input) throws InterruptedException, ExecutionException {
        switch (type) {
            case 0:
                return ProcessingCaptureSession.d((ProcessingCaptureSession) owner, (SessionConfig) config, device, (SynchronizedCaptureSession.Opener) extra, (List) input);
            // Type 1 reads config as SessionConfigurationCompat and extra as a List, the reverse of the
            // field roles in type 0.
            default:
                return SynchronizedCaptureSessionImpl.g((SynchronizedCaptureSessionImpl) owner, device, (SessionConfigurationCompat) config, (List) extra, (List) input);
        }
    }

    /**
     * Type 1 stores the session first and the device second, matching the argument order of
     * SynchronizedCaptureSessionImpl.g.
     */
    public m0(SynchronizedCaptureSessionImpl synchronizedCaptureSessionImpl, CameraDevice cameraDevice, SessionConfigurationCompat sessionConfigurationCompat, List list) {
        this.type = 1;
        this.owner = synchronizedCaptureSessionImpl;
        this.device = cameraDevice;
        this.config = sessionConfigurationCompat;
        this.extra = list;
    }
}
