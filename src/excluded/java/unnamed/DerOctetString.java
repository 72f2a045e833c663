/*
 * Wraps a raw byte array as an ASN.1 primitive with tag 28 and supplies its encoding, length, hash
 * and equality. toString delegates to toDerString, so printing an instance gives "#1C", then the
 * hex of the length octets, then the hex of the content bytes.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

public final class DerOctetString extends Asn1Primitive implements Asn1Encodable {
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Stored by reference, not copied, so later writes to the caller's array change this value and
     * its hash.
     */
    public final byte[] octets;

    public DerOctetString(byte[] bArr) {
        this.octets = bArr;
    }

    /**
     * Appends two uppercase hex digits for the low byte of i, high nibble first. Masking with 15
     * handles negative bytes, e.g. -85 (byte 0xAB) gives "AB".
     */
    public static void appendHexByte(StringBuffer stringBuffer, int i) {
        stringBuffer.append(DerOctetString.HEX_DIGITS[(i >>> 4) & 15]);
        stringBuffer.append(DerOctetString.HEX_DIGITS[i & 15]);
    }

    @Override
    public final String toDerString() {
        byte[] data = octets;
        int numBytes = data.length;
        int octetLengthLen = Asn1OutputStream.lengthOfLength(numBytes) + numBytes;
        // Capacity is two hex characters per length and content byte, plus three for the prefix.
        StringBuffer sb = new StringBuffer((octetLengthLen << 1) + 3);
        sb.append("#1C");
        // Short form: a length under 128 is a single byte, e.g. 5 content bytes give "05".
        if (numBytes < 128) {
            appendHexByte(sb, numBytes);
        } else {
            // Long form: a count byte with the high bit set, followed by the big-endian length bytes
            byte[] lenPart = new byte[5];
            int remaining = 5;
            int len = numBytes;
            // Fills lenPart from the end. For 300 bytes this stores 0x2C, then 0x01, and leaves
            // remaining at 3.
            while (true) {
                lenPart[--remaining] = (byte) len;
                len >>>= 8;
                if (len == 0) {
                    break;
                }
            }

            int lengthByteCount = 5 - remaining;
            // Marks the count with the high bit. For 300 bytes, two length bytes give 0x82, so the
            // length is written as "82012C".
            lenPart[--remaining] = (byte) (lengthByteCount | 0x80);
            for (int i = remaining; i < 5; ++i) {
                appendHexByte(sb, lenPart[i]);
            }
        }

        for (int i = 0; i < numBytes; ++i) {
            appendHexByte(sb, data[i]);
        }

        return sb.toString();
    }

    @Override
    public final int hashCode() {
        return CryptoUtils.hashByteArray(octets);
    }

    @Override
    public final boolean asn1Equals(Asn1Primitive obj) {
        if (!(obj instanceof DerOctetString that)) {
            return false;
        }
        // Compares content only, so two instances over equal arrays are equal even if the arrays
        // are different objects.
        return Arrays.equals(octets, that.octets);
    }

    @Override
    public final void encode(Asn1OutputStream obj, boolean format) throws IOException {
        obj.writeEncoding(format, 28, octets);
    }

    @Override
    public final boolean isConstructed() {
        return false;
    }

    @Override
    public final int encodedLength(boolean format) {
        return Asn1OutputStream.encodingLength(octets.length, format);
    }

    @Override
    public final String toString() {
        return toDerString();
    }
}
