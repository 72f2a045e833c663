/*
 * Draws the shadow strip of one straight edge that runs from a pivot point to a start point. draw
 * rotates a transform so that the local x-axis lies along the edge. It then builds a strip
 * shadowSize thick on one side of the edge and fills it with ShadowState's three-color gradient
 * across that thickness.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public final class GradientLine extends ShadowOperation {
    public final Point start;
    public final float pivotX;
    public final float pivotY;

    public GradientLine(Point point, float pivotX, float pivotY) {
        this.start = point;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }

    @Override // unnamed.ShadowOperation
    public final void draw(Matrix matrix, ShadowState shadowState, int shadowSize, Canvas canvas) {
        Point point = this.start;
        float pivotY = this.pivotY;
        float deltaY = point.y - pivotY;
        float pointX = point.x;
        float pivotX = this.pivotX;
        // Edge length; a pivot at (0,0) and start at (3,4) give 5, with an angle of about 53.13
        // degrees.
        float length = (float) Math.hypot(deltaY, pointX - pivotX);
        RectF rect = new RectF(0.0f, 0.0f, length, 0.0f);
        Matrix transform = this.transform;
        transform.set(matrix);
        transform.preTranslate(pivotX, pivotY);
        transform.preRotate(getAngle());
        shadowState.getClass();
        // Together these two steps put the strip between y = -shadowSize and y = 0, so the
        // gradient runs from its outer edge to the line.
        rect.bottom += shadowSize;
        rect.offset(0.0f, -shadowSize);
        // The colors array is static and shared, so each draw overwrites all three entries before
        // building the shader.
        int[] colors = ShadowState.colors;
        colors[0] = shadowState.startColor;
        colors[1] = shadowState.middleColor;
        colors[2] = shadowState.endColor;
        Paint paint = shadowState.paint;
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, colors, ShadowState.positions, Shader.TileMode.CLAMP));
        // save and restore keep the concatenated transform from affecting later drawing on the
        // canvas.
        canvas.save();
        canvas.concat(transform);
        canvas.drawRect(rect, paint);
        canvas.restore();
    }

    public final float getAngle() {
        Point point = this.start;
        // atan of the slope stays between -90 and 90 degrees; equal x values make the float
        // division infinite, giving plus or minus 90.
        return (float) Math.toDegrees(Math.atan((point.y - this.pivotY) / (point.x - this.pivotX)));
    }
}
