/*
 * Static helpers that touch Android platform types directly: they cast an object to a back-press
 * callback, register a callback on a dispatcher, and read the declaration-order ordinals of the
 * four ICU hour-cycle constants.
 */
package unnamed;

import android.icu.text.DateFormat;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class ApiCompat {
    public static OnBackInvokedCallback toBackCallback(Object cb) {
        // The cast throws ClassCastException when the object is not an OnBackInvokedCallback.
        return (OnBackInvokedCallback) cb;
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher,
                                     androidx.appcompat.app.b cb) {
        // Overlay priority runs this callback ahead of default-priority callbacks on the same
        // dispatcher.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, cb);
    }

    public static int getHourCycle11Ordinal() {
        return DateFormat.HourCycle.HOUR_CYCLE_11.ordinal();
    }

    public static int getHourCycle12Ordinal() {
        return DateFormat.HourCycle.HOUR_CYCLE_12.ordinal();
    }

    public static int getHourCycle23Ordinal() {
        return DateFormat.HourCycle.HOUR_CYCLE_23.ordinal();
    }

    public static int getHourCycle24Ordinal() {
        return DateFormat.HourCycle.HOUR_CYCLE_24.ordinal();
    }
}
