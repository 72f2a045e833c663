/*
 * Serves three roles, chosen by which interface is called: it swaps absolute corner sizes for
 * bounded ones, parses a serialized HMAC key record into a key object, and turns an HMAC key into
 * a computation object. Key parsing reads the proto and builds parameters from the key length, tag
 * size, hash and prefix type. It then builds the key from that material and ID requirement. The
 * static helpers throw at once with messages built from their arguments, and other classes such as
 * AesGcmKey call them.
 */
package unnamed;

import com.google.android.material.carousel.MaskableFrameLayout;

import java.security.GeneralSecurityException;
import java.security.spec.InvalidKeySpecException;
import java.util.NoSuchElementException;

import kotlin.KotlinNothingValueException;

public final class HmacKeyManager implements ClassHandler, KeyParser, CornerSizeOperator {
    public final byte kind;

    public HmacKeyManager(byte b) {
        this.kind = b;
    }

    /**
     * Each helper always throws. Its message is the prefix string followed by the other arguments
     * in order, e.g. throwIllegalArgumentWithPeriod(7, "Bad size ") throws with "Bad size 7.".
     */
    public static void throwNothingValue() { throw new KotlinNothingValueException(); }
    public static void throwEmptyRange(int i, int i2) { throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + i + " is less than minimum " + i2 + "."); }
    public static void throwIllegalArgumentWithInt(int i, String str2) { throw new IllegalArgumentException(new StringBuilder(str2).append(i).toString()); }
    public static void throwSecurityError(Object obj, String str2) throws GeneralSecurityException { throw new GeneralSecurityException(new StringBuilder(str2).append(obj).toString()); }
    public static void throwIllegalStateWithObjects(Object obj, String str2, Object obj2) { throw new IllegalStateException(new StringBuilder(str2).append(obj).append(obj2).toString()); }
    /**
     * sneakyThrow lets this checked exception leave a method that declares no throws clause.
     */
    public static void throwSecurityFromString(String str2) { throw sneakyThrow(new GeneralSecurityException(str2)); }
    public static void throwIllegalArgumentWith3(String str, Object obj, Object obj2, Object obj3) { throw new IllegalArgumentException(new StringBuilder(str).append(obj).append(obj2).append(obj3).toString()); }
    public static void throwIllegalArgumentWith4(String str, Object obj, Object obj2, Object obj3, Object obj4) { throw new IllegalArgumentException(new StringBuilder(str).append(obj).append(obj2).append(obj3).append(obj4).toString()); }
    /**
     * The caller's StringBuilder is changed before the throw.
     */
    public static void appendAndThrow(StringBuilder sb, Object obj, Object obj2, Object obj3) { sb.append(obj).append(obj2).append(obj3); throw new IllegalArgumentException(sb.toString()); }
    public static void throwUnsupported() { throw new UnsupportedOperationException(); }
    public static void throwInvalidKeySpec(Object obj, String str2) throws InvalidKeySpecException { throw new InvalidKeySpecException(new StringBuilder(str2).append(obj).append('.').toString()); }
    public static void throwIllegalArgumentWithObject(Object obj, String str, Object obj2) { throw new IllegalArgumentException(new StringBuilder(str).append(obj).append(obj2).toString()); }
    public static void throwIllegalState(String str) { throw new IllegalStateException(str); }
    public static void throwIllegalArgumentWithPrefix(String str, Object obj, Object obj2, Object obj3) { throw new IllegalArgumentException(new StringBuilder(str).append(obj).append(obj2).append(obj3).toString()); }
    public static void throwNoSuchElement() { throw new NoSuchElementException(); }
    public static void throwIllegalStateWithObject(Object obj, String str) { throw new IllegalStateException(new StringBuilder(str).append(obj).toString()); }
    public static void throwIllegalStateWith2(Object obj, String str, Object obj2) { throw new IllegalStateException(new StringBuilder(str).append(obj).append(obj2).toString()); }
    public static void throwUnsupportedOperation(String str2) { throw new UnsupportedOperationException(str2); }
    public static void throwIllegalArgument(Object obj, String str2) { throw new IllegalArgumentException(new StringBuilder(str2).append(obj).toString()); }
    public static void throwNoSuchElementWith2(Object obj, String str, Object obj2) { throw new NoSuchElementException(new StringBuilder(str).append(obj).append(obj2).toString()); }
    public static void throwIllegalArgumentWithPeriod(Object obj, String str2) { throw new IllegalArgumentException(new StringBuilder(str2).append(obj).append('.').toString()); }
    /**
     * AssertionError is an Error, so catch blocks for Exception do not stop it.
     */
    public static void throwAssertion(Object obj, String str) { throw new AssertionError(new StringBuilder(str).append(obj).toString()); }
    public static void throwAssertionError(Object obj, String str2) { throw new AssertionError(new StringBuilder(str2).append(obj).toString()); }

    @Override // unnamed.CornerSizeOperator
    public CornerSize apply(CornerSize cornerSize) {
        // Reading the static field makes sure MaskableFrameLayout is initialized
        int i = MaskableFrameLayout.f;
        // Only absolute sizes are wrapped, e.g. an AbsoluteCornerSize of 12f becomes
        // BoundedCornerSize(12f); any other kind is returned as is.
        if (!(cornerSize instanceof AbsoluteCornerSize)) {
            return cornerSize;
        }
        float f = ((AbsoluteCornerSize) cornerSize).size;
        return new BoundedCornerSize(f);
    }

    @Override // unnamed.KeyParser
    public StreamUtils parseKey(SerializedKeyData serializedKeyData) throws GeneralSecurityException {
        KeyWithPrefixInfo keyWithPrefixInfo = (KeyWithPrefixInfo) serializedKeyData;
        if (!keyWithPrefixInfo.typeUrl.equals("type.googleapis.com/google.crypto.tink.HmacKey")) {
            // null is returned only if ErrorLog.fail itself returns.
            ErrorLog.fail("Wrong type URL in call to HmacProtoSerialization.parseKey");
            return null;
        }
        try {
            HmacKeyProto keyProto = HmacKeyProto.parseFrom(keyWithPrefixInfo.value, ExtensionRegistries.empty());
            if (keyProto.getVersion() != 0) {
                throw new GeneralSecurityException("Only version 0 keys are accepted");
            }
            HmacParametersBuilder parametersBuilder = new HmacParametersBuilder();
            // The builder starts with every size and hash unset and the default variant, then each
            // is filled from the proto. The key size is the byte length of the key value, so a
            // 32-byte key gives keySizeBytes 32.
            parametersBuilder.keySizeBytes = null;
            parametersBuilder.tagSizeBytes = null;
            parametersBuilder.hashType = null;
            parametersBuilder.variant = HmacVariant.DEFAULT;
            parametersBuilder.keySizeBytes = keyProto.getKeyValue().size();
            parametersBuilder.tagSizeBytes = keyProto.getParams().getTagSize();
            parametersBuilder.hashType = HmacProtoConverter.toHashType(keyProto.getParams().getHash());
            // The variant comes from the record's output prefix type, not from the proto.
            parametersBuilder.variant = HmacProtoConverter.toVariant(keyWithPrefixInfo.outputPrefixType);
            // Any IllegalArgumentException raised while building is caught below.
            HmacKeyParameters parameters = parametersBuilder.build();
            KeyBuilder keyBuilder = new KeyBuilder((byte) 7);
            keyBuilder.keyMaterial = null;
            keyBuilder.idRequirement = null;
            keyBuilder.parameters = parameters;
            byte[] keyBytes = keyProto.getKeyValue().toByteArray();
            keyBuilder.keyMaterial = new Asn1OutputStream((byte) 16, KeyMaterial.of(keyBytes));
            // The ID requirement is taken from the record as is.
            keyBuilder.idRequirement = keyWithPrefixInfo.idRequirement;
            return keyBuilder.build();
        } catch (ProtoParseException | IllegalArgumentException unused) {
            throw sneakyThrow(new GeneralSecurityException("Parsing HmacKey failed"));
        }
    }

    @Override // unnamed.ClassHandler
    public Object createPrimitive(StreamUtils memOperationsHandler) {
        HmacSecretKey hmacKey = (HmacSecretKey) memOperationsHandler;
        // The computation object is built before the compatibility check, so its constructor runs
        // even when the check then rejects it.
        HmacComputation computation = new HmacComputation(hmacKey);
        if (Logger.isCompatible(2)) {
            return computation;
        }
        throw sneakyThrow(new GeneralSecurityException("Can not use HMAC in FIPS-mode, as BoringCrypto module is not available."));
    }

    /**
     * T is inferred as an unchecked type at each call, so no throws clause is needed. The
     * RuntimeException return type lets callers write throw sneakyThrow(...) so the path visibly
     * ends, though the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T { throw (T) th; }
}
