/*
 * Keeps the shared state of an AAC audio capture (the service, a log listener, a callback for
 * encoded frames, a volatile running flag and a thread) and provides two helpers. applyGain scales
 * raw 16-bit PCM in place. drainOutput empties an encoder's ready output without blocking. Each
 * encoded frame goes to the callback with its presentation time, while a codec-config buffer
 * replaces the static audioConfig shared by all instances.
 */
package unnamed;

import android.media.MediaCodec;

import com.github.sysaza.androidipcamera.StreamingService;

import java.nio.ByteBuffer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AacAudioCapture {
    public static final GainHolder DEFAULT_GAIN = new GainHolder();

    public final StreamingService service;

    public final Function1<String, Unit> logListener;

    public final RelayCallback callback;

    public volatile boolean running;

    public Thread thread;

    /**
     * The encoder's AudioSpecificConfig, which the SDP's config= carries; until the encoder gives
     * its own, the one of AAC-LC at 44.1 kHz mono that it is configured for.
     */
    public static volatile byte[] audioConfig = {0x12, 0x08};

    public AacAudioCapture(StreamingService streamingService, Function1<String, Unit> logListener, RelayCallback callback) {
        this.service = streamingService;
        this.logListener = logListener;
        this.callback = callback;
    }

    // Scales 16-bit little-endian PCM samples in place, clamping to the short range.
    public static final void applyGain(byte[] samples, int length, float gain) {
        int position = 0;
        while (true) {
            int next = position + 1;
            // The loop needs two bytes per sample, so an odd trailing byte is left unchanged.
            if (next >= length) {
                return;
            }
            // The float product is truncated toward zero. Bytes 0x00,0x40 give 16384, and a gain
            // of 2.5 gives 40960, which is clamped to 32767 and written back as 0xFF,0x7F.
            int sample = (int) ((short) ((samples[next] << 8) | (samples[position] & 255)) * gain);
            int clamped;
            if (sample > 32767) {
                clamped = 32767;
            } else if (sample < -32768) {
                clamped = -32768;
            } else {
                clamped = sample;
            }
            samples[position] = (byte) (clamped & 255);
            samples[next] = (byte) ((clamped >> 8) & 255);
            position += 2;
        }
    }

    // Hands every ready non-config output buffer to the callback until none is left; a config
    // buffer is kept as audioConfig.
    public final void drainOutput(MediaCodec mediaCodec, MediaCodec.BufferInfo bufferInfo) {
        while (true) {
            // A zero timeout means the loop stops as soon as no output is ready instead of
            // waiting.
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0L);
            if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                boolean isConfig;
                // Other negative status codes, such as a format change, are skipped and the loop
                // polls again.
                if (outputBufferIndex >= 0) {
                    isConfig = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    try {
                        ByteBuffer byteBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);
                        if (byteBuffer != null && bufferInfo.size > 0) {
                            byteBuffer.position(bufferInfo.offset);
                            byteBuffer.limit(bufferInfo.offset + bufferInfo.size);
                            // The bytes are copied out because the buffer goes back to the codec
                            // in the finally block.
                            byte[] bytes = new byte[bufferInfo.size];
                            byteBuffer.get(bytes);
                            if (isConfig) {
                                audioConfig = bytes;
                            } else {
                                this.callback.invoke(bytes, bufferInfo.presentationTimeUs);
                            }
                        }
                    } finally {
                        // Releasing the buffer in finally returns it even if the callback throws,
                        // so the codec keeps free output buffers.
                        mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    }
                }
            } else {
                return;
            }
        }
    }
}
