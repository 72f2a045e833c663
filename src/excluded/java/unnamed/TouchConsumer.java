/*
 * Touch listener whose onTouch returns true, so Android treats each event as handled and the
 * view's own onTouchEvent isn't called.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.search.SearchView;

// Consumes every touch event.
public final class TouchConsumer implements View.OnTouchListener {
    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int i = SearchView.D;
        return true;
    }
}
