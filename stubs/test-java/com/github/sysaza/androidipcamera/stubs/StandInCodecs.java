/*
 * Stand-in: the device's media encoders for the app under Robolectric (a device is not rebuilt
 * here). install() registers a video/avc encoder (StandInH264Encoder) and an audio/mp4a-latm
 * encoder (StandInAacEncoder) through Robolectric's ShadowMediaCodec.addEncoder; this shadow of
 * android.media.MediaCodec (listed in robolectric.properties) extends ShadowMediaCodec with what a
 * device's encoder also does: each codec gets its own encoder state, an output buffer carries the
 * flags the encoder gives it (BUFFER_FLAG_CODEC_CONFIG, BUFFER_FLAG_KEY_FRAME), and setParameters
 * reaches the encoder (PARAMETER_KEY_REQUEST_SYNC_FRAME).
 */
package com.github.sysaza.androidipcamera.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class StandInCodecs extends ShadowMediaCodec {
    /** An encoder of the stand-in: one instance a codec; each output it writes adds its flags. */
    public abstract static class Encoder implements CodecConfig.Codec {
        final ConcurrentLinkedQueue<Integer> outputFlags = new ConcurrentLinkedQueue<>();

        abstract Encoder newInstance();

        void onParameters(String[] keys, Object[] values) {
        }
    }

    /** Registers the encoders; frames up to 1920x1080. */
    public static void install() {
        int frame = 1920 * 1088 * 3 / 2;
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(frame, frame + 65536, new StandInH264Encoder()));
        addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecConfig(8192, 1024, new StandInAacEncoder()));
    }

    private static final Field FAKE_CODEC;

    static {
        try {
            FAKE_CODEC = ShadowMediaCodec.class.getDeclaredField("fakeCodec");
            FAKE_CODEC.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    private Encoder encoder;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        try {
            Object registered = FAKE_CODEC.get(this);
            if (registered instanceof Encoder) {
                this.encoder = ((Encoder) registered).newInstance();
                FAKE_CODEC.set(this, this.encoder);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int index = super.native_dequeueOutputBuffer(info, timeoutUs);
        // Outputs come in the order the encoder wrote them.
        if (index >= 0 && encoder != null) {
            Integer flags = encoder.outputFlags.poll();
            if (flags != null) info.flags |= flags;
        }
        return index;
    }

    @Implementation
    protected void setParameters(String[] keys, Object[] values) {
        if (encoder != null) encoder.onParameters(keys, values);
    }
}
