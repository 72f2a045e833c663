package androidx.camera.camera2.internal;

/**
 * Runnable forwarding the impl and a session to c for type 0 and to a for any other byte.
 */
public final class o0 implements Runnable {
    public final byte a;
    public final SynchronizedCaptureSessionBaseImpl b;
    public final SynchronizedCaptureSession c;

    public o0(SynchronizedCaptureSessionBaseImpl synchronizedCaptureSessionBaseImpl, SynchronizedCaptureSession synchronizedCaptureSession, byte type) {
        this.a = type;
        this.b = synchronizedCaptureSessionBaseImpl;
        this.c = synchronizedCaptureSession;
    }

    @Override // java.lang.Runnable
    public final void run() {
        byte type = this.a;
        SynchronizedCaptureSession session = this.c;
        SynchronizedCaptureSessionBaseImpl impl = this.b;
        switch (type) {
            case 0:
                SynchronizedCaptureSessionBaseImpl.c(impl, session);
                return;
            default:
                SynchronizedCaptureSessionBaseImpl.a(impl, session);
                return;
        }
    }
}
