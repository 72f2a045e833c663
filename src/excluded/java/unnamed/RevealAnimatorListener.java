/*
 * Drives a circular reveal delegate from an animator. Kind 0 calls hide when the animation starts
 * and show when it ends, while any other kind only opens the reveal radius fully at the end.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class RevealAnimatorListener extends AnimatorListenerAdapter {

    public final byte kind;
    public final CircularRevealDelegate delegate;

    public RevealAnimatorListener(CircularRevealDelegate circularRevealDelegate, byte b) {
        this.kind = b;
        this.delegate = circularRevealDelegate;
    }

    @Override // android.animation.Animator.AnimatorListener
    public final void onAnimationEnd(Animator animator) {
        switch (this.kind) {
            case 0:
                this.delegate.show();
                return;
            default:
                // The reveal info is read, its radius is set to Float.MAX_VALUE, then it is
                // written back so the delegate applies it.
                RevealInfo revealInfo = this.delegate.getRevealInfo();
                revealInfo.radius = Float.MAX_VALUE;
                this.delegate.setRevealInfo(revealInfo);
                return;
        }
    }

    @Override // android.animation.Animator.AnimatorListener
    public final void onAnimationStart(Animator animator) {
        switch (this.kind) {
            case 0:
                this.delegate.hide();
                break;
            default:
                super.onAnimationStart(animator);
                break;
        }
    }
}
