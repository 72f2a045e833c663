package unnamed;

public final class ProtoMessage extends HolderTarget {
    private static final ProtoMessage DEFAULT_INSTANCE;
    private static volatile ProtoParser PARSER;

    public static ProtoMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ProtoMessage parseFrom(CodedInput data, ViewInfo carrier) throws ProtoException {
        return (ProtoMessage) parsePartialFrom(DEFAULT_INSTANCE, data, carrier);
    }

    static {
        DEFAULT_INSTANCE = new ProtoMessage();
        registerDefault(ProtoMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dynamicMethod(int method) {
        switch (MiscUtils.decrementNonZero(method)) {
            case 0: return (byte) 1;
            case 1: return null;
            case 2: return new SchemaInfo(DEFAULT_INSTANCE, "\u0000\u0000", null);
            case 3: return new ProtoMessage();
            case 4: return new ProtoBuilder(DEFAULT_INSTANCE, (byte) 0);
            case 5: return DEFAULT_INSTANCE;
            case 6: ProtoParser parser = PARSER;
                    if (parser == null) {
                        synchronized (ProtoMessage.class) {
                            parser = PARSER;
                            if (parser == null) PARSER = parser = new GeneralizedParser();
                        }
                    }
                    return parser;
            default: HmacKeyManager.throwUnsupported();
                     return null;
        }
    }
}
