/*
 * Builds a byte sequence in call order, appending encoded objects, raw arrays and big-endian ints
 * to one ByteArrayOutputStream held in the buffer field.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/** Accumulates written bytes in an in-memory buffer. */
public final class ByteWriter {
    public ByteWriter(byte variant) {
        switch (variant) {
            case 1:
                this.buffer = new ByteArrayOutputStream();
                return;
            default:
                this.buffer = new ByteArrayOutputStream();
                return;
        }
    }

    public final void writeObject(EncodedObject encodedObject) {
        // Failures are logged, not thrown, so the caller goes on with whatever was already
        // written.
        try {
            this.buffer.write(encodedObject.getEncoded());
        } catch (Exception e) {
            DispatchHelper.logError(e.getMessage(), e);
        }
    }

    public final void write(byte[] data) {
        try {
            this.buffer.write(data);
        } catch (Exception e) {
            DispatchHelper.logError(e.getMessage(), e);
        }
    }

    public final void writeInt(int value) {
        // Most significant byte first: 0x01020304 writes 01 02 03 04, each write keeping the low 8
        // bits.
        this.buffer.write((byte) (value >>> 24));
        this.buffer.write((byte) (value >>> 16));
        this.buffer.write((byte) (value >>> 8));
        this.buffer.write((byte) value);
    }

    public final ByteArrayOutputStream buffer;
}
