/*
 * Wraps raw bytes as an AES key for GCM use, refusing to construct when Logger.isCompatible(2) is
 * false, and builds the parameter spec for a given IV array.
 */
package unnamed;

import android.os.Build;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Objects;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesGcmKey {
    public static final PrimitiveHandler instance = new PrimitiveHandler((byte) 4);

    public final SecretKeySpec keySpec;

    public AesGcmKey(byte[] bArr) {
        // The refusal surfaces as a GeneralSecurityException even though the constructor declares
        // no checked exceptions.
        if (!Logger.isCompatible(2)) {
            HmacKeyManager.throwSecurityFromString("Can not use AES-GCM in FIPS-mode, as BoringCrypto module is not available.");
            // Never reached, since the call above always throws; it marks the path as ending here.
            throw null;
        }
        KeySizeValidator.validateAesKeySize(bArr.length);
        this.keySpec = new SecretKeySpec(bArr, "AES");
    }

    public static AlgorithmParameterSpec createParameterSpec(byte[] bArr) {
        int length = bArr.length;
        if (!"The Android Project".equals(System.getProperty("java.vendor"))) {
            // Runtimes other than Android get a 128-bit tag and the whole array as IV.
            return new GCMParameterSpec(128, bArr, 0, length);
        }
        int i = Bytes.MARKER;
        // For example, SDK 19 yields an IvParameterSpec, while SDK 21 gets the same
        // GCMParameterSpec as other runtimes.
        Integer sdkInt = !Objects.equals(System.getProperty("java.vendor"), "The Android Project") ? null : Integer.valueOf(Build.VERSION.SDK_INT);
        // Old Android releases only accept an IvParameterSpec for AES-GCM
        if ((sdkInt != null ? sdkInt.intValue() : -1) <= 19) {
            return new IvParameterSpec(bArr, 0, length);
        }
        return new GCMParameterSpec(128, bArr, 0, length);
    }
}
