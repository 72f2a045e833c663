/*
 * Encodable four-element sequence of version, width, height and a parameter set. It is either
 * built from values, with version 0, or decoded by position from a SequenceValue. toPrimitive
 * writes the same four elements back in that order, so the decode indices and the encode order
 * must stay aligned.
 */
package unnamed;

public final class VersionedSequence extends EncodableObject {
    public final IntegerValue version;
    public final int width;
    public final int height;
    public final ParameterSet parameters;

    public VersionedSequence(
            int width,
            int height,
            ParameterSet parameters
    ) {
        this.version = new IntegerValue(0L);
        this.width = width;
        this.height = height;
        this.parameters = parameters;
    }

    public VersionedSequence(SequenceValue seq) {
        this.version = IntegerValue.getInstance(seq.getObjectAt(0));
        this.width = IntegerValue.getInstance(seq.getObjectAt(1)).intValue();
        this.height = IntegerValue.getInstance(seq.getObjectAt(2)).intValue();
        this.parameters = ParameterSet.getInstance(seq.getObjectAt(3));
    }

    /**
     * Returns an existing instance unchanged and null for null; any other object goes through
     * SequenceValue.getInstance and positional decoding.
     */
    public static VersionedSequence fromObject(Object o) {
        if (o instanceof VersionedSequence) {
            return (VersionedSequence) o;
        } else if (o != null) {
            return new VersionedSequence(SequenceValue.getInstance(o));
        } else {
            return null;
        }
    }

    @Override
    public final Primitive toPrimitive() {
        EncodableVector vector = new EncodableVector();
        vector.add(this.version);
        // Width and height are wrapped in new IntegerValue objects on each call, while version and
        // parameters are added as stored.
        vector.add(new IntegerValue(this.width));
        vector.add(new IntegerValue(this.height));
        vector.add(this.parameters);
        DefiniteSequence sequence = new DefiniteSequence(vector, (byte) 0);
        sequence.cachedLength = -1;
        return sequence;
    }
}
