package unnamed;

public final class CloneableMessage extends MessageBuilder implements MessageSource {
    @Override
    public final ProtoMessage defaultMessage() {
        return this.defaultInstance;
    }

    public CloneableMessage(ProtoMessage defaultInstance) {
        super(defaultInstance);
    }

    @Override
    public final Object clone() {
        return copyBuilder();
    }
}
