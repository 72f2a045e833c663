/*
 * A Resolver that lets CallbackToFutureAdapter hand its completer, together with the stored
 * VideoEncoderSession, to one of two static VideoEncoderSession methods chosen by the type code.
 */
package androidx.camera.video;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class o implements CallbackToFutureAdapter.Resolver {
    public final byte type;
    public final VideoEncoderSession session;

    public o(VideoEncoderSession videoEncoderSession, byte b) {
        this.type = b;
        this.session = videoEncoderSession;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // Whatever the chosen method returns becomes the resolver's result.
        switch (type) {
            case 0:
                return VideoEncoderSession.d(session, completer);
            default:
                return VideoEncoderSession.f(session, completer);
        }
    }
}
