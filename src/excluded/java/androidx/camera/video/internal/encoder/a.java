package androidx.camera.video.internal.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import androidx.camera.core.impl.Observable;
import androidx.camera.video.internal.BufferProvider;

import java.util.Map;
import java.util.concurrent.Executor;

public final class a implements Runnable {
    // Selects which encoder call run() makes.
    public final byte kind;
    public final Object primary;
    public final Object secondary;

    // The callback is stored as the second operand here.
    public a(EncoderImpl.MediaCodecCallback mediaCodecCallback, Object obj, byte kind) {
        this.kind = kind;
        this.primary = mediaCodecCallback;
        this.secondary = obj;
    }

    /**
     * Stores the first argument in secondary and the second in primary, the reverse of the
     * constructor above. A first argument statically typed as MediaCodecCallback selects that
     * overload and lands in primary.
     */
    public a(Object obj, Object obj2, byte kind) {
        this.kind = kind;
        this.secondary = obj;
        this.primary = obj2;
    }

    /**
     * Each kind casts primary and secondary to fixed types. For example, kind 5 needs a
     * MediaCodecCallback in primary and a MediaFormat in secondary. Kinds 0
     * to 8 are explicit; 9 or any other value runs SurfaceInput.a.
     */
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                EncoderImpl.f((Executor) secondary, (EncoderImpl.MediaCodecCallback) primary);
                return;
            case 1:
                EncoderImpl.g((EncoderImpl) secondary, (InputBufferImpl) primary);
                return;
            case 2:
                EncoderImpl.ByteBufferInput.b((Map.Entry) secondary, (BufferProvider.State) primary);
                return;
            case 3:
                EncoderImpl.ByteBufferInput.e((Observable.Observer) secondary, (BufferProvider.State) primary);
                return;
            case 4:
                EncoderImpl.ByteBufferInput.f((EncoderImpl.ByteBufferInput) secondary, (Observable.Observer) primary);
                return;
            case 5:
                EncoderImpl.MediaCodecCallback.f((EncoderImpl.MediaCodecCallback) primary, (MediaFormat) secondary);
                return;
            case 6:
                EncoderImpl.MediaCodecCallback.c((EncoderCallback) secondary, (EncodedDataImpl) primary);
                return;
            case 7:
                EncoderImpl.MediaCodecCallback.d((EncoderCallback) secondary, (MediaFormat) primary);
                return;
            case 8:
                EncoderImpl.MediaCodecCallback.h((EncoderImpl.MediaCodecCallback) primary, (MediaCodec.CodecException) secondary);
                return;
            default:
                EncoderImpl.SurfaceInput.a((Encoder.SurfaceInput.OnSurfaceUpdateListener) secondary, (Surface) primary);
                return;
        }
    }
}
