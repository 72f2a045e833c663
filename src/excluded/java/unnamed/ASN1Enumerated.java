/*
 * Holds the content octets of an ASN.1 ENUMERATED value and writes them as a primitive with tag
 * number 10. Contents that fail the shared integer well-formedness check, or whose first octet has
 * the sign bit set, are refused in the constructor.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

/**
 * ASN.1 ENUMERATED value.
 */
public final class ASN1Enumerated extends Asn1Primitive
{
    public final byte[] contents;

    public static final ASN1Enumerated[] cache = new ASN1Enumerated[12];

    public ASN1Enumerated(
            byte[] contents,
            boolean clone) {
        if (Asn1Integers.isMalformed(contents))
        {
            ErrorLog.fail("malformed enumerated");
            throw null;
        }
        // The top bit of the first content octet is the two's-complement sign, so a first octet of
        // 0x80 or 0xFF is refused while 0x7F is kept.
        if ((contents[0] & (byte)0x80) != 0) {
            ErrorLog.fail("enumerated must be non-negative");
            throw null;
        }

        // With clone false the caller's array is kept as is, so later writes by the caller change
        // this value and its hash.
        this.contents = clone ? CryptoUtils.cloneBytes(contents) : contents;

        int end = this.contents.length - 1;
        for (int i = 0; i < end; ++i) {
            if (contents[i] != (contents[i + 1] >> 7)) {
                // not leading zeros sign extension
                break;
            }
        }
    }

    @Override
    public final int hashCode() {
        return CryptoUtils.hashByteArray(contents);
    }

    @Override
    public final boolean asn1Equals(Asn1Primitive o)
    {
        if (!(o instanceof ASN1Enumerated))
        {
            return false;
        }

        ASN1Enumerated other = (ASN1Enumerated)o;

        return Arrays.equals(this.contents, other.contents);
    }

    @Override
    public boolean encodeConstructed() {
        return false;
    }

    @Override
    public void encode(Asn1OutputStream out, boolean z) throws IOException {
        out.writePrimitive(z, 10, this.contents);
    }

    @Override
    public int encodedLength(boolean z) {
        return Asn1OutputStream.lengthOfEncoding(this.contents.length, z);
    }
}
