/*
 * Holds an ASN.1 primitive value as raw bytes, converting to and from String through StringBytes
 * and encoding the bytes unchanged.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

public final class BytesValue extends Asn1Primitive implements Asn1StringValue {
    public final byte[] bytes;

    /**
     * getString and toString convert these bytes back the same way.
     */
    public BytesValue(String str) {
        this.bytes = StringBytes.toByteArray(str);
    }

    @Override // unnamed.Asn1StringValue
    public final String getString() {
        return StringBytes.fromByteArray(this.bytes);
    }

    @Override
    public final int hashCode() {
        // Hashing and asn1Equals both depend only on the byte contents.
        return CryptoUtils.hashByteArray(this.bytes);
    }

    @Override // unnamed.Asn1Primitive
    public final boolean asn1Equals(Asn1Primitive aSN1Primitive) {
        if (!(aSN1Primitive instanceof BytesValue)) {
            return false;
        }
        return Arrays.equals(this.bytes, ((BytesValue) aSN1Primitive).bytes);
    }

    @Override // unnamed.Asn1Primitive
    public final void encode(Asn1OutputStream aSN1OutputStream, boolean z) throws IOException {
        // The fixed value 19 is passed along with the bytes, and encodedLength must stay in step
        // with what this writes.
        aSN1OutputStream.writeEncoded(z, 19, this.bytes);
    }

    @Override // unnamed.Asn1Primitive
    public final boolean isConstructed() {
        return false;
    }

    @Override // unnamed.Asn1Primitive
    public final int encodedLength(boolean z) {
        return Asn1OutputStream.getLengthOfEncoding(this.bytes.length, z);
    }

    public final String toString() {
        return StringBytes.fromByteArray(this.bytes);
    }

    public BytesValue(byte[] bArr) {
        // Keeps the caller's array itself, so later changes to that array alter this value.
        this.bytes = bArr;
    }
}
