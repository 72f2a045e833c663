package androidx.camera.video.internal.encoder;

import androidx.camera.core.impl.Observable;

import java.util.concurrent.Executor;

public final class c implements Runnable {
    // 0: ByteBufferInput observer task, otherwise a MediaCodecCallback task.
    public final byte kind;
    public final Executor executor;
    public final Object target;
    public final Object callback;

    public c(EncoderImpl.ByteBufferInput byteBufferInput, Observable.Observer observer, Executor executor) {
        this.kind = 0;
        this.target = byteBufferInput;
        this.callback = observer;
        this.executor = executor;
    }

    /**
     * Takes the executor before the callback, unlike the other constructor. The executor keeps
     * its type, and only target and callback change type with the kind.
     */
    public c(EncoderImpl.MediaCodecCallback mediaCodecCallback, Executor executor, EncoderCallback encoderCallback) {
        this.kind = 1;
        this.target = mediaCodecCallback;
        this.executor = executor;
        this.callback = encoderCallback;
    }

    /**
     * Each constructor fixes both the kind and the typed fields, and the fields are final, so the
     * casts below always match what was stored.
     */
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                EncoderImpl.ByteBufferInput.d((EncoderImpl.ByteBufferInput) target, (Observable.Observer) callback, executor);
                return;
            default:
                EncoderImpl.MediaCodecCallback.b((EncoderImpl.MediaCodecCallback) target, executor, (EncoderCallback) callback);
                return;
        }
    }
}
