package unnamed;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A layout manager that reserves the host view's width (or height, when vertical) as extra
 * layout space on both sides.
 */
public class ExtraSpaceLayoutManager extends SmoothScrollLinearLayoutManager {

  public final SwipeLayout swipeLayout;
  public final boolean viewingVerticalAlbum;

  public ExtraSpaceLayoutManager(
          SwipeLayout swipeLayout, Context context, int orientation, int viewingVerticalAlbum) {
    super(context, orientation, /* reverseLayout= */ false);
    this.swipeLayout = swipeLayout;
    // Any nonzero value selects the vertical case.
    this.viewingVerticalAlbum = (viewingVerticalAlbum != 0);
  }

  @Override
  public void calculateExtraLayoutSpace(
          RecyclerView.State state, int[] extraLayoutSpace) {
    // The host view, not a child, supplies the size, and both sides get the same amount.
    View lastChildView = swipeLayout.hostView;

    // Index 0 is extra space at the start, index 1 at the end. Both are 0 before the host view has
    // been laid out.
    if (!viewingVerticalAlbum) {
      // Extra space on both sides, as wide as the host view.
      extraLayoutSpace[0] = lastChildView.getWidth();
      extraLayoutSpace[1] = swipeLayout.hostView.getWidth();
    } else {
      // Extra space on both sides, as tall as the host view.
      extraLayoutSpace[0] = lastChildView.getHeight();
      extraLayoutSpace[1] = swipeLayout.hostView.getHeight();
    }
  }
}
