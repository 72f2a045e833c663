/*
 * View saved state holding two offsets, a list, a zoom and a flag. writeToParcel and the parcel
 * constructor must handle these in the same order, and CREATOR rebuilds instances from a parcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;

public final class SavedStateData extends View.BaseSavedState {
    public static final Parcelable.Creator<SavedStateData> CREATOR = new StateCreator((byte) 1);
    public float offsetX;
    public float offsetY;
    public ArrayList items;
    public float zoom;
    public boolean active;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeFloat(this.offsetX);
        parcel.writeFloat(this.offsetY);
        parcel.writeList(this.items);
        parcel.writeFloat(this.zoom);
        // The boolean travels as a one-element array, which the reader takes back with
        // createBooleanArray, so both sides must keep this form.
        parcel.writeBooleanArray(new boolean[]{this.active});
    }

    public SavedStateData(Parcel parcel) {
        super(parcel);
        // Read back in the order writeToParcel wrote.
        this.offsetX = parcel.readFloat();
        this.offsetY = parcel.readFloat();
        this.items = new ArrayList();
        // List elements are resolved with the Float class loader.
        parcel.readList(this.items, Float.class.getClassLoader());
        this.zoom = parcel.readFloat();
        this.active = parcel.createBooleanArray()[0];
    }

    /**
     * Wraps the superclass state when saving; every field stays at its default until it is
     * assigned.
     */
    public SavedStateData(Parcelable parcelable) {
        super(parcelable);
    }
}
