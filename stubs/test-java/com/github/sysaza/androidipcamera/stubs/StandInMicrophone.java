/*
 * Stand-in (test scope): the device's microphone. Through Robolectric's ShadowAudioRecord source
 * provider, each AudioRecord delivers a 440 Hz tone as 16-bit PCM at its rate and channel count,
 * at the pace a microphone would.
 */
package com.github.sysaza.androidipcamera.stubs;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

public final class StandInMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private final int rate;
    private final int channels;
    private long samples;
    private long startNanos;

    private StandInMicrophone(AudioRecord record) {
        rate = record.getSampleRate();
        channels = record.getChannelCount();
    }

    public static void install() {
        ShadowAudioRecord.setSourceProvider(StandInMicrophone::new);
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
        if (startNanos == 0) startNanos = System.nanoTime();
        int frames = size / (2 * channels);
        for (int i = 0; i < frames; i++) {
            short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * (samples + i) / rate));
            for (int c = 0; c < channels; c++) {
                int at = offset + (i * channels + c) * 2;
                data[at] = (byte) value;
                data[at + 1] = (byte) (value >> 8);
            }
        }
        samples += frames;
        // A read returns once the samples have been captured.
        long wait = startNanos + samples * 1_000_000_000L / rate - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return frames * 2 * channels;
    }
}
