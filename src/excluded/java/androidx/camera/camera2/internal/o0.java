/*
 * Runnable that passes a SynchronizedCaptureSessionBaseImpl and a SynchronizedCaptureSession to c
 * when type is 0, and to a otherwise.
 */
package androidx.camera.camera2.internal;

public final class o0 implements Runnable {
    public final byte type;
    public final SynchronizedCaptureSessionBaseImpl impl;
    public final SynchronizedCaptureSession session;

    public o0(SynchronizedCaptureSessionBaseImpl synchronizedCaptureSessionBaseImpl, SynchronizedCaptureSession synchronizedCaptureSession, byte type) {
        this.type = type;
        this.impl = synchronizedCaptureSessionBaseImpl;
        this.session = synchronizedCaptureSession;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both fields are typed, so run does no cast and any byte is valid input. Only the target
        // method changes.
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
