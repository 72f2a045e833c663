/*
 * Comparator for android.util.Size values that leaves the ordering to MeteringRepeatingSession.b.
 * Elements that are not Size throw ClassCastException.
 */
package androidx.camera.camera2.internal;

import android.util.Size;

import java.util.Comparator;

public final class l0 implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return MeteringRepeatingSession.b((Size) first, (Size) second);
    }
}
