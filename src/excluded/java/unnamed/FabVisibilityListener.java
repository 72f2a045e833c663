/*
 * Listens to a floating action button's show or hide animation and keeps the
 * FloatingActionButtonImpl's animState and currentAnimator in step with it. When the animation
 * ends without being cancelled, it sets the button's final visibility and notifies the optional
 * listener.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.internal.VisibilityAwareImageButton;

public final class FabVisibilityListener extends AnimatorListenerAdapter {
    /**
     * Reset on each start and set on cancel, so a cancelled animation skips the final visibility
     * change and the callback in onAnimationEnd.
     */
    public boolean cancelled;
    public final FloatingActionButtonImpl owner;

    public final boolean show;
    public final RecordingServer listener;
    public FabVisibilityListener(FloatingActionButtonImpl owner, boolean show, RecordingServer listener) {
        this.owner = owner;
        this.show = show;
        this.listener = listener;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        FloatingActionButtonImpl fabImpl = owner;
        // The owner is marked idle before the cancel check, so this happens whether or not the
        // animation finished.
        fabImpl.animState = 0;
        fabImpl.currentAnimator = null;
        if (!cancelled) {
            VisibilityAwareImageButton fabView = fabImpl.view;

            boolean show = this.show;
            // Passes 8 (View.GONE) when show is true and 4 (View.INVISIBLE) when it is false, with
            // show as the second argument.
            fabView.internalSetVisibility(show ? 8 : 4, show);
            RecordingServer listener = this.listener;
            if (listener != null) {
                FloatingActionButton fab = (FloatingActionButton) listener.store;
                ((StreamUtils) listener.owner).onHidden(fab);
            }
        }
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        FloatingActionButtonImpl fabImpl = owner;
        // Makes the view visible (0) before the animation runs, then records this animator as the
        // owner's current one.
        fabImpl.view.internalSetVisibility(0, show);
        fabImpl.animState = 1;
        fabImpl.currentAnimator = animator;
        cancelled = false;
    }
}
