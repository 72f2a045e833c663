package androidx.camera.video.internal.encoder;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class e implements Runnable {
    // Selects which ByteBufferInput call run() makes.
    public final byte a;
    public final CallbackToFutureAdapter.Completer c;
    public final EncoderImpl.ByteBufferInput b;

    public e(EncoderImpl.ByteBufferInput byteBufferInput, CallbackToFutureAdapter.Completer completer, byte kind) {
        this.a = kind;
        this.b = byteBufferInput;
        this.c = completer;
    }

    /**
     * Kind 0 calls ByteBufferInput.i and any other value calls a, each with the input and
     * completer fixed at construction.
     */
    @Override
    public final void run() {
        switch (this.a) {
            case (byte) 0:
                EncoderImpl.ByteBufferInput.i(this.b, this.c);
                return;
            default:
                EncoderImpl.ByteBufferInput.a(this.b, this.c);
                return;
        }
    }
}
