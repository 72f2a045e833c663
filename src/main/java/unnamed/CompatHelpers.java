/*
 * Each static method forwards its arguments unchanged to a single call on a WindowInsets or
 * ShortcutInfo builder, a RecyclerView, a ViewPager2 or a StreamingService, or else creates one
 * object. No method keeps any state between calls.
 */
package unnamed;

import android.app.Notification;
import android.app.Person;
import android.content.Context;
import android.content.LocusId;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutInfo;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.hardware.camera2.CameraCharacteristics;
import android.util.AttributeSet;
import android.util.Range;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.github.sysaza.androidipcamera.StreamingService;

/**
 * Thin wrappers around platform calls that exist only on newer API levels.
 */
public abstract class CompatHelpers {
    public static void applyStableInsets(WindowInsets.Builder builder, Insets stableInsets) {
        builder.setStableInsets(stableInsets);
    }

    public static void applySystemWindowInsets(WindowInsets.Builder builder, Insets systemWindowInsets) {
        builder.setSystemWindowInsets(systemWindowInsets);
    }

    public static void applySystemGestureInsets(WindowInsets.Builder builder, Insets systemGestureInsets) {
        builder.setSystemGestureInsets(systemGestureInsets);
    }

    public static void applyMandatorySystemGestureInsets(
            WindowInsets.Builder builder, Insets mandatorySystemGestureInsets) {
        builder.setMandatorySystemGestureInsets(mandatorySystemGestureInsets);
    }

    public static void applyTappableElementInsets(WindowInsets.Builder builder,
                                           Insets tappableElementInsets) {
        builder.setTappableElementInsets(tappableElementInsets);
    }

    public static void applyDisplayCutout(WindowInsets.Builder builder, DisplayCutout displayCutout) {
        builder.setDisplayCutout(displayCutout);
    }

    public static void applyLocusId(ShortcutInfo.Builder builder, LocusId locusId) {
        builder.setLocusId(locusId);
    }

    public static void applyLongLived(ShortcutInfo.Builder builder, boolean longLived) {
        builder.setLongLived(longLived);
    }

    public static CameraCharacteristics.Key zoomRatioRangeKey() {
        // Builds the key from its name string with Range as the value type, so a value read
        // through it is a Range.
        return new CameraCharacteristics.Key<>("android.control.zoomRatioRange", Range.class);
    }

    public static void applyPersons(ShortcutInfo.Builder builder, Person[] persons) {
        builder.setPersons(persons);
    }

    /**
     * Creates an empty builder, whereas newWindowInsetsBuilderFrom starts from the values of
     * existing insets.
     */
    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newWindowInsetsBuilderFrom(WindowInsets platformInsets) {
        return new WindowInsets.Builder(platformInsets);
    }

    public static void saveRecyclerAttributeData(
            RecyclerView view,
            Context context,
            int[] attrs,
            AttributeSet set,
            TypedArray typedArray,
            int defStyleAttr) {
        // Passes 0 as the default style resource, so only defStyleAttr is recorded as a style
        // source.
        view.saveAttributeDataForStyleable(context, attrs, set, typedArray, defStyleAttr, 0);
    }

    public static void saveViewPagerAttributeData(
            ViewPager2 view, Context context, int[] attrs, AttributeSet set, TypedArray typedArray) {
        // For the pager, both the default style attribute and the default style resource are 0.
        view.saveAttributeDataForStyleable(context, attrs, set, typedArray, 0, 0);
    }

    public static void startForegroundNoType(StreamingService service, Notification notification) {
        // Both foreground methods post with notification id 1, so they share one notification;
        // this one declares no foreground service type.
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE);

    }

    public static void startMediaForeground(StreamingService service, Notification notification) {
        // The two types are OR-ed together so the service is declared as using both the camera and
        // the microphone.
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }
}
