package androidx.camera.video.internal.encoder;

import unnamed.iq;

public final class f implements Runnable {
    // Selects which ByteBufferInput call run() makes.
    public final byte a;
    public final iq c;
    public final EncoderImpl.ByteBufferInput b;

    public f(EncoderImpl.ByteBufferInput byteBufferInput, iq future, byte kind) {
        this.a = kind;
        this.b = byteBufferInput;
        this.c = future;
    }

    /**
     * Kind 0 passes the future to ByteBufferInput.j and any other kind passes it to g. The future
     * is fixed at construction.
     */
    @Override
    public final void run() {
        switch (this.a) {
            case (byte) 0:
                EncoderImpl.ByteBufferInput.j(this.b, this.c);
                return;
            default:
                EncoderImpl.ByteBufferInput.g(this.b, this.c);
                return;
        }
    }
}
