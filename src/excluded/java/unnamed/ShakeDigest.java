/*
 * Sponge digest that finishes by padding once, squeezing a fixed byte count and resetting, and
 * reports its name as SHAKE followed by its bit setting.
 */
package unnamed;

/** SHAKE digest with a fixed output length. */
public final class ShakeDigest extends SpongeDigest {
    public ShakeDigest() {
        super(256);
    }

    public ShakeDigest(int bitLength) {
        super(bitLength);
    }

    @Override
    public int doFinal(byte[] out, int outOff) {
        // The output is outputBits / 4 bytes; the default 256 gives 64 bytes, squeezed as 512
        // bits.
        int length = outputBits / 4;
        if (!squeezing) {
            // The padding bits go in only once, because a sponge that is already squeezing skips
            // them.
            absorbBits(15, 4);
        }
        squeeze(out, outOff, ((long) length) * 8);
        initialize(outputBits);
        return length;
    }

    @Override
    public int getDigestLength() {
        return outputBits / 4;
    }

    @Override
    public String getAlgorithmName() {
        return "SHAKE" + outputBits;
    }
}
