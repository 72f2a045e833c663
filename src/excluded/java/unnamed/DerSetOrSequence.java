/*
 * Holds an array of stream objects and writes them as one constructed element, in DER form when
 * mode is 0 and in DL form for any other mode. encode writes the identifier, then the content
 * length, then each element converted to the matching form. encodedLength adds the header to that
 * same content length. derLength, dlLength and encode all store the content length in the single
 * cachedLength field, and once it is stored it is reused rather than recomputed.
 */
package unnamed;

import java.io.IOException;

public final class DerSetOrSequence extends DerSequenceBase {
    /**
     * Only 0 selects the DER branches; every other value takes the default DL branches. The
     * ElementSet and array constructors set 0, while the ElementVector and no-argument
     * constructors set 1.
     */
    public final byte mode;
    // -1 marks the content length as not yet computed, whatever the constructor and mode.
    public int cachedLength = -1;

    public DerSetOrSequence(boolean derEncoded, StreamObject[] items, byte mode) {
        super(derEncoded, items);
        this.mode = mode;
    }

    @Override
    public final void encode(EncodingOutput out, boolean encoding) throws IOException {
        switch (this.mode) {
            case 0: {
                out.writeIdentifier(49, encoding);
                EncodingState encodingState = out.getDerSubStream();
                int length = this.elements.length;
                // On first use with at most 16 elements, each element is converted once, and the
                // converted objects are both measured and written, so nothing is converted twice.
                // For example, elements of 4, 6 and 10 bytes cache 20 and write 20 as the length
                // before the elements.
                if (this.cachedLength < 0 && length <= 16) {
                    DerEncodable[] derEncodableArr = new DerEncodable[length];
                    int total = 0;
                    for (int i = 0; i < length; i++) {
                        derEncodableArr[i] = this.elements[i].toPrimitive().toDerObject();
                        total += derEncodableArr[i].encodedLength(true);
                    }
                    this.cachedLength = total;
                    out.writeLength(total);
                    for (int i = 0; i < length; i++) {
                        derEncodableArr[i].encode(encodingState, true);
                    }
                } else {
                    // This path covers more than 16 elements or a length that is already cached;
                    // derLength() returns or fills the cache, and the elements are then converted
                    // again while they are written.
                    out.writeLength(derLength());
                    for (int i = 0; i < length; i++) {
                        this.elements[i].toPrimitive().toDerObject().encode(encodingState, true);
                    }
                }
                return;
            }
            default: {
                out.writeIdentifier(49, encoding);
                DerOutputBuilder builder = out.getDlSubStream();
                int length = this.elements.length;
                if (this.cachedLength < 0 && length <= 16) {
                    DerEncodable[] derEncodableArr = new DerEncodable[length];
                    int total = 0;
                    for (int i = 0; i < length; i++) {
                        derEncodableArr[i] = this.elements[i].toPrimitive().toDlObject();
                        total += derEncodableArr[i].encodedLength(true);
                    }
                    this.cachedLength = total;
                    out.writeLength(total);
                    for (int i = 0; i < length; i++) {
                        builder.writeElement(derEncodableArr[i]);
                    }
                } else {
                    // Here the builder receives each element's toPrimitive() form, not the
                    // toDlObject() form used in the first branch.
                    out.writeLength(dlLength());
                    for (int i = 0; i < length; i++) {
                        builder.writeElement(this.elements[i].toPrimitive());
                    }
                }
                return;
            }
        }
    }

    @Override
    public final int encodedLength(boolean encoding) {
        switch (this.mode) {
            case 0:
                // The content length comes from the shared cache when it is present.
                return EncodingOutput.lengthWithHeader(derLength(), encoding);
            default:
                return EncodingOutput.lengthWithHeader(dlLength(), encoding);
        }
    }

    @Override
    public final DerEncodable toDerObject() {
        switch (this.mode) {
            case 0:
                // Only a mode 0 object constructed with derEncoded true returns itself; all other
                // cases go through the base class conversion.
                if (!this.derEncoded) {
                    return super.toDerObject();
                }
                return this;
            default:
                return super.toDerObject();
        }
    }

    @Override
    public final DerEncodable toDlObject() {
        // Returns itself for every mode.
        return this;
    }

    public final int derLength() {
        // dlLength stores into this same field, so whichever of the two runs first fixes the value
        // that both of them return.
        int i = this.cachedLength;
        if (i >= 0) {
            return i;
        }
        int derLength = 0;
        for (StreamObject element : this.elements) {
            derLength += element.toPrimitive().toDerObject().encodedLength(true);
        }
        this.cachedLength = derLength;
        return derLength;
    }

    public final int dlLength() {
        int i = this.cachedLength;
        if (i >= 0) {
            return i;
        }
        int dlLength = 0;
        for (StreamObject element : this.elements) {
            dlLength += element.toPrimitive().toDlObject().encodedLength(true);
        }
        this.cachedLength = dlLength;
        return dlLength;
    }

    public DerSetOrSequence(ElementVector vector) {
        super(vector);
        this.mode = 1;
    }

    public DerSetOrSequence(ElementSet set) {
        super(set);
        this.mode = 0;
    }

    public DerSetOrSequence() {
        super();
        this.mode = 1;
    }

    public DerSetOrSequence(StreamObject[] items) {
        super(items);
        this.mode = 0;
    }
}
