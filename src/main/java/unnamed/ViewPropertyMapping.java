/*
 * Static one-line wrappers around platform APIs. Most register a named view attribute with an
 * inspector PropertyMapper and return the property id it assigns. They use the mapping kind that
 * fits the attribute's value: mapObject for drawables, tints, modes and text, mapBoolean for
 * flags, and mapInt for sizes. The others set shortcut builder options, build the camera key for
 * the zoom ratio range, or start the streaming service in the foreground.
 */
package unnamed;

import android.app.Notification;
import android.app.Person;
import android.content.LocusId;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;
import android.view.inspector.PropertyMapper;

import com.github.sysaza.androidipcamera.StreamingService;

public abstract class ViewPropertyMapping {
    /**
     * The returned id is what the inspection companion later passes to the PropertyReader together
     * with the attribute's value, so it must be kept from mapProperties for use in readProperties.
     */
    public static int resolveTrackTint(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapObject("trackTint", attributeId);
    }

    public static int resolveTrackTintMode(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapObject("trackTintMode", attributeId);
    }

    public static int resolveShowText(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapBoolean("showText", attributeId);
    }

    public static int resolveSplitTrack(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapBoolean("splitTrack", attributeId);
    }

    /**
     * Uses the framework attribute directly instead of taking an id; resolveTextOff, resolveTextOn
     * and resolveThumb work the same way.
     */
    public static int resolveMaxWidth(PropertyMapper propertyMapper) {
        return propertyMapper.mapInt("maxWidth", android.R.attr.maxWidth);
    }

    public static int resolveIconifiedByDefault(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapBoolean("iconifiedByDefault", attributeId);
    }

    /**
     * Builds the key from its string name and value type; the key's type parameter is left raw, so
     * callers must cast the Range they read with it.
     */
    public static CameraCharacteristics.Key zoomRatioRangeKey() {
        return new CameraCharacteristics.Key("android.control.zoomRatioRange", Range.class);
    }

    /**
     * This setter and the next two change the builder in place and drop the reference it returns,
     * so they can be called one after another on the same builder.
     */
    public static void applyLocusId(ShortcutInfo.Builder builder, LocusId locusId) {
        builder.setLocusId(locusId);
    }

    public static void applyLongLived(ShortcutInfo.Builder builder, boolean longLived) {
        builder.setLongLived(longLived);
    }

    public static void applyPersons(ShortcutInfo.Builder builder, Person[] persons) {
        builder.setPersons(persons);
    }

    /**
     * Both foreground starts use notification id 1, so a later call replaces the same
     * notification; this variant passes FOREGROUND_SERVICE_TYPE_NONE.
     */
    public static void startForegroundNotification(StreamingService streamingService, Notification notification) {
        streamingService.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE);
    }

    /**
     * The platform can reject serviceType when it is not among the foreground service types
     * declared for the service in the manifest.
     */
    public static void startForegroundNotificationWithType(StreamingService streamingService, Notification notification, int serviceType) {
        streamingService.startForeground(1, notification, serviceType);
    }

    public static int resolveTextOff(PropertyMapper propertyMapper) {
        return propertyMapper.mapObject("textOff", android.R.attr.textOff);
    }

    public static int resolveQueryHint(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapObject("queryHint", attributeId);
    }

    /**
     * mapInt is used for pixel sizes; the mapping kind must match the value type the companion
     * reads back for that id.
     */
    public static int resolveSwitchMinWidth(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapInt("switchMinWidth", attributeId);
    }

    public static int resolveSwitchPadding(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapInt("switchPadding", attributeId);
    }

    public static int resolveCollapseContentDescription(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapObject("collapseContentDescription", attributeId);
    }

    public static int resolveTitleMarginTop(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapInt("titleMarginTop", attributeId);
    }

    public static int resolveCollapseIcon(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapObject("collapseIcon", attributeId);
    }

    public static int resolveContentInsetEnd(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapInt("contentInsetEnd", attributeId);
    }

    public static int resolveTextOn(PropertyMapper propertyMapper) {
        return propertyMapper.mapObject("textOn", android.R.attr.textOn);
    }

    public static int resolveThumbTextPadding(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapInt("thumbTextPadding", attributeId);
    }

    public static int resolveThumb(PropertyMapper propertyMapper) {
        return propertyMapper.mapObject("thumb", android.R.attr.thumb);
    }

    public static int resolveThumbTint(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapObject("thumbTint", attributeId);
    }

    public static int resolveThumbTintMode(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapObject("thumbTintMode", attributeId);
    }

    /**
     * Mapped as an object, matching the drawable value the track attribute holds.
     */
    public static int resolveTrack(PropertyMapper propertyMapper, int attributeId) {
        return propertyMapper.mapObject("track", attributeId);
    }
}
