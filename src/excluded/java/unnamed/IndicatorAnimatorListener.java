/*
 * Animator update listener that sends each animated value, together with an end value fixed at
 * construction, to an ActiveIndicator's updateProgress.
 */
package unnamed;

import android.animation.ValueAnimator;

public final class IndicatorAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final float endValue;
    public final ActiveIndicator target;

    public IndicatorAnimatorListener(ActiveIndicator activeIndicator, float endValue) {
        this.target = activeIndicator;
        this.endValue = endValue;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The cast requires the animator to produce Float values; any other type throws
        // ClassCastException.
        this.target.updateProgress(((Float) valueAnimator.getAnimatedValue()).floatValue(), this.endValue);
    }
}
