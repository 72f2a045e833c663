/*
 * Collects state requests for a bottom or side sheet into a single runnable posted on the sheet's
 * view for the next animation frame. The constructor used fixes kind, the behavior type and the
 * updater runnable. scheduleState records the requested state and posts the runnable only if none
 * is already posted.
 */
package unnamed;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.ref.Reference;

public final class SheetPostHelper {
    public final byte kind;

    /**
     * The latest requested state, narrowed to a byte, so ints outside -128..127 wrap.
     */
    public byte state;

    /**
     * Set once the runnable is posted. While it is true, later calls only overwrite state and do
     * not post again.
     */
    public boolean scheduled;

    public final CoordinatorLayout.Behavior behavior;
    public final Runnable callback;

    public SheetPostHelper(SideSheetBehavior sideSheetBehavior) {
        kind = 1;
        behavior = sideSheetBehavior;
        callback = new SideSheetUpdater((byte) 2, this);
    }

    public SheetPostHelper(BottomSheetBehavior bottomSheetBehavior) {
        kind = 0;
        behavior = bottomSheetBehavior;
        callback = new BottomSheetUpdater((byte) 2, this);
    }

    public final void scheduleState(int i) {
        switch (kind) {
            case 0:
                BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) behavior;
                Reference weakReference = bottomSheetBehavior.U;
                // Returns without recording the state when the behavior's view reference is
                // missing or has been cleared.
                if (weakReference == null || weakReference.get() == null) {
                    return;
                }
                // Stored before the scheduled check, so a call made while a post is pending still
                // replaces the state.
                state = (byte) i;
                if (scheduled) {
                    return;
                }
                ViewCompat.postOnAnimation((View) bottomSheetBehavior.U.get(), callback);
                scheduled = true;
                return;
            default:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) behavior;
                // Same steps as the bottom-sheet case, using the side sheet's view reference
                // instead.
                Reference weakReference2 = sideSheetBehavior.p;
                if (weakReference2 == null || weakReference2.get() == null) {
                    return;
                }
                state = (byte) i;
                if (scheduled) {
                    return;
                }
                ViewCompat.postOnAnimation((View) sideSheetBehavior.p.get(), callback);
                scheduled = true;
        }
    }
}
