package unnamed;

public final class RoundedCornerArcs extends CornerTreatment {
    @Override
    public final void buildCornerPath(Painter painter, float numberOfSides, float radius) {
        painter.start(0.0f, radius * numberOfSides, 180.0f, 90.0f);
        float size = radius * 2.0f * numberOfSides;
        painter.addArc(0.0f, 0.0f, size, size, 180.0f, 90.0f);
    }
}
