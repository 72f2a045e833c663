package androidx.camera.video.internal.encoder;

import androidx.camera.core.impl.Observable;

import java.util.concurrent.Executor;

public final class c implements Runnable {
    // 0: ByteBufferInput observer task, otherwise a MediaCodecCallback task.
    public final byte a;
    public final Executor b;
    public final Object c;
    public final Object d;

    public c(EncoderImpl.ByteBufferInput byteBufferInput, Observable.Observer observer, Executor executor) {
        this.a = (byte) 0;
        this.c = byteBufferInput;
        this.d = observer;
        this.b = executor;
    }

    /**
     * Takes the executor before the callback, unlike the other constructor. b is always the
     * executor, and only c and d change type with the kind.
     */
    public c(EncoderImpl.MediaCodecCallback mediaCodecCallback, Executor executor, EncoderCallback encoderCallback) {
        this.a = (byte) 1;
        this.c = mediaCodecCallback;
        this.b = executor;
        this.d = encoderCallback;
    }

    /**
     * Each constructor fixes both the kind and the typed fields, and the fields are final, so the
     * casts below always match what was stored.
     */
    @Override
    public final void run() {
        byte kind = this.a;
        Object callback = this.d;
        Executor executor = this.b;
        Object target = this.c;
        switch (kind) {
            case (byte) 0:
                EncoderImpl.ByteBufferInput.d((EncoderImpl.ByteBufferInput) target, (Observable.Observer) callback, executor);
                return;
            default:
                EncoderImpl.MediaCodecCallback.b((EncoderImpl.MediaCodecCallback) target, executor, (EncoderCallback) callback);
                return;
        }
    }
}
