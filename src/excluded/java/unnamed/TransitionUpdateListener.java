/*
 * On every animator frame, hands the start view, the end view and the current animated fraction to
 * a ViewTransition.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class TransitionUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final ViewTransition updater;

    public final View startView;

    public final View endView;

    public TransitionUpdateListener(ViewTransition startMapHolder, View startView, View endView) {
        this.updater = startMapHolder;
        this.startView = startView;
        this.endView = endView;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        ViewTransition updater = this.updater;
        View view = this.endView;
        // getAnimatedFraction already applies the animator's interpolator, so the value can fall
        // outside 0 to 1 if that interpolator overshoots.
        updater.update(this.startView, view, valueAnimator.getAnimatedFraction());
    }
}
