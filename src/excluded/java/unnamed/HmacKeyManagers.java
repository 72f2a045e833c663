/*
 * Builds four serialization bindings for HMAC parameters and keys once, in the static initializer,
 * two of them sharing one byte form of the key type URL. Two converters map enum values to
 * HashFunction constants by ordinal and throw GeneralSecurityException for any ordinal they do not
 * list.
 */
package unnamed;

import java.security.GeneralSecurityException;

/** Serialization bindings and enum conversions for Hmac keys. */
public abstract class HmacKeyManagers {
    private static final String DEFAULT_HMAC_KEY_TYPE_URL =
            "type.googleapis.com/google.crypto.tink.HmacKey";

    public static final ParametersClassBinding NEW_KEY_MANAGER;

    public static final ParametersUrlBinding NEW_KEY_TYPE_FORMAT;

    public static final KeyClassBinding LEGACY_KEY_MANAGER;

    public static final KeyUrlBinding NEW_KEY_TEMPLATE_FORMATTER;

    static {
        // Both URL bindings below share this single byte form of the type URL.
        ByteString typeUrlBytes = Bytes.fromString(DEFAULT_HMAC_KEY_TYPE_URL);
        NEW_KEY_MANAGER = new ParametersClassBinding(HmacParameterSpec.class);
        NEW_KEY_TYPE_FORMAT = new ParametersUrlBinding(typeUrlBytes);
        LEGACY_KEY_MANAGER = new KeyClassBinding(HmacKeySpec.class);
        CommonOps keyParser = new CommonOps((byte) 2);
        NEW_KEY_TEMPLATE_FORMATTER = new KeyUrlBinding(typeUrlBytes, keyParser);
    }

    public static HashFunction toHashFunction(HashType t) throws GeneralSecurityException {
        // The switch uses ordinal, not the enum number, so the mapping follows HashType's
        // declaration order; ordinal 0 and anything above 5 reach the exception.
        switch (t.ordinal()) {
            case 1:
                return HashFunction.HASH_TYPE_1;
            case 2:
                return HashFunction.HASH_TYPE_2;
            case 3:
                return HashFunction.HASH_TYPE_3;
            case 4:
                return HashFunction.HASH_TYPE_4;
            case 5:
                return HashFunction.HASH_TYPE_5;
            default:
                break;
        }
        // The message shows getNumber(), not the ordinal the switch tested.
        throw new GeneralSecurityException("Unable to parse HashType: " + t.getNumber());
    }

    public static HashFunction toOutputPrefix(OutputPrefixType o) throws GeneralSecurityException {
        // Ordinals 1 to 4 are mapped and all others throw; the results are HashFunction constants,
        // the same enum the hash converter returns.
        switch (o.ordinal()) {
            case 1:
                return HashFunction.PREFIX_VARIANT_1;
            case 2:
                return HashFunction.PREFIX_VARIANT_2;
            case 3:
                return HashFunction.PREFIX_VARIANT_3;
            case 4:
                return HashFunction.PREFIX_VARIANT_4;
            default:
                break;
        }
        throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + o.getNumber());
    }
}
