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

   public final byte kind;
   public final boolean animateIn;
   public final Object target;

   public VisibilityAnimatorListener(View view, boolean z) {
      this.kind = (byte) 0;
      this.target = view;
      this.animateIn = z;
   }

   public VisibilityAnimatorListener(RevealAnimationHelper revealAnimationHelper, boolean z) {
      this.kind = (byte) 1;
      this.target = revealAnimationHelper;
      this.animateIn = z;
   }

   @Override // android.animation.Animator.AnimatorListener
   public final void onAnimationEnd(Animator animator) {
      switch (this.kind) {
         case 0:
            if (!this.animateIn) {
               ((View) this.target).setVisibility(4);
                break;
            }
            break;
         default:
            RevealAnimationHelper layer = (RevealAnimationHelper) this.target;
            boolean z = this.animateIn;
            layer.setContentAlpha(z ? 1.0f : 0.0f);
            ClippableRoundedCornerLayout clippableRoundedCornerLayout = layer.clippableLayout;
            clippableRoundedCornerLayout.a = null;
            clippableRoundedCornerLayout.b = 0.0f;
            clippableRoundedCornerLayout.invalidate();
            break;
      }
   }

   @Override // android.animation.Animator.AnimatorListener
   public final void onAnimationStart(Animator animator) {
      boolean z = this.animateIn;
      Object obj = this.target;
      switch (this.kind) {
         case 0:
            if (z) {
               ((View) obj).setVisibility(0);
               break;
            }
            break;
         default:
            ((RevealAnimationHelper) obj).setContentAlpha(z ? 0.0f : 1.0f);
            break;
      }
   }
}
