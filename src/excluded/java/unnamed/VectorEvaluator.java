/*
 * Animation evaluator that linearly interpolates a RevealInfo's center and radius between the
 * start and end values.
 */
package unnamed;

import android.animation.TypeEvaluator;

public final class VectorEvaluator implements TypeEvaluator {
    public static final VectorEvaluator INSTANCE = new VectorEvaluator();

    /**
     * One result object is overwritten and returned on every call, and INSTANCE shares it across
     * all users, so a returned value changes on the next evaluate.
     */
    public final RevealInfo result = new RevealInfo();

    @Override
    public final Object evaluate(float fraction, Object start, Object end) {
        RevealInfo point0 = (RevealInfo) start;
        RevealInfo point1 = (RevealInfo) end;

        float point0x = point0.centerX;
        float point0y = point0.centerY;
        float point0r = point0.radius;
        float point1x = point1.centerX;
        float point1y = point1.centerY;
        float point1r = point1.radius;
        // Fraction 0 yields start and 1 yields end; a radius going from 10 to 30 at 0.25 gives
        // 0.75 * 10 + 0.25 * 30 = 15.
        float oneMinusFraction = 1 - fraction;
        result.centerX = oneMinusFraction * point0x + fraction * point1x;
        result.centerY = oneMinusFraction * point0y + fraction * point1y;
        result.radius = oneMinusFraction * point0r + fraction * point1r;
        return result;
    }
}
