/*
 * Shared interpolator instances plus float and int helpers that compute in-between animation
 * values.
 */
package unnamed;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public abstract class AnimationUtils {
    public static final LinearInterpolator LINEAR = new LinearInterpolator();
    public static final FastOutSlowInInterpolator FAST_OUT_SLOW_IN = new FastOutSlowInInterpolator();
    public static final FastOutLinearInInterpolator FAST_OUT_LINEAR_IN = new FastOutLinearInInterpolator();
    public static final LinearOutSlowInInterpolator LINEAR_OUT_SLOW_IN = new LinearOutSlowInInterpolator();
    public static final DecelerateInterpolator DECELERATE = new DecelerateInterpolator();

    public static float lerp(float startValue, float endValue, float fraction) {
        return MiscUtils.scaleOffset(endValue, startValue, fraction, startValue);
    }

    /**
     * Maps fraction into the sub-range between startFraction and endFraction before interpolating;
     * range 0.2 to 0.6 with fraction 0.4 passes 0.5 to lerp. Fractions at or outside the range
     * return the end values, so equal bounds never reach the division.
     */
    public static float clampedLerp(float startValue, float endValue, float startFraction, float endFraction, float fraction) {
        if (fraction <= startFraction) {
            return startValue;
        }
        return fraction >= endFraction ? endValue : lerp(startValue, endValue, (fraction - startFraction) / (endFraction - startFraction));
    }

    /**
     * The scaled difference is rounded before start is added, so (10, 0.25f, 20) gives round(2.5)
     * = 3 and returns 13.
     */
    public static int lerpInt(int startValue, float fraction, int endValue) {
        return Math.round(fraction * (endValue - startValue)) + startValue;
    }
}
