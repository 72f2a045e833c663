package unnamed;

import java.io.IOException;

public final class DerBoolean extends DerEncodable {
    public static final DerBoolean FALSE;
    public static final DerBoolean TRUE;

    static {
        new DerType(DerBoolean.class, (byte) 1);
        FALSE = new DerBoolean((byte) 0);
        TRUE = new DerBoolean((byte) -1);
    }

    public final byte value;

    /**
     * Create a BOOLEAN with the value given
     *
     * @param value boolean value
     */
    public DerBoolean(byte value) {
        this.value = value;
    }

    /**
     * Create a BOOLEAN from an array of bytes
     *
     * @param bb bytes from original input
     * @return a DERBoolean
     */
    public static DerBoolean fromBytes(byte[] bb) {
        if (bb.length != 1) {
            ErrorReporter.report("BOOLEAN value should have 1 byte in it");
            return null;
        }
        byte v = bb[0];

        if (v == (byte) 0xff) {
            return TRUE;
        } else if (v == (byte) 0x00) {
            return FALSE;
        } else {
            return new DerBoolean(v);
        }
    }

    @Override
    public final boolean isEqual(DerEncodable derValue) {
        if (!(derValue instanceof DerBoolean)) {
            return false;
        }
        DerBoolean other = (DerBoolean) derValue;
        return booleanValue() == other.booleanValue();
    }

    /**
     * Return the booleanValue of the boolean.
     *
     * @return boolean value.
     */
    public final boolean booleanValue() {
        return value != 0;
    }

    /**
     * Writes this BOOLEAN: tag, length 1 and the value byte.
     */
    @Override
    public final void encode(EncodingOutput out, boolean withTags) throws IOException {
        out.writeTag(1, withTags);
        out.writeLength(1);
        out.writeByte(value);
    }

    @Override
    public final boolean isConstructed() {
        return false;
    }

    @Override
    public final DerEncodable negated() {
        if (booleanValue()) {
            return TRUE;
        }
        return FALSE;
    }

    @Override
    public final int hashCode() {
        return booleanValue() ? 1 : 0;
    }

    @Override
    public final String toString() {
        if (booleanValue()) {
            return "TRUE";
        } else {
            return "FALSE";
        }
    }
}
