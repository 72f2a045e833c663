/*
 * Stand-in (test scope): the device's AAC encoder (audio/mp4a-latm), registered by StandInCodecs.
 * Its first output is the 2-byte AudioSpecificConfig of AAC-LC at the configured rate and channel
 * count (BUFFER_FLAG_CODEC_CONFIG), as csd-0 of the output format too; then each PCM chunk becomes
 * one raw AAC-LC frame that decodes to silence (real encoding would be far larger than a stand-in
 * should be). Mono, as the app records.
 */
package com.github.sysaza.androidipcamera.stubs;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

final class StandInAacEncoder extends StandInCodecs.Encoder {
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * A single channel element with global_gain 100, long window, no scale factor bands and no
     * spectral data, then the END element: 32 bits.
     */
    private static final byte[] SILENT_FRAME = {0x00, (byte) 0xC8, 0x00, 0x07};

    private byte[] config;
    private boolean configSent;

    @Override
    StandInCodecs.Encoder newInstance() {
        return new StandInAacEncoder();
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int index = 4;
        for (int i = 0; i < RATES.length; i++) {
            if (RATES[i] == rate) index = i;
        }
        // Object type 2 (AAC-LC), 5 bits; frequency index, 4 bits; channel configuration, 4 bits.
        config = new byte[] {(byte) (2 << 3 | index >> 1), (byte) ((index & 1) << 7 | channels << 3)};
        format.setByteBuffer("csd-0", ByteBuffer.wrap(config));
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        in.position(in.limit());
        if (!configSent) {
            configSent = true;
            out.put(config);
            outputFlags.add(MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        } else {
            out.put(SILENT_FRAME);
            outputFlags.add(0);
        }
    }
}
