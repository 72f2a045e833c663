package unnamed;

import java.util.Arrays;

public final class ByteArrayKey {

    public final int hash;
    public final byte[] bytes;

    public ByteArrayKey(byte[] bytes) {
        this.hash = CornerTreatment.hashBytes(bytes);
        this.bytes = bytes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ByteArrayKey) {
            byte[] other = ((ByteArrayKey) obj).bytes;
            return Arrays.equals(this.bytes, other);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return hash;
    }
}
