/*
 * Posts a ByteBufferInput call as a Runnable. run() passes the captured input and completer to
 * ByteBufferInput.i when kind is 0, or to ByteBufferInput.a for any other kind.
 */
package androidx.camera.video.internal.encoder;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class e implements Runnable {
    // Selects which ByteBufferInput call run() makes.
    public final byte kind;
    public final CallbackToFutureAdapter.Completer completer;
    public final EncoderImpl.ByteBufferInput input;

    public e(EncoderImpl.ByteBufferInput byteBufferInput, CallbackToFutureAdapter.Completer completer, byte kind) {
        this.kind = kind;
        this.input = byteBufferInput;
        this.completer = completer;
    }

    @Override
    public final void run() {
        // Only kind 0 reaches i. A kind of 1, or any other byte value, reaches a.
        switch (this.kind) {
            case 0:
                EncoderImpl.ByteBufferInput.i(this.input, this.completer);
                return;
            default:
                EncoderImpl.ByteBufferInput.a(this.input, this.completer);
                return;
        }
    }
}
