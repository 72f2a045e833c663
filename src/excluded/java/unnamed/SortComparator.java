/*
 * A raw Comparator whose mode picks the comparison. Mode 0 passes extra as a SurfaceSorter to
 * SurfaceSorter.a and compares OutputConfig values. Any other mode passes extra as a Rect to
 * VideoCapture.b and compares Size values.
 */
package unnamed;

import android.graphics.Rect;
import android.util.Size;

import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.internal.compat.workaround.SurfaceSorter;
import androidx.camera.video.VideoCapture;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final Object extra;
    public final byte mode;

    public SortComparator(byte mode, Object extra) {
        this.mode = mode;
        this.extra = extra;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (mode) {
            case 0:
                return SurfaceSorter.a((SurfaceSorter) extra, (SessionConfig.OutputConfig) first, (SessionConfig.OutputConfig) second);
            // Elements or extra of the wrong type for the chosen mode fail here with
            // ClassCastException.
            default:
                return VideoCapture.b((Rect) extra, (Size) first, (Size) second);
        }
    }
}
