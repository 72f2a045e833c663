/*
 * Relays each frame of a ValueAnimator to owner.updateViews, together with the two views fixed at
 * construction.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class AnimatedViewUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final ViewTransitionOwner owner;
    public final View startView;
    public final View endView;

    public AnimatedViewUpdater(ViewTransitionOwner owner, View startView, View endView) {
        this.owner = owner;
        this.startView = startView;
        this.endView = endView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        View view = this.endView;
        // getAnimatedFraction already includes the animator's interpolation, so the value passed
        // on is the eased progress, normally 0 to 1.
        float animatedFraction = animation.getAnimatedFraction();
        owner.updateViews(startView, view, animatedFraction);
    }
}
