/*
 * Carries seven fields of a key record and converts them to and from an ASN.1 sequence.
 * toAsn1Primitive writes version, keySize, modulus, publicExponent, prime2, exponent1 and prime1
 * in that order. fromAsn1 reads the same positions back, so the two methods must change together.
 */
package unnamed;

public final class RsaKeyStructure extends AsnObject
{
    public byte[] exponent1;
    public byte[] modulus;
    public byte[] prime1;
    public byte[] prime2;
    public byte[] publicExponent;
    public int versionNumber;
    public int keySize;

    public RsaKeyStructure() {
    }

    @Override
    public final Asn1Primitive toAsn1Primitive() {
        AsnVector vector = new AsnVector();
        vector.add(new AsnInteger(this.versionNumber));
        vector.add(new AsnInteger(this.keySize));
        vector.add(new PlainOctetString(this.modulus));
        vector.add(new PlainOctetString(this.publicExponent));
        vector.add(new PlainOctetString(this.prime2));
        vector.add(new PlainOctetString(this.exponent1));
        vector.add(new PlainOctetString(this.prime1));
        DefiniteLengthSequence result = new DefiniteLengthSequence(vector, (byte) 0);
        result.cachedLength = -1;
        return result;
    }

    /**
     * A null input gives null. An element of another type at any of the seven positions fails its
     * cast with ClassCastException.
     */
    public static RsaKeyStructure fromAsn1(Asn1Primitive sequence) {
        if (sequence != null) {
            AsnSequence seq = AsnSequence.fromObject(sequence);
            RsaKeyStructure structure = new RsaKeyStructure();
            structure.versionNumber = ((AsnInteger) seq.elementAt(0)).intValue();
            structure.keySize = ((AsnInteger) seq.elementAt(1)).intValue();
            structure.modulus = ((AsnOctetString) seq.elementAt(2)).octets;
            structure.publicExponent = ((AsnOctetString) seq.elementAt(3)).octets;
            structure.prime2 = ((AsnOctetString) seq.elementAt(4)).octets;
            structure.exponent1 = ((AsnOctetString) seq.elementAt(5)).octets;
            structure.prime1 = ((AsnOctetString) seq.elementAt(6)).octets;
            return structure;
        }
        return null;
    }
}
