/*
 * Maps an Integer index to the unsigned byte at index plus offset in the buffer, returning 0 once
 * that position reaches limit.
 */
package unnamed;

import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function1;

/**
 * Returns unsigned byte at `offset + index`, or 0 when `>= limit`.
 */
public final class BoundedByteReader implements Function1 {
    public final int offset;
    public final int limit;
    public final ByteBuffer buffer;

    public BoundedByteReader(int offset, int limit, ByteBuffer buffer) {
        this.offset = offset;
        this.limit = limit;
        this.buffer = buffer;
    }

    @Override
    public final Object invoke(Object index) {
        int position = ((Integer) index).intValue() + offset;
        // The mask turns a stored byte of -1 into 255.
        return position < limit ? buffer.get(position) & 255 : 0;
    }
}
