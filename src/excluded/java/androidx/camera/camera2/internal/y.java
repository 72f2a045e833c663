/*
 * Bridges a CaptureSession to two callback interfaces. Both the end of a burst-capture sequence
 * and the completer attachment are forwarded to static CaptureSession methods, with the captured
 * session as the first argument.
 */
package androidx.camera.camera2.internal;

import android.hardware.camera2.CameraCaptureSession;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class y implements CallbackToFutureAdapter.Resolver, CameraBurstCaptureCallback.CaptureSequenceCallback {
    public final CaptureSession session;

    public y(CaptureSession captureSession) {
        this.session = captureSession;
    }

    @Override
    public final void onCaptureSequenceCompletedOrAborted(CameraCaptureSession cameraCaptureSession, int sequenceId, boolean aborted) {
        // The sequence id and aborted flag are passed through unchanged, so completed and aborted
        // sequences take the same path.
        CaptureSession.d(this.session, cameraCaptureSession, sequenceId, aborted);
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // Whatever CaptureSession.b returns is returned as is.
        return CaptureSession.b(this.session, completer);
    }
}
