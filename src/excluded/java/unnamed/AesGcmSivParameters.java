/*
 * Immutable parameter set pairing a key size in bytes with an AES-GCM-SIV variant, whose equality,
 * hash code and text form all come from those two fields.
 */
package unnamed;

import java.util.Objects;

public final class AesGcmSivParameters extends AeadParams {
    public final int keySizeBytes;
    public final AesGcmSivVariant variant;

    public AesGcmSivParameters(int keySizeBytes, AesGcmSivVariant variant) {
        this.keySizeBytes = keySizeBytes;
        this.variant = variant;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AesGcmSivParameters)) {
            return false;
        }
        AesGcmSivParameters that = (AesGcmSivParameters) o;
        // The variant is compared with ==, so two sets are equal only when they hold the very same
        // variant instance and the same byte count.
        return that.keySizeBytes == keySizeBytes && that.variant == variant;
    }

    @Override
    public int hashCode() {
        return Objects.hash(keySizeBytes, variant);
    }

    @Override
    public String toString() {
        return StringBuilderUtils.appendIntAndSuffix(
                new StringBuilder("AesGcmSiv Parameters (variant: ").append(variant).append(", "),
                "-byte key)", keySizeBytes);
    }
}
