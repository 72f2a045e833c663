/*
 * Applies window insets to a bottom sheet view: padding and margins follow the system bar insets,
 * each side gated by a flag on the BottomSheetBehavior. Padding is rebuilt from the view's initial
 * padding plus the inset, while margins are set straight to the inset. Inset values are also
 * written into the behavior's fields, and its y method is called when the bottom padding was
 * recomputed or gesture insets are tracked.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class BottomSheetInsetsListener implements WindowInsetsApplier {
    public final boolean applyGestureInsets;
    public final BottomSheetBehavior behavior;

    public BottomSheetInsetsListener(BottomSheetBehavior behavior, boolean applyGestureInsets) {
        this.behavior = behavior;
        this.applyGestureInsets = applyGestureInsets;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(
            View view, WindowInsetsCompat insets,
            InitialPadding initialPadding) {
        Insets systemBarsInsets =
                insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets gestureInsets =
                insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures());

        BottomSheetBehavior behavior = this.behavior;
        // The top system bar inset is stored on every pass, whatever the flags say.
        behavior.w = systemBarsInsets.top;

        boolean isLayoutRtl = ViewLayoutUtils.isLayoutRtl(view);

        int bottomPadding = view.getPaddingBottom();
        int leftPadding = view.getPaddingLeft();
        int rightPadding = view.getPaddingRight();
        boolean paddingChanged = false;

        if (behavior.o) {
            behavior.v = insets.getSystemWindowInsetBottom();
            // Built from the initial padding rather than the current one, so repeated inset passes
            // don't stack; e.g. initial bottom 16 and inset 48 gives 64 on every call.
            bottomPadding = initialPadding.bottom + behavior.v;
            paddingChanged = true;
        }
        if (behavior.p) {
            // Initial start and end padding map to left and right by layout direction, so in RTL
            // the end padding sits on the left.
            leftPadding = isLayoutRtl ? initialPadding.end : initialPadding.start;
            leftPadding += systemBarsInsets.left;
        }
        if (behavior.q) {
            rightPadding = isLayoutRtl ? initialPadding.start : initialPadding.end;
            rightPadding += systemBarsInsets.right;
        }

        ViewGroup.MarginLayoutParams bsLp = (ViewGroup.MarginLayoutParams) view
                .getLayoutParams();
        boolean marginsChanged = false;

        // Margins are only rewritten when they differ, so setLayoutParams runs only on a real
        // change.
        if (behavior.s && bsLp.leftMargin != systemBarsInsets.left) {
            bsLp.leftMargin = systemBarsInsets.left;
            marginsChanged = true;
        }
        if (behavior.t && bsLp.rightMargin != systemBarsInsets.right) {
            bsLp.rightMargin = systemBarsInsets.right;
            marginsChanged = true;
        }
        if (behavior.u && bsLp.topMargin != systemBarsInsets.top) {
            bsLp.topMargin = systemBarsInsets.top;
            marginsChanged = true;
        }

        if (marginsChanged) view.setLayoutParams(bsLp);

        // Top padding is kept as it was.
        view.setPadding(leftPadding, view.getPaddingTop(), rightPadding, bottomPadding);

        if (applyGestureInsets) behavior.m = gestureInsets.bottom;
        if (paddingChanged || applyGestureInsets) behavior.y();

        // Insets are returned unconsumed.
        return insets;
    }
}
