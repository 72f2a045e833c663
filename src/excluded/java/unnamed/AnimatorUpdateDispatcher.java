/*
 * Routes a ValueAnimator's frame updates to one of three actions chosen by the kind byte given at
 * construction. Kind 0 feeds the animated float into drawable elevation, kind 1 feeds it in as an
 * integer alpha, and any other kind passes the animator to ViewPropertyAnimatorCompat.a together
 * with a listener and a view. What target and extra must be depends on kind. A caller has to pair
 * each kind with the matching object types, or the casts in onAnimationUpdate throw
 * ClassCastException on the first frame.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorUpdateListener;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Iterator;

public final class AnimatorUpdateDispatcher implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Branch selector; every value other than 0 and 1 takes the default branch.
     */
    public final byte kind;
    public final Object target;
    public final Object extra;

    public AnimatorUpdateDispatcher(Object target, Object extra, byte kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        byte kind = this.kind;
        Object extra = this.extra;
        Object target = this.target;
        switch (kind) {
            case 0: {
                final AppBarLayout appBarLayout = (AppBarLayout) target;
                final ShapeBackgroundDrawable drawableData = (ShapeBackgroundDrawable) extra;
                // The animator must produce Float values here, because the cast unboxes; a null or
                // an Integer value throws.
                final float animatedValue = (float) animator.getAnimatedValue();
                drawableData.setElevation(animatedValue);
                // The app bar's own drawable v gets the same elevation only when it is a
                // ShapeBackgroundDrawable; any other drawable type is left as it is.
                final Drawable statusBarDrawable = appBarLayout.v;
                if (statusBarDrawable instanceof ShapeBackgroundDrawable) {
                    ((ShapeBackgroundDrawable) statusBarDrawable).setElevation(animatedValue);
                }

                final Iterator listeners = appBarLayout.r.iterator();
                if (listeners.hasNext()) {
                    listeners.next().getClass();
                    ListenerStub.invoke();
                }
                break;
            }

            case 1: {
                // Unboxes as a float, then truncates toward zero, so an animated 127.9 becomes
                // alpha 127; the animator must still yield Float values.
                final int animatedValue2 = (int) (float) animator.getAnimatedValue();
                final ShapeBackgroundDrawable drawableData2 = (ShapeBackgroundDrawable) extra;
                drawableData2.setAlpha(animatedValue2);
                final AppBarLayout appBarLayout2 = (AppBarLayout) target;
                final ArrayList listeners2 = appBarLayout2.r;
                final int countListeners2 = listeners2.size();
                for (int i = 0; i < countListeners2; ++i) {
                    final Object listener2 = listeners2.get(i);
                    if (listener2 != null) {
                        ListenerStub.invoke();
                        break;
                    }

                    final ColorStateList backgroundTint = drawableData2.drawableState.fillColor;
                    if (backgroundTint != null) {
                        backgroundTint.withAlpha(animatedValue2)
                                .getDefaultColor();
                        throw null;
                    }
                }

                break;
            }

            default:
                // In the default branch target must be the update listener and extra the view;
                // both are handed on unchanged.
                final ViewPropertyAnimatorUpdateListener targetListener = (ViewPropertyAnimatorUpdateListener) target;
                final View view = (View) extra;
                ViewPropertyAnimatorCompat.a(targetListener, view, animator);
                break;
        }
    }
}
