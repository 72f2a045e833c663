/*
 * Stand-in (test scope): the device's H.264 encoder (video/avc), registered by StandInCodecs. It
 * takes YUV 4:2:0 frames (NV12, COLOR_FormatYUV420SemiPlanar, or I420) and gives Annex-B access
 * units any player decodes: first SPS and PPS (Baseline profile; BUFFER_FLAG_CODEC_CONFIG, also
 * csd-0/csd-1 of the output format), then per frame one slice of I_PCM macroblocks carrying the
 * samples unchanged; an IDR (BUFFER_FLAG_KEY_FRAME) at the configured key-frame interval or when
 * asked for one, else a non-IDR I slice. The frame whose input carries the parameter sets is not
 * coded.
 */
package com.github.sysaza.androidipcamera.stubs;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

final class StandInH264Encoder extends StandInCodecs.Encoder {
    private int width;
    private int height;
    private boolean planar;
    private int keyInterval;
    private byte[] sps;
    private byte[] pps;
    private boolean configSent;
    private volatile boolean keyWanted = true;
    private int sinceKey;
    private int frameNum;
    private int idrId;

    @Override
    StandInCodecs.Encoder newInstance() {
        return new StandInH264Encoder();
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        planar = format.getInteger(MediaFormat.KEY_COLOR_FORMAT, 0) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        float seconds = format.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL, 1).floatValue();
        int fps = format.getNumber(MediaFormat.KEY_FRAME_RATE, 30).intValue();
        // 0 asks for key frames only; a negative interval for the first key frame only.
        keyInterval = seconds < 0 ? Integer.MAX_VALUE : Math.max(1, Math.round(seconds * fps));
        int mbWidth = (width + 15) / 16;
        int mbHeight = (height + 15) / 16;

        Bits s = new Bits();
        s.u(8, 66).u(8, 0xC0).u(8, 40); // Baseline, constraint sets 0 and 1, level 4.0
        s.ue(0).ue(0).ue(2).ue(1).u(1, 0); // ids, log2_max_frame_num 4, POC type 2, one reference
        s.ue(mbWidth - 1).ue(mbHeight - 1).u(1, 1).u(1, 1); // size, frames only, direct 8x8
        boolean crop = mbWidth * 16 != width || mbHeight * 16 != height;
        s.u(1, crop ? 1 : 0);
        if (crop) s.ue(0).ue((mbWidth * 16 - width) / 2).ue(0).ue((mbHeight * 16 - height) / 2);
        s.u(1, 0).trailing(); // no VUI
        sps = nal(0x67, s);
        Bits p = new Bits();
        // ids, CAVLC, one slice group, one reference, no weighting, QP 26, no deblocking control
        p.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).ue(0).ue(0).ue(0).u(1, 0).u(1, 0).u(1, 0).trailing();
        pps = nal(0x68, p);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
    }

    @Override
    void onParameters(String[] keys, Object[] values) {
        for (String key : keys) {
            if (MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME.equals(key)) keyWanted = true;
        }
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        byte[] yuv = new byte[in.remaining()];
        in.get(yuv);
        if (!configSent) {
            configSent = true;
            out.put(sps).put(pps);
            outputFlags.add(MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            return;
        }
        boolean idr = keyWanted || ++sinceKey >= keyInterval;
        if (idr) {
            keyWanted = false;
            sinceKey = 0;
            frameNum = 0;
            idrId ^= 1;
        }
        Bits b = new Bits();
        b.ue(0).ue(7).ue(0).u(4, frameNum); // first macroblock, all slices I, PPS 0, frame_num
        if (idr) b.ue(idrId).u(1, 0).u(1, 0); // idr_pic_id; no_output_of_prior_pics, not long-term
        else b.u(1, 0); // sliding-window reference marking
        b.ue(0); // slice_qp_delta
        int chromaOffset = width * height;
        int chromaWidth = width / 2;
        for (int mbY = 0; mbY < (height + 15) / 16; mbY++) {
            for (int mbX = 0; mbX < (width + 15) / 16; mbX++) {
                b.ue(25).align(); // I_PCM
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) b.sample(yuv[clamp(mbY * 16 + y, height) * width + clamp(mbX * 16 + x, width)]);
                }
                for (int plane = 0; plane < 2; plane++) {
                    for (int y = 0; y < 8; y++) {
                        for (int x = 0; x < 8; x++) {
                            int cy = clamp(mbY * 8 + y, height / 2);
                            int cx = clamp(mbX * 8 + x, chromaWidth);
                            b.sample(yuv[planar
                                    ? chromaOffset + plane * chromaWidth * (height / 2) + cy * chromaWidth + cx
                                    : chromaOffset + cy * width + cx * 2 + plane]);
                        }
                    }
                }
            }
        }
        b.trailing();
        out.put(nal(idr ? 0x65 : 0x61, b));
        frameNum = (frameNum + 1) % 16;
        outputFlags.add(idr ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    private static int clamp(int value, int size) {
        return Math.min(value, size - 1);
    }

    /** A NAL unit with a start code, emulation prevention bytes inserted into the payload. */
    private static byte[] nal(int header, Bits rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.out.size() + 1024);
        out.write(0); out.write(0); out.write(0); out.write(1);
        out.write(header);
        byte[] payload = rbsp.out.toByteArray();
        int zeros = 0;
        for (byte value : payload) {
            if (zeros == 2 && (value & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /** An RBSP written bit by bit. */
    private static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        /** Exp-Golomb ue(v); se(0) is ue(0). */
        Bits ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(length - 1, 0).u(length, value + 1);
        }

        Bits align() {
            while (count != 0) u(1, 0);
            return this;
        }

        /** A PCM sample, byte-aligned; 0 becomes 1, as the first edition of H.264 required. */
        void sample(byte value) {
            out.write(value == 0 ? 1 : value);
        }

        Bits trailing() {
            return u(1, 1).align();
        }
    }
}
