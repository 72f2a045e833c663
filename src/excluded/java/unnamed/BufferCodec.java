/*
 * Contract for working with opaque value objects: creating them, decoding a start-to-end byte
 * range into one, copying, clearing, testing emptiness, binding to a render context and recycling,
 * plus size and identity queries on HolderTarget.
 */
package unnamed;

public interface BufferCodec {
    void bind(Object value, RenderContext renderContext, ViewInfo viewInfo);

    void clear(Object value);

    Object create();

    void decode(Object value, byte[] data, int start, int end, DecodeOptions decodeOptions);

    void copyValue(Object target, Object source);

    int getHeight(HolderTarget holderTarget);

    int getWidth(HolderTarget holderTarget);

    boolean isEmpty(Object value);

    boolean isSameItem(HolderTarget first, HolderTarget second);

    void onRecycle(Object value, Asn1OutputStream outputStream);
}
