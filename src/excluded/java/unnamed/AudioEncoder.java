/*
 * Wraps a MediaCodec audio encoder: it holds the context, a log sink and a frame callback, and it
 * pulls encoded output out of the codec. The static scaleSamples changes the volume of 16-bit
 * little-endian PCM in place before it is encoded. drainOutput polls the codec without blocking
 * and copies each non-config output buffer into a new array. It passes that array with its
 * presentation time to the callback and releases every buffer it dequeues.
 */
package unnamed;

import android.content.Context;
import android.media.MediaCodec;

import java.nio.ByteBuffer;

import kotlin.ranges.RangesKt;

/**
 * 오디오 인코딩 래퍼.
 */
public final class AudioEncoder {

    public static final AudioEncoderLock sharedLock = new AudioEncoderLock();

    public volatile boolean running;
    public Thread worker;

    public final Context context;
    public final LogSink logger;
    public final FrameCallback callback;

    public AudioEncoder(Context context, LogSink logger, FrameCallback callback) {
        this.context = context;
        this.logger = logger;
        this.callback = callback;
    }

    // 16비트 리틀 엔디언 PCM 샘플에 볼륨을 곱하고 범위를 제한합니다.
    public static void scaleSamples(final byte[] buf, final int len, final float vol) {
        // Walks whole two-byte samples up to len, so a trailing odd byte is left untouched; e.g.
        // bytes E8 03 (1000) at vol 0.5 become 500, written back as F4 01.
        for (int i = 0; i + 1 < len; i += 2) {
            final int lo = buf[i] & 0xFF;
            final int hi = buf[i + 1];
            final short sample = (short) (hi << 8 | lo);
            // The clamp stops overflow wrap-around: a sample of 20000 at vol 2.0 gives 40000,
            // which is stored as 32767 rather than wrapping negative.
            final int scaled = RangesKt.coerceIn((int) (sample * vol), -32768, 32767);
            buf[i] = (byte) scaled;
            buf[i + 1] = (byte) (scaled >> 8);
        }
    }

    public final void drainOutput(MediaCodec codec, MediaCodec.BufferInfo info) {
        while (true) {
            // A timeout of 0 makes this a poll, so draining never waits for the encoder.
            int index = codec.dequeueOutputBuffer(info, 0L);

            // This is the only exit; any other negative status, such as a format change, is
            // skipped and the loop polls again.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }

            if (index >= 0) {
                try {
                    // Codec-config buffers are released without being forwarded, so the callback
                    // only receives encoded audio frames.
                    boolean configFrame = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;

                    ByteBuffer out = codec.getOutputBuffer(index);

                    if (!configFrame && out != null && info.size > 0) {
                        // Narrowing the buffer to offset..offset+size makes get copy exactly the
                        // valid bytes of this frame.
                        out.position(info.offset);
                        out.limit(info.offset + info.size);

                        byte[] bytes = new byte[info.size];
                        out.get(bytes);

                        this.callback.invoke(bytes, info.presentationTimeUs);
                    }
                } finally {
                    // 성공 여부와 관계없이 항상 버퍼 릴리스
                    codec.releaseOutputBuffer(index, false);
                }
            }
        }
    }
}
