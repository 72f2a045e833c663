/*
 * Turns an encoded octet source into an Asn1Primitive or an InputStream, in one of two modes. Mode
 * 0, from the parser constructor, reads the parser's concatenated content fully into BerOctets.
 * Mode 1, from the no-argument constructor, treats source as an OctetStream and wraps its octets
 * in DerOctets. toPrimitive is the non-throwing form of toPrimitiveOrThrow.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StreamSource2 implements AsnStreamObject {
    public final byte mode;
    /**
     * In mode 1 no constructor sets source, so the caller must assign an OctetStream before any
     * other call.
     */
    public Object source;

    public static BerOctets toByteArray(ObjectInputParser objectInputParser) throws IOException {
        return new BerOctets(CryptoUtils.readAllBytes(new ConcatenatedInputStream(objectInputParser)), null);
    }

    @Override
    public final Asn1Primitive toPrimitive() {
        switch (this.mode) {
            case 1:
                try {
                    return toPrimitiveOrThrow();
                } catch (IOException e) {
                    // Failures are reported through ErrorLog.failWithCause; null comes back only
                    // if that call returns.
                    ErrorLog.failWithCause("IOException converting stream to byte array: ", e.getMessage(), e);
                    return null;
                }
            default:
                Asn1Primitive primitive = null;
                try {
                    primitive = toByteArray((ObjectInputParser) this.source);
                    return primitive;
                } catch (IOException e) {
                    ErrorLog.failWithCause("IOException converting stream to byte array: ", e.getMessage(), e);
                    return primitive;
                }
        }
    }

    @Override
    public final Asn1Primitive toPrimitiveOrThrow() throws IOException {
        // Any mode other than 1 takes the parser path, the same split as toPrimitive and
        // getInputStream.
        switch (this.mode) {
            case 1:
                OctetStream octetStream = (OctetStream) this.source;
                return new DerOctets(octetStream.readOctets());
            default:
                return toByteArray((ObjectInputParser) this.source);
        }
    }

    @Override
    public final InputStream getInputStream() {
        switch (this.mode) {
            case 1:
                return (OctetStream) this.source;
            default:
                // Each call builds a new ConcatenatedInputStream over the same parser.
                return new ConcatenatedInputStream((ObjectInputParser) this.source);
        }
    }

    public StreamSource2(ObjectInputParser objectInputParser) {
        this.mode = (byte) 0;
        this.source = objectInputParser;
    }

    public StreamSource2() {
        this.mode = (byte) 1;
    }
}
