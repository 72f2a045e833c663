/*
 * ASN.1 BIT STRING whose contents array holds the pad-bit count in byte 0 followed by the data
 * bytes. It can be built from nested parts, which are concatenated for the contents and kept for
 * encoding. It also switches to the constructed form when contents exceed 1000 bytes. The
 * constructed form is written with indefinite length, either as the nested parts or as primitive
 * chunks of at most 999 data bytes, and closed by two zero bytes.
 */
package unnamed;

import java.io.IOException;

public final class ConstructedBitString extends BitString {
    public final BitString[] nested;

    public ConstructedBitString(BitString[] strings) {
        super(concatBitStrings(strings), false);
        this.nested = strings;
    }

    public ConstructedBitString(byte[] str, int padBits) {
        super(str, padBits);
        this.nested = null;
    }

    /**
     * No parts give a single zero byte (no pad bits, no data), and one part reuses its array.
     */
    public static byte[] concatBitStrings(BitString[] strings) {
        byte last;
        switch (strings.length) {
            case 0: return new byte[]{ 0 };
            case 1: return strings[0].bytes;
            default:
                int pad = 0;
                int src = 0;
                int dest;
                do {
                    int total = strings.length;
                    if (src >= total - 1) {
                        break;
                    }
                    byte[] bytes = strings[src].bytes;
                    // Only the last part may carry pad bits; otherwise ErrorLog.fail runs and null
                    // is returned.
                    if (bytes[0] != 0) {
                        ErrorLog.fail("only the last nested bitstring can have padding");
                        return null;
                    }
                    dest = bytes.length - 1;
                    // Despite its name, pad sums the data lengths of all parts but the last; parts
                    // of lengths 3 and 4 give pad 2 and an output of 2 + 4 = 6 bytes.
                    pad += dest;
                    ++src;
                } while (true);
                byte[] lastBytes = strings[src].bytes;
                last = lastBytes[0];
                byte[] out = new byte[pad + lastBytes.length];
                // The joined string takes the last part's pad count.
                out[0] = last;
                int pos = 1;
                for (src = 0; src < strings.length; ++src) {
                    byte[] bytes;
                    bytes = strings[src].bytes;
                    dest = bytes.length - 1;
                    System.arraycopy(bytes, 1, out, pos, dest);
                    pos += dest;
                }
                return out;
        }
    }

    @Override
    public final int encodedLength(boolean explicitTagging) {
        if (!this.isConstructed()) {
            return Asn1OutputStream.lengthOf(this.bytes.length, explicitTagging);
        }
        // Without a tag: the 0x80 length byte plus two end-of-contents bytes; explicit tagging
        // adds the tag byte.
        int length = 3;
        if (explicitTagging) {
            length++;
        }
        BitString[] elements = this.nested;
        if (elements != null) {
            for (int i = 0; i != elements.length; i++) {
                length += elements[i].encodedLength(true);
            }
            return length;
        }
        if (this.bytes.length < 2) {
            return length;
        }
        // Counts full chunks; contents of 2500 bytes (2499 data) give 2 chunks of 999 data, and
        // the last chunk holds 2500 - 1998 = 502 bytes, a pad byte and 501 data. Subtracting 2
        // keeps an exact multiple of 999 from gaining an empty final chunk, matching the split
        // loop in encode.
        int i = (this.bytes.length - 2) / 999;
        length += (i * Asn1OutputStream.lengthOf(1000, true));
        length += Asn1OutputStream.lengthOf(this.bytes.length - (i * 999), true);
        return length;
    }

    @Override
    public final boolean isConstructed() {
        // Contents over 1000 bytes means more than 999 data bytes after the pad byte.
        return this.nested != null || this.bytes.length > 1000;
    }

    @Override
    public final void encode(Asn1OutputStream out, boolean withTag) throws IOException {
        if (this.isConstructed()) {
            out.writeTag(35, withTag);
            // 128 is the indefinite length marker, closed by the two zero bytes written after the
            // contents.
            out.writeByte(128);
            BitString[] elements = nested;
            if (elements != null) {
                out.writeObjects(elements);
            } else if (this.bytes.length >= 2) {
                byte zeroBits = this.bytes[0];
                int remainingLength = bytes.length - 1;
                int curPos = 1;
                // Full chunks carry pad count 0; only the final chunk carries the stored pad
                // count.
                for (int precedingLength = 1; remainingLength > 999; precedingLength = curPos) {
                    out.writeByte(3);
                    out.writeLength(1000);
                    out.writeByte(0);
                    out.writeBytes(this.bytes, precedingLength, 999);
                    remainingLength -= 999;
                    curPos = precedingLength + 999;
                }
                out.writeByte(3);
                out.writeLength(remainingLength + 1);
                out.writeByte(zeroBits);
                out.writeBytes(bytes, curPos, remainingLength);
            }
            out.writeByte(0);
            out.writeByte(0);
        } else {
            int contents = bytes.length;
            // Primitive form writes the pad byte and data exactly as stored.
            out.writeTag(3, withTag);
            out.writeLength(contents);
            out.writeBytes(bytes, 0, contents);
        }
    }
}
