package unnamed;

public final class KeySizeFormat extends ProtoMessage {
    public static final int KEY_SIZE_FIELD_NUMBER = 2;
    private static volatile MessageParser PARSER;
    public static final int VERSION_FIELD_NUMBER = 1;
    private static final KeySizeFormat DEFAULT_INSTANCE = new KeySizeFormat();
    private int keySize_;
    private int version_;

    static {
        ProtoMessage.registerDefault(KeySizeFormat.class, DEFAULT_INSTANCE);
    }

    public final void setKeySize(int value) {
        this.keySize_ = value;
    }

    @Override
    public final Object dispatchMethod(int methodToInvoke) {
        switch (CommonUtils.ordinalIndex(methodToInvoke)) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return new SchemaInfo(DEFAULT_INSTANCE, "", new Object[]{"version_", "keySize_"});
            case 3:
                return new KeySizeFormat();
            case 4:
                return new KeySizeFormatBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                MessageParser parser = PARSER;
                if (parser == null) {
                    synchronized (KeySizeFormat.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultParser();
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                Errors.throwUnsupported();
                return null;
        }
    }

    public final int getKeySize() {
        return this.keySize_;
    }

    public static KeySizeFormatBuilder newBuilder() {
        return (KeySizeFormatBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static KeySizeFormat parseFrom(InputSource inputStream, ExtensionLookup extensions) throws ProtoParseException {
        return (KeySizeFormat) ProtoMessage.parseMessage(DEFAULT_INSTANCE, inputStream, extensions);
    }
}
