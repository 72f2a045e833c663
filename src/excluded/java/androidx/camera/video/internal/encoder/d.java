package androidx.camera.video.internal.encoder;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class d implements CallbackToFutureAdapter.Resolver {
    // Selects which completer attachment runs.
    public final byte a;
    public final EncoderImpl.ByteBufferInput b;

    public d(EncoderImpl.ByteBufferInput byteBufferInput, byte kind) {
        this.a = kind;
        this.b = byteBufferInput;
    }

    /**
     * Both kinds use the same ByteBufferInput. Kind 0 attaches through ByteBufferInput.c and any
     * other value through h.
     */
    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        switch (this.a) {
            case (byte) 0:
                return EncoderImpl.ByteBufferInput.c(this.b, completer);
            default:
                return EncoderImpl.ByteBufferInput.h(this.b, completer);
        }
    }
}
