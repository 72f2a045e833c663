package unnamed;

public final class SchemaInfo {
    public final MessageSchema type;
    public final String info;
    public final Object[] objects;
    public final int flags;

    public SchemaInfo(MessageSchema type, String info, Object[] objects) {
        this.type = type;
        this.info = info;
        this.objects = objects;

        // The flags are stored at the start of info as a variable-length integer:
        // chars from 0xD800 upwards carry 13 bits each, the first char below 0xD800 ends it
        int flags = 0;
        int shift = 0;
        for (int i = 0; ; i++) {
            char ch = info.charAt(i);
            if (ch < 0xD800) {
                flags |= ch << shift;
                break;
            }

            flags |= (ch & 0x1FFF) << shift;
            shift += 13;
        }
        this.flags = flags;
    }
}
