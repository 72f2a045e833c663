/*
 * Holds a serialized key: its type URL and the URL's byte form, encoded parameters, key data kind,
 * output prefix type and an optional id requirement. The constructor checks nothing. The create
 * factory demands that a RAW key have no id requirement and that every other prefix type have one,
 * reporting a mismatch through securityError and returning null.
 */
package unnamed;

/** Serialized key: type URL, value, key data kind, output prefix type and optional id requirement. */
public final class KeyWithPrefixInfo implements SerializationForm {

    public final String typeUrl;
    public final ByteString typeUrlBytes;
    public final EncodedValue params;
    public final KeyDataKind keyData;
    public final OutputPrefixType outputPrefixType;
    public final Integer idRequirement;

    public KeyWithPrefixInfo(
            String typeUrl,
            EncodedValue params,
            KeyDataKind keyData,
            OutputPrefixType outputPrefixType,
            Integer idRequirement) {
        this.typeUrl = typeUrl;
        // Derived here, so typeUrlBytes always matches typeUrl for this instance.
        this.typeUrlBytes = Bytes.fromString(typeUrl);
        this.params = params;
        this.keyData = keyData;
        this.outputPrefixType = outputPrefixType;
        this.idRequirement = idRequirement;
    }

    /** Constructs a {@link KeyWithPrefixInfo}. */
    public static KeyWithPrefixInfo create(
            String keyTypeUrl,
            EncodedValue keyParamters,
            KeyDataKind wrappedKeyBytes,
            OutputPrefixType prefixType, Integer idRequirement) {

        // Example: RAW with id 5 is refused, a non-RAW type with a null id is refused, and RAW
        // with a null id passes.
        if (prefixType == OutputPrefixType.RAW) {
            if (idRequirement != null) {
                CommonOps.securityError(
                        "Keys with output prefix type raw should not have an id requirement.");
                return null;
            }
        } else {
            if (idRequirement == null) {
                CommonOps.securityError(
                        "Keys with output prefix type different from raw should have an id requirement."
                );
                return null;
            }
        }

        return new KeyWithPrefixInfo(
                keyTypeUrl,
                keyParamters, wrappedKeyBytes,
                prefixType, idRequirement
        );
    }

}
