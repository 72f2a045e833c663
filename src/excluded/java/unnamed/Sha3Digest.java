package unnamed;

public final class Sha3Digest extends SpongeDigest {
    public Sha3Digest(int bitLength) {
        super(checkBitLength(bitLength));
    }

    // Skips the bit length check
    public Sha3Digest(int bitLength, int unchecked) {
        super(bitLength);
    }

    private static int checkBitLength(int bitLength) {
        switch (bitLength) {
            case 224:
            case 256:
            case 384:
            case 512:
                return bitLength;
            default:
                ErrorReporter.illegalArgument(TextHelper.concat("'bitLength' ", bitLength, " not supported for SHA-3"));
                throw null;
        }
    }

    @Override
    public final int doFinal(byte[] bArr, int i) {
        absorbBits(2, 2);
        squeeze(bArr, i, this.outputBits);
        init(this.outputBits);
        return digestSize();
    }

    @Override
    public final String getAlgorithmName() {
        return "SHA3-" + this.outputBits;
    }
}
