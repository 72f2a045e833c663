package androidx.camera.camera2.internal;

import android.hardware.camera2.CameraDevice;

import androidx.camera.camera2.internal.compat.params.SessionConfigurationCompat;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.utils.futures.AsyncFunction;

import java.util.List;
import java.util.concurrent.ExecutionException;

import unnamed.ListenableFuture;

/**
 * AsyncFunction whose two constructors fix the type byte and give fields d and e different types.
 */
public final class m0 implements AsyncFunction {
    public final byte a;
    public final Object c;
    public final Object d;
    public final CameraDevice b;
    public final Object e;

    /**
     * Type 0: d holds a SessionConfig and e an Opener.
     */
    public m0(ProcessingCaptureSession processingCaptureSession, SessionConfig sessionConfig, CameraDevice cameraDevice, SynchronizedCaptureSession.Opener opener) {
        this.a = (byte) 0;
        this.c = processingCaptureSession;
        this.d = sessionConfig;
        this.b = cameraDevice;
        this.e = opener;
    }

    @Override // androidx.camera.core.impl.utils.futures.AsyncFunction
    public final ListenableFuture apply(Object input) throws InterruptedException, ExecutionException {
        byte type = this.a;
        Object opener = this.e;
        Object config = this.d;
        CameraDevice device = this.b;
        Object owner = this.c;
        switch (type) {
            case 0:
                return ProcessingCaptureSession.d((ProcessingCaptureSession) owner, (SessionConfig) config, device, (SynchronizedCaptureSession.Opener) opener, (List) input);
            // Type 1 reads d as SessionConfigurationCompat and e as a List, the reverse of the
            // field roles in type 0.
            default:
                return SynchronizedCaptureSessionImpl.g((SynchronizedCaptureSessionImpl) owner, device, (SessionConfigurationCompat) config, (List) opener, (List) input);
        }
    }

    /**
     * Type 1 stores the session first and the device second, matching the argument order of
     * SynchronizedCaptureSessionImpl.g.
     */
    public m0(SynchronizedCaptureSessionImpl synchronizedCaptureSessionImpl, CameraDevice cameraDevice, SessionConfigurationCompat sessionConfigurationCompat, List list) {
        this.a = (byte) 1;
        this.c = synchronizedCaptureSessionImpl;
        this.b = cameraDevice;
        this.d = sessionConfigurationCompat;
        this.e = list;
    }
}
