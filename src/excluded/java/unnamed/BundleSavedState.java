/*
 * Saved view state that carries a Bundle alongside the parent's superstate through a Parcel.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

public final class BundleSavedState extends AbsSavedState {
    public static final Parcelable.Creator<BundleSavedState> CREATOR = new SavedStateCreator((byte) 6);
    public Bundle bundle;

    public BundleSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        this.bundle = parcel.readBundle(classLoader);
    }

    @Override // androidx.customview.view.AbsSavedState, android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        // The superstate is written before the bundle, matching the read order in the Parcel
        // constructor; changing either side alone would misread the parcel.
        super.writeToParcel(parcel, i);
        parcel.writeBundle(this.bundle);
    }

    /**
     * This constructor leaves bundle null until the caller assigns it.
     */
    public BundleSavedState(Parcelable parcelable) {
        super(parcelable);
    }
}
