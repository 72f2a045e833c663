/*
 * Represents an ASN.1 BOOLEAN whose content is a single byte, with shared TRUE (0xFF) and FALSE
 * (0x00) instances. fromBytes decodes content octets and reuses the shared instances where it can.
 * Equality, hashing, toString and toCanonical look only at whether the byte is nonzero, while
 * encode writes the stored byte unchanged.
 */
package unnamed;

import java.io.IOException;

public final class ASN1Boolean extends Asn1Primitive {
    public static final ASN1Boolean FALSE;
    public static final ASN1Boolean TRUE;
    public final byte value;

    static {
        // Pairs this class with tag number 1, the same tag that encode writes; the result isn't
        // stored.
        new TypeInfo(ASN1Boolean.class, (byte) 1);
        FALSE = new ASN1Boolean((byte) 0);
        TRUE = new ASN1Boolean((byte) -1);
    }

    public static ASN1Boolean fromBytes(byte[] bytes) {
        // A length other than one is reported through ErrorLog.fail, and null comes back only if
        // that call returns.
        if (bytes.length != 1) {
            ErrorLog.fail("BOOLEAN value should have 1 byte in it");
            return null;
        }
        byte first = bytes[0];
        if (first == -1) {
            return TRUE;
        }
        // Any other nonzero byte counts as true but keeps its raw value, so for 0x01 booleanValue
        // is true and encode writes 0x01 back.
        if (first != 0) {
            return new ASN1Boolean(first);
        }
        return FALSE;
    }

    @Override // unnamed.Asn1Primitive
    public final boolean asn1Equals(Asn1Primitive other) {
        if (!(other instanceof ASN1Boolean)) {
            return false;
        }
        ASN1Boolean otherBoolean = (ASN1Boolean) other;
        return booleanValue() == otherBoolean.booleanValue();
    }

    @Override // unnamed.Asn1Primitive
    public final void encode(Asn1OutputStream out, boolean flag) throws IOException {
        out.writeTag(1, flag);
        out.writeLength(1);
        out.writeByte(value);
    }

    @Override // unnamed.Asn1Primitive
    public final boolean isConstructed() {
        return false;
    }

    @Override // unnamed.Asn1Primitive
    public final Asn1Primitive toCanonical() {
        return booleanValue() ? TRUE : FALSE;
    }

    public final String toString() {
        return booleanValue() ? "TRUE" : "FALSE";
    }

    public final int hashCode() {
        return booleanValue() ? 1 : 0;
    }

    public final boolean booleanValue() {
        return this.value != 0;
    }

    public ASN1Boolean(byte value) {
        this.value = value;
    }
}
