/*
 * On each animation frame, finds a corner radius between the start and end radii at the animator's
 * current fraction, and passes it with the four edges of the stored rectangle to the layout's clip
 * target.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Rect;

/**
 * Listener that updates the bounds of clippable layout, and the corner radius to animate the
 * bounds.
 */
public class AnimationBoundsListener implements ValueAnimator.AnimatorUpdateListener {
  public final ExpandAnimationHelper layout;
  public final float startRadius;
  public final float endRadius;
  public final Rect bounds;

  public AnimationBoundsListener(ExpandAnimationHelper layout, float startRadius, float endRadius, Rect bounds) {
    this.layout = layout;
    this.startRadius = startRadius;
    this.endRadius = endRadius;
    this.bounds = bounds;
  }

  @Override
  public void onAnimationUpdate(ValueAnimator valueAnimator) {
    float animatedFraction = valueAnimator.getAnimatedFraction();
    float radius =
            AnimationUtils.lerp(
                    startRadius,
                    endRadius,
                    animatedFraction);
    // Only the radius changes between frames; the edges are read from the same Rect each time, so
    // changes its owner makes to it appear on the next frame.
    layout.clipLayout.a(
            bounds.left, bounds.top, bounds.right, bounds.bottom, radius);
  }
}
