/*
 * Appends a straight segment in the step's local space: the path is mapped back through the
 * inverse of matrix, the line is added, and the path is mapped forward again. localMatrix is
 * overwritten as scratch on each call.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Path;

public final class PathPointEdge extends PathStep {
    public float pointX;
    public float pointY;

    @Override
    public final void applyTransform(Matrix matrix, Path path) {
        Matrix inverseMatrix = this.localMatrix;
        matrix.invert(inverseMatrix);
        path.transform(inverseMatrix);
        path.lineTo(this.pointX, this.pointY);
        path.transform(matrix);
    }
}
