/*
 * Navigation menu view that stacks its children top to bottom, each at full width. When bt.e
 * returns true for the label mode and item count, onMeasure measures the selected child first and
 * measureOtherChildren then sizes the rest to that child's height; otherwise every child gets an
 * even share of the available height. onLayout then places visible children one under another
 * using those measured heights. itemMinimumHeight caps the per-item share, and its value -1 makes
 * the view's width the cap.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public final class VerticalNavigationMenuView extends bt {
    public int itemMinimumHeight;
    public final FrameLayout.LayoutParams layoutParams;

    public VerticalNavigationMenuView(@NonNull Context context) {
        super(context);
        // -1 means no value has been set, so measuring uses the width spec's size as the cap on
        // each item's height.
        this.itemMinimumHeight = -1;
        // -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
        this.layoutParams = layoutParams;
        // top | center_horizontal
        layoutParams.gravity = 49;
        setLayoutParams(layoutParams);
        setItemActiveIndicatorResizeable(true);
    }

    @Override
    public final ActiveIndicator d(@NonNull Context context) {
        return new MaterialActiveIndicator(context);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int itemCount = getMenu().getVisibleItems().size();
        int totalHeight;
        // With a single item, or when bt.e returns false, all children share one height spec and
        // none is measured first.
        if (itemCount > 1 && bt.e(getLabelVisibilityMode(), itemCount)) {
            int selectedItemPosition = getSelectedItemPosition();
            View selectedChild = getChildAt(selectedItemPosition);
            int measuredHeight = 0;
            if (selectedChild != null) {
                // The share is the available height divided by the item count, capped by
                // itemMinimumHeight or by the width: 600 px height, 4 items, width 360 and no set
                // value give min(150, 360) = 150.
                int min = Math.min(availableHeight / Math.max(1, itemCount), this.itemMinimumHeight == -1 ? View.MeasureSpec.getSize(widthMeasureSpec) : this.itemMinimumHeight);
                // Mode 0 is UNSPECIFIED, so the size is only a hint and the child may measure
                // taller.
                int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(min, 0);
                if (selectedChild.getVisibility() != 8) {
                    selectedChild.measure(widthMeasureSpec, makeMeasureSpec);
                    measuredHeight = selectedChild.getMeasuredHeight();
                }
                // The selected child's real height leaves the budget and it stops being counted; a
                // GONE child contributes 0 but is still removed from the count.
                availableHeight -= measuredHeight;
                itemCount--;
            }
            // Passing the selected child makes measureOtherChildren skip it and give every other
            // child that child's measured height.
            totalHeight = measureOtherChildren(selectedChild, widthMeasureSpec, availableHeight, itemCount) + measuredHeight;
        } else {
            totalHeight = measureOtherChildren(null, widthMeasureSpec, availableHeight, itemCount);
        }
        // The width comes straight from the spec, and the summed child heights are resolved
        // against the parent's height constraint.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.resolveSizeAndState(totalHeight, heightMeasureSpec, 0));
    }

    public final int measureOtherChildren(View skippedChild, int widthMeasureSpec, int availableHeight, int itemCount) {
        int min = Math.min(availableHeight / Math.max(1, itemCount), this.itemMinimumHeight == -1 ? View.MeasureSpec.getSize(widthMeasureSpec) : this.itemMinimumHeight);
        // When a child is skipped, the share computed just above is not used, and the skipped
        // child's measured height becomes the spec for all the others.
        int makeMeasureSpec = skippedChild == null ? View.MeasureSpec.makeMeasureSpec(min, 0) : View.MeasureSpec.makeMeasureSpec(skippedChild.getMeasuredHeight(), 0);
        int totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View childAt = getChildAt(i);
            if (childAt != skippedChild) {
                int measuredHeight = 0;
                // GONE children (visibility 8) are not measured and add nothing to the total.
                if (childAt.getVisibility() != 8) {
                    childAt.measure(widthMeasureSpec, makeMeasureSpec);
                    measuredHeight = childAt.getMeasuredHeight();
                }
                totalHeight += measuredHeight;
            }
        }
        return totalHeight;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        int width = right - left;
        int y = 0;
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            // GONE children take no space, and each visible child begins where the previous one
            // ended: heights 150 and 150 produce bands 0–150 and 150–300.
            if (childAt.getVisibility() != 8) {
                int measuredHeight = childAt.getMeasuredHeight() + y;
                childAt.layout(0, y, width, measuredHeight);
                y = measuredHeight;
            }
        }
    }

    public void setItemMinimumHeight(int height) {
        // A new layout is requested only when the value actually changes.
        if (this.itemMinimumHeight != height) {
            this.itemMinimumHeight = height;
            requestLayout();
        }
    }

    public int getItemMinimumHeight() {
        return this.itemMinimumHeight;
    }

    public void setMenuGravity(int gravity) {
        FrameLayout.LayoutParams layoutParams = this.layoutParams;
        // The same LayoutParams object is reapplied so the change in gravity takes effect; nothing
        // happens when the gravity is already the same.
        if (layoutParams.gravity != gravity) {
            layoutParams.gravity = gravity;
            setLayoutParams(layoutParams);
        }
    }

    public int getMenuGravity() {
        return this.layoutParams.gravity;
    }
}
