/*
 * Implements two unrelated interfaces over one stored value. As an OutputConfig it casts the value
 * to MediaFormat, and as a resolver it casts it to AtomicReference, so each instance works only
 * through the interface matching what it holds.
 */
package androidx.camera.video.internal.encoder;

import android.media.MediaFormat;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.atomic.AtomicReference;

public final class i implements OutputConfig, CallbackToFutureAdapter.Resolver {
    // Either a MediaFormat or an AtomicReference, depending on the interface used.
    public final Object value;

    /**
     * The type is not checked here. A wrong one surfaces as ClassCastException on the first
     * interface call.
     */
    public i(Object value) {
        this.value = value;
    }

    @Override
    public final MediaFormat getMediaFormat() {
        return EncoderImpl.MediaCodecCallback.a((MediaFormat) this.value);
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        return InputBufferImpl.a((AtomicReference) this.value, completer);
    }
}
