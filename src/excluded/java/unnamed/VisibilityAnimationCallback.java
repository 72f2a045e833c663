/*
 * Once an animated drawable finishes, applies the view's stored visibilityAfterHide, unless the
 * view has skipVisibilityUpdate set.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

public final class VisibilityAnimationCallback extends Animatable2Compat.AnimationCallback {
    public final AnimatedView view;

    public VisibilityAnimationCallback(AnimatedView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Drawable drawable) {
        super.onAnimationEnd(drawable);
        // The flag is read only when the animation ends, so setting it mid-animation still
        // suppresses the change.
        if (!view.skipVisibilityUpdate) {
            view.setVisibility(view.visibilityAfterHide);
        }
    }
}
