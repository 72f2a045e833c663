/*
 * Mutable group of twelve shape parts kept in public fields: four corner objects, four corner-size
 * objects and four edge objects. The no-argument constructor fills every part with a fresh default
 * object and sets all corner sizes to 0. The int constructor leaves every part null. toBuilder
 * copies each reference into a new ShapeAppearanceBuilder, and setAllCornerSizes replaces only the
 * four size objects.
 */
package unnamed;

public final class ShapeAppearance {
    public ShapeAppearance() {
        this.topLeftCorner = new oy();
        this.topRightCorner = new oy();
        this.bottomRightCorner = new oy();
        this.bottomLeftCorner = new oy();
        // Each corner gets its own h0(0.0f) instance rather than one shared object, so replacing
        // one corner's size leaves the others alone.
        this.topLeftCornerSize = new h0(0.0f);
        this.topRightCornerSize = new h0(0.0f);
        this.bottomRightCornerSize = new h0(0.0f);
        this.bottomLeftCornerSize = new h0(0.0f);
        this.topEdge = new TlsSocketFactoryProvider((byte) 0);
        this.rightEdge = new TlsSocketFactoryProvider((byte) 0);
        this.bottomEdge = new TlsSocketFactoryProvider((byte) 0);
        this.leftEdge = new TlsSocketFactoryProvider((byte) 0);
    }

    // leaves every part unset
    public ShapeAppearance(int ignored) {
    }

    public StreamUtils topLeftCorner;
    public StreamUtils topRightCorner;
    public StreamUtils bottomRightCorner;
    public StreamUtils bottomLeftCorner;
    public id topLeftCornerSize;
    public id topRightCornerSize;
    public id bottomRightCornerSize;
    public id bottomLeftCornerSize;
    public TlsSocketFactoryProvider topEdge;
    public TlsSocketFactoryProvider rightEdge;
    public TlsSocketFactoryProvider bottomEdge;
    public TlsSocketFactoryProvider leftEdge;

    public final ShapeAppearanceBuilder toBuilder() {
        // Only references are copied, so the builder and this appearance share the same part
        // instances until one side assigns a new one.
        ShapeAppearanceBuilder shapeAppearanceBuilder = new ShapeAppearanceBuilder(0);
        shapeAppearanceBuilder.topLeftCorner = this.topLeftCorner;
        shapeAppearanceBuilder.topRightCorner = this.topRightCorner;
        shapeAppearanceBuilder.bottomRightCorner = this.bottomRightCorner;
        shapeAppearanceBuilder.bottomLeftCorner = this.bottomLeftCorner;
        shapeAppearanceBuilder.topLeftCornerSize = this.topLeftCornerSize;
        shapeAppearanceBuilder.topRightCornerSize = this.topRightCornerSize;
        shapeAppearanceBuilder.bottomRightCornerSize = this.bottomRightCornerSize;
        shapeAppearanceBuilder.bottomLeftCornerSize = this.bottomLeftCornerSize;
        shapeAppearanceBuilder.topEdge = this.topEdge;
        shapeAppearanceBuilder.rightEdge = this.rightEdge;
        shapeAppearanceBuilder.bottomEdge = this.bottomEdge;
        shapeAppearanceBuilder.leftEdge = this.leftEdge;
        return shapeAppearanceBuilder;
    }

    public final void setAllCornerSizes(float size) {
        // A separate h0 is created for each corner: setAllCornerSizes(8f) yields four h0(8.0f)
        // objects, and the corner and edge objects stay as they were.
        this.topLeftCornerSize = new h0(size);
        this.topRightCornerSize = new h0(size);
        this.bottomRightCornerSize = new h0(size);
        this.bottomLeftCornerSize = new h0(size);
    }
}
