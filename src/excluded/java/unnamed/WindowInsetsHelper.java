/*
 * Static pass-throughs to the platform WindowInsetsAnimation constructor and WindowInsets.Builder
 * setters. Each one forwards its arguments unchanged and adds no checks of its own.
 */
package unnamed;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

public abstract class WindowInsetsHelper {
    /**
     * The int argument becomes the animation's inset type mask, and durationToRun becomes its
     * duration in milliseconds.
     */
    public static WindowInsetsAnimation createInsetsAnimation(int insets, Interpolator interpolator, long durationToRun) {
        return new WindowInsetsAnimation(insets, interpolator, durationToRun);
    }

    public static void applyInsets(WindowInsets.Builder builder, int insetTypes, Insets insets) {
        builder.setInsets(insetTypes, insets);
    }

    /**
     * insetTypes is a type mask, so one call can change the visibility of several inset types at
     * once.
     */
    public static void applyVisibility(WindowInsets.Builder builder, int insetTypes, boolean visible) {
        builder.setVisible(insetTypes, visible);
    }

    public static void applyInsetsIgnoringVisibility(WindowInsets.Builder builder, int insetTypes, Insets insets) {
        builder.setInsetsIgnoringVisibility(insetTypes, insets);
    }
}
