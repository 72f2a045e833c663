/*
 * Animator update listener whose kind byte picks one of six actions on target. It can interpolate
 * a bottom sheet's drawable, set a collapsing toolbar's scrim alpha, invalidate a view, scroll a
 * tab layout horizontally, pass a value to a text input layout's field u0, or scale a text view
 * evenly. Every kind above 4 takes the scaling branch. The animator's value type must match the
 * branch: Float for kinds 0, 4 and the default, Integer for 1 and 3; kind 2 does not read the
 * value.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

public final class TypedAnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final byte kind;
    public final Object target;

    public TypedAnimatorUpdater(byte kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        final byte kind = this.kind;
        final Object target = this.target;
        switch (kind) {
            case 0:
                final float animatedValue0 = (Float) animator.getAnimatedValue();
                final BottomSheetBehavior sheetBehavior = (BottomSheetBehavior) target;
                // When the behavior's drawable i is null the frame does nothing.
                final ShapeBackgroundDrawable drawableData = sheetBehavior.i;
                if (drawableData != null) {
                    drawableData.setInterpolation(animatedValue0);
                }
                break;

            case 1:
                final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) target;
                final int scrimAlpha = (int) animator.getAnimatedValue();
                collapsingToolbarLayout.setScrimAlpha(scrimAlpha);
                break;

            case 2:
                final View view = (View) target;
                // Only requests a redraw; the animated value is not read.
                view.invalidate();
                break;

            case 3:
                final TabLayout tabLayout = (TabLayout) target;
                final int animatedValue3 = (int) animator.getAnimatedValue();
                final int y = 0;
                // Scrolls horizontally only; the vertical position is held at 0 on every frame.
                tabLayout.scrollTo(animatedValue3, y);
                break;

            case 4:
                final float animatedValue4 = (Float) animator.getAnimatedValue();
                final TextInputLayout textInputLayout = (TextInputLayout) target;
                textInputLayout.u0.p(animatedValue4);
                break;

            default:
                final float animatedValue5 = (Float) animator.getAnimatedValue();
                final TextView textView = (TextView) target;
                // Applying the same value to both axes keeps the text's proportions.
                textView.setScaleX(animatedValue5);
                textView.setScaleY(animatedValue5);
                break;
        }
    }
}
