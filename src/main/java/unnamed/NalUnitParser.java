package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;

/**
 * Parser for H.264 Annex-B NAL units.
 *
 * Searches the byte array for 0x00000001 (start code) or 0x000001 (short variant).
 * Requires ALL bytes before the first start code to be zero.
 * Validates the H.264 NAL unit header byte after each start code.
 * Returns [NalUnit] entries with the body bounds, without the start codes.
 */
public abstract class NalUnitParser {
    /** 4-byte start code prefix used when encoding. */
    public static final byte[] PREFIX = {0, 0, 0, 1};

    /**
     * Parse Annex-B elements from [data].
     * Returns `null` if:
     * - No start code is found, or the first one starts after offset 3
     * - Not all bytes before first start code are zero
     * - Any element is empty or has an invalid H.264 NAL unit header
     * - No valid elements found
     */
    public static ArrayList parseElements(byte[] data) {
        // Find first start code to check for leading garbage
        Pair firstHeader = findNextHeader(data, 0);
        // The first start code must begin at offset 0 to 3. For example, 00 00 00 01 at offset 0
        // is found as (0, 4), and 00 00 00 00 01 is found as (1, 4).
        if (firstHeader == null || ((Number) firstHeader.getFirst()).intValue() > 3) return null;

        // All bytes before first start code must be zero
        for (int i = 0; i < ((Number) firstHeader.getFirst()).intValue(); i++) {
            // Any nonzero byte before the first start code rejects the whole buffer.
            if (data[i] != 0) return null;
        }

        ArrayList result = new ArrayList();
        Pair header = firstHeader;
        while (header != null) {
            int headerOffset = ((Number) header.getFirst()).intValue();
            int prefixLen = ((Number) header.getSecond()).intValue();
            // Each body runs from just after its start code to the start of the next one. A zero
            // byte just before a 3-byte code therefore stays in the previous body.
            int bodyStart = headerOffset + prefixLen;
            Pair nextHeader = findNextHeader(data, bodyStart);
            int bodyEnd = nextHeader != null ? ((Number) nextHeader.getFirst()).intValue() : data.length;
            // An empty body rejects the whole buffer. This happens with two adjacent start codes
            // or a start code at the very end.
            if (bodyEnd <= bodyStart) return null;
            // Validate H.264 NAL unit header: forbidden_zero_bit must be 0
            int nalHeader = data[bodyStart];
            // forbidden_zero_bit is the top bit, so a header byte of 0x80 or more fails.
            if ((nalHeader & 0x80) != 0) return null;
            // nal_unit_type (bits 0-4) must be 1-31
            int nalType = nalHeader & 0x1F;
            // After masking, only type 0 can fail this check.
            if (nalType < 1 || nalType >= 32) return null;
            // The stored type is the low five bits; for example, header 0x67 gives type 7.
            result.add(new NalUnit(bodyStart, bodyEnd, nalHeader & 0x1F, headerOffset, prefixLen));
            header = nextHeader;
        }

        if (result.isEmpty()) return null;
        return result;
    }

    /** Returns (offset, startCodeLen) for next 0x000001 or 0x00000001, or null. */
    public static Pair findNextHeader(byte[] data, int start) {
        // A negative start is treated as 0.
        int i = Math.max(start, 0);
        // At least three bytes must remain from i for a 3-byte start code.
        while (i + 2 < data.length) {
            if (data[i] == 0 && data[i + 1] == 0) {
                if (data[i + 2] == 1) return TuplesKt.to(i, 3);
                // The 4-byte form is tried only when the 3-byte form does not match at i.
                if (i + 3 < data.length && data[i + 2] == 0 && data[i + 3] == 1) return TuplesKt.to(i, 4);
            }
            i++;
        }
        return null;
    }

    /** Check that first byte is a valid H.264 NAL unit header. */
    public static boolean hasValidTag(byte[] body) {
        if (body.length == 0) return false;
        int nalHeader = body[0];
        if ((nalHeader & 0x80) != 0) return false;  // forbidden_zero_bit must be 0
        int nalType = nalHeader & 0x1F;
        return nalType >= 1 && nalType < 32;
    }

    /**
     * Encode multiple NALU bodies into a single Annex-B buffer.
     * Uses 4-byte start code (0x00000001) for each NAL unit.
     */
    public static byte[] encodeAll(List<byte[]> bodies) throws IOException {
        int totalSize = 0;
        for (byte[] body : bodies) {
            // Each body adds 4 start-code bytes. For example, bodies of 10 and 5 bytes give 23.
            totalSize += 4 + body.length;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(totalSize);
        for (byte[] body : bodies) {
            out.write(PREFIX);
            out.write(body);
        }
        return out.toByteArray();
    }

    /** Non-nullable version: returns empty list if not Annex-B. */
    public static List<NalUnit> parseElementsOrEmpty(byte[] data) {
        List<NalUnit> result = parseElements(data);
        // The empty list returned here is immutable, so callers must not add to it.
        return result != null ? result : java.util.Collections.emptyList();
    }

    /**
     * Reads one NAL unit prefixed by a 2-byte big-endian length at [offset].
     * Returns (NAL unit bytes, offset after them), or null if the length is zero,
     * runs past the end of [data], or the unit has an invalid header.
     */
    public static Pair readLengthPrefixed(byte[] data, int offset) {
        if (offset + 2 > data.length) return null;
        // The length is big-endian; for example, bytes 0x01 0x02 give 258, and the maximum is
        // 65535.
        int length = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
        // A zero length, or a unit running past the end of data, yields null rather than an empty
        // unit.
        if (length <= 0 || offset + 2 + length > data.length) return null;
        byte[] nalUnit = ArraysKt.copyOfRange(data, offset + 2, offset + 2 + length);
        if (!hasValidTag(nalUnit)) return null;
        // The second value is the offset of the next length prefix, ready for the next call.
        return new Pair(nalUnit, offset + 2 + length);
    }
}
