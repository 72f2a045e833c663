/*
 * Stand-in: the device's MP4 muxer (android.media.MediaMuxer's native part) for the app under
 * Robolectric, whose own shadow writes the bare samples. This shadow (listed in
 * robolectric.properties) writes a plain MP4 of one H.264 track: ftyp, then mdat with the samples
 * as it gets them (Annex-B start codes become 4-byte lengths; SPS/PPS go to the avcC box from
 * csd-0/csd-1), then on stop the moov with the sample tables (90 kHz time scale).
 */
package com.github.sysaza.androidipcamera.stubs;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class StandInMuxer {
    private static final Map<Long, Mp4> MUXERS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    /** One output file. */
    private static final class Mp4 {
        final FileChannel out;
        long mdatStart;
        byte[] sps;
        byte[] pps;
        int width;
        int height;
        final List<Long> offsets = new ArrayList<>();
        final List<Integer> sizes = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        final List<Integer> keys = new ArrayList<>();

        Mp4(FileDescriptor fd) {
            out = new FileOutputStream(fd).getChannel();
        }
    }

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) {
        long id = IDS.incrementAndGet();
        MUXERS.put(id, new Mp4(fd));
        return id;
    }

    @Implementation
    protected static int nativeAddTrack(long id, String[] keys, Object[] values) {
        // Every call returns track index 0 and keeps only csd-0, csd-1, width and height from the
        // format. MediaMuxer's own addTrack returns a distinct index for each track added and
        // keeps the rest of the format.
        Mp4 mp4 = MUXERS.get(id);
        for (int i = 0; i < keys.length; i++) {
            switch (keys[i]) {
                case "csd-0": mp4.sps = nal((ByteBuffer) values[i]); break;
                case "csd-1": mp4.pps = nal((ByteBuffer) values[i]); break;
                case MediaFormat.KEY_WIDTH: mp4.width = (Integer) values[i]; break;
                case MediaFormat.KEY_HEIGHT: mp4.height = (Integer) values[i]; break;
                default: break;
            }
        }
        return 0;
    }

    /** A parameter set without its start code. */
    private static byte[] nal(ByteBuffer buffer) {
        ByteBuffer b = buffer.duplicate();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        int skip = 0;
        while (skip < bytes.length && bytes[skip] == 0) skip++;
        if (skip < bytes.length && bytes[skip] == 1 && skip >= 2) skip++; else skip = 0;
        return java.util.Arrays.copyOfRange(bytes, skip, bytes.length);
    }

    @Implementation
    protected static void nativeStart(long id) {
        Mp4 mp4 = MUXERS.get(id);
        try {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            box(head, "ftyp", "isom".getBytes(), new byte[] {0, 0, 2, 0}, "isomiso2avc1mp41".getBytes());
            mp4.out.write(ByteBuffer.wrap(head.toByteArray()));
            mp4.mdatStart = mp4.out.position();
            // A 64-bit mdat header; its size is set on stop.
            mp4.out.write(ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 'm', 'd', 'a', 't', 0, 0, 0, 0, 0, 0, 0, 0}));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected static void nativeWriteSampleData(long id, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
        // The track argument is ignored: every sample is written into the one H.264 track.
        // MediaMuxer keeps the samples of each added track apart.
        Mp4 mp4 = MUXERS.get(id);
        byte[] data = new byte[size];
        ByteBuffer b = buffer.duplicate();
        b.position(offset);
        b.get(data);
        // Annex-B NAL units become length-prefixed ones; the parameter sets are in the avcC box.
        ByteBuffer sample = ByteBuffer.allocate(size + 64);
        int start = -1;
        for (int i = 0; i <= size; i++) {
            boolean code = i + 3 <= size && data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1;
            if (code || i == size) {
                if (start >= 0) {
                    int end = i;
                    while (end > start && data[end - 1] == 0 && code) end--;
                    int type = data[start] & 0x1F;
                    if (end > start && type != 7 && type != 8) {
                        if (sample.remaining() < end - start + 4) sample = grow(sample, end - start + 4);
                        sample.putInt(end - start).put(data, start, end - start);
                    }
                }
                if (code) {
                    start = i + 3;
                    i += 2;
                }
            }
        }
        if (start < 0) sample.putInt(size).put(data);
        sample.flip();
        try {
            mp4.offsets.add(mp4.out.position());
            mp4.sizes.add(sample.remaining());
            mp4.times.add(timeUs * 9 / 100);
            if ((flags & android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) mp4.keys.add(mp4.sizes.size());
            mp4.out.write(sample);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ByteBuffer grow(ByteBuffer b, int more) {
        ByteBuffer bigger = ByteBuffer.allocate(b.capacity() * 2 + more);
        b.flip();
        return bigger.put(b);
    }

    @Implementation
    protected static void nativeStop(long id) {
        Mp4 mp4 = MUXERS.remove(id);
        try {
            long end = mp4.out.position();
            mp4.out.write(ByteBuffer.allocate(8).putLong(0, end - mp4.mdatStart), mp4.mdatStart + 8);
            int n = mp4.sizes.size();
            ByteArrayOutputStream stts = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(stts);
            long duration = 0;
            d.writeInt(0);
            d.writeInt(n);
            for (int i = 0; i < n; i++) {
                long delta = i + 1 < n ? mp4.times.get(i + 1) - mp4.times.get(i) : (i > 0 ? mp4.times.get(i) - mp4.times.get(i - 1) : 3000);
                d.writeInt(1);
                d.writeInt((int) Math.max(delta, 0));
                duration += Math.max(delta, 0);
            }
            ByteArrayOutputStream tables = new ByteArrayOutputStream();
            box(tables, "stsd", ints(0, 1), avc1(mp4));
            box(tables, "stts", stts.toByteArray());
            ByteArrayOutputStream stss = new ByteArrayOutputStream();
            new DataOutputStream(stss).write(ints(0, mp4.keys.size()));
            for (int key : mp4.keys) new DataOutputStream(stss).writeInt(key);
            box(tables, "stss", stss.toByteArray());
            box(tables, "stsc", ints(0, 1, 1, 1, 1));
            ByteArrayOutputStream stsz = new ByteArrayOutputStream();
            DataOutputStream z = new DataOutputStream(stsz);
            z.write(ints(0, 0, n));
            for (int size : mp4.sizes) z.writeInt(size);
            box(tables, "stsz", stsz.toByteArray());
            ByteArrayOutputStream co64 = new ByteArrayOutputStream();
            DataOutputStream c = new DataOutputStream(co64);
            c.write(ints(0, n));
            for (long offset : mp4.offsets) c.writeLong(offset);
            box(tables, "co64", co64.toByteArray());

            int ms = (int) (duration / 90);
            byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
            ByteArrayOutputStream minf = new ByteArrayOutputStream();
            box(minf, "vmhd", ints(1, 0, 0));
            ByteArrayOutputStream dref = new ByteArrayOutputStream();
            box(dref, "url ", ints(1));
            ByteArrayOutputStream dinf = new ByteArrayOutputStream();
            box(dinf, "dref", ints(0, 1), dref.toByteArray());
            box(minf, "dinf", dinf.toByteArray());
            box(minf, "stbl", tables.toByteArray());
            ByteArrayOutputStream mdia = new ByteArrayOutputStream();
            box(mdia, "mdhd", ints(0, 0, 0, 90000, (int) duration, 0x55C40000));
            box(mdia, "hdlr", ints(0, 0), "vide".getBytes(), new byte[12], "VideoHandler\0".getBytes());
            box(mdia, "minf", minf.toByteArray());
            ByteArrayOutputStream trak = new ByteArrayOutputStream();
            box(trak, "tkhd", ints(3, 0, 0, 1, 0, ms, 0, 0, 0, 0), matrix, ints(mp4.width << 16, mp4.height << 16));
            box(trak, "mdia", mdia.toByteArray());
            ByteArrayOutputStream moov = new ByteArrayOutputStream();
            box(moov, "mvhd", ints(0, 0, 0, 1000, ms, 0x10000, 0x01000000, 0, 0), matrix, new byte[24], ints(2));
            box(moov, "trak", trak.toByteArray());
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            box(file, "moov", moov.toByteArray());
            mp4.out.write(ByteBuffer.wrap(file.toByteArray()), end);
            mp4.out.force(false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] avc1(Mp4 mp4) throws IOException {
        ByteArrayOutputStream avcc = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(avcc);
        a.write(new byte[] {1, mp4.sps[1], mp4.sps[2], mp4.sps[3], (byte) 0xFF, (byte) 0xE1});
        a.writeShort(mp4.sps.length);
        a.write(mp4.sps);
        a.writeByte(1);
        a.writeShort(mp4.pps.length);
        a.write(mp4.pps);
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        DataOutputStream e = new DataOutputStream(entry);
        e.write(new byte[6]);
        e.writeShort(1);
        e.write(new byte[16]);
        e.writeShort(mp4.width);
        e.writeShort(mp4.height);
        e.write(ints(0x480000, 0x480000, 0));
        e.writeShort(1);
        e.write(new byte[32]);
        e.writeShort(0x18);
        e.writeShort(-1);
        box(entry, "avcC", avcc.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        box(out, "avc1", entry.toByteArray());
        return out.toByteArray();
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    private static void box(ByteArrayOutputStream out, String type, byte[]... parts) throws IOException {
        int size = 8;
        for (byte[] part : parts) size += part.length;
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(size);
        d.writeBytes(type);
        for (byte[] part : parts) d.write(part);
    }

    @Implementation
    protected static void nativeRelease(long id) {
        MUXERS.remove(id);
    }
}
