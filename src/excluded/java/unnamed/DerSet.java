/*
 * DER set element built from an element vector or array; it writes its elements under tag 49 and
 * sums each element's tagged primitive length for its size.
 */
package unnamed;

import java.io.IOException;

public final class DerSet extends DerSequenceBase
{
    public DerSet(ElementVector vector)
    {
        super(vector);
    }

    public DerSet(boolean isSorted, EncodableElement[] elements)
    {
        super(isSorted, elements);
    }

    @Override
    public void encodeTo(EncodingOutput encodingOutput, boolean withTag) throws IOException
    {
        encodingOutput.writeElements(withTag, 49, this.elements);
    }

    @Override
    public int encodedLength(boolean withTag)
    {
        // The size starts from a fixed header, one larger when the tag is included, and then each
        // element is added.
        int length = withTag ? 4 : 3;
        for (int i = 0; i < this.elements.length; ++i)
        {
            length += this.elements[i].toPrimitive().encodedLength(true);
        }
        return length;
    }
}
