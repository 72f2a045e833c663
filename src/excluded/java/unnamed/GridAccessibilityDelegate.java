package unnamed;

import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class GridAccessibilityDelegate extends AccessibilityDelegateCompat {
    public final GridItemAdapter gridAdapter;
    public final int itemCount;
    public final boolean selectable;

    public GridAccessibilityDelegate(GridItemAdapter gridAdapter, int itemCount, boolean selectable) {
        this.gridAdapter = gridAdapter;
        this.itemCount = itemCount;
        this.selectable = selectable;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat accessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfoCompat);
        GridHost host = this.gridAdapter.host;
        int numSpans = 0;
        int columnIndexGuess = this.itemCount;
        // Items of view type 2 or 3 before this position are not counted
        for (int i = 0; i < columnIndexGuess; i++) {
            if (host.adapter.getItemViewType(i) == 2 || host.adapter.getItemViewType(i) == 3) {
                numSpans++;
            }
        }
        accessibilityNodeInfoCompat.setCollectionItemInfo(AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(columnIndexGuess - numSpans, 1, 1, 1, this.selectable, view.isSelected()));
    }
}
