/*
 * A CallbackToFutureAdapter resolver that hands the completer to one of two static ByteBufferInput
 * methods on the captured input. It returns that method's result unchanged.
 */
package androidx.camera.video.internal.encoder;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class d implements CallbackToFutureAdapter.Resolver {
    // Selects which completer attachment runs.
    public final byte kind;
    public final EncoderImpl.ByteBufferInput input;

    public d(EncoderImpl.ByteBufferInput byteBufferInput, byte kind) {
        this.kind = kind;
        this.input = byteBufferInput;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // A kind of 0 picks ByteBufferInput.c. Every other value, not just 1, picks
        // ByteBufferInput.h.
        switch (this.kind) {
            case 0:
                return EncoderImpl.ByteBufferInput.c(this.input, completer);
            default:
                return EncoderImpl.ByteBufferInput.h(this.input, completer);
        }
    }
}
