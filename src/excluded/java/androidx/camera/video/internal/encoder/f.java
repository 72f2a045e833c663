/*
 * Posts a ByteBufferInput call as a Runnable. run() passes the captured input and iq to
 * ByteBufferInput.j when kind is 0, or to ByteBufferInput.g otherwise.
 */
package androidx.camera.video.internal.encoder;

import unnamed.iq;

public final class f implements Runnable {
    // Selects which ByteBufferInput call run() makes.
    public final byte kind;
    public final iq future;
    public final EncoderImpl.ByteBufferInput input;

    public f(EncoderImpl.ByteBufferInput byteBufferInput, iq future, byte kind) {
        this.kind = kind;
        this.input = byteBufferInput;
        this.future = future;
    }

    @Override
    public final void run() {
        // Any nonzero kind, not only 1, takes the g branch.
        switch (this.kind) {
            case 0:
                EncoderImpl.ByteBufferInput.j(this.input, this.future);
                return;
            default:
                EncoderImpl.ByteBufferInput.g(this.input, this.future);
                return;
        }
    }
}
