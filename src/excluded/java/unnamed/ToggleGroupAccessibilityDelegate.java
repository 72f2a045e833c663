/*
 * Fills accessibility node info for a button inside a MaterialButtonToggleGroup, describing it as
 * one cell in a single-row collection. It finds the button's column by walking the group's
 * children up to the button and counting the preceding ones that qualify. It then sets collection
 * item info with that column and the button's l value as the selected state.
 */
package unnamed;

import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

public final class ToggleGroupAccessibilityDelegate extends AccessibilityDelegateCompat {
    public final MaterialButtonToggleGroup toggleGroup;

    public ToggleGroupAccessibilityDelegate(MaterialButtonToggleGroup materialButtonToggleGroup) {
        this.toggleGroup = materialButtonToggleGroup;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat accessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfoCompat);
        int unused = MaterialButtonToggleGroup.k;
        // Index of the button among the group's visible buttons, -1 when it is not found
        int visibleIndex = -1;
        if (view instanceof MaterialButton) {
            int childIndex = 0;
            int visibleCount = 0;
            // Stops at the view itself or at the end of the children; a view that is not a child
            // keeps index -1.
            while (true) {
                MaterialButtonToggleGroup materialButtonToggleGroup = this.toggleGroup;
                if (childIndex >= materialButtonToggleGroup.getChildCount()) {
                    break;
                } else if (materialButtonToggleGroup.getChildAt(childIndex) == view) {
                    visibleIndex = visibleCount;
                    break;
                } else {
                    // Only earlier children that are MaterialButtons and for which c(childIndex)
                    // returns true are counted. For example, children [counted button, non-counted
                    // child, view] give the view index 1.
                    if ((materialButtonToggleGroup.getChildAt(childIndex) instanceof MaterialButton) && materialButtonToggleGroup.c(childIndex)) {
                        visibleCount++;
                    }
                    childIndex++;
                }
            }
        }
        // Row 0 with span 1, column visibleIndex with span 1, and not a heading.
        accessibilityNodeInfoCompat.setCollectionItemInfo(AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(0, 1, visibleIndex, 1, false, ((MaterialButton) view).l));
    }
}
