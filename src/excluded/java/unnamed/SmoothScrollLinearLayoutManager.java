/*
 * LinearLayoutManager that handles every smooth-scroll request with a CenteredSmoothScroller aimed
 * at the requested position, while the constructor passes orientation and reverse-layout flags
 * straight to the superclass.
 */
package unnamed;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class SmoothScrollLinearLayoutManager extends LinearLayoutManager {
    @Override
    public final void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is built for each call from the RecyclerView's context, and the state
        // argument is never read.
        CenteredSmoothScroller centeredSmoothScroller = new CenteredSmoothScroller(recyclerView.getContext());
        centeredSmoothScroller.setTargetPosition(position);
        startSmoothScroll(centeredSmoothScroller);
    }

    public SmoothScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
