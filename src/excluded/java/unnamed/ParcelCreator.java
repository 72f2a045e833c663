/*
 * Acts as the Parcelable creator for twelve saved-state classes, with kind choosing which one an
 * instance builds. All three methods use the same mapping. Values 0 to 10 pick a specific class,
 * and any other value, such as 11 or a negative byte, picks DrawerSavedState. A new state class
 * needs the same case added to each switch, or parcels and arrays will disagree on the type.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreator implements Parcelable.ClassLoaderCreator {
    /**
     * Read by every method, so one creator instance always produces the same class.
     */
    public final byte kind;

    public ParcelCreator(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel source, ClassLoader classLoader) {
        byte kind = this.kind;
        switch (kind) {
            case 0:
                return new ViewSavedState(source, classLoader);
            case 1:
                return new LayoutSavedState(source, classLoader);
            case 2:
                return new ListSavedState(source, classLoader);
            case 3:
                return new PanelSavedState(source, classLoader);
            case 4:
                return new SheetSavedState(source, classLoader);
            case 5:
                return new PagerSavedState(source, classLoader);
            case 6:
                return new InputSavedState(source, classLoader);
            case 7:
                return new ButtonSavedState(source, classLoader);
            case 8:
                return new ScrollSavedState(source, classLoader);
            case 9:
                return new ToolbarSavedState(source, classLoader);
            case 10:
                return new SliderSavedState(source, classLoader);
            default:
                return new DrawerSavedState(source, classLoader);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        byte kind = this.kind;
        switch (kind) {
            case 0:
                return new ViewSavedState[size];
            case 1:
                return new LayoutSavedState[size];
            case 2:
                return new ListSavedState[size];
            case 3:
                return new PanelSavedState[size];
            case 4:
                return new SheetSavedState[size];
            case 5:
                return new PagerSavedState[size];
            case 6:
                return new InputSavedState[size];
            case 7:
                return new ButtonSavedState[size];
            case 8:
                return new ScrollSavedState[size];
            case 9:
                return new ToolbarSavedState[size];
            case 10:
                return new SliderSavedState[size];
            default:
                return new DrawerSavedState[size];
        }
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        byte kind = this.kind;
        switch (kind) {
            case 0:
                return new ViewSavedState(source, null);
            case 1:
                return new LayoutSavedState(source, null);
            case 2:
                return new ListSavedState(source, null);
            case 3:
                return new PanelSavedState(source, null);
            case 4:
                return new SheetSavedState(source, null);
            case 5:
                return new PagerSavedState(source, null);
            case 6:
                return new InputSavedState(source, null);
            case 7:
                return new ButtonSavedState(source, null);
            case 8:
                return new ScrollSavedState(source, null);
            case 9:
                return new ToolbarSavedState(source, null);
            case 10:
                return new SliderSavedState(source, null);
            default:
                return new DrawerSavedState(source, null);
        }
    }
}
