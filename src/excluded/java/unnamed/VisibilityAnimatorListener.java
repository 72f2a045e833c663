/*
 * Listens to a show or hide animation and sets its target's visibility or content alpha at the
 * start and end. The constructor chosen fixes the kind, the target and the direction, and both
 * callbacks branch on them.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.google.android.material.internal.ClippableRoundedCornerLayout;

/**
 * Kind 0 toggles a view's visibility. Kind 1 fades the content of a RevealAnimationHelper and
 * clears the layout clip afterwards.
 */
public final class VisibilityAnimatorListener extends AnimatorListenerAdapter {

   /**
    * Set only by the constructors: 0 means the target is a View, and any other value is handled by
    * the default branch as a RevealAnimationHelper.
    */
   public final byte kind;
   public final boolean animateIn;
   public final Object target;

   public VisibilityAnimatorListener(View view, boolean animateIn) {
      this.kind = (byte) 0;
      this.target = view;
      this.animateIn = animateIn;
   }

   public VisibilityAnimatorListener(RevealAnimationHelper revealAnimationHelper, boolean animateIn) {
      this.kind = (byte) 1;
      this.target = revealAnimationHelper;
      this.animateIn = animateIn;
   }

   @Override // android.animation.Animator.AnimatorListener
   public final void onAnimationEnd(Animator animator) {
      switch (this.kind) {
         case 0:
            // When hiding, the view stays visible for the whole animation and only becomes
            // INVISIBLE once it ends.
            if (!this.animateIn) {
               ((View) this.target).setVisibility(View.INVISIBLE);
                break;
            }
            break;
         default:
            RevealAnimationHelper layer = (RevealAnimationHelper) this.target;
            // These end values are the reverse of those set at the start.
            layer.setContentAlpha(this.animateIn ? 1.0f : 0.0f);
            ClippableRoundedCornerLayout clippableRoundedCornerLayout = layer.clippableLayout;
            clippableRoundedCornerLayout.a = null;
            clippableRoundedCornerLayout.b = 0.0f;
            clippableRoundedCornerLayout.invalidate();
            break;
      }
   }

   @Override // android.animation.Animator.AnimatorListener
   public final void onAnimationStart(Animator animator) {
      switch (this.kind) {
         case 0:
            // Showing makes the view VISIBLE before the first frame so the animation can be seen.
            if (this.animateIn) {
               ((View) this.target).setVisibility(View.VISIBLE);
               break;
            }
            break;
         default:
            ((RevealAnimationHelper) this.target).setContentAlpha(this.animateIn ? 0.0f : 1.0f);
            break;
      }
   }
}
