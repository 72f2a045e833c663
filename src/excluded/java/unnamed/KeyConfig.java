/*
 * Protocol message with two int fields, keySize_ and version_, built on the ProtoMessage runtime.
 * One default instance is created and registered at class load. newBuilder and parseFrom both
 * start from that instance, and dispatchMethod answers the runtime's numbered requests: for the
 * schema, new instances, builders, the default and the shared parser.
 */
package unnamed;

public final class KeyConfig extends ProtoMessage {
    private static final KeyConfig DEFAULT_INSTANCE;
    public static final int KEY_SIZE_FIELD_NUMBER = 2;
    /**
     * Created lazily in dispatchMethod and then shared by every caller; volatile, so the
     * double-checked locking there publishes a fully built parser.
     */
    private static volatile MessageParser PARSER = null;
    public static final int VERSION_FIELD_NUMBER = 3;
    private int keySize_;
    private int version_;

    static {
        KeyConfig keyConfig = new KeyConfig();
        DEFAULT_INSTANCE = keyConfig;
        ProtoMessage.registerDefault(KeyConfig.class, keyConfig);
    }

    public static KeyConfigBuilder newBuilder() {
        return (KeyConfigBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static KeyConfig parseFrom(ByteData data, ExtensionLookup extensions) throws ProtoParseException {
        return (KeyConfig) ProtoMessage.parseWith(DEFAULT_INSTANCE, data, extensions);
    }

    public final void setKeySize(int keySize) {
        this.keySize_ = keySize;
    }

    @Override
    public final Object dispatchMethod(int method) {
        switch (Utils.decrementChecked(method)) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return new SchemaInfo(DEFAULT_INSTANCE, "", new Object[]{"keySize_", "version_"});
            case 3:
                return new KeyConfig();
            case 4:
                return new KeyConfigBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                MessageParser parser = PARSER;
                if (parser == null) {
                    synchronized (KeyConfig.class) {
                        // The second read inside the lock keeps two threads that both saw null
                        // from each installing their own parser.
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultMessageParser();
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                // Any request code outside the handled cases goes to ArgChecker.unreachable.
                ArgChecker.unreachable();
                return null;
        }
    }

    public final int getKeySize() {
        return this.keySize_;
    }
}
