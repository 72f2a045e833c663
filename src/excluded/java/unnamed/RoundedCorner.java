/*
 * Draws a quarter-circle corner whose radius is radiusX scaled by angle. It resets the path at (0,
 * radius) and adds an arc starting at 180 and sweeping 90, inside a box from the origin to twice
 * the radius.
 */
package unnamed;

public final class RoundedCorner extends StreamUtils
{
    @Override
    public final void drawCorner(CornerPath path, float angle, float radiusX) {
        path.reset(0.0F, radiusX * angle, 180.0F, 90.0F);
        path.addArc(0.0F, 0.0F, radiusX * 2.0F * angle, radiusX * 2.0F * angle, 180.0F, 90.0F);
    }
}
